/*
 * Runs chat-integration bot conversations, with handleIntegrationChat as the entry point for each
 * user message. It finds or creates the user's chat row, lists the commands that user may give
 * through getBotCommandsArray, resolves the message to an internal command name, and answers with
 * v3 list data from getOpenRequests or getPendingApprovals, or with the command list. The
 * IntegrationChat row is the only state kept between turns; end_chat deletes it, so the next
 * message opens a new chat id. loadCredential stands apart and only sets the thread's user.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The help-desk bot used by chat integrations (e.g. msTeams). Commands are stored in BotCommand
 * (COMMANDID, SERVICEID, NAME, INTERNAL_NAME, DESCRIPTION, CONFIGURATION); a user's running bot
 * conversation per service in IntegrationChat (USERID, SERVICENAME, CHATID, STARTTIME).
 */
public class SDPBotUtil {

    private static final Logger LOGGER = Logger.getLogger(SDPBotUtil.class.getName());
    private static final SDPBotUtil INSTANCE = new SDPBotUtil();
    private static final String COMMANDS = "BotCommand";
    private static final String CHATS = "IntegrationChat";

    private SDPBotUtil() {
    }

    public static SDPBotUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A null description becomes "", a null service id or configuration becomes JSON null, and
     * CONFIGURATION text that is not a JSON object makes the constructor throw.
     */
    private static JSONObject commandJSON(Row row) {
        Object config = row.get("CONFIGURATION");
        return new JSONObject().put("id", row.get("COMMANDID")).put("command", row.get("NAME")).put("internal_name", row.get("INTERNAL_NAME"))
                .put("description", row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION"))
                .put("service_id", row.get("SERVICEID") == null ? JSONObject.NULL : row.get("SERVICEID"))
                .put("configuration", config == null ? JSONObject.NULL : new JSONObject(config.toString()));
    }

    /** Commands of one integration service, keyed by command name. */
    public HashMap<String, JSONObject> getBotCommands(Long serviceId) throws Exception {
        // LinkedHashMap keeps the rows' read order; a later command with the same name replaces
        // the earlier one.
        HashMap<String, JSONObject> commands = new LinkedHashMap<>();
        for (Row row : DataAccessUtil.rows(DataAccessUtil.getInstance().get(COMMANDS, DataAccessUtil.eq(COMMANDS, "SERVICEID", serviceId)), COMMANDS)) {
            commands.put(String.valueOf(row.get("NAME")), commandJSON(row));
        }
        return commands;
    }

    /**
     * Commands a user can give: those of the service (all services when null). Commands whose
     * configuration names roles ("roles": [...]) are listed only for users holding one of them.
     */
    public JSONArray getBotCommandsArray(Long serviceId, Long userId) throws Exception {
        JSONArray array = new JSONArray();
        // A null service id passes null criteria, so commands of every service are read.
        DataObject dobj = DataAccessUtil.getInstance().get(COMMANDS, serviceId == null ? null : DataAccessUtil.eq(COMMANDS, "SERVICEID", serviceId));
        for (Row row : DataAccessUtil.rows(dobj, COMMANDS)) {
            JSONObject command = commandJSON(row);
            JSONObject config = command.optJSONObject("configuration");
            JSONArray roles = config == null ? null : config.optJSONArray("roles");
            // The role check runs only when the command lists roles and a user id is given, so
            // with a null user every command is listed; the loop stops at the first role the user
            // holds.
            if (roles != null && roles.length() > 0 && userId != null) {
                boolean allowed = false;
                for (int i = 0; i < roles.length() && !allowed; i++) {
                    allowed = ServiceDeskUtil.getInstance().isUserContainsRole(roles.getString(i), userId);
                }
                if (!allowed) {
                    continue;
                }
            }
            array.put(command);
        }
        return array;
    }

    /** The id of the user's running bot conversation in the service, or null. */
    public String getIntegrationChatID(Long userId, String serviceName) throws Exception {
        Row row = DataAccessUtil.getInstance().getFirstRow(CHATS, DataAccessUtil.eq(CHATS, "USERID", userId).and(DataAccessUtil.eq(CHATS, "SERVICENAME", serviceName)));
        // If several rows match, the first is used; a row with a null CHATID counts as no chat.
        return row == null || row.get("CHATID") == null ? null : row.get("CHATID").toString();
    }

    private String startIntegrationChat(Long userId, String serviceName) throws Exception {
        // The chat id is a random UUID and STARTTIME is epoch milliseconds.
        String chatId = UUID.randomUUID().toString();
        Row row = new Row(CHATS);
        row.set("USERID", userId);
        row.set("SERVICENAME", serviceName);
        row.set("CHATID", chatId);
        row.set("STARTTIME", System.currentTimeMillis());
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
        return chatId;
    }

    public void endIntegrationChat(Long userId, String serviceName) throws Exception {
        // Deletes every chat row of that user and service, and does nothing harmful when none
        // exists.
        DataAccessUtil.getInstance().delete(DataAccessUtil.eq(CHATS, "USERID", userId).and(DataAccessUtil.eq(CHATS, "SERVICENAME", serviceName)));
    }

    /** Makes the bot act as this user on the current thread (later API calls run as the user). */
    public void loadCredential(Long userId) throws Exception {
        // The user is checked before the thread is changed, so an unknown id throws and leaves the
        // thread's user as it was.
        if (ServiceDeskUtil.getInstance().getUserName(userId) == null) {
            throw new Exception("Unknown user " + userId);
        }
        SDPThreadLocal.setUserId(userId);
    }

    /**
     * One turn of a bot conversation. replyObj.text is the user's message; it is matched with the
     * command names the user may give. Known command kinds (by internal name): my_open_requests,
     * pending_approvals, end_chat; anything else gets the command list.
     */
    public JSONObject handleIntegrationChat(Long userId, JSONObject replyObj, String serviceName) throws Exception {
        String chatId = getIntegrationChatID(userId, serviceName);
        // A chat is created before the message is read, so an end_chat message on a fresh
        // conversation first opens and then closes a chat.
        if (chatId == null) {
            chatId = startIntegrationChat(userId, serviceName);
        }
        String text = replyObj == null ? "" : replyObj.optString("text", "").trim();
        // Only commands this user may give, across all services, are matched; matching ignores
        // case and, with no break, the last matching command wins.
        JSONArray commands = getBotCommandsArray(null, userId);
        String internalName = null;
        for (int i = 0; i < commands.length(); i++) {
            if (commands.getJSONObject(i).optString("command").equalsIgnoreCase(text)) {
                internalName = commands.getJSONObject(i).optString("internal_name");
            }
        }
        if (internalName == null) {
            // Unmatched text becomes an internal name, e.g. "Pending Approvals" gives
            // "pending_approvals"; an empty message gives "" and falls through to the help reply.
            internalName = text.toLowerCase(Locale.ROOT).replace(' ', '_');
        }
        JSONObject response = new JSONObject().put("chat_id", chatId);
        switch (internalName) {
            case "my_open_requests":
                return response.put("type", "requests").put("data", getOpenRequests(userId));
            case "pending_approvals":
                return response.put("type", "approvals").put("data", getPendingApprovals(userId));
            case "end_chat":
                // The reply still carries the id of the chat just ended.
                endIntegrationChat(userId, serviceName);
                return response.put("type", "end").put("message", SDPAPIUtil.getI18NString("sdp.bot.chat.ended"));
            default:
                return response.put("type", "help").put("commands", commands);
        }
    }

    private static JSONObject criterion(String field, String condition, Object value, boolean and) {
        // The first criterion is built with and false so it has no logical_operator; later ones
        // are joined with AND.
        JSONObject c = new JSONObject().put("field", field).put("condition", condition).put("value", value);
        return and ? c.put("logical_operator", "AND") : c;
    }

    /** Approvals waiting for this user's decision (the v3 approval list as the user sees it). */
    public JSONArray getPendingApprovals(Long userId) throws Exception {
        JSONArray criteria = new JSONArray().put(criterion("approver.id", "is", userId, false)).put(criterion("status.name", "is", "Pending Approval", true));
        // At most 100 approvals are requested; a failed call, or a result without an approvals
        // array, gives an empty array instead of an exception.
        JSONObject listInfo = new JSONObject().put("row_count", 100).put("search_criteria", criteria);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("approval", listInfo, null, userId, false, false);
        if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            LOGGER.log(Level.INFO, "Pending approvals of user {0} could not be listed", userId);
            return new JSONArray();
        }
        JSONArray approvals = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("approvals");
        return approvals == null ? new JSONArray() : approvals;
    }

    /** The user's own requests that are still in progress, as the v3 list result. */
    public JSONObject getOpenRequests(Long userId) throws Exception {
        JSONArray criteria = new JSONArray().put(criterion("requester.id", "is", userId, false)).put(criterion("status.in_progress", "is", true, true));
        // Asks for the 10 most recently created in-progress requests and returns the whole result
        // JSON, not just the list.
        JSONObject listInfo = new JSONObject().put("row_count", 10).put("sort_field", "created_time").put("sort_order", "desc").put("search_criteria", criteria);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, userId, false, false);
        return apiRequest.er.getResultJSON(EntityOperation.GET);
    }
}
