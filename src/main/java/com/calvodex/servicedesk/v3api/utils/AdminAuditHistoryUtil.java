/*
 * Turns a list of field changes and an optional record bean into one JSON document, then writes it
 * as a single AdminAuditHistory row with the module, entity, operation, acting user and time.
 * Callers first build the parameter map with getParamMapForAdminAudit; its keys module, entityId,
 * operation and entityName are exactly the ones populateAdminAuditHistory reads back. Any failure
 * while building or storing the entry is logged and swallowed, so auditing never aborts the change
 * being audited.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records admin changes (who changed which setting, how) in the AdminAuditHistory table:
 * MODULE, ENTITYID, OPERATION, ENTITYNAME, USERID, AUDITTIME, DETAILS (JSON of the changes).
 */
public class AdminAuditHistoryUtil {

    private static final Logger LOGGER = Logger.getLogger(AdminAuditHistoryUtil.class.getName());
    private static final AdminAuditHistoryUtil INSTANCE = new AdminAuditHistoryUtil();

    private AdminAuditHistoryUtil() {
    }

    public static AdminAuditHistoryUtil getInstance() {
        return INSTANCE;
    }

    /** Parameters of one audit entry: operation, module, entityId and (optional) entityName. */
    public static HashMap<String, Object> getParamMapForAdminAudit(String operation, String module, Long entityId, String entityName) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("operation", operation);
        map.put("module", module);
        map.put("entityId", entityId);
        // A null entityName is simply left out of the map; params.get then returns null, so
        // ENTITYNAME is null either way.
        if (entityName != null) {
            map.put("entityName", entityName);
        }
        return map;
    }

    /**
     * Stores one audit entry. The details hold each field diff (field, old, new) and, when given,
     * the bean of the changed record.
     */
    public void populateAdminAuditHistory(List<FieldDiff> diffs, EntityBeanObject bean, HashMap<String, Object> params) {
        try {
            JSONObject details = new JSONObject();
            JSONArray changes = new JSONArray();
            if (diffs != null) {
                for (FieldDiff diff : diffs) {
                    // The column name wins over the field's name. When both are absent the name is
                    // null, and JSONObject.put with a null value leaves the "field" key out.
                    String name = diff.getFieldOrColName() != null ? diff.getFieldOrColName() : diff.getField() != null ? diff.getField().getName() : null;
                    // Values are stored as String.valueOf text, while null becomes JSONObject.NULL
                    // so the key stays as JSON null. For example, a change from 2 to null is
                    // stored as {"field":"priority","old_value":"2","new_value":null}.
                    changes.put(new JSONObject().put("field", name).put("old_value", diff.getOldValue() == null ? JSONObject.NULL : String.valueOf(diff.getOldValue()))
                            .put("new_value", diff.getNewValue() == null ? JSONObject.NULL : String.valueOf(diff.getNewValue())));
                }
            }
            details.put("changes", changes);
            if (bean != null) {
                // The bean's toString must yield JSON object text; otherwise the constructor
                // throws and the catch below drops the whole entry.
                details.put("record", new JSONObject(bean.toString()));
            }
            Row row = new Row("AdminAuditHistory");
            row.set("MODULE", params.get("module"));
            row.set("ENTITYID", params.get("entityId"));
            row.set("OPERATION", params.get("operation"));
            row.set("ENTITYNAME", params.get("entityName"));
            // The acting user comes from the current ServiceDeskUtil context, never from params.
            row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
            // AUDITTIME holds epoch milliseconds.
            row.set("AUDITTIME", System.currentTimeMillis());
            row.set("DETAILS", details.toString());
            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
            dobj.addRow(row);
            DataAccessUtil.getInstance().add(dobj);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Admin audit entry not stored for " + params, e);
        }
    }
}
