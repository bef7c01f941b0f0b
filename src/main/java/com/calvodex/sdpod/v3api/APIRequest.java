/*
 * Builds and carries one v3 API call from parsing to response. getInstance creates a request from
 * its input, taking the user from APIContext and the roles from the request already running on the
 * thread. Handlers then read the entity, id, policy and parameters, pass data through transient
 * values, and queue child-entity work with addSubRequest; the sub-requests inherit user, roles and
 * path token. The handled response and result are stored back on the same object.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One v3 API call: the entity and operation, the record id, the input, the navigation to parent records,
 * a convenience operation (/_links, /metainfo, /history ...), the calling user and roles, the request
 * policy, values passed between the parts of the call (transient values), sub-requests on child entities to
 * run after the main operation, and after handling its response (er) and result.
 */
public class APIRequest {
	/** How much checking a request gets. */
	public static class RequestPolicy {
		public boolean skipAuthorization;
		public boolean skipBasicValidation;
		public boolean isImport;
		public boolean fromClient;
	}

	/** A request run under another one (on a child entity, after the parent's own operation). */
	public static class SubApiRequest extends APIRequest {
		/**
		 * Kept alongside parentRequest, which is the field isSubRequest reads.
		 */
		private final APIRequest parent;

		public SubApiRequest(APIRequest parent, InputData inputData, EntityOperation operation) {
			// No navigation info is passed, so the constructor takes firstTokenInPath from the
			// child entity's own path; addSubRequest then replaces it with the parent's token.
			super(inputData, null, operation);
			this.parent = parent;
			this.parentRequest = parent;
		}

		public APIRequest getParentRequest() {
			return parent;
		}
	}

	public Entity entity;
	public EntityOperation operation;
	public Long entityId;
	public InputData inputData;
	public NavigationInfo navigationInfo;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public String firstTokenInPath;
	public String reqPath;
	public Long userId;
	/** The calling user's roles; "*" holds every role. */
	public Set<String> roles = new HashSet<>();
	public boolean isInternalReq;
	public boolean beginNewTxn = true;
	public final RequestPolicy requestPolicy = new RequestPolicy();
	public AuthInfo authInfo;
	public EntityOrRelationshipResponse er;
	public APIResult result;
	public List<APIRequest> subRequest;
	/** The parent field a sub-request works under (null for a main request). */
	public Field subRequestField;
	public APIRequest parentRequest;

	/**
	 * Scratch values for this request only; addSubRequest gives a sub-request its own empty map.
	 */
	private final Map<String, Object> transientValues = new HashMap<>();
	private Map<String, String[]> parameters = new HashMap<>();
	private boolean bulkOperation;

	public APIRequest(InputData inputData, NavigationInfo navigationInfo, EntityOperation operation) {
		this.inputData = inputData;
		this.navigationInfo = navigationInfo;
		this.operation = operation;
		if (inputData != null) {
			this.entity = inputData.getEntity();
			this.entityId = inputData.getEntityId();
			Long[] ids = inputData.getEntityIDs();
			// A request counts as bulk when it has more than one id or when the input holds a
			// plural array; the second getInstance can override this.
			this.bulkOperation = ids.length > 1 || inputData.isBulk();
		}
		if (entity != null) {
			// For a nested path the token comes from the outermost navigation level, reached by
			// following getGrandParentInfo until it is null, so every request under the same
			// top-level record gets the same token.
			this.firstTokenInPath = navigationInfo == null ? entity.getPath() : rootOf(navigationInfo).getParentEntity().getPath();
		}
	}

	private static NavigationInfo rootOf(NavigationInfo info) {
		while (info.getGrandParentInfo() != null) {
			info = info.getGrandParentInfo();
		}
		return info;
	}

