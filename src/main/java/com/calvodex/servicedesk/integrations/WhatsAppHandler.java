/*
 * Links WhatsApp numbers to users and queues messages to them. A code row in WhatsAppOTP must
 * exist for a number before mapSDPUser can link it. getValidOTP finds the unexpired row;
 * mapSDPUser checks the user and the code, deletes the code rows and any old link of the user,
 * then writes the new mapping. sendNotification looks up the linked number through getUserObject
 * and puts the text in the outbox through sendMessageToUser; nothing here delivers the message
 * itself.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * WhatsApp for users: a user links a number by confirming a one-time code sent to it
 * (WhatsAppOTP: NUMBER, USERID, OTP, EXPIRYTIME), linked numbers are kept in WhatsAppUserMapping
 * (USERID, NUMBER), and outgoing messages wait in WhatsAppOutbox (NUMBER, MESSAGE, QUEUEDTIME,
 * STATUS) for the messaging service.
 */
public class WhatsAppHandler implements AppIntegrationHandler {
	private static final Logger LOGGER = Logger.getLogger(WhatsAppHandler.class.getName());
	static final String MAPPING = "WhatsAppUserMapping";
	static final String OTP = "WhatsAppOTP";
	static final String OUTBOX = "WhatsAppOutbox";
	private static WhatsAppHandler instance = null;

	public static synchronized WhatsAppHandler getInstance() {
		if (instance == null) {
			instance = new WhatsAppHandler();
		}
		return instance;
	}

	/**
	 * Shared builder of column = value conditions for the three tables.
	 */
	private static Criteria eq(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	/** The user's linked number as {"user_id","number"}; null when the user has none. */
	public JSONObject getUserObject(Long userId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get(MAPPING, eq(MAPPING, "USERID", userId));
		// When a user has more than one mapping row, only the first is read.
		if (dobj.isEmpty()) {
			return null;
		}
		Row row = dobj.getFirstRow(MAPPING);
		return new JSONObject().put("user_id", row.get("USERID")).put("number", row.get("NUMBER"));
	}

	/** Queues a message to a number. */
	public void sendMessageToUser(String number, String message) throws Exception {
		// An empty message is allowed; only a null message or a blank number is refused. The
		// number is stored trimmed.
		if (number == null || number.trim().isEmpty() || message == null) {
			throw new IllegalArgumentException("A number and a message are needed");
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row(OUTBOX);
		row.set("NUMBER", number.trim());
		row.set("MESSAGE", message);
		// Each outbox row starts with QUEUEDTIME in epoch milliseconds and STATUS "queued".
		row.set("QUEUEDTIME", System.currentTimeMillis());
		row.set("STATUS", "queued");
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		LOGGER.log(Level.FINE, "WhatsApp message queued for {0}", number);
	}

	/** The user a still valid one-time code was issued to for the number; null when there is none. */
	public Long getOTPUserID(String number) throws Exception {
		Row row = getValidOTP(number);
		return row == null ? null : (Long) row.get("USERID");
	}

	private Row getValidOTP(String number) throws Exception {
		if (number == null) {
			return null;
		}
		// Numbers are trimmed here as in the mapping, so " 123" and "123" find the same codes; a
		// code counts only while EXPIRYTIME is after now.
		DataObject dobj = DataAccessUtil.getInstance().get(OTP, eq(OTP, "NUMBER", number.trim())
				.and(new Criteria(Column.getColumn(OTP, "EXPIRYTIME"), System.currentTimeMillis(), QueryConstants.GREATER_THAN)));
		// Of several valid codes for the number, only the first row returned is checked.
		return dobj.isEmpty() ? null : dobj.getFirstRow(OTP);
	}

	/**
	 * Links the request's "number" to the user when its "otp" matches the valid code issued to that
	 * user for the number. The code is used up; an earlier number of the user is replaced.
	 */
	public boolean mapSDPUser(Long userId, HttpServletRequest request) throws Exception {
		String number = request.getParameter("number");
		String otp = request.getParameter("otp");
		Row otpRow = getValidOTP(number);
		// The code must belong to this user as well as match it; the entered code is trimmed and
		// compared with the stored value as text. userId must not be null, since equals is called
		// on it.
		if (otpRow == null || otp == null || !userId.equals(otpRow.get("USERID")) || !otp.trim().equals(String.valueOf(otpRow.get("OTP")))) {
			return false;
		}
		// All code rows of the number are deleted, so a code cannot be used twice.
		DataAccessUtil.getInstance().delete(eq(OTP, "NUMBER", number.trim()));
		DataAccessUtil.getInstance().delete(eq(MAPPING, "USERID", userId));
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row(MAPPING);
		row.set("USERID", userId);
		row.set("NUMBER", number.trim());
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		LOGGER.log(Level.INFO, "WhatsApp number linked for user {0}", userId);
		return true;
	}

	/** Sends a desktop notification ("title" and "message") to the user's linked number, if any. */
	public JSONObject sendNotification(JSONObject desktopObj, Long userID) throws Exception {
		JSONObject user = getUserObject(userID);
		if (user == null || desktopObj == null) {
			return null;
		}
		String title = desktopObj.optString("title", "");
		// "message" is read first, then "content", then empty text.
		String text = desktopObj.optString("message", desktopObj.optString("content", ""));
		// A title goes on its own line: title "Ticket 5" with message "Resolved" gives "Ticket
		// 5\nResolved"; with no title only the text is sent.
		sendMessageToUser(user.getString("number"), title.isEmpty() ? text : title + "\n" + text);
		return new JSONObject().put("status", "queued").put("number", user.getString("number"));
	}
}
