// Stand-in for the common library's IntegrationKeyUtil: mails a notice about an integration key
// (created, regenerated, expiring ...) built from the job's JSON, through the SMTP server named by
// the settings mail.smtp.host / mail.smtp.port (sender: mail.from).
package com.calvodex.common.util;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IntegrationKeyUtil {

    private static final Logger LOGGER = Logger.getLogger(IntegrationKeyUtil.class.getName());
    private static final IntegrationKeyUtil INSTANCE = new IntegrationKeyUtil();

    private IntegrationKeyUtil() {
    }

    public static IntegrationKeyUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Recipients: TO_ADDRESS (or EMAIL_ID), comma separated. Subject names NOTIFY_TYPE and
     * KEY_NAME when given; the body lists the job's other fields.
     */
    public void sendIntegrationKeyEmailNotification(JSONObject input) throws Exception {
        String to = input.optString("TO_ADDRESS", input.optString("EMAIL_ID", "")).trim();
        if (to.isEmpty()) {
            throw new IllegalArgumentException("Integration key notification has no TO_ADDRESS");
        }
        String host = System.getProperty("mail.smtp.host");
        if (host == null || host.isEmpty()) {
            throw new IllegalStateException("No SMTP server set (mail.smtp.host)");
        }
        String subject = ("Integration key " + input.optString("NOTIFY_TYPE", "notification") + " " + input.optString("KEY_NAME", "")).trim();
        StringBuilder body = new StringBuilder();
        for (String key : new TreeSet<>(input.keySet())) {
            if (!key.equals("TO_ADDRESS") && !key.equals("EMAIL_ID") && !key.equals("ENTITY_NAME")) {
                body.append(key).append(": ").append(input.get(key)).append('\n');
            }
        }
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(System.getProperty("mail.from", "helpdesk@" + host)));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject);
        message.setText(body.toString(), "UTF-8");
        Transport.send(message);
        LOGGER.log(Level.INFO, "Integration key notification sent to {0}", to);
    }
}
