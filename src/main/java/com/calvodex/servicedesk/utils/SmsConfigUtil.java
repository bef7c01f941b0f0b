/*
 * Reads and writes the single SMS settings row. checkSmsConfigDetails turns that row into a map,
 * updateSmsConfigDetails inserts the row on the first save and updates it afterwards, and
 * isSMSGatewayConfigured answers from the map. Only the first row is ever read or written.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;

/**
 * The SMS settings (table SmsConfiguration, one row: ID, SMS_MAIL, ACTIONID, UNICODE_TYPE):
 * either SMS through mail, or through a gateway action of an integration service.
 */
public class SmsConfigUtil {

    private static final SmsConfigUtil INSTANCE = new SmsConfigUtil();
    private static final String TABLE = "SmsConfiguration";

    private SmsConfigUtil() {
    }

    public static SmsConfigUtil getInstance() {
        return INSTANCE;
    }

    /** Keys smsMail (Boolean), actionId (Long or null), unicode_type; empty when never saved. */
    public HashMap checkSmsConfigDetails() throws Exception {
        HashMap details = new HashMap();
        Row row = DataAccessUtil.getInstance().getFirstRow(TABLE, null);
        if (row != null) {
            // SMS_MAIL is read through its text, so a null column gives false.
            details.put("smsMail", Boolean.valueOf(String.valueOf(row.get("SMS_MAIL"))));
            details.put("actionId", row.get("ACTIONID") == null ? null : Long.valueOf(row.get("ACTIONID").toString()));
            details.put("unicode_type", row.get("UNICODE_TYPE"));
        }
        return details;
    }

    public void updateSmsConfigDetails(boolean smsMail, Long actionId, String unicodeType) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get(TABLE, null);
        Row row = dobj.containsTable(TABLE) ? dobj.getFirstRow(TABLE) : null;
        boolean isNew = row == null;
        if (isNew) {
            row = new Row(TABLE);
        }
        row.set("SMS_MAIL", smsMail);
        // Choosing mail clears the gateway action and unicode type, so this method never stores
        // both modes at once.
        row.set("ACTIONID", smsMail ? null : actionId);
        row.set("UNICODE_TYPE", smsMail ? null : unicodeType);
        // A new row goes through add and an existing one through update.
        if (isNew) {
            dobj.addRow(row);
            DataAccessUtil.getInstance().add(dobj);
        } else {
            dobj.updateRow(row);
            DataAccessUtil.getInstance().update(dobj);
        }
    }

    /** True when SMS goes through a gateway action rather than mail. */
    public boolean isSMSGatewayConfigured() throws Exception {
        HashMap details = checkSmsConfigDetails();
        // Example: a saved row with SMS_MAIL false and ACTIONID 5 gives true, while no saved row
        // gives an empty map and therefore false.
        return Boolean.FALSE.equals(details.get("smsMail")) && details.get("actionId") != null;
    }
}
