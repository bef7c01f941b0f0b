/*
 * Reads and writes chat settings and answers whether a given user, site, group or moment allows a
 * chat. Settings come from ChatSettings, with the defaults in DEFAULTS as fallback.
 * Include/exclude lists come from ChatIncludeExclude. Both are queried on every call, so a saved
 * change applies at once. isChatEnabled combines the global switch with the requester or
 * technician checks, and every list check uses the same INCLUDE/EXCLUDE rule. The single instance
 * keeps no state of its own.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat settings and the checks made before a chat starts. Tables:
 * ChatSettings (PARAMETER, VALUE, DESCRIPTION) - the settings saved by the chat settings API;
 * ChatIncludeExclude (LISTTYPE GROUPS/SITES/USER_GROUPS/TECHNICIANS/ACCOUNTS, ITEMID, ITEMNAME) -
 * the lists that CHAT_INC_EXC_CRIT (INCLUDE or EXCLUDE) applies to; Chat (CHATID, CREATEDBY,
 * STATUS, ENTITY, ENTITYID); ChatUsers (CHATID, USERID, ISACTIVE); ChatStatus (STATUSID, NAME);
 * ChatChannelMembers (CHANNELID, USERID); OperationalHours (SITEID, DAYOFWEEK 1=Sunday..7,
 * STARTMINUTE, ENDMINUTE); QueueDefinition / QueueTechnicians for support groups.
 */
public class ChatUtil {

    private static final Logger LOGGER = Logger.getLogger(ChatUtil.class.getName());
    private static final ChatUtil INSTANCE = new ChatUtil();
    private static final String SETTINGS = "ChatSettings";
    private static final String LISTS = "ChatIncludeExclude";

    /** Every chat setting with its default value and description. */
    private static final Map<String, String[]> DEFAULTS = new LinkedHashMap<>();

    static {
        // Runs at class initialization after DEFAULTS is created, since static initializers run in
        // textual order; moving this block above that declaration would make def fail.
        def("IS_CHAT_ENABLED", "false", "Whether chat is enabled or not");
        def("IS_REQUESTER_CHAT_ENABLED", "false", "Whether requester chat is enabled or not");
        def("AUTO_TECH_ASSIGN", "false", "Allowed auto tech assign or not");
        def("ALLOW_NEW_REQ_CHAT", "true", "Whether new request chat is enabled or not");
        def("ALLOW_CLOSED_REQ_CHAT", "false", "Whether closed request chat is enabled or not");
        def("ALLOW_CHAT_DURING_OP_HOURS", "false", "To enable or disable the new chat request after schedule hours");
        def("IS_TECH_CHAT_ENABLED", "false", "Whether technician chat is enabled or not");
        def("IS_EXT_CHAT_ENABLED", "false", "Whether to load SDP chat as an external widget or not");
        def("IS_DEFAULT_SITE_ADDED", "false", "Whether default site is selected or not");
        def("AUTO_REQUEST_CREATION", "false", "Allowed auto request creation or not");
        def("MANDATE_SUPPORT_GROUP", "false", "Mandate support group while intiating a new chat");
        def("IS_COLLABORATORS_CHAT_ENABLED", "false", "Whether collaborators chat is enabled or not");
        def("CHAT_INC_EXC_CRIT", "EXCLUDE", "Whether to include or exclude chat");
        def("MISSED_CHAT_NOTIFICATION", "false", "Whether missed chat notification has to be sent or not");
        def("CHAT_WAIT_TIME", "120", "Seconds a new chat waits for a technician");
        def("REQUESTER_CHAT_LIMIT", "0", "Open chats a requester may have at a time (0 means no limit)");
        def("WELCOME_CHAT_MESSAGE", "Welcome! A technician will be with you shortly.", "Message shown when a chat starts");
        def("MISSED_CHAT_MESSAGE", "All our technicians are busy. We will get back to you.", "Message shown when no technician picks the chat");
        def("TRANSFER_CHAT_MESSAGE", "Your chat is being transferred.", "Message shown when a chat is transferred");
    }

