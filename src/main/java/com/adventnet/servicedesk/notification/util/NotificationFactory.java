/*
 * Builds mails with Jakarta Mail and either sends them through the configured SMTP server or
 * writes them to the outbox folder; it also records sent or received mails as notification rows.
 * The short sendMailNotification fills in defaults (HTML, system user as sender, no module) and
 * calls the full one. The full one reads the MailServer settings, adds recipients through
 * setRecipients and file attachments, then hands the finished message to deliver. SMS takes the
 * same path after numbers are turned into gateway mail addresses. populateNotificationWithModule
 * and persistMailNotificationJSON both end in record, which writes the Notification, description
 * and module link rows in one add.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Sends notifications and records them. Mail goes to the SMTP server of the settings (GlobalConfig
 * category MailServer: SMTP_HOST, SMTP_PORT, FROM_ADDRESS); with no server set, each mail is written
 * to the outbox folder (<server home>/mail/outbox, one .eml file per mail) for a mail program to pick
 * up. Records: Notification (NOTIFICATIONID, NOTIFICATIONTYPE, SENDERID, NOTIFICATIONTITLE,
 * NOTIFICATIONDATE, MESSAGEID, TOADDRESS, CCADDRESS), NotificationToDesc (NOTIFICATIONID, DESCRIPTION)
 * and Notify_<module> (NOTIFICATIONID, <MODULE>ID).
 */
public class NotificationFactory {
    private static final Logger LOGGER = Logger.getLogger(NotificationFactory.class.getName());
    private static final NotificationFactory INSTANCE = new NotificationFactory();

