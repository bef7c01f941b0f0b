/*
 * Turns a list of {entity, id} maps into a v3 path and hands it to the matching SDPAPIUtil invoke
 * call, then returns that call's result JSON. entityOf resolves every name in the list and accepts
 * a plural name when the direct lookup fails. makeInternalAPIV3Call builds parent segments from
 * the plural names of all entries but the last. It then appends the target and chooses the invoke
 * call by HTTP method. The singleton keeps no state of its own.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Bridges v2-style callers to the v3 API inside the server.
 */
public class SDPAPIV2Util {

    private static final SDPAPIV2Util INSTANCE = new SDPAPIV2Util();

    private SDPAPIV2Util() {
    }

    public static SDPAPIV2Util getInstance() {
        return INSTANCE;
    }

    /** The entity by its name or its plural name (callers pass either). */
    private static Entity entityOf(String name) {
        Entity entity = Entity.getByName(name);
        // The plural-name scan runs only when the direct lookup failed and a name was given. For a
        // null name, the empty list skips the loop, so name.equals is never called on null, and
        // entity stays null so the exception below is thrown.
        for (Entity e : entity != null || name == null ? java.util.Collections.<Entity>emptyList() : Entity.getAll()) {
            // When several entities share a plural name, the last one in getAll order is kept.
            if (name.equals(e.getPluralName())) {
                entity = e;
            }
        }
        if (entity == null) {
            throw new IllegalArgumentException("Unknown entity " + name);
        }
        return entity;
    }

    /**
     * Runs a v3 call. navigationInfo lists {entity, id} from the outermost parent to the target;
     * the path is built from the entities' plural names. method is GET, POST, PUT or DELETE; a GET
     * without target id lists. Returns the v3 result JSON (with response_status).
     */
    public JSONObject makeInternalAPIV3Call(String method, LinkedList<HashMap<String, Object>> navigationInfo, JSONObject inputJSON) throws Exception {
        // A list with no entries has no target, so the call fails before any path is built.
        if (navigationInfo == null || navigationInfo.isEmpty()) {
            throw new IllegalArgumentException("No entity to call");
        }
        StringBuilder path = new StringBuilder();
        // Every entry except the last is a parent and is appended as "/plural/id". For example,
        // parents {problem, 7} and then target {note, 3} give "/<problem plural>/7/<note
        // plural>/3".
        for (int i = 0; i < navigationInfo.size() - 1; i++) {
            HashMap<String, Object> nav = navigationInfo.get(i);
            path.append('/').append(entityOf((String) nav.get("entity")).getPluralName()).append('/').append(nav.get("id"));
        }
        HashMap<String, Object> target = navigationInfo.getLast();
        // The target is mapped to its entity's name, so a plural name given by the caller still
        // reaches the invoke calls as the entity name, while the path uses the plural.
        String entityName = entityOf((String) target.get("entity")).getName();
        // The id may arrive as a number or as text. toString followed by Long.valueOf accepts
        // either, and a non-numeric value throws NumberFormatException.
        Long id = target.get("id") == null ? null : Long.valueOf(target.get("id").toString());
        path.append('/').append(Entity.getByName(entityName).getPluralName());
        if (id != null) {
            path.append('/').append(id);
        }
        String reqPath = path.toString();
        APIRequest apiRequest;
        EntityOperation operation;
        // toUpperCase lets "get" or "Post" match. A null method throws NullPointerException here.
        switch (method.toUpperCase()) {
            case "GET":
                operation = EntityOperation.GET;
                // A GET with an id reads one record. Without an id it lists, and inputJSON is
                // passed as the list input.
                apiRequest = id != null ? SDPAPIUtil.invokeGetAPI(entityName, id, reqPath, null, false, false, false, null)
                        : SDPAPIUtil.invokeListAPICall(entityName, inputJSON, null, reqPath, null, null, false, false, null, null, null, true);
                break;
            case "POST":
                operation = EntityOperation.ADD;
                apiRequest = SDPAPIUtil.invokeAddAPI(entityName, reqPath, inputJSON, null, false, false, true, false, null, false, false);
                break;
            case "PUT":
                operation = EntityOperation.UPDATE;
                apiRequest = SDPAPIUtil.invokeUpdateAPI(entityName, id, reqPath, inputJSON, null, false, false, true, false, null, false, false);
                break;
            case "DELETE":
                operation = EntityOperation.DELETE;
                apiRequest = SDPAPIUtil.invokeDeleteAPI(entityName, id, reqPath, null, false, false, false, null);
                break;
            default:
                throw new IllegalArgumentException("Unsupported method " + method);
        }
        // The operation chosen in the switch selects which result getResultJSON builds from the
        // request's response.
        return apiRequest.er.getResultJSON(operation);
    }
}