    /**
     * The LinkedHashMap keeps registration order, which is the order missing defaults are stored
     * in.
     */
    private static void def(String parameter, String value, String description) {
        DEFAULTS.put(parameter, new String[]{value, description});
    }

    /** Chat kinds stored in Chat.ENTITY. */
    private static final String[] ENTITIES = {"tech_req_chat", "technician_chat", "fluid_group_chat", "collaborators_chat", "support_group_chat", "channel"};

    private ChatUtil() {
    }

    public static ChatUtil getInstance() {
        return INSTANCE;
    }

    private static DataAccessUtil da() {
        return DataAccessUtil.getInstance();
    }

    /**
     * A stored value wins; a missing row, a null VALUE or a failed read falls back to the default,
     * and a parameter without a default then gives null.
     */
    private String getSetting(String parameter) {
        try {
            Row row = da().getFirstRow(SETTINGS, DataAccessUtil.eq(SETTINGS, "PARAMETER", parameter));
            if (row != null && row.get("VALUE") != null) {
                return row.get("VALUE").toString();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Chat setting " + parameter + " unreadable", e);
        }
        String[] def = DEFAULTS.get(parameter);
        return def == null ? null : def[0];
    }

    private boolean isOn(String parameter) {
        // Case-insensitive, so "TRUE" counts as on; null or any other text is off.
        return "true".equalsIgnoreCase(getSetting(parameter));
    }

    /** The settings shown: every stored parameter and EXTERNAL_CHAT (which is built, not stored). */
    public int getChatSettingTotalCount() {
        // Example: with 19 defaults, the count is 20.
        return DEFAULTS.size() + 1;
    }

    /** Stores the default of every setting missing from data (the settings read so far). */
    public void addChatSettingsMissingFields(JSONObject[] data) throws Exception {
        // Null entries in data are skipped.
        List<String> present = new ArrayList<>();
        for (JSONObject obj : data) {
            if (obj != null) {
                present.add(obj.optString("parameter"));
            }
        }
        DataObject dobj = da().constructDataObject();
        for (Map.Entry<String, String[]> e : DEFAULTS.entrySet()) {
            // A default is written only when the setting is neither in data nor already stored, so
            // stored values are never overwritten; e.g. with data holding only IS_CHAT_ENABLED and
            // an empty table, the other 18 defaults are added.
            if (!present.contains(e.getKey()) && da().getFirstRow(SETTINGS, DataAccessUtil.eq(SETTINGS, "PARAMETER", e.getKey())) == null) {
                Row row = new Row(SETTINGS);
                row.set("PARAMETER", e.getKey());
                row.set("VALUE", e.getValue()[0]);
                row.set("DESCRIPTION", e.getValue()[1]);
                dobj.addRow(row);
            }
        }
        // Nothing is written when every setting already exists.
        if (!dobj.isEmpty()) {
            da().add(dobj);
        }
    }

    /**
     * Saves the include/exclude lists: each entry {parameter: EXCLUDE_INCLUDE_X, value: JSON array
     * (or its text) of {id, name}} replaces the stored list X. Other parameters are ignored here.
     */
    public void addChatSettings(JSONArray data, Long userId) throws Exception {
        // Entries are handled one at a time, so a failure on a later entry leaves the earlier
        // lists already saved.
        for (int i = 0; i < data.length(); i++) {
            JSONObject entry = data.getJSONObject(i);
            String parameter = entry.optString("parameter");
            // Only list parameters are saved here, so an entry like IS_CHAT_ENABLED passes through
            // untouched.
            if (!parameter.startsWith("EXCLUDE_INCLUDE_")) {
                continue;
            }
            // "EXCLUDE_INCLUDE_SITES" gives the list type "SITES".
            String type = parameter.substring("EXCLUDE_INCLUDE_".length());
            Object value = entry.opt("value");
            // Parsing happens before the delete, so text that is not an array, or a missing value
            // (which becomes "null"), throws JSONException and leaves the stored list as it was.
            JSONArray items = value instanceof JSONArray ? (JSONArray) value : new JSONArray(String.valueOf(value));
            // The old list is deleted first, so an empty array clears the list.
            da().delete(DataAccessUtil.eq(LISTS, "LISTTYPE", type));
            DataObject dobj = da().constructDataObject();
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                // Entries without a numeric id are not stored, and neither is the default site
                // with id -1; the default site is tracked by IS_DEFAULT_SITE_ADDED instead.
                if (item.optLong("id", -1) == -1) {
                    continue;
                }
                Row row = new Row(LISTS);
                row.set("LISTTYPE", type);
                row.set("ITEMID", item.getLong("id"));
                row.set("ITEMNAME", item.optString("name", null));
                dobj.addRow(row);
            }
            if (!dobj.isEmpty()) {
                da().add(dobj);
            }
            // The count is of entries received, skipped ones included.
            LOGGER.log(Level.INFO, "Chat list {0} saved by user {1} with {2} entries", new Object[]{type, userId, items.length()});
        }
    }

