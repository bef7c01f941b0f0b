/*
 * Sends each record operation of an entity to one abstract step, which subclasses implement
 * against storage. For a convenience operation on a record, APIHandler.handleAPICall calls
 * isStored before handleOperation, so the steps can assume that record exists.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * A handler of an entity's records: handleOperation sends each operation to its own step (add, update,
 * delete, get one, get a list).
 */
public abstract class EntityHandler extends APIHandler {
	protected EntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		switch (apiRequest.operation) {
			case ADD:
				return handleAdd(apiRequest);
			case UPDATE:
				return handleUpdate(apiRequest);
			case DELETE:
				return handleDeleteOperation(apiRequest);
			default:
				// GET and any other operation land here: without a path id the request is for a
				// list, with one it is for a single record.
				return apiRequest.entityId == null ? handleGetList(apiRequest) : handleGet(apiRequest);
		}
	}

	/** Whether the request's record (its path id, under the navigation's parent) is stored. */
	public abstract boolean isStored(APIRequest apiRequest) throws Exception;

	protected abstract APIResult handleAdd(APIRequest apiRequest) throws Exception;

	protected abstract APIResult handleUpdate(APIRequest apiRequest) throws Exception;

	protected abstract APIResult handleDeleteOperation(APIRequest apiRequest) throws Exception;

	protected abstract APIResult handleGet(APIRequest apiRequest) throws Exception;

	protected abstract APIResult handleGetList(APIRequest apiRequest) throws Exception;
}
