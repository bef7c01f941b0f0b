/*
 * Mails one announcement to a list of addresses, one send per address through NotificationFactory.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/** Announcements by mail. */
public class AnnouncementUtil {
    private static final Logger LOGGER = Logger.getLogger(AnnouncementUtil.class.getName());
    private static final AnnouncementUtil INSTANCE = new AnnouncementUtil();

    public static AnnouncementUtil getInstance() {
        return INSTANCE;
    }

    /** Mails the announcement (its "title" and "content"/"description") to each address; a failed address is logged. */
    public void mailUser(JSONArray emailIds, JSONObject announcement) {
        // A null list sends nothing; otherwise announcement must not be null, since its fields are
        // read.
        if (emailIds == null) {
            return;
        }
        String title = announcement.optString("title", "");
        // "content" is used when present, then "description", and an empty body when both are
        // absent; the title falls back to an empty string.
        String content = announcement.optString("content", announcement.optString("description", ""));
        for (int i = 0; i < emailIds.length(); i++) {
            String mail = emailIds.optString(i, null);
            // Each address is sent on its own, so one failed send is logged and the remaining
            // addresses are still tried.
            try {
                NotificationFactory.getInstance().sendMailNotification(mail, title, content, null, null);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Announcement not mailed to " + mail, e);
            }
        }
    }
}