    private JSONArray getList(String type) throws Exception {
        JSONArray array = new JSONArray();
        for (Row row : DataAccessUtil.rows(da().get(LISTS, DataAccessUtil.eq(LISTS, "LISTTYPE", type)), LISTS)) {
            // JSONObject.NULL keeps the "name" key present for unnamed items, since putting a
            // plain null would remove it.
            array.put(new JSONObject().put("id", row.get("ITEMID")).put("name", row.get("ITEMNAME") == null ? JSONObject.NULL : row.get("ITEMNAME")));
        }
        return array;
    }

    public JSONArray getChatSettingsGroups() throws Exception {
        return getList("GROUPS");
    }

    public JSONArray getChatSettingsUserGroups() throws Exception {
        return getList("USER_GROUPS");
    }

    public JSONArray getChatSettingsTechs() throws Exception {
        return getList("TECHNICIANS");
    }

    public JSONArray getChatSettingsAccounts() throws Exception {
        return getList("ACCOUNTS");
    }

    /** The site list; with isDefaultSiteAdded "true" the default site (id -1) comes first. */
    public JSONArray getChatSettingsSites(String isDefaultSiteAdded) throws Exception {
        JSONArray sites = getList("SITES");
        if ("true".equalsIgnoreCase(isDefaultSiteAdded)) {
            // Example: stored sites [3, 8] with the flag on give [-1, 3, 8].
            JSONArray withDefault = new JSONArray().put(new JSONObject().put("id", -1).put("name", "Default Site"));
            for (int i = 0; i < sites.length(); i++) {
                withDefault.put(sites.get(i));
            }
            return withDefault;
        }
        return sites;
    }

    /** HTML that embeds the chat widget of this server in another web page. */
    public String getExternalChatSnippet() {
        // With the property unset, the script path is relative to the embedding page's host.
        String server = System.getProperty("sdp.server.url", "");
        // Removes one trailing slash, so the path does not get a double slash.
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        // The wait time is taken from the settings at the moment the snippet is built.
        return "<script type=\"text/javascript\" src=\"" + server + "/chat/widget.js\" data-chat-wait=\"" + getSetting("CHAT_WAIT_TIME") + "\" async></script>";
    }

    /**
     * Whether the item passes the include/exclude criterion for the list: an empty list does not
     * restrict; under INCLUDE only listed items pass, under EXCLUDE listed items are refused.
     */
    private boolean passes(String type, List<Long> itemIds) throws Exception {
        JSONArray list = getList(type);
        if (list.length() == 0) {
            return true;
        }
        boolean listed = false;
        // Stops at the first listed id.
        for (int i = 0; i < list.length() && !listed; i++) {
            listed = itemIds.contains(list.getJSONObject(i).getLong("id"));
        }
        // INCLUDE passes only listed items, and any other criterion acts as EXCLUDE; e.g. list [5,
        // 7] under EXCLUDE refuses item 7 (listed is true, and false == true is false) and passes
        // item 9.
        return "INCLUDE".equalsIgnoreCase(getSetting("CHAT_INC_EXC_CRIT")) == listed;
    }

