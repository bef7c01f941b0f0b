/*
 * Runs one v3 API request through a handler and turns every outcome into a response. handleAPICall
 * is the entry point: it makes the request current in APIContext, checks the licence and, for a
 * convenience operation on a record, checks that the record is stored, then calls the subclass's
 * handleOperation. responseOf creates the request's EntityOrRelationshipResponse on first use and
 * is shared by the success path, the failure path and subclasses. Authorization is left to
 * subclasses, which call checkAuthorization; it gets the entity's roles from getDefinedRoles and
 * asks isAuthorized whether the user holds one, so overriding either changes the rule for the
 * whole entity.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Base of every v3 API handler. handleAPICall runs one request: it makes it the current request, checks the
 * licence of the entity, runs handleOperation and turns an SDPAPIException (or any failure) into the failure
 * messages of the response.
 */
public abstract class APIHandler {
	private static final Logger HANDLER_LOGGER = Logger.getLogger(APIHandler.class.getName());
	/**
	 * The entity this handler serves; responseOf, isApiAllowedForCurrentLicense and
	 * getDefinedRoles use the request's own entity first and fall back to this one.
	 */
	protected Entity entity;

	protected APIHandler(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	/** Runs the operation the request asks for and returns its result. */
	public abstract APIResult handleOperation(APIRequest apiRequest) throws Exception;

	public APIResult handleAPICall(APIRequest apiRequest) {
		// The previous request is kept and restored in the finally block, so a handler that runs
		// another request inside this one leaves the outer request current again afterwards.
		APIRequest previous = APIContext.setAPIRequest(apiRequest);
		try {
			if (!isApiAllowedForCurrentLicense(apiRequest)) {
				throw new SDPAPIException("sdp.api.license.restricted", 7001);
			}
			// Creates the response before the operation runs, so a handler can fill it and the
			// failure path finds a response with the right name.
			responseOf(apiRequest);
			// a convenience operation on a record (/{entity}/{id}/{operation}) is for a stored one, as a get, update or delete is
			if (apiRequest.convenienceOperationName != null && apiRequest.entityId != null && this instanceof EntityHandler && !((EntityHandler) this).isStored(apiRequest)) {
				// isStored is asked only of EntityHandler subclasses, and anything it throws is
				// caught below like a failure of handleOperation.
				throw new SDPAPIException(4007, "id");
			}
			APIResult result = handleOperation(apiRequest);
			// A handler may fill the response and return null; the result then wraps that
			// response.
			if (result == null) {
				result = new APIResult(responseOf(apiRequest));
			}
			apiRequest.result = result;
			// Keeps er in step with the result, so later code that reads apiRequest.er sees the
			// response that is actually returned.
			apiRequest.er = result.er;
		} catch (SDPAPIException e) {
			// Expected refusals are logged at FINE and keep their own code and message.
			HANDLER_LOGGER.log(Level.FINE, "API call " + apiRequest + " failed: " + e.getMessage(), e);
			fail(apiRequest, new EntityMessages(apiRequest.entityId).addFailure(e));
		} catch (Exception e) {
			// Any other exception is logged at SEVERE and reported as 4000 with its message, or
			// with its toString when the message is null, as for a bare NullPointerException.
			HANDLER_LOGGER.log(Level.SEVERE, "API call " + apiRequest + " failed", e);
			fail(apiRequest, new EntityMessages(apiRequest.entityId).addFailure(4000, e.getMessage() != null ? e.getMessage() : e.toString(), null));
		} finally {
			APIContext.setAPIRequest(previous);
		}
		// Both the success path and fail set apiRequest.result before this return.
		return apiRequest.result;
	}

	private void fail(APIRequest apiRequest, EntityMessages em) {
		EntityOrRelationshipResponse er = responseOf(apiRequest);
		// Drops any data a handler set before it failed, so a failed response carries only the
		// messages.
		er.setData(null);
		er.addMessages(em);
		apiRequest.result = new APIResult(er);
	}

	/** The request's response, created when the request has none yet. */
	protected EntityOrRelationshipResponse responseOf(APIRequest apiRequest) {
		if (apiRequest.er == null) {
			Entity e = apiRequest.entity != null ? apiRequest.entity : entity;
			NavigationInfo nav = apiRequest.navigationInfo;
			// A relationship's list goes under the parent's field that reaches it, e.g. "releases" under a change.
			boolean underParent = e instanceof ManyToManyRelationship && nav != null && nav.getRefField() != null
					&& apiRequest.operation == EntityOperation.GET && apiRequest.entityId == null;
			apiRequest.er = new EntityOrRelationshipResponse(underParent ? nav.getRefField().getName() : e.getName());
		}
		return apiRequest.er;
	}

	/**
	 * Whether the user may do this: true when the entity defines no roles for the operation (metadata "roles"),
	 * else when the user holds one of them.
	 */
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// No roles, or an empty array, means no restriction; otherwise any one role is enough,
		// e.g. roles ["A","B"] let in a user who holds only B.
		if (definedRoles == null || definedRoles.length() == 0) {
			return true;
		}
		for (int i = 0; i < definedRoles.length(); i++) {
			if (apiRequest.isUserInRole(definedRoles.getString(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the licence covers this entity. An entity that names a licensed module (metadata
	 * "licensed_module") is refused: this installation holds no licence.
	 */
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		Entity e = apiRequest.entity != null ? apiRequest.entity : entity;
		// A request with no entity at all passes.
		return e == null || e.getLicensedModule() == null;
	}

	/** The roles the entity requires for the request's operation (or convenience operation), or null. */
	protected JSONArray getDefinedRoles(APIRequest apiRequest) {
		Entity e = apiRequest.entity != null ? apiRequest.entity : entity;
		if (e == null || e.getRoles() == null) {
			return null;
		}
		// The convenience operation's own roles are used only when the roles object has that key:
		// with keys UPDATE and reset, PUT .../reset uses "reset" while PUT .../close falls back to
		// "UPDATE". optJSONArray gives null for a missing or non-array value, which isAuthorized
		// treats as open.
		String key = apiRequest.convenienceOperationName != null && e.getRoles().has(apiRequest.convenienceOperationName)
				? apiRequest.convenienceOperationName : apiRequest.operation.name();
		return e.getRoles().optJSONArray(key);
	}

	/** Refuses (4002) unless the request skips authorization or isAuthorized allows it. */
	protected void checkAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// A policy that skips authorization bypasses both the roles lookup and any isAuthorized
		// override.
		if (apiRequest.requestPolicy.skipAuthorization) {
			return;
		}
		if (!isAuthorized(info, getDefinedRoles(apiRequest), eob, apiRequest)) {
			throw new SDPAPIException("sdp.api.not.authorized", 4002);
		}
	}
}