    public static NotificationFactory getInstance() {
        return INSTANCE;
    }

    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, ArrayList attachments) throws Exception {
        // There is no from address, no reply or thread headers, and no module or entity;
        // sendPartial is off, so one bad address fails the whole send.
        return sendMailNotification(null, toAddress, subject, content, ccAddress, null, "text/html", attachments,
                ServiceDeskUtil.getInstance().getSystemUser(), null, null, null, null, null, false);
    }

    /**
     * Sends a mail and returns its Message-ID. Attachments are files (paths). With sendPartial a mail
     * with some bad addresses still goes to the good ones. Null when there is nobody to send to.
     */
    public String sendMailNotification(String fromAddress, String toAddress, String subject, String content, String ccAddress, String bccAddress,
            String contentType, ArrayList attachments, Long senderId, String replyTo, String inReplyTo, String references, String module, Long entityId,
            boolean sendPartial) throws Exception {
        // Only To and Cc count: a mail with only Bcc addresses returns null without being built.
        if ((toAddress == null || toAddress.trim().isEmpty()) && (ccAddress == null || ccAddress.trim().isEmpty())) {
            return null;
        }
        GlobalConfigUtil gc = GlobalConfigUtil.getInstance();
        Properties props = new Properties();
        String host = gc.getGlobalConfigValue("SMTP_HOST", "MailServer");
        // SMTP properties are set only when a host is configured; without one, deliver writes the
        // mail to the outbox instead.
        if (host != null) {
            props.put("mail.smtp.host", host);
            props.put("mail.smtp.port", gc.getGlobalConfigValue("SMTP_PORT", "MailServer", "25"));
            // mail.smtp.sendpartial lets the server take a mail when some recipients are refused,
            // in line with setRecipients skipping bad addresses.
            props.put("mail.smtp.sendpartial", String.valueOf(sendPartial));
        }
        Session session = Session.getInstance(props);
        MimeMessage msg = new MimeMessage(session);
        // The caller's from address wins over FROM_ADDRESS; with neither, no From header is set
        // here.
        String from = fromAddress != null ? fromAddress : gc.getGlobalConfigValue("FROM_ADDRESS", "MailServer");
        if (from != null) {
            msg.setFrom(new InternetAddress(from));
        }
        // Each list is parsed strictly; with sendPartial off, the first bad address throws and
        // nothing is sent.
        setRecipients(msg, Message.RecipientType.TO, toAddress, sendPartial);
        setRecipients(msg, Message.RecipientType.CC, ccAddress, sendPartial);
        setRecipients(msg, Message.RecipientType.BCC, bccAddress, sendPartial);
        if (replyTo != null) {
            // Reply-To may hold several comma-separated addresses.
            msg.setReplyTo(InternetAddress.parse(replyTo));
        }
        if (inReplyTo != null) {
            // In-Reply-To and References let mail programs thread this mail with an earlier
            // message.
            msg.setHeader("In-Reply-To", inReplyTo);
        }
        if (references != null) {
            msg.setHeader("References", references);
        }
        // A UTF-8 subject keeps non-ASCII text intact; a null subject is sent empty.
        msg.setSubject(subject == null ? "" : subject, "UTF-8");
        String type = contentType == null ? "text/html" : contentType;
        // With no attachments the body is the whole message; otherwise the body becomes the first
        // part of a multipart with one part per file.
        if (attachments == null || attachments.isEmpty()) {
            msg.setContent(content == null ? "" : content, type + "; charset=UTF-8");
        } else {
            jakarta.mail.internet.MimeMultipart multipart = new jakarta.mail.internet.MimeMultipart();
            jakarta.mail.internet.MimeBodyPart body = new jakarta.mail.internet.MimeBodyPart();
            body.setContent(content == null ? "" : content, type + "; charset=UTF-8");
            multipart.addBodyPart(body);
            for (Object file : attachments) {
                jakarta.mail.internet.MimeBodyPart part = new jakarta.mail.internet.MimeBodyPart();
                // Each item becomes a path through String.valueOf and is attached under its file
                // name.
                part.attachFile(new File(String.valueOf(file)));
                multipart.addBodyPart(part);
            }
            msg.setContent(multipart);
        }
        // saveChanges updates the headers, Message-ID included, so the id exists before delivery
        // and can name the outbox file.
        msg.saveChanges();
        // The outbox is used exactly when no SMTP host was configured.
        return deliver(msg, host != null, module, entityId);
    }

    /** Sends a built mail through the SMTP server, or (no server set) writes it to the outbox; returns its Message-ID. */
    public static String deliver(MimeMessage msg, boolean toServer, String module, Object entityId) throws Exception {
        // Callers must call saveChanges first, since the outbox file name and the return value
        // both come from the Message-ID.
        if (toServer) {
            // Transport.send uses the session's host and port, and server errors reach the caller.
            Transport.send(msg);
            LOGGER.log(Level.INFO, "Mail {0} sent for {1} {2}", new Object[] {msg.getMessageID(), module, entityId});
        } else {
            File outbox = new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "mail" + File.separator + "outbox");
            // mkdirs makes any missing parent folders and does nothing when they already exist.
            outbox.mkdirs();
            String name = msg.getMessageID().replaceAll("[^A-Za-z0-9.@-]", "_") + ".eml";
            // try-with-resources closes the file even when the write fails.
            try (OutputStream out = new FileOutputStream(new File(outbox, name))) {
                msg.writeTo(out);
            }
            LOGGER.log(Level.INFO, "Mail {0} for {1} {2} put in the outbox {3}", new Object[] {msg.getMessageID(), module, entityId, outbox});
        }
        return msg.getMessageID();
    }

    private static void setRecipients(MimeMessage msg, Message.RecipientType type, String addresses, boolean sendPartial) throws Exception {
        // "Not Provided" is treated as no address, leaving that recipient type unset.
        if (addresses == null || addresses.trim().isEmpty() || "Not Provided".equalsIgnoreCase(addresses.trim())) {
            return;
        }
        ArrayList<InternetAddress> list = new ArrayList<>();
        // Commas and semicolons both separate addresses: "a@x; b@y,,c@z" gives three, and the
        // empty piece is skipped.
        for (String a : addresses.split("[,;]")) {
            if (a.trim().isEmpty()) {
                continue;
            }
            try {
                // The true flag asks for strict parsing, so a malformed address raises
                // AddressException here.
                list.add(new InternetAddress(a.trim(), true));
            } catch (jakarta.mail.internet.AddressException e) {
                if (!sendPartial) {
                    throw e;
                }
                LOGGER.log(Level.WARNING, "Bad address skipped: {0}", a);
            }
        }
        // The list may be empty when every piece was bad and skipped under sendPartial.
        msg.setRecipients(type, list.toArray(new InternetAddress[0]));
    }

    /**
     * Sends an SMS: the text goes by mail to the SMS gateway address of the number (GlobalConfig SMS/
     * GATEWAY_DOMAIN, e.g. "number@gateway"). Null when no gateway is set or there is no number.
     */
    public String sendSMSNotification(String module, Long entityId, String toNumber, String title, String message, Long senderId) throws Exception {
        String gateway = GlobalConfigUtil.getInstance().getGlobalConfigValue("GATEWAY_DOMAIN", "SMS");
        // Without a gateway or a number, nothing is sent and null is returned.
        if (gateway == null || toNumber == null || toNumber.trim().isEmpty()) {
            LOGGER.log(Level.INFO, "SMS for {0} {1} not sent: no gateway or number", new Object[] {module, entityId});
            return null;
        }
        StringBuilder to = new StringBuilder();
        // Only digits and "+" are kept from each number: "12 34, 56" with gateway "gw" gives
        // "1234@gw,56@gw".
        for (String n : toNumber.split(",")) {
            if (!n.trim().isEmpty()) {
                to.append(to.length() > 0 ? "," : "").append(n.trim().replaceAll("[^0-9+]", "")).append('@').append(gateway);
            }
        }
        // The text is sent as plain text with sendPartial on, so one bad number does not stop the
        // others; if every number was blank, the empty To makes this return null.
        return sendMailNotification(null, to.toString(), title, message, null, null, "text/plain", null, senderId, null, null, null, module, entityId, true);
    }

    /** Records a sent mail as a notification of its module's entity. */
    public void populateNotificationWithModule(OutgoingMail mail) throws DataAccessException {
        // The mail's own module and module id choose the link table, so a mail without a module is
        // recorded with no link row.
        record(mail.getNotificationType(), mail.getSenderId(), mail.getTitle(), mail.getDescription(), mail.getMessageId(), mail.getToAddress(),
                mail.getCcAddress(), mail.getModule(), mail.getModuleId());
    }

    /** Records an incoming mail (IncomingMail JSON) as a notification of the entity. */
    public Long persistMailNotificationJSON(JSONObject mailJSON, String notificationType, String module, Long entityId) throws DataAccessException {
        // user_id counts only when it is present and not JSON null; the other fields default to
        // null when missing.
        Long sender = mailJSON.has("user_id") && !mailJSON.isNull("user_id") ? mailJSON.optLong("user_id") : null;
        return record(notificationType, sender, mailJSON.optString("subject", null), mailJSON.optString("description", null),
                mailJSON.optString("message_id", null), mailJSON.optString("to_address", null), mailJSON.optString("cc_address", null), module, entityId);
    }

    private Long record(String type, Long senderId, String title, String description, String messageId, String to, String cc, String module, Long entityId)
            throws DataAccessException {
        // All rows go into one data object and one add, so they are saved together.
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row n = new Row("Notification");
        n.set("NOTIFICATIONID", null);
        n.set("NOTIFICATIONTYPE", type);
        n.set("SENDERID", senderId);
        n.set("NOTIFICATIONTITLE", title);
        n.set("NOTIFICATIONDATE", System.currentTimeMillis());
        n.set("MESSAGEID", messageId);
        n.set("TOADDRESS", to);
        n.set("CCADDRESS", cc);
        dobj.addRow(n);
        // The id read back after addRow is the one the description and link rows take, so all
        // three share the notification's id.
        Long id = (Long) n.get("NOTIFICATIONID");
        Row desc = new Row("NotificationToDesc");
        desc.set("NOTIFICATIONID", id);
        desc.set("DESCRIPTION", description);
        dobj.addRow(desc);
        if (module != null && entityId != null) {
            // Example: module "WorkOrder" gives table Notify_WorkOrder with column WORKORDERID.
            Row link = new Row("Notify_" + module);
            link.set("NOTIFICATIONID", id);
            link.set(module.toUpperCase() + "ID", entityId);
            dobj.addRow(link);
        }
        DataAccessUtil.getInstance().add(dobj);
        return id;
    }
}
