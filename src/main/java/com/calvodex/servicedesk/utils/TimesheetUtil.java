/*
 * Links worklogs to technicians' timesheets and guards those links. The delete check runs on a
 * worklog event and refuses when the linked timesheet is no longer open; the post-save handler
 * adds or removes the TimesheetEntry link; notifyOnTimeSheet stores a notification row;
 * getTimesheetConfigValue reads a setting. This code adds at most one entry per added worklog, and
 * the delete check reads only the first entry it finds.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Timesheets of technicians: Timesheet (TIMESHEETID, TECHNICIANID, STARTTIME, ENDTIME, STATUS
 * open/submitted/approved), TimesheetEntry (TIMESHEETID, WORKLOGID, MODULE), settings in
 * TimesheetConfig (PARAMETER, VALUE) and notifications in TimesheetNotification.
 */
public class TimesheetUtil {

    private static final Logger LOGGER = Logger.getLogger(TimesheetUtil.class.getName());
    private static final TimesheetUtil INSTANCE = new TimesheetUtil();

    private TimesheetUtil() {
    }

    public static TimesheetUtil getInstance() {
        return INSTANCE;
    }

    /** The stored value of a timesheet setting, or null. */
    public String getTimesheetConfigValue(String parameter) throws Exception {
        Row row = DataAccessUtil.getInstance().getFirstRow("TimesheetConfig", DataAccessUtil.eq("TimesheetConfig", "PARAMETER", parameter));
        // A present row with a null VALUE also gives null, the same as a missing setting.
        return row == null || row.get("VALUE") == null ? null : row.get("VALUE").toString();
    }

    /** Refuses to delete a worklog that is in a submitted or approved timesheet. */
    public void isAllowedToDeleteWorklog(EntityEvent event) throws Exception {
        // Prefers the bean from before the change and falls back to the new bean when there is no
        // old one.
        EntityBeanObject bean = event.old_ro_beanobj != null ? event.old_ro_beanobj : event.new_beanobj;
        if (bean == null || !bean.has("id")) {
            return;
        }
        // Only the first TimesheetEntry of the worklog is checked; a worklog with no entry may
        // always be deleted.
        Row entry = DataAccessUtil.getInstance().getFirstRow("TimesheetEntry", DataAccessUtil.eq("TimesheetEntry", "WORKLOGID", bean.getLong("id")));
        if (entry != null) {
            Row sheet = DataAccessUtil.getInstance().getFirstRow("Timesheet", DataAccessUtil.eq("Timesheet", "TIMESHEETID", entry.get("TIMESHEETID")));
            // Any status other than open, ignoring case, locks the worklog; this includes a null
            // status, which String.valueOf turns into the text null.
            if (sheet != null && !"open".equalsIgnoreCase(String.valueOf(sheet.get("STATUS")))) {
                throw new SDPAPIException("sdp.timesheet.worklog.locked", 4002, "id");
            }
        }
    }

    /** After a worklog is saved or deleted: links it to the owner's open timesheet for its start time, or unlinks it. */
    public void handleTimeSheetPostWorklogDBEvent(EntityEvent event, NavigationInfo navigationInfo, String parentEntityName, EntityBeanObject worklogBean) throws Exception {
        if (worklogBean == null || !worklogBean.has("id")) {
            return;
        }
        Long worklogId = worklogBean.getLong("id");
        // Both kinds of deletion remove every entry for the worklog and stop.
        if (event.getType() == EventType.DELETE || event.getType() == EventType.MARKED_AS_DELETED) {
            DataAccessUtil.getInstance().delete(DataAccessUtil.eq("TimesheetEntry", "WORKLOGID", worklogId));
            return;
        }
        // Updates and other events leave the links as they are, so changing a worklog's start time
        // does not move it to another timesheet.
        if (event.getType() != EventType.ADD) {
            return;
        }
        org.json.JSONObject owner = worklogBean.optJSONObject("owner");
        org.json.JSONObject start = worklogBean.optJSONObject("start_time");
        if (owner == null || start == null) {
            return;
        }
        // A start_time without a value parses as 0; non-numeric text throws NumberFormatException.
        long time = Long.parseLong(start.optString("value", "0"));
        for (Row sheet : DataAccessUtil.rows(DataAccessUtil.getInstance().get("Timesheet", DataAccessUtil.eq("Timesheet", "TECHNICIANID", owner.getLong("id"))), "Timesheet")) {
            long from = Long.parseLong(sheet.get("STARTTIME").toString());
            long to = Long.parseLong(sheet.get("ENDTIME").toString());
            // Both bounds are inclusive: with a sheet from 1000 to 2000, a worklog starting at
            // 2000 is linked and one at 2001 is not. The first matching open sheet, in the order
            // the store returns them, takes the worklog and the loop ends.
            if ("open".equalsIgnoreCase(String.valueOf(sheet.get("STATUS"))) && time >= from && time <= to) {
                Row entry = new Row("TimesheetEntry");
                entry.set("TIMESHEETID", sheet.get("TIMESHEETID"));
                entry.set("WORKLOGID", worklogId);
                entry.set("MODULE", parentEntityName);
                DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
                dobj.addRow(entry);
                DataAccessUtil.getInstance().add(dobj);
                return;
            }
        }
    }

    /** Records a timesheet notification (submitted, approved, rejected ...) for the user. */
    public void notifyOnTimeSheet(Long timesheetId, Long userId, String notificationType, DataObject timeSheetDo, long loggedInUserId) throws Exception {
        // A notification without a recipient is only logged.
        if (userId == null) {
            LOGGER.log(Level.INFO, "Timesheet {0} notification {1} has no recipient", new Object[]{timesheetId, notificationType});
            return;
        }
        Row row = new Row("TimesheetNotification");
        row.set("TIMESHEETID", timesheetId);
        row.set("USERID", userId);
        row.set("TYPE", notificationType);
        row.set("SENDERID", loggedInUserId);
        // STATUS is copied from the given timesheet DataObject, or left null when none is passed;
        // NOTIFIEDTIME is the current time in milliseconds.
        row.set("STATUS", timeSheetDo != null && timeSheetDo.containsTable("Timesheet") ? timeSheetDo.getFirstValue("Timesheet", "STATUS") : null);
        row.set("NOTIFIEDTIME", System.currentTimeMillis());
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
    }
}