    public boolean getIsSDPChatEnabled() {
        return isOn("IS_CHAT_ENABLED");
    }

    public boolean isRequesterChatEnabled() {
        return isOn("IS_REQUESTER_CHAT_ENABLED");
    }

    public boolean isTechnicianChatEnabled() {
        return isOn("IS_TECH_CHAT_ENABLED");
    }

    public boolean isCollaboratorsChatEnabled() {
        return isOn("IS_COLLABORATORS_CHAT_ENABLED");
    }

    public boolean getIsNewReqChatEnabled() {
        return isOn("ALLOW_NEW_REQ_CHAT");
    }

    public boolean getIsClosedReqChatEnabled() {
        return isOn("ALLOW_CLOSED_REQ_CHAT");
    }

    public boolean isSupportGroupMandate() {
        return isOn("MANDATE_SUPPORT_GROUP");
    }

    public boolean isChatEnabledForUserGroup(Long userId) throws Exception {
        // The user passes if any of their groups is listed under INCLUDE; under EXCLUDE, one
        // listed group refuses the user.
        return passes("USER_GROUPS", UserGroupUtil.getInstance().getUserGroupsForUser(userId));
    }

    /** A null or -1 site is the default site, which the list holds when IS_DEFAULT_SITE_ADDED. */
    public boolean isChatEnabledForTheSite(Long siteId) throws Exception {
        JSONArray list = getList("SITES");
        boolean defaultListed = isOn("IS_DEFAULT_SITE_ADDED");
        // Same rule as passes, except that the default site counts as listed when
        // IS_DEFAULT_SITE_ADDED is on, and the list is then never treated as empty.
        if (list.length() == 0 && !defaultListed) {
            return true;
        }
        boolean listed;
        // Example: INCLUDE with list [3] and the flag off refuses a requester without a site,
        // since listed is false.
        if (siteId == null || siteId == -1) {
            listed = defaultListed;
        } else {
            listed = false;
            for (int i = 0; i < list.length() && !listed; i++) {
                listed = siteId.equals(list.getJSONObject(i).getLong("id"));
            }
        }
        return "INCLUDE".equalsIgnoreCase(getSetting("CHAT_INC_EXC_CRIT")) == listed;
    }

    public boolean isChatEnabledForTheGroup(Long groupId) throws Exception {
        // A null group id is in no list, so it passes only when the list is empty or the criterion
        // is EXCLUDE.
        return passes("GROUPS", java.util.Collections.singletonList(groupId));
    }

    /** A requester may start another chat while below REQUESTER_CHAT_LIMIT open chats (0: no limit). */
    public boolean isRequesterAllowedToInitChat(Long userId, Long excludeChatId) throws Exception {
        // A stored value that is not an integer makes parseInt throw NumberFormatException.
        int limit = Integer.parseInt(getSetting("REQUESTER_CHAT_LIMIT"));
        if (limit <= 0) {
            return true;
        }
        // If either status row is missing, its id is null and matches no chat.
        Long unpicked = getChatStatusID("unpicked");
        Long ongoing = getChatStatusID("ongoing");
        int open = 0;
        for (Row row : DataAccessUtil.rows(da().get("Chat", DataAccessUtil.eq("Chat", "CREATEDBY", userId)), "Chat")) {
            Long status = row.get("STATUS") == null ? null : Long.valueOf(row.get("STATUS").toString());
            boolean isOpen = status != null && (status.equals(unpicked) || status.equals(ongoing));
            // excludeChatId leaves out the chat being handled; e.g. limit 2 with one unpicked and
            // one ongoing chat refuses a new chat, but allows it when one of the two is
            // excludeChatId.
            if (isOpen && (excludeChatId == null || !excludeChatId.equals(Long.valueOf(row.get("CHATID").toString())))) {
                open++;
            }
        }
        return open < limit;
    }

