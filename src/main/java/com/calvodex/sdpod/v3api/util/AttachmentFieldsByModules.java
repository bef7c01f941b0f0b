package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONArray;

/**
 * Module hooks for attachment fields of a module (for example a release's plan attachments):
 * authorization, list scoping, extra stored details and history of their attachments.
 */
public abstract class AttachmentFieldsByModules {

	/** Whether the user of the request may do the operation on the attachment field. */
	public abstract boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception;

	/** Narrows a list query (and its result) of attachment fields to what the module allows. */
	public abstract void scopeListData(APIRequest apiRequest, SelectQuery query, ListInfo listInfo, JSONArray resultArray) throws Exception;

	/** Adds the module's own rows or values to the data object of an attachment field being stored. */
	public abstract void addDetailsInDO(APIRequest apiRequest, DataObject attachmentFieldDO);

	/** Records history of an operation on a child (attachment) of an attachment field on its module record. */
	public abstract void handleHistoryForSubEntity(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception;
}
