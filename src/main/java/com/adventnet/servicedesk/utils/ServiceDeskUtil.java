/*
 * Resolves the current user from a thread-local, the API context or the portal session, and
 * answers questions about users, roles, sites, groups, licence and edition from the store. Most
 * lookups funnel through userRow and userValue, so a null or unknown user yields null or false
 * instead of an error. Settings go through GlobalConfigUtil; preferences, the system log and
 * recent items are written through DataAccessUtil. The API layer must set the user with setUserId
 * at the start of a call and clear it with setUserId(null) at the end, as the value stays on a
 * pooled thread.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.jsoup.Jsoup;

/**
 * The current user and facts about users, roles, sites, groups and licences, read from the store.
 * The v3 API sets the current user for each call with setUserId (a thread-local).
 * Users: SDUser (USERID, FIRST_NAME, EMAILID, ISTECHNICIAN, SITEID, TIMEZONE, LOCALE); roles:
 * UserRoles (USERID, ROLENAME); logins: AaaLogin (LOGIN_ID, USER_ID, NAME), AaaAccount (ACCOUNT_ID,
 * LOGIN_ID); sites: UserSiteMapping (USERID, SITEID), SDOrganization (ORG_ID, NAME); groups:
 * QueueDefinition (QUEUEID, QUEUENAME, SITEID), QueueTechnician (QUEUEID, TECHNICIANID).
 */
