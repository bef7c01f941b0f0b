/*
 * Reads .eml files from a drop folder on a schedule and feeds each through the mail pipeline.
 * executeTask takes the files one at a time in name order. It parses each into a MimeMessage, lets
 * ProcessMessageHandler fill an IncomingMail, writes the IncomingMails row with store, then passes
 * the mail to ModuleHandler. The order matters, since store reads the properties the load set.
 * Each file leaves the inbox afterwards, so a later run does not pick it up again.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.mailutils.ModuleHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

/**
 * The scheduled mail fetch. The mailbox is a mail drop folder (task property "folder", else
 * {server home}/mail/inbox) holding one RFC 822 message per .eml file, as a mail server delivers
 * them. Each message is parsed (jakarta.mail), its properties loaded by ProcessMessageHandler, and
 * the mail handed on to the incoming mail store (table IncomingMails); the file then moves to
 * "processed", or to "failed" when it cannot be read.
 */
public class MailFetchTask implements Task {
	private static final Logger LOGGER = Logger.getLogger(MailFetchTask.class.getName());
	public static final String TABLE = "IncomingMails";

	@Override
	public void executeTask(TaskContext taskContext) throws Exception {
		Object folderProp = taskContext == null ? null : taskContext.getProperty("folder");
		File inbox = folderProp != null ? new File(folderProp.toString())
				: new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "mail" + File.separator + "inbox");
		// listFiles returns null when the folder is missing or unreadable, which ends the run
		// quietly like an empty folder; the processed and failed folders do not match the filter.
		File[] files = inbox.listFiles((dir, name) -> name.endsWith(".eml"));
		if (files == null || files.length == 0) {
			return;
		}
		// Sorting by path gives a fixed order, such as 001.eml before 002.eml.
		Arrays.sort(files);
		// One session with default properties serves every file; here it is used only for parsing.
		Session session = Session.getInstance(new Properties());
		for (File file : files) {
			boolean done;
			// The stream is closed when this block ends, before the file is moved below.
			try (InputStream in = new FileInputStream(file)) {
				IncomingMail mail = new IncomingMail(new MimeMessage(session, in));
				ProcessMessageHandler.getInstance().loadProperties(new MailScheduleBean(mail, inbox.getName(), "INBOX"));
				store(mail);
				ModuleHandler.getInstance().handleMailObject(mail);
				done = true;
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Mail " + file.getName() + " could not be processed", e);
				done = false;
			}
			// The folder is made on first use; the move replaces any file of the same name already
			// in it.
			File target = new File(inbox, done ? "processed" : "failed");
			target.mkdirs();
			Files.move(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static void store(IncomingMail mail) throws Exception {
		Row row = new Row(TABLE);
		row.set("MESSAGEID", mail.getMessageId());
		row.set("FROMADDRESS", mail.getFromAddress());
		row.set("SENDERNAME", mail.getSenderName());
		row.set("TOADDRESS", mail.getToAddress());
		row.set("CCADDRESS", mail.getCcAddress());
		row.set("SUBJECT", mail.subject);
		row.set("DESCRIPTION", mail.htmlContent);
		row.set("ISBCC", mail.isBccMail);
		row.set("HASATTACHMENTS", mail.hasAttachments);
		row.set("HASINLINE", mail.hasInline);
		row.set("ISBOUNCED", mail.isBouncedMail);
		// A mail without a received time is stamped with the time it is stored.
		row.set("RECEIVEDTIME", mail.receivedTime != null ? mail.receivedTime : Long.valueOf(System.currentTimeMillis()));
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		LOGGER.log(Level.INFO, "Mail {0} from {1} received", new Object[]{mail.getMessageId(), mail.getFromAddress()});
	}

	@Override
	public void stopTask() throws Exception {
	}
}
