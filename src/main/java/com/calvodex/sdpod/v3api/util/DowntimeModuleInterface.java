/*
 * Declares what a parent module must decide about downtimes under its records: authorization,
 * metainfo contents, non-editable fields, query and list scoping, extra data-object rows,
 * validation, and hooks around database events. Every method is abstract, so each module that
 * supplies downtimes has to answer all of them.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a module (change, release) decides about the downtimes (service outages) scheduled under
 * its records. The downtime handler and listener call the implementation of the parent module.
 */
public abstract class DowntimeModuleInterface {

	/**
	 * Answers the authorization question in info for the downtime bean eob, checked against the
	 * given definedRoles.
	 */
	public abstract boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest request) throws Exception;

	public abstract boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo navInfo);

	/** Adds to fields the downtime fields that may not be edited in the operation. */
	public abstract void getNonEditableFields(Long parentId, EntityBeanObject downtimeObj, String operation, JSONArray fields, APIRequest request);

	/**
	 * Returns nothing, so any narrowing has to be added to the query object that is passed in.
	 */
	public abstract void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest request) throws Exception;

	public abstract void addDODetails(DataObject downtimeDO, APIRequest apiRequest) throws Exception;

	public abstract void afterDBEvent(EntityEvent event);

	/**
	 * Paired with afterDBEvent, and receives the same kind of EntityEvent.
	 */
	public abstract void beforeDBEvent(EntityEvent event);

	public abstract void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception;

	/**
	 * Gets the field differences keyed by field name, together with the bean as it now stands, and
	 * throws to reject the change.
	 */
	public abstract void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest request) throws Exception;

	/** Whether the scheduled times of the downtime may be edited now. */
	public abstract boolean canEditScheduleOnly(APIRequest apiRequest) throws Exception;

	/** Whether the actual times of the downtime may be edited now. */
	public abstract boolean canEditActualOnly(APIRequest apiRequest) throws Exception;

	/**
	 * Adds module-specific entries directly to the metainfo fields object that is passed in.
	 */
	public abstract void addAdditionalDataInMetaInfo(JSONObject metainfoFields, APIRequest apiRequest) throws Exception;

	public abstract void scopeEntityData(APIRequest request, EntityBeanObject obj);

	public abstract void scopeListData(APIRequest request, SelectQuery query, ListInfo listInfo, JSONArray result) throws Exception;
}
