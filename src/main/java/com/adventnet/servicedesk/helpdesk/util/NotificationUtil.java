/*
 * Decides which notifications go out and fills their templates. A type is sent only when its
 * GlobalConfig rule reads "true". Its template row becomes a JSON of subject, content and optional
 * notify_to, the entity's fields replace $ placeholders, and NotificationFactory mails the result
 * to the entity's owner. Logged-in technicians are found by comparing ServiceDeskUtil's last-seen
 * times with a 30-minute window.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Notification rules and templates. A rule is on when GlobalConfig category NotificationRules holds
 * "true" for its name; templates are NotificationContent rows (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE,
 * SUBJECT, CONTENT, NOTIFY_TO as JSON), where $name in a template is replaced by the entity's value.
 */
public class NotificationUtil {
    private static final Logger LOGGER = Logger.getLogger(NotificationUtil.class.getName());
    private static final NotificationUtil INSTANCE = new NotificationUtil();
    /** A user counts as logged in when his last call was this recent. */
    static final long SESSION_MILLIS = 30L * 60 * 1000;

    public static NotificationUtil getInstance() {
        return INSTANCE;
    }

    public boolean isNotificationEnabled(String ruleName) throws DataAccessException {
        // parseBoolean gives false for a missing value or any text other than "true" in any case,
        // so unset rules are off.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(ruleName, "NotificationRules"));
    }

    /** subject, content and notify_to of a template; empty when there is none. */
    public static JSONObject getNotificationTemplateDetails(Long templateId) throws DataAccessException {
        Row row = DataAccessUtil.getInstance().getFirstRow("NotificationContent", DataAccessUtil.eq("NotificationContent", "NOTIFICATIONCONTENTID", templateId));
        return toJSON(row);
    }

    /**
     * A null row gives an empty JSON, which sendNotification treats as no template.
     */
    private static JSONObject toJSON(Row row) {
        JSONObject json = new JSONObject();
        if (row != null) {
            json.put("subject", row.get("SUBJECT") == null ? "" : row.get("SUBJECT").toString());
            json.put("content", row.get("CONTENT") == null ? "" : row.get("CONTENT").toString());
            Object notifyTo = row.get("NOTIFY_TO");
            // notify_to must hold a JSON object; any other text makes the JSONObject constructor
            // throw.
            if (notifyTo != null && !notifyTo.toString().isEmpty()) {
                json.put("notify_to", new JSONObject(notifyTo.toString()));
            }
        }
        return json;
    }

    /** Technicians with a call in the last 30 minutes, as user-id strings. */
    public ArrayList getLoggedInUsers() throws DataAccessException {
        ArrayList<String> users = new ArrayList<>();
        // Example: at 10,000,000 ms, users last seen at 8,200,000 ms or later count.
        long since = System.currentTimeMillis() - SESSION_MILLIS;
        for (Map.Entry<Long, Long> e : ServiceDeskUtil.lastSeen().entrySet()) {
            // Both the time and the technician check must pass; user ids come back as strings.
            if (e.getValue() >= since && ServiceDeskUtil.getInstance().isTechnicianCheck(e.getKey())) {
                users.add(e.getKey().toString());
            }
        }
        return users;
    }

    /**
     * Mails the owner of the entity (e.g. a task) for each enabled notification type, using the
     * template of that type with $field placeholders filled from the entity.
     */
    public void sendNotification(EntityBeanObject entity, Object extra, List<String> notificationTypes) throws Exception {
        JSONObject owner = entity.optJSONObject("owner");
        // With no owner or no types, nothing is sent and nothing is raised.
        if (owner == null || notificationTypes == null) {
            return;
        }
        // The owner's own mail address wins; only when it is absent is the address looked up by
        // owner id.
        String mail = owner.optString("email_id", null);
        if (mail == null && owner.has("id")) {
            mail = ServiceDeskUtil.getInstance().getUserEMailID(owner.getLong("id"));
        }
        for (String type : notificationTypes) {
            // Each type is checked and sent on its own, so one call can send the owner several
            // mails.
            if (!isNotificationEnabled(type)) {
                continue;
            }
            Criteria crit = DataAccessUtil.eq("NotificationContent", "NOTIFICATIONTYPE", type);
            JSONObject template = toJSON(DataAccessUtil.getInstance().getFirstRow("NotificationContent", crit));
            // A skipped type is only logged, and the loop goes on with the next one.
            if (mail == null || template.isEmpty()) {
                LOGGER.log(Level.INFO, "{0} not sent: no owner mail or template", type);
                continue;
            }
            // The subject is filled with raw values and the content with HTML-encoded ones, since
            // the short sendMailNotification sends the content as HTML.
            NotificationFactory.getInstance().sendMailNotification(mail, fill(template.getString("subject"), entity), fill(template.getString("content"), entity, true), null, null);
        }
    }

    private static String fill(String text, JSONObject entity) {
        return fill(text, entity, false);
    }

    /**
     * A nested object stands in by its name, else its id, else ""; other values go in as
     * String.valueOf text. Example: {"title":"Fix","owner":{"id":3}} turns "$title for $owner"
     * into "Fix for 3".
     */
    private static String fill(String text, JSONObject entity, boolean html) {
        String result = text;
        for (String key : entity.keySet()) {
            Object v = entity.opt(key);
            if (v instanceof JSONObject) {
                v = ((JSONObject) v).optString("name", ((JSONObject) v).optString("id", ""));
            }
            String s = String.valueOf(v);
            result = result.replace("$" + key, html ? XSSEncoder.getInstance().encodeHTML(s) : s);
        }
        return result;
    }
}