    /**
     * With ALLOW_CHAT_DURING_OP_HOURS on, chats may start at any time. Otherwise only within the
     * site's operational hours (a site without hours works around the clock).
     */
    public boolean isChatEnabledInOperationalHours(Long siteId) throws Exception {
        // With this setting on, the hours check is skipped altogether.
        if (isOn("ALLOW_CHAT_DURING_OP_HOURS")) {
            return true;
        }
        // A null site reads the hours stored under -1, the default site.
        Long site = siteId == null ? Long.valueOf(-1) : siteId;
        List<Row> hours = DataAccessUtil.rows(da().get("OperationalHours", DataAccessUtil.eq("OperationalHours", "SITEID", site)), "OperationalHours");
        if (hours.isEmpty()) {
            return true;
        }
        // The server's default time zone decides the day and the minute.
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_WEEK);
        // Example: 14:30 gives 870; ENDMINUTE is exclusive, so a row from 540 to 1020 admits
        // minutes 540 to 1019.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        for (Row row : hours) {
            if (Integer.parseInt(row.get("DAYOFWEEK").toString()) == day && minute >= Integer.parseInt(row.get("STARTMINUTE").toString())
                    && minute < Integer.parseInt(row.get("ENDMINUTE").toString())) {
                return true;
            }
        }
        return false;
    }

    /** The requester or the technician of the request. */
    public boolean isUserAllowedForWorkOrder(Long userId, Long workorderId) throws Exception {
        // An unknown request refuses every user.
        Row wo = da().getFirstRow("WorkOrder", DataAccessUtil.eq("WorkOrder", "WORKORDERID", workorderId));
        if (wo == null) {
            return false;
        }
        // userId must not be null; the requester id is compared as a Long parsed from text.
        if (userId.equals(wo.get("REQUESTERID") == null ? null : Long.valueOf(wo.get("REQUESTERID").toString()))) {
            return true;
        }
        Row state = da().getFirstRow("WorkOrderStates", DataAccessUtil.eq("WorkOrderStates", "WORKORDERID", workorderId));
        // The technician is the OWNERID in WorkOrderStates; a request without a state row or an
        // owner allows only its requester.
        return state != null && state.get("OWNERID") != null && userId.equals(Long.valueOf(state.get("OWNERID").toString()));
    }

    /** The group serves the site (a group without site serves requesters without site). */
    public boolean isRequesterAllowedInGroup(Long siteId, Long groupId) throws Exception {
        Row queue = da().getFirstRow("QueueDefinition", DataAccessUtil.eq("QueueDefinition", "QUEUEID", groupId));
        // An unknown group refuses.
        if (queue == null) {
            return false;
        }
        Object groupSite = queue.get("SITEID");
        if (groupSite == null) {
            // A group without a site serves only requesters without a site or on the default site.
            return siteId == null || siteId == -1;
        }
        return siteId != null && siteId.equals(Long.valueOf(groupSite.toString()));
    }

    public Long getChatStatusID(String statusName) throws Exception {
        Row row = da().getFirstRow("ChatStatus", DataAccessUtil.eq("ChatStatus", "NAME", statusName));
        // Null when no status of that name exists.
        return row == null ? null : Long.valueOf(row.get("STATUSID").toString());
    }

    /** The number stored in Chat.ENTITY for a chat kind (1 = tech_req_chat ... 6 = channel). */
    public Integer getChatEntityNumber(String chatEntity) {
        // The position decides the stored number, so reordering ENTITIES changes what stored rows
        // mean; e.g. "support_group_chat" is 5.
        for (int i = 0; i < ENTITIES.length; i++) {
            if (ENTITIES[i].equals(chatEntity)) {
                return i + 1;
            }
        }
        throw new IllegalArgumentException("Unknown chat kind " + chatEntity);
    }

    /** Ids (as text) of the users still active in the chat. */
    public ArrayList getChatUsers(Long chatId) throws Exception {
        ArrayList<String> users = new ArrayList<>();
        for (Row row : DataAccessUtil.rows(da().get("ChatUsers", DataAccessUtil.eq("ChatUsers", "CHATID", chatId)), "ChatUsers")) {
            // A null ISACTIVE counts as active; only false or the text "false" leaves the user
            // out.
            if (!Boolean.FALSE.equals(row.get("ISACTIVE")) && !"false".equals(String.valueOf(row.get("ISACTIVE")))) {
                // Ids are returned as text, so lookups must compare strings, as isActiveChatUser
                // does.
                users.add(String.valueOf(row.get("USERID")));
            }
        }
        return users;
    }

    /** Records the users as active members of the chat (ChatUsers). */
    public void addChatUsers(Long chatId, java.util.Collection<Long> userIds) throws Exception {
        DataObject dobj = da().constructDataObject();
        for (Long userId : userIds) {
            Row row = new Row("ChatUsers");
            row.set("CHATID", chatId);
            row.set("USERID", userId);
            // No existing rows are checked, so a user already in the chat gets another row.
            row.set("ISACTIVE", Boolean.TRUE);
            dobj.addRow(row);
        }
        da().add(dobj);
    }

    public boolean isActiveChatUser(Long chatId, Long userId) throws Exception {
        return chatId != null && userId != null && getChatUsers(chatId).contains(String.valueOf(userId));
    }

    /**
     * collaborators_chat: the user works on the request; support_group_chat: the user belongs to
     * the group (QueueTechnicians: QUEUEID, TECHNICIANID); channel: the user is a channel member.
     */
    public boolean isUserPermittedInEntity(String chatEntity, Long userId, Long entityId) throws Exception {
        // A null chatEntity makes the switch throw NullPointerException; kinds not listed, such as
        // tech_req_chat, give false.
        switch (chatEntity) {
            case "collaborators_chat":
                // && binds tighter than ||, so a user with the ViewRequests role passes whatever
                // the request.
                return ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && isUserAllowedForWorkOrder(userId, entityId)
                        || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userId);
            case "support_group_chat":
                return da().getFirstRow("QueueTechnicians", DataAccessUtil.eq("QueueTechnicians", "QUEUEID", entityId).and(DataAccessUtil.eq("QueueTechnicians", "TECHNICIANID", userId))) != null;
            case "channel":
                return da().getFirstRow("ChatChannelMembers", DataAccessUtil.eq("ChatChannelMembers", "CHANNELID", entityId).and(DataAccessUtil.eq("ChatChannelMembers", "USERID", userId))) != null;
            default:
                return false;
        }
    }

    /** Whether the user may chat at all: global switch, then the requester or technician rules. */
    public boolean isChatEnabled(Long userId, String userType) throws Exception {
        if (!getIsSDPChatEnabled()) {
            return false;
        }
        if ("Requester".equals(userType)) {
            // Because && short-circuits, the requester's site is looked up only after the earlier
            // checks pass.
            return isRequesterChatEnabled() && isChatEnabledForUserGroup(userId) && isChatEnabledForTheSite(ServiceDeskUtil.getInstance().getRequesterSite(userId));
        }
        // Any user type other than "Requester" is checked against the technician list only.
        return passes("TECHNICIANS", java.util.Collections.singletonList(userId));
    }

    /** Chat settings the mobile app needs for this user. */
    public JSONObject getChatConfigJsonForMobileApp(Long userId, String userType) throws Exception {
        // chat_wait_time uses parseInt, so a stored value that is not an integer throws
        // NumberFormatException.
        return new JSONObject().put("is_chat_enabled", isChatEnabled(userId, userType))
                .put("is_requester_chat_enabled", isRequesterChatEnabled())
                .put("is_technician_chat_enabled", isTechnicianChatEnabled())
                .put("is_collaborators_chat_enabled", isCollaboratorsChatEnabled())
                .put("allow_new_request_chat", getIsNewReqChatEnabled())
                .put("allow_closed_request_chat", getIsClosedReqChatEnabled())
                .put("mandate_support_group", isSupportGroupMandate())
                .put("chat_wait_time", Integer.parseInt(getSetting("CHAT_WAIT_TIME")));
    }
}
