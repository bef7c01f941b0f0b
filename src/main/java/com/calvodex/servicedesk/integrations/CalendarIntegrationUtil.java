/*
 * Builds an iCalendar document of one user's scheduled tasks for an Outlook or Microsoft 365
 * calendar subscription. msCalendar picks the owner and loads that owner's TaskDetails rows that
 * have a start time above zero. It writes one VEVENT per row with UTC times and returns the text
 * wrapped in a JSON object. escape keeps each title and description on one content line. The
 * single instance holds no state between calls.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Calendar feed for Outlook / Microsoft 365 calendars: a user's scheduled tasks (TaskDetails:
 * TASKID, TITLE, DESCRIPTION, OWNERID, SCHEDULEDSTARTTIME, SCHEDULEDENDTIME) as iCalendar text.
 */
public class CalendarIntegrationUtil {
	private static final Logger LOGGER = Logger.getLogger(CalendarIntegrationUtil.class.getName());
	private static CalendarIntegrationUtil instance = null;

	public static synchronized CalendarIntegrationUtil getInstance() {
		if (instance == null) {
			instance = new CalendarIntegrationUtil();
		}
		return instance;
	}

	/** {"content": iCalendar text} for the user (the logged-in user when userId is null); null without a user. */
	public JSONObject msCalendar(HttpServletRequest request, Long userId) throws Exception {
		// An explicit userId wins over the logged-in user, so a caller can fetch another user's
		// feed; with neither, no query is run.
		Long owner = userId != null ? userId : ServiceDeskUtil.getInstance().getUserId();
		if (owner == null) {
			return null;
		}
		// Tasks whose start time is 0 or below count as unscheduled and are left out.
		DataObject tasks = DataAccessUtil.getInstance().get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "OWNERID"), owner, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDSTARTTIME"), 0L, QueryConstants.GREATER_THAN)));
		// A new formatter is made on each call because SimpleDateFormat keeps state while
		// formatting; the literal Z fits the UTC zone set on the next line.
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String host = request == null ? "localhost" : request.getServerName();
		StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//servicedesk//tasks//EN\r\n");
		int count = 0;
		// With no matching rows the table is absent, and the result is a calendar with no events.
		if (tasks.containsTable("TaskDetails")) {
			for (Iterator<Row> rows = tasks.getRows("TaskDetails"); rows.hasNext(); ) {
				Row task = rows.next();
				long start = ((Number) task.get("SCHEDULEDSTARTTIME")).longValue();
				Object endValue = task.get("SCHEDULEDENDTIME");
				// A missing end, or one not after the start, becomes one hour after the start:
				// start 09:00 with end 08:30 gives DTEND 10:00.
				long end = endValue instanceof Number && ((Number) endValue).longValue() > start ? ((Number) endValue).longValue() : start + 3600000L;
				// The UID is built from the task id and the host, so the same task keeps the same
				// UID across fetches; DTSTAMP is the time of this fetch.
				ics.append("BEGIN:VEVENT\r\n")
						.append("UID:task-").append(task.get("TASKID")).append('@').append(host).append("\r\n")
						.append("DTSTAMP:").append(utc.format(new Date())).append("\r\n")
						.append("DTSTART:").append(utc.format(new Date(start))).append("\r\n")
						.append("DTEND:").append(utc.format(new Date(end))).append("\r\n")
						.append("SUMMARY:").append(escape(task.get("TITLE"))).append("\r\n");
				if (task.get("DESCRIPTION") != null) {
					ics.append("DESCRIPTION:").append(escape(task.get("DESCRIPTION"))).append("\r\n");
				}
				ics.append("END:VEVENT\r\n");
				count++;
			}
		}
		ics.append("END:VCALENDAR\r\n");
		LOGGER.log(Level.FINE, "{0} tasks in the calendar of user {1}", new Object[]{count, owner});
		return new JSONObject().put("content", ics.toString());
	}

	/**
	 * Backslashes are escaped first, so the backslashes added for ; and , are not doubled;
	 * carriage returns are dropped and newlines become \n. "a,b;c\r\nd" becomes "a\,b\;c\nd", and
	 * null gives empty text.
	 */
	private static String escape(Object value) {
		return String.valueOf(value == null ? "" : value).replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r", "").replace("\n", "\\n");
	}
}
