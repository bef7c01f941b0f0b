/*
 * Adds help-desk lookups to the inherited user helpers, each a single read of a definition table
 * turned into an id, a flag or a name. Request and OLA statuses are found by name through one
 * shared helper, and flags are read from StatusDefinition by id. Settings and the server address
 * come through GlobalConfigUtil, so they follow its portal rule. Group technicians combine
 * QueueTechnician rows with getUserName from the parent.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * Help-desk facts on top of ServiceDeskUtil: request statuses (StatusDefinition: STATUSID,
 * STATUSNAME, ISPENDING, STOPTIMER), approval statuses (ApprovalStatusDefinition: STATUSID,
 * STATUSNAME), OLA statuses (OLAStatusDefinition: STATUSID, STATUSNAME), placeholders (PlaceHolder:
 * PLACEHOLDERID, NAME ...), group technicians and the server's web address.
 */
public class HdServiceDeskUtil extends ServiceDeskUtil {
    private static final HdServiceDeskUtil INSTANCE = new HdServiceDeskUtil();

    protected HdServiceDeskUtil() {
    }

    public static HdServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Shared by the request and OLA status lookups; both tables keep the name in STATUSNAME, and
     * the first matching row decides the id.
     */
    private static Row byName(String table, String name) throws DataAccessException {
        Criteria crit = new Criteria(com.adventnet.ds.query.Column.getColumn(table, "STATUSNAME"), name, 0, false);
        return DataAccessUtil.getInstance().getFirstRow(table, crit);
    }

    /** The id of the request status with this name, or null. */
    public Long getStatusID(String statusName) throws DataAccessException {
        Row row = byName("StatusDefinition", statusName);
        // Null when no status has the name; a row with no STATUSID also gives null.
        return row == null ? null : (Long) row.get("STATUSID");
    }

    private Row status(Long statusId) throws DataAccessException {
        return DataAccessUtil.getInstance().getFirstRow("StatusDefinition", DataAccessUtil.eq("StatusDefinition", "STATUSID", statusId));
    }

    /** Whether requests in this status are still open (pending). */
    public boolean getIsPending(Long statusId) throws DataAccessException {
        Row row = status(statusId);
        // A missing row or a missing value reads as false: String.valueOf(null) is "null", and
        // parseBoolean("null") is false.
        return row != null && Boolean.parseBoolean(String.valueOf(row.get("ISPENDING")));
    }

    /** Whether this status stops the request's timer. */
    public boolean getStatusStopClock(Long statusId) throws DataAccessException {
        Row row = status(statusId);
        return row != null && Boolean.parseBoolean(String.valueOf(row.get("STOPTIMER")));
    }

    /** The name of an approval status, translated when a bundle is given and has it. */
    public static String getApprStatusName(Long statusId, ResourceBundle bundle) throws DataAccessException {
        // Static, unlike the other lookups here, so it can be called without the instance.
        Row row = DataAccessUtil.getInstance().getFirstRow("ApprovalStatusDefinition", DataAccessUtil.eq("ApprovalStatusDefinition", "STATUSID", statusId));
        if (row == null) {
            return null;
        }
        String name = (String) row.get("STATUSNAME");
        // The stored name is itself the bundle key, e.g. a status named "Approved" shows the
        // bundle's text for "Approved" when it has one, else "Approved" unchanged.
        return bundle != null && name != null && bundle.containsKey(name) ? bundle.getString(name) : name;
    }

    public Long getOLAStatusId(String statusName) throws DataAccessException {
        Row row = byName("OLAStatusDefinition", statusName);
        return row == null ? null : (Long) row.get("STATUSID");
    }

    /** A column of a notification placeholder. */
    public String getPlaceHolderName(Long placeHolderId, String column) throws DataAccessException {
        Row row = DataAccessUtil.getInstance().getFirstRow("PlaceHolder", DataAccessUtil.eq("PlaceHolder", "PLACEHOLDERID", placeHolderId));
        // The column is read by the name given, so a column the table lacks gives no value and the
        // method returns null.
        Object value = row == null ? null : row.get(column);
        return value == null ? null : value.toString();
    }

    /** The technicians of a group: user id to name. */
    public Hashtable getQueueTechnicians(String groupId) throws DataAccessException {
        Hashtable<Long, String> techs = new Hashtable<>();
        // The id arrives as text and is trimmed first, so " 12 " gives queue 12; text that is not
        // a number makes Long.valueOf throw NumberFormatException.
        Long queueId = Long.valueOf(groupId.trim());
        for (Row row : DataAccessUtil.rows(DataAccessUtil.getInstance().get("QueueTechnician", DataAccessUtil.eq("QueueTechnician", "QUEUEID", queueId)), "QueueTechnician")) {
            Long techId = (Long) row.get("TECHNICIANID");
            String name = getUserName(techId);
            // Hashtable takes no null values, so a technician with no name is stored with an empty
            // string.
            techs.put(techId, name == null ? "" : name);
        }
        return techs;
    }

    /** The site of a group, or null. */
    public Long getSiteForGroup(Long groupId) throws DataAccessException {
        Row row = DataAccessUtil.getInstance().getFirstRow("QueueDefinition", DataAccessUtil.eq("QueueDefinition", "QUEUEID", groupId));
        return row == null ? null : (Long) row.get("SITEID");
    }

    public boolean isSDAdmin() throws DataAccessException {
        // Checks the current user's roles, i.e. the user getUserId resolves on this thread.
        return isUserContainsRole("SDAdmin");
    }

    /** Whether the API call runs as the system user. */
    public boolean isSystemUserInAPI() throws DataAccessException {
        Long apiUser = getUserIdFromAPIContext();
        // False when the API call carries no user, or when no "system" login exists and
        // getSystemUser returns null.
        return apiUser != null && apiUser.equals(getSystemUser());
    }

    /** "true"/"false" setting read as a boolean (false when not set). */
    public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws DataAccessException {
        // GlobalConfigUtil takes the parameter first and the category second, so the arguments are
        // swapped here; an unset setting reads as false.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category));
    }

    /** The protocol the server is reached by (GlobalConfig ServerSettings/SCHEME, default http). */
    public String getScheme() throws DataAccessException {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("SCHEME", "ServerSettings", "http");
    }

    /** host:port of the server (GlobalConfig ServerSettings/WEB_URL, else localhost and the port setting). */
    public String getSDWebUrl() throws DataAccessException {
        String url = GlobalConfigUtil.getInstance().getGlobalConfigValue("WEB_URL", "ServerSettings");
        // Without WEB_URL the address is built from the sdp.port system property, e.g.
        // "localhost:8080" when that property is unset.
        return url != null ? url : "localhost:" + System.getProperty("sdp.port", "8080");
    }

    /** The web address for a request; all requests share the server's address here. */
    public String getSDWebUrl(Long workOrderId) throws DataAccessException {
        // The request id plays no part, so every request gets the same address as getSDWebUrl().
        return getSDWebUrl();
    }
}