	/**
	 * Roles are copied from the request already on the thread. Without one, an internal call gets
	 * "*", and an external call starts with no roles, so isUserInRole is false for every role.
	 */
	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean isInternalReq, EntityOperation operation) {
		APIRequest req = new APIRequest(inputData, navigationInfo, operation);
		req.isInternalReq = isInternalReq;
		req.userId = APIContext.getLoggedInUserId();
		APIRequest current = APIContext.getAPIRequest();
		if (current != null) {
			req.roles.addAll(current.roles);
		} else if (isInternalReq) {
			// A call the server makes itself, outside any user's request, acts with every role.
			req.roles.add("*");
		}
		return req;
	}

	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean isInternalReq, EntityOperation operation, boolean isBulkOperation, Long userId) {
		APIRequest req = getInstance(inputData, navigationInfo, isInternalReq, operation);
		// Replaces the flag the constructor derived, even when the input looked bulk.
		req.bulkOperation = isBulkOperation;
		// A null userId keeps the user taken from APIContext.
		if (userId != null) {
			req.userId = userId;
		}
		return req;
	}

	public String getEntityOrRelationshipName() {
		return entity == null ? null : entity.getName();
	}

	public APIHandler getAPIHandler() {
		// Needs entity to be set, unlike getEntityOrRelationshipName, which allows null.
		return entity.getHandlerInstance();
	}

	public boolean isBulkOperation() { return bulkOperation; }
	public void setIsBulkOperation(boolean bulk) { this.bulkOperation = bulk; }
	public boolean isSubRequest() { return parentRequest != null; }

	public boolean isUserInRole(String role) {
		// "*" makes every role check pass.
		return roles.contains("*") || roles.contains(role);
	}

	public void setRoles(String... roleNames) {
		// Replaces the roles rather than adding to them, so this also drops an inherited "*".
		roles.clear();
		roles.addAll(Arrays.asList(roleNames));
	}

	public Object getTransientValue(String key) { return transientValues.get(key); }
	public void setTransientValue(String key, Object value) { transientValues.put(key, value); }
	public Object removeTransientValue(String key) { return transientValues.remove(key); }

	/** A query/form parameter of the HTTP call (first value), or null. */
	public String getParameter(String name) {
		String[] v = parameters.get(name);
		return v == null || v.length == 0 ? null : v[0];
	}

	public Map<String, String[]> getParameters() { return parameters; }

	public void setParameters(Map<String, String[]> parameters) {
		// The same map is then handed to inputData, so its getContextParam sees these parameters.
		this.parameters = parameters == null ? new HashMap<>() : parameters;
		if (inputData != null) {
			inputData.setParams(this.parameters);
		}
	}

	/**
	 * Adds a request on the child entity held by the given field, to run after this request's own operation
	 * under this record (same operation unless the caller sets another).
	 */
	public APIRequest addSubRequest(Field field, InputData data, boolean skipAuthorization) {
		SubApiRequest sub = new SubApiRequest(this, data, operation);
		// data must not be null; when it names no entity, the field's referenced entity is used.
		sub.entity = data.getEntity() != null ? data.getEntity() : field.getRefEntity();
		sub.subRequestField = field;
		sub.userId = userId;
		sub.roles.addAll(roles);
		// Always internal. Of the policy, only isImport is copied and skipAuthorization comes from
		// the argument, so skipBasicValidation and fromClient stay false.
		sub.isInternalReq = true;
		sub.requestPolicy.skipAuthorization = skipAuthorization;
		sub.requestPolicy.isImport = requestPolicy.isImport;
		sub.firstTokenInPath = firstTokenInPath;
		// Created on first use, so subRequest is null for a request with no sub-requests;
		// sub-requests are kept in the order they were added.
		if (subRequest == null) {
			subRequest = new ArrayList<>();
		}
		subRequest.add(sub);
		return sub;
	}

	@Override
	public String toString() {
		// For example, UPDATE on an entity named x with id 5 gives "UPDATE x/5"; the navigation
		// and the convenience operation are added only when they are set.
		return operation + " " + (entity != null ? entity.getName() : null) + (entityId != null ? "/" + entityId : "")
				+ (navigationInfo != null ? " under " + navigationInfo : "") + (convenienceOperationName != null ? " /" + convenienceOperationName : "");
	}
}