public class ServiceDeskUtil {
    private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());
    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();
    /**
     * Takes priority over every other source of the current user; see getUserId.
     */
    private static final ThreadLocal<Long> CURRENT_USER = new ThreadLocal<>();
    /** Users seen in a call, with the time of their last call. */
    private static final Map<Long, Long> LAST_SEEN = new ConcurrentHashMap<>();
    /** The name of the system user's login. */
    public static final String SYSTEM_LOGIN = "system";
    /** Timesheets belong to the MSP/SCP editions; this is the standard edition. */
    public static final boolean IS_TIMESHEET_ENABLED = isMSPOrSCP();

    protected ServiceDeskUtil() {
    }

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    // ---- the current user -------------------------------------------------------------------

    /** Sets (null clears) the user the current thread works for. */
    public static void setUserId(Long userId) {
        if (userId == null) {
            // Clearing removes the entry, so getUserId goes back to the API context and then the
            // portal session.
            CURRENT_USER.remove();
        } else {
            CURRENT_USER.set(userId);
            // Only a real user is recorded; clearing leaves the user's last time untouched.
            LAST_SEEN.put(userId, System.currentTimeMillis());
        }
    }

    /** Users seen in a call, with the time (ms) of their last call. */
    public static Map<Long, Long> lastSeen() {
        // A read-only view of the live map, so later calls show up in it but callers cannot change
        // it.
        return java.util.Collections.unmodifiableMap(LAST_SEEN);
    }

    /** The current user: the one set on this thread, else the user of the running API call, else the portal session's user. */
    public Long getUserId() {
        Long userId = CURRENT_USER.get();
        if (userId == null) {
            // The API context is consulted only when this thread has no user of its own.
            userId = APIContext.getLoggedInUserId();
        }
        return userId != null ? userId : MDHThreadLocal.getUserId();
    }

    /**
     * Reads the API context alone and ignores the user set with setUserId, unlike getUserId.
     */
    public Long getUserIdFromAPIContext() {
        return APIContext.getLoggedInUserId();
    }

    public String getUserName() throws DataAccessException {
        return getUserName(getUserId());
    }

    public String getUserName(Long userId) throws DataAccessException {
        // Null for a null user, an unknown user, or a user without FIRST_NAME.
        Object name = userValue(userId, "FIRST_NAME");
        return name == null ? null : name.toString();
    }

    public String getUserEMailID(Long userId) throws DataAccessException {
        Object mail = userValue(userId, "EMAILID");
        return mail == null ? null : mail.toString();
    }

    /** The user whose e-mail address this is (case-insensitive), or null. */
    public Long getUserIdForMail(String mailId) throws DataAccessException {
        // Blank input returns null without a query; otherwise the trimmed address is matched.
        if (mailId == null || mailId.trim().isEmpty()) {
            return null;
        }
        Criteria crit = new Criteria(com.adventnet.ds.query.Column.getColumn("SDUser", "EMAILID"), mailId.trim(), 0, false);
        Row row = DataAccessUtil.getInstance().getFirstRow("SDUser", crit);
        // With several users sharing an address the first row found decides.
        return row == null ? null : (Long) row.get("USERID");
    }

    private Row userRow(Long userId) throws DataAccessException {
        // Every userValue caller inherits this: a null id gives null without touching the store.
        return userId == null ? null : DataAccessUtil.getInstance().getFirstRow("SDUser", DataAccessUtil.eq("SDUser", "USERID", userId));
    }

    private Object userValue(Long userId, String column) throws DataAccessException {
        Row row = userRow(userId);
        return row == null ? null : row.get(column);
    }

    /** The user the server acts as in scheduled jobs and workflows: the owner of the "system" login. */
    public Long getSystemUser() throws DataAccessException {
        Row login = DataAccessUtil.getInstance().getFirstRow("AaaLogin", DataAccessUtil.eq("AaaLogin", "NAME", SYSTEM_LOGIN));
        // Null when no login is named "system", and callers such as isSystemUserInAPI then answer
        // false.
        return login == null ? null : (Long) login.get("USER_ID");
    }

    public String getLoginNameFor(Long userId) throws DataAccessException {
        Row login = DataAccessUtil.getInstance().getFirstRow("AaaLogin", DataAccessUtil.eq("AaaLogin", "USER_ID", userId));
        return login == null ? null : (String) login.get("NAME");
    }

    /** The account of the current user's login, or null. */
    public Long getAccountId() throws DataAccessException {
        // Two steps: the login of the current user by USER_ID, then the account of that login by
        // LOGIN_ID; either missing gives null.
        Row login = DataAccessUtil.getInstance().getFirstRow("AaaLogin", DataAccessUtil.eq("AaaLogin", "USER_ID", getUserId()));
        if (login == null) {
            return null;
        }
        Row account = DataAccessUtil.getInstance().getFirstRow("AaaAccount", DataAccessUtil.eq("AaaAccount", "LOGIN_ID", login.get("LOGIN_ID")));
        return account == null ? null : (Long) account.get("ACCOUNT_ID");
    }

    /** Technicians that have a login: user id to login name, by name. */
    public LinkedHashMap getLoginExistsTechnicians() throws DataAccessException {
        LinkedHashMap<Long, String> map = new LinkedHashMap<>();
        // Reads every login and then one SDUser row per login to test whether it belongs to a
        // technician.
        for (Row login : DataAccessUtil.rows(DataAccessUtil.getInstance().get("AaaLogin", (Criteria) null), "AaaLogin")) {
            Long userId = (Long) login.get("USER_ID");
            if (isTechnicianCheck(userId)) {
                // A technician with two logins keeps his first place in the map, but the later
                // login's name replaces the earlier one.
                map.put(userId, (String) login.get("NAME"));
            }
        }
        return map;
    }

    // ---- user type and roles ----------------------------------------------------------------

    public boolean isTechnician() throws DataAccessException {
        return isTechnicianCheck(getUserId());
    }

    public boolean isTechnicianCheck(Long userId) throws DataAccessException {
        Object tech = userValue(userId, "ISTECHNICIAN");
        // Only a value reading "true" in any case counts; null or anything else is false.
        return tech != null && Boolean.parseBoolean(tech.toString());
    }

    public String getUserType() throws DataAccessException {
        return getUserType(getUserId());
    }

    /** "Technician" or "Requester" (null for an unknown user). */
    public String getUserType(Long userId) throws DataAccessException {
        // The extra row check is what makes an unknown user null rather than "Requester".
        if (userRow(userId) == null) {
            return null;
        }
        return isTechnicianCheck(userId) ? "Technician" : "Requester";
    }

    public List getRolesForUser(Long userId) throws DataAccessException {
        List<String> roles = new ArrayList<>();
        // A null user gives an empty list without a query; the list is new on every call, so
        // callers may change it.
        if (userId == null) {
            return roles;
        }
        for (Row row : DataAccessUtil.rows(DataAccessUtil.getInstance().get("UserRoles", DataAccessUtil.eq("UserRoles", "USERID", userId)), "UserRoles")) {
            roles.add((String) row.get("ROLENAME"));
        }
        return roles;
    }

    public boolean isUserContainsRole(String role) throws DataAccessException {
        return isUserContainsRole(role, getUserId());
    }

    public boolean isUserContainsRole(String role, Long userId) throws DataAccessException {
        // Role names must match exactly, with case.
        return getRolesForUser(userId).contains(role);
    }

    /** With checkAll every role is needed, else any one of them. */
    public boolean isUserContainsRole(String[] roles, Long userId, boolean checkAll) throws DataAccessException {
        // E.g. roles {"A","B"} for a user who has only A: with checkAll the loop stops at B with
        // false; without it, it returns true at A.
        List userRoles = getRolesForUser(userId);
        for (String role : roles) {
            boolean has = userRoles.contains(role);
            if (checkAll && !has) {
                return false;
            }
            if (!checkAll && has) {
                return true;
            }
        }
        // Reached when no early return fired; an empty roles array is false both ways.
        return checkAll && roles.length > 0;
    }

    public boolean isUserContainsRoleInAPIContext(String role) throws DataAccessException {
        return isUserContainsRole(role, getUserIdFromAPIContext());
    }

    /**
     * Module to the roles that limit what a user sees of that module.
     */
    private static final Map<String, List<String>> SCOPE_ROLES = new LinkedHashMap<>();
    static {
        SCOPE_ROLES.put("SDP_REQUEST", Arrays.asList("ViewScopedReq", "ViewQueueReq", "ViewAssociatedSiteData"));
        SCOPE_ROLES.put("SDP_CHANGE", Arrays.asList("ViewScopedChange", "ViewQueueChange", "ViewAssociatedSiteData"));
    }

    /** Whether the user sees only a scope (own, group or site) of the module's records. */
    public boolean isRestrictedAccess(String module, Long userId) throws DataAccessException {
        List roles = getRolesForUser(userId);
        // An admin is never restricted, even when he also holds scope roles.
        if (roles.contains("SDAdmin")) {
            return false;
        }
        // An unknown module is checked against the request roles, e.g. "SDP_PROBLEM" uses the
        // SDP_REQUEST list.
        List<String> scopes = SCOPE_ROLES.getOrDefault(module, SCOPE_ROLES.get("SDP_REQUEST"));
        for (String scope : scopes) {
            if (roles.contains(scope)) {
                return true;
            }
        }
        return false;
    }

    public boolean isRestrictedAccess(String module) throws DataAccessException {
        return isRestrictedAccess(module, getUserId());
    }

    /** Whether the current user sees only the data of the sites he is associated with. */
    public boolean doesUserHaveSiteRestriction() throws DataAccessException {
        List roles = getRolesForUser(getUserId());
        // As in isRestrictedAccess, SDAdmin lifts the site restriction.
        return !roles.contains("SDAdmin") && roles.contains("ViewAssociatedSiteData");
    }

    // ---- sites and groups -------------------------------------------------------------------

    /** The sites the user is associated with (for every module). */
    public Vector getSites(Long userId, String module, boolean withNames) throws DataAccessException {
        Vector sites = new Vector();
        for (Row row : DataAccessUtil.rows(DataAccessUtil.getInstance().get("UserSiteMapping", DataAccessUtil.eq("UserSiteMapping", "USERID", userId)), "UserSiteMapping")) {
            Long siteId = (Long) row.get("SITEID");
            // Holds Long ids, or "id:name" strings when names are wanted; a site with no
            // SDOrganization row gives e.g. "3:null".
            sites.add(withNames ? siteId + ":" + getSiteName(siteId) : siteId);
        }
        return sites;
    }

    public String getSiteName(Long siteId) throws DataAccessException {
        if (siteId == null) {
            return null;
        }
        Row row = DataAccessUtil.getInstance().getFirstRow("SDOrganization", DataAccessUtil.eq("SDOrganization", "ORG_ID", siteId));
        return row == null ? null : (String) row.get("NAME");
    }

    /** The site of a requester (SDUser.SITEID), or null. */
    public Long getRequesterSite(Long userId) throws DataAccessException {
        // Null for a null or unknown user as well as for a user without a site.
        return (Long) userValue(userId, "SITEID");
    }

    /** The groups (queues) a technician belongs to. */
    public ArrayList getGroupsForTechnician(Long userId) throws DataAccessException {
        ArrayList<Long> groups = new ArrayList<>();
        for (Row row : DataAccessUtil.rows(DataAccessUtil.getInstance().get("QueueTechnician", DataAccessUtil.eq("QueueTechnician", "TECHNICIANID", userId)), "QueueTechnician")) {
            groups.add((Long) row.get("QUEUEID"));
        }
        return groups;
    }

    /** Every group, cached until QueueDefinition changes. */
    public DataObject getAllQueuesDOFromCache() throws DataAccessException {
        // The cache entry is tied to QueueDefinition, so changes to that table drop it.
        List tables = Arrays.asList("QueueDefinition");
        DataObject queues = (DataObject) CacheUtil.getFromCache("ALL_QUEUES_DO", tables, true);
        // On a miss the whole table is read and stored, so the next call is served from the cache.
        if (queues == null) {
            queues = DataAccessUtil.getInstance().get("QueueDefinition", (Criteria) null);
            CacheUtil.addToCache("ALL_QUEUES_DO", queues, tables);
        }
        return queues;
    }

    // ---- licence and edition ----------------------------------------------------------------

    /**
     * Whether the licence covers the module. No licence is installed in this program, and no
     * setting stands in for one, so the check refuses every module.
     */
    public boolean isModuleEnabled(String module) {
        boolean licensed = LicenseHolder.LICENSED_MODULES.contains(module);
        if (!licensed) {
            // Logged at FINE only, so refusals stay quiet at normal log levels.
            LOGGER.log(Level.FINE, "Module {0} is not licensed", module);
        }
        return licensed;
    }

    private static final class LicenseHolder {
        /** The modules of the installed licence: none, as no licence is installed. */
        static final List<String> LICENSED_MODULES = java.util.Collections.emptyList();
    }

    /** Edition flags: this is the standard edition, neither MSP nor SCP. */
    public static boolean isMSPLicense() {
        // Both flags compare against a constant, so they cannot change while the program runs.
        return Edition.CURRENT == Edition.MSP;
    }

    public static boolean isSCPLicense() {
        return Edition.CURRENT == Edition.SCP;
    }

    public static boolean isMSPOrSCP() {
        return isMSPLicense() || isSCPLicense();
    }

    private enum Edition {
        STANDARD, MSP, SCP;
        /**
         * The edition of this program, fixed at compile time.
         */
        static final Edition CURRENT = STANDARD;
    }

    // ---- settings, preferences, logs --------------------------------------------------------

    public Object getGlobalConfigParamValue(String category, String parameter) throws DataAccessException {
        // The parameter goes first to GlobalConfigUtil, the reverse of this method's own order.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }

    public String getUserPreference(long accountId, String name) throws DataAccessException {
        // A preference is keyed by account id and name; null when it was never set.
        Row row = DataAccessUtil.getInstance().getFirstRow("UserPreference", prefCriteria(accountId, name));
        return row == null ? null : (String) row.get("PREFVALUE");
    }

    public void setUserPreference(long accountId, String name, Object value) throws DataAccessException {
        // Reads first to choose between adding a new row and updating the existing one, e.g. the
        // first call for a name adds a row, later calls change its PREFVALUE.
        DataObject dobj = DataAccessUtil.getInstance().get("UserPreference", prefCriteria(accountId, name));
        // A null value is stored as null, and getUserPreference then returns null just as for an
        // unset preference.
        String text = value == null ? null : value.toString();
        if (dobj.isEmpty()) {
            Row row = new Row("UserPreference");
            row.set("ACCOUNTID", accountId);
            row.set("PREFNAME", name);
            row.set("PREFVALUE", text);
            dobj.addRow(row);
            DataAccessUtil.getInstance().add(dobj);
        } else {
            Row row = dobj.getFirstRow("UserPreference");
            row.set("PREFVALUE", text);
            dobj.updateRow(row);
            DataAccessUtil.getInstance().update(dobj);
        }
    }

    private Criteria prefCriteria(long accountId, String name) {
        return DataAccessUtil.eq("UserPreference", "ACCOUNTID", accountId).and(DataAccessUtil.eq("UserPreference", "PREFNAME", name));
    }

    /** Writes an entry of the system log (SystemLog table). */
    public void populateSystemLog(String module, String operation, String message, String remarks, int logType, int severity) {
        try {
            // Every failure is caught and logged, so writing the log never fails the caller's own
            // work.
            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("SystemLog");
            row.set("SYSTEMLOGID", null);
            row.set("MODULE", module);
            row.set("OPERATION", operation);
            row.set("MESSAGE", message);
            row.set("REMARKS", remarks);
            row.set("LOGTYPE", logType);
            row.set("SEVERITY", severity);
            // The user current on this thread when the entry is written; it may be null, e.g.
            // outside a call.
            row.set("USERID", getUserId());
            row.set("LOGTIME", System.currentTimeMillis());
            dobj.addRow(row);
            DataAccessUtil.getInstance().add(dobj);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "System log entry not written: " + message, e);
        }
    }

    /** Removes the item from the user's recently viewed items (RecentItems table). */
    public void deleteRecentItems(Long itemId, Long userId, String module) throws DataAccessException {
        Criteria crit = DataAccessUtil.eq("RecentItems", "ITEMID", itemId).and(DataAccessUtil.eq("RecentItems", "MODULE", module));
        // Without a user the item is removed from every user's recent items for that module.
        if (userId != null) {
            crit = crit.and(DataAccessUtil.eq("RecentItems", "USERID", userId));
        }
        DataAccessUtil.getInstance().delete(crit);
    }

    /** The additional-field definitions (ColumnAliases rows) of a table. */
    public DataObject getUDFDO(String tableName) throws DataAccessException {
        return DataAccessUtil.getInstance().get("ColumnAliases", DataAccessUtil.eq("ColumnAliases", "TABLENAME", tableName));
    }

    public String getServerHomeDir() {
        // Falls back to the working directory when the server.home property is not set.
        return System.getProperty("server.home", System.getProperty("user.dir"));
    }

    /** Whether notifications go out as HTML (GlobalConfig Notification/HTML_ENABLED, on unless set false). */
    public boolean isHtmlEnabledForNotification() throws DataAccessException {
        // Unset means on, but any stored value other than "true" in any case turns it off, e.g.
        // "yes" gives false.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("HTML_ENABLED", "Notification", "true"));
    }

    public String getHTMLStrippedValue(String html) {
        // Drops the tags and keeps all text nodes, e.g. "<p>Hi <b>there</b></p>" gives "Hi there".
        return html == null ? null : Jsoup.parse(html).wholeText().trim();
    }

    /** Whether requesters see projects associated with releases (GlobalConfig RequesterFeatures/SHOW_PROJECTS). */
    public boolean showProjAssociationtoRequester() throws DataAccessException {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_PROJECTS", "RequesterFeatures", "false"));
    }

    /** A time (ms) in the user's time zone, in the format given (default "MMM d, yyyy hh:mm a"). */
    public static String getTimeAsString(Long userId, Long time, String format) throws DataAccessException {
        // Zero, negative or null times give null instead of a 1970 date.
        if (time == null || time <= 0) {
            return null;
        }
        // A new SimpleDateFormat per call, because one instance is not safe to share between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat(format == null ? "MMM d, yyyy hh:mm a" : format);
        // TimeZone.getTimeZone gives GMT for an id it does not know, so a bad stored zone prints
        // GMT times.
        sdf.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
        return sdf.format(new Date(time));
    }

    /**
     * An instance of the class configured for a utility key (GlobalConfig category UtilClass), or null
     * when none is configured, so that the caller makes its own default one.
     */
    public static Object getUtilClassInstance(String key, Object[] args) {
        try {
            // The key is the parameter in category UtilClass; the stored value is a class name.
            String className = GlobalConfigUtil.getInstance().getGlobalConfigValue(key, "UtilClass");
            if (className == null) {
                return null;
            }
            Class<?> cls = Class.forName(className.trim());
            if (args == null || args.length == 0) {
                // Without arguments the no-argument constructor is needed; a class without one
                // ends in the catch below.
                return cls.getDeclaredConstructor().newInstance();
            }
            // The first declared constructor with the same number of parameters is used, and types
            // are not checked; getDeclaredConstructors has no fixed order, so with several of that
            // count any one may be chosen.
            for (java.lang.reflect.Constructor<?> c : cls.getDeclaredConstructors()) {
                if (c.getParameterCount() == args.length) {
                    c.setAccessible(true);
                    return c.newInstance(args);
                }
            }
        } catch (Exception e) {
            // A missing class, a missing constructor or an argument type mismatch all end here,
            // logged, and the method returns null.
            LOGGER.log(Level.WARNING, "No utility class for " + key, e);
        }
        return null;
    }
}
