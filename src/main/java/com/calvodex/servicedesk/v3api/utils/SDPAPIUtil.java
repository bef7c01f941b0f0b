/*
 * Runs v3 API operations inside the server without an HTTP request. Every public invoke method
 * fills in defaults and forwards to run. run resolves the entity, builds InputData either as list
 * criteria or as one record, creates the APIRequest, then applies the acting user, path,
 * convenience operation, policy flags and transient values. Finally it calls the entity's handler
 * synchronously. A failed status is logged and returned rather than thrown, so callers check
 * isAPICallSuccessfull. The remaining helpers read single records, validate ids, list records as
 * JSON and resolve the current user.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs v3 API operations from inside the server: each invoke* call builds an APIRequest for the
 * entity, applies the request policy flags and transient values, and hands it to the entity's
 * handler. The finished request is returned, so callers read apiRequest.er / apiRequest.result.
 * Flag order used by every invoke method: skipAuthorization, skipBasicValidation, isInternalReq,
 * isImport, then (after the transient values) fromClient and beginNewTxn.
 */
public class SDPAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());

    private SDPAPIUtil() {
    }

    /** Core runner: builds the request, applies policy and runs the entity handler. */
    private static APIRequest run(String entityName, Object entityId, EntityOperation operation, JSONObject input, NavigationInfo navInfo, String path,
            String convOpName, String convOpParam, Long userId, boolean skipAuth, boolean skipValidation, boolean internal, boolean isImport,
            Map transientValue, boolean fromClient, boolean beginNewTxn, boolean listCall, String firstToken) throws Exception {
        Entity entity = Entity.getByName(entityName);
        // a child entity may be named by its singular name under the parent field that holds it (e.g. a change's "approval_level")
        Entity child = navInfo == null || navInfo.getRefField() == null ? null : navInfo.getRefField().getRefEntity();
        // The child entity is used only when no entity has this name and the name equals the
        // "singular" meta of the entity that navInfo's reference field points to.
        if (entity == null && child != null && entityName.equals(child.getMeta().optString("singular"))) {
            entity = child;
        }
        if (entity == null) {
            // An unknown entity ends the call with an unchecked exception before any request is
            // built.
            throw new IllegalArgumentException("Unknown entity " + entityName);
        }
        // The path is parsed only when the caller gave no navInfo. A missing leading slash is
        // added, so "changes/42/tasks" and "/changes/42/tasks" parse alike.
        if (navInfo == null && path != null && !path.isEmpty()) {
            URIParseResult parsed = EntityLocator.getURIParseResult(path.startsWith("/") ? path : "/" + path);
            navInfo = parsed.navigationInfo;
            // "/<entity path>/<reference field>" (e.g. /changes/stage) reads that field's values, as the servlet serves it
            if (convOpName == null && firstToken == null && parsed.entity != entity && parsed.entityId == null && parsed.convenienceOperationName != null) {
                // A convOpName or firstToken supplied by the caller always wins over what the path
                // yields.
                convOpName = parsed.convenienceOperationName;
                firstToken = parsed.firstTokenInPath;
            }
        }
        // entityId may be any object, so 42, 42L and "42" all become 42L, while non-numeric text
        // throws NumberFormatException.
        Long id = entityId == null ? null : Long.valueOf(entityId.toString());
        InputData inputData;
        // A GET without an id is a list read when it is a list call or has no convenience
        // operation. Criteria come from the input's "list_info" key, or from the whole input when
        // that key is absent, so {"list_info":{"row_count":10}} and {"row_count":10} give the same
        // criteria.
        if (operation == EntityOperation.GET && id == null && (listCall || convOpName == null)) {
            JSONObject listInfo = input == null ? null : (input.has("list_info") ? input.optJSONObject("list_info") : input);
            inputData = new InputData(entity, listInfo);
        } else {
            // Callers pass the record itself; input wrapped in the entity name ({"change": {...}}) is kept as it is.
            JSONObject json = input == null ? new JSONObject() : input;
            // For entity change, {"change":{...}} counts as wrapped. Both {"title":"x"} and
            // {"change":{...},"x":1} count as unwrapped, and the result reaches InputData as
            // !wrapped.
            boolean wrapped = json.length() == 1 && json.optJSONObject(entity.getName()) != null;
            inputData = new InputData(json, entity, id, !wrapped);
        }
        APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, true, operation);
        // The roles are replaced by the given user's roles only when userId is set; otherwise the
        // defaults from getInstance remain.
        if (userId != null) {
            apiRequest.userId = userId;
            apiRequest.roles.clear();
            for (Object role : ServiceDeskUtil.getInstance().getRolesForUser(userId)) {
                apiRequest.roles.add(String.valueOf(role));
            }
        }
        apiRequest.reqPath = path;
        // firstTokenInPath is overwritten only when a token exists, keeping the value getInstance
        // set. The convenience fields below are always set, even to null.
        if (firstToken != null) {
            apiRequest.firstTokenInPath = firstToken;
        }
        apiRequest.convenienceOperationName = convOpName;
        apiRequest.convenienceOperationParam = convOpParam;
        apiRequest.isInternalReq = internal;
        apiRequest.beginNewTxn = beginNewTxn;
        apiRequest.requestPolicy.skipAuthorization = skipAuth;
        apiRequest.requestPolicy.skipBasicValidation = skipValidation;
        apiRequest.requestPolicy.isImport = isImport;
        apiRequest.requestPolicy.fromClient = fromClient;
        if (transientValue != null) {
            for (Object key : transientValue.keySet()) {
                apiRequest.setTransientValue(String.valueOf(key), transientValue.get(key));
            }
        }
        // The handler runs synchronously, and any exception it throws propagates to the caller.
        apiRequest.getAPIHandler().handleAPICall(apiRequest);
        if (!isAPICallSuccessfull(apiRequest)) {
            LOGGER.log(Level.FINE, "Internal {0} call on {1} did not succeed", new Object[]{operation, entityName});
        }
        return apiRequest;
    }

    /**
     * A null Boolean counts as false, so callers may pass null for any flag.
     */
    private static boolean b(Boolean value) {
        return value != null && value.booleanValue();
    }

    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject inputData, NavigationInfo navInfo, Boolean skipAuth, HashMap transientValue) throws Exception {
        // This form uses no path and no acting user, does not skip validation, and always marks
        // the call internal, with no import, client or new-transaction flag.
        return run(entityName, entityId, operation, inputData, navInfo, null, null, null, null, b(skipAuth), false, true, false, transientValue, false, false, false, null);
    }

    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject inputData, NavigationInfo navInfo, String convOpName,
            Boolean skipAuth, Long userId, Boolean skipValidation, HashMap transientValue) throws Exception {
        // Adds a convenience operation, an acting user and skipValidation to the short form; the
        // call is still marked internal.
        return run(entityName, entityId, operation, inputData, navInfo, null, convOpName, null, userId, b(skipAuth), b(skipValidation), true, false, transientValue, false, false, false, null);
    }

    public static APIRequest invokeAPICall(String entityName, Object entityId, EntityOperation operation, JSONObject inputData, NavigationInfo navInfo, String convOpName, String convOpParam,
            Boolean skipAuth, Boolean skipValidation, Boolean isImport, Long userId, Boolean fromClient, HashMap transientValue, Boolean beginNewTxn) throws Exception {
        // entityId is an Object here, so string ids are accepted and converted in run.
        return run(entityName, entityId, operation, inputData, navInfo, null, convOpName, convOpParam, userId, b(skipAuth), b(skipValidation), true, b(isImport), transientValue, b(fromClient), b(beginNewTxn), false, null);
    }

    public static APIRequest invokeConvenienceOperation(String entityName, Long entityId, String path, EntityOperation operation, JSONObject inputData, Long userId, String convOpName, String convOpParam,
            Boolean skipAuth, Boolean skipValidation, Boolean isImport, Boolean fromClient, HashMap transientValue, Boolean beginNewTxn) throws Exception {
        // navInfo is null, so run parses the path, which can supply the convenience operation when
        // convOpName is null.
        return run(entityName, entityId, operation, inputData, null, path, convOpName, convOpParam, userId, b(skipAuth), b(skipValidation), true, b(isImport), transientValue, b(fromClient), b(beginNewTxn), false, null);
    }

    public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String path, Long userId, Boolean skipAuth, Boolean skipValidation) throws Exception {
        // listInfo is wrapped under "list_info", and run unwraps it again; a null listInfo means
        // no criteria.
        return run(entityName, null, EntityOperation.GET, listInfo == null ? null : new JSONObject().put("list_info", listInfo), null, path, null, null, userId, b(skipAuth), b(skipValidation), true, false, null, false, false, true, null);
    }

    public static APIRequest invokeListAPICall(String entityName, JSONObject inputData, NavigationInfo navInfo, String path, String firstTokenInPath, Long userId, Boolean skipAuth,
            Boolean skipValidation, String convOpName, String convOpParam, HashMap transientValue, Boolean internal) throws Exception {
        // The internal flag follows the caller here (null means false). Because listCall is true,
        // the request is read as a list even when a convenience operation is given.
        return run(entityName, null, EntityOperation.GET, inputData, navInfo, path, convOpName, convOpParam, userId, b(skipAuth), b(skipValidation), b(internal), false, transientValue, false, false, true, firstTokenInPath);
    }

    public static APIRequest invokeGetAPI(String entityName, Long entityId, String path, Long userId, Boolean skipAuth, Boolean skipValidation, Boolean isImport, HashMap transientValue) throws Exception {
        // A GET with an id always takes the single-record branch, with empty input.
        return run(entityName, entityId, EntityOperation.GET, null, null, path, null, null, userId, b(skipAuth), b(skipValidation), true, b(isImport), transientValue, false, false, false, null);
    }

    public static APIRequest invokeAddAPI(String entityName, String path, JSONObject inputData, Long userId, Boolean skipAuth, Boolean skipValidation, Boolean internal, Boolean isImport,
            HashMap transientValue, Boolean fromClient, Boolean beginNewTxn) throws Exception {
        // An ADD has no id, so it takes the record branch with the caller's input; the internal
        // flag follows the caller.
        return run(entityName, null, EntityOperation.ADD, inputData, null, path, null, null, userId, b(skipAuth), b(skipValidation), b(internal), b(isImport), transientValue, b(fromClient), b(beginNewTxn), false, null);
    }

    public static APIRequest invokeUpdateAPI(String entityName, Long entityId, String path, JSONObject inputData, Long userId, Boolean skipAuth, Boolean skipValidation, Boolean internal,
            Boolean isImport, HashMap transientValue, Boolean fromClient, Boolean beginNewTxn) throws Exception {
        // An UPDATE takes the record branch with the id, and the internal flag follows the caller.
        return run(entityName, entityId, EntityOperation.UPDATE, inputData, null, path, null, null, userId, b(skipAuth), b(skipValidation), b(internal), b(isImport), transientValue, b(fromClient), b(beginNewTxn), false, null);
    }

    /**
     * Updates each id in turn with the same input and answers per id, as a bulk delete does: one id's request as it
     * is, else a request answering each id's status and the updated records. No ids are refused (4001).
     */
    public static APIRequest invokeBulkUpdateAPI(String entityName, Long[] entityIds, String path, JSONObject inputData, Long userId, Boolean skipAuth, Boolean skipValidation, Boolean internal,
            Boolean isImport, HashMap transientValue, Boolean fromClient, Boolean beginNewTxn) throws Exception {
        if (entityIds == null || entityIds.length == 0) {
            throw new SDPAPIException("sdp.api.id.required", 4001, "id");
        }
        APIRequest first = null;
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entityName);
        List<JSONObject> updated = new ArrayList<>();
        for (Long id : entityIds) {
            // Each update gets its own copy of the input through a text round trip, so changes
            // made to one id's input never reach the caller's object or the next id.
            APIRequest one = invokeUpdateAPI(entityName, id, path, inputData == null ? null : new JSONObject(inputData.toString()), userId, skipAuth, skipValidation, internal, isImport, transientValue, fromClient, beginNewTxn);
            // With a single id, the plain request is returned right after its update, exactly as
            // invokeUpdateAPI gives it.
            if (entityIds.length == 1) {
                return one;
            }
            // The first request carries the combined answer; its er and result are replaced at the
            // end.
            first = first == null ? one : first;
            // An id whose request left no messages gets a fresh EntityMessages(id), so every id
            // appears. For ids 5, 6 and 7 with 6 failing, the messages cover all three and the
            // data holds the records of 5 and 7.
            er.getMessages().addAll(one.er.getMessages().isEmpty() ? List.of(new EntityMessages(id)) : one.er.getMessages());
            // Only successful updates whose data is a single JSONObject go into the combined data.
            if (isAPICallSuccessfull(one) && one.er.getData() instanceof JSONObject) {
                updated.add((JSONObject) one.er.getData());
            }
        }
        // The data is stored as a JSONObject array in the order of the ids.
        er.setData(updated.toArray(new JSONObject[0]));
        first.er = er;
        first.result = new APIResult(er);
        return first;
    }

    public static APIRequest invokeDeleteAPI(String entityName, Long entityId, String path, Long userId, Boolean skipAuth, Boolean skipValidation, Boolean isImport, HashMap transientValue) throws Exception {
        return run(entityName, entityId, EntityOperation.DELETE, null, null, path, null, null, userId, b(skipAuth), b(skipValidation), true, b(isImport), transientValue, false, false, false, null);
    }

    public static boolean isAPICallSuccessfull(APIRequest apiRequest) {
        // Only a final status of SUCCESS counts; a null request or a null response gives false.
        return apiRequest != null && apiRequest.er != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS;
    }

    /** Reads one record of an entity (authorization skipped): its bean, or null when there is none (4007); other failures throw. */
    public static EntityBeanObject getEntityBeanObject(String entityName, Long entityId) throws Exception {
        if (entityId == null) {
            return null; // no id (a new record's form): there is no record, and a read without an id would be a list
        }
        // Reads with authorization and validation skipped, marked internal, and with no acting
        // user.
        APIRequest apiRequest = invokeGetAPI(entityName, entityId, null, null, true, true, false, null);
        if (!isAPICallSuccessfull(apiRequest)) {
            Message failure = apiRequest.er.getFirstFailure();
            // Only error 4007 maps to null. Any other failure, or a failure with no failure
            // message, throws.
            if (failure != null && failure.getErrorCode() == 4007) {
                return null;
            }
            throw new Exception("Unable to read " + entityName + " " + entityId);
        }
        // A successful single-record GET is expected to carry an EntityBeanObject; other data
        // fails this cast.
        return (EntityBeanObject) apiRequest.er.getData();
    }

    public static JSONObject getRefEntityPartialData(Entity entity, Long entityId) throws Exception {
        return APIFrameworkUtil.getRefEntityPartialData(entity, entityId);
    }

    /** True when a record with this id exists for the entity. */
    public static boolean validateEntityID(Entity entity, Long entityId) {
        if (entity == null || entityId == null) {
            return false;
        }
        try {
            // Existence means non-null partial data. Any exception counts as false and is logged
            // at FINE.
            return APIFrameworkUtil.getRefEntityPartialData(entity, entityId) != null;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Invalid id " + entityId + " for " + entity.getName(), e);
            return false;
        }
    }

    /** Lists the entity and returns its records as a JSONArray. */
    public static JSONArray getJSONArrayForEntity(String entityName, JSONObject listInfo, Long userId, Boolean skipAuth, Boolean skipValidation) throws Exception {
        APIRequest apiRequest = invokeListAPICall(entityName, listInfo, null, userId, skipAuth, skipValidation);
        JSONArray array = new JSONArray();
        // A failed call and data of another type both yield an empty array, so they look the same
        // as "no records".
        if (isAPICallSuccessfull(apiRequest) && apiRequest.er.getData() instanceof JSONObject[]) {
            for (JSONObject obj : (JSONObject[]) apiRequest.er.getData()) {
                array.put(obj);
            }
        }
        return array;
    }

    public static NavigationInfo getNavigationInfo(String urlPath) throws Exception {
        // Unlike run, no leading slash is added here, so the path must already be in the form
        // EntityLocator expects.
        return EntityLocator.getURIParseResult(urlPath).navigationInfo;
    }

    public static Long getLoggedInUser() {
        return APIContext.getLoggedInUserId();
    }

    public static Long getCurrentUser() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The user of the current API request, such as one set by run from userId, wins; without a
        // request or request user, the logged-in user is returned.
        return apiRequest != null && apiRequest.userId != null ? apiRequest.userId : APIContext.getLoggedInUserId();
    }

    public static boolean fromWebClient(APIRequest apiRequest) {
        // Returns false for a null request or policy instead of throwing.
        return apiRequest != null && apiRequest.requestPolicy != null && apiRequest.requestPolicy.fromClient;
    }

    /** Licence check for a module entity: no licence is held here, so it refuses. */
    public static boolean validateLicenseForEntity(String entityName) {
        LOGGER.log(Level.FINE, "No licence for entity {0}", entityName);
        // Returns false for every entity name.
        return false;
    }

    public static String getI18NString(String key) {
        // The cast selects the array form, passing null parameters.
        return getI18NString(key, (Object[]) null);
    }

    public static String getI18NString(String key, Object[] params) {
        try {
            return SDResourceBundle.getI18nMsg(key, params);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No message for " + key, e);
            // Any lookup failure returns the key itself, so a missing message shows its key text.
            return key;
        }
    }
}
