package com.calvodex.sdpod.v3api.util;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONArray;

/**
 * Module hooks for descriptive fields (rich-text plan fields with attachments) of a stage-based
 * module such as a release: who may work on them, and where their attachment history goes.
 */
public abstract class DescriptiveFieldsUtil {

	/** Whether the user of the request may do the operation on the descriptive field. */
	public abstract boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest request) throws Exception;

	/** Records history of an operation on a child (attachment) of a descriptive field on its module record. */
	public abstract void handleHistoryForSubEntity(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception;
}
