/*
 * Defines the operations a change stage handler supplies to the change API.
 * ChangeODAPIUtil.getStageHandlers maps Planning, Implementation and Close to implementations, so
 * only those stages receive these calls. The methods cover convenience operations, trimming a
 * change's stage data in lists and single reads, authorization against the field diff, history
 * entries for the change and its sub-entities, and extra meta-info and allowed-value criteria.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the change API asks of the handler of one change stage (planning, implementation, close):
 * authorization and scoping of the stage's data, its convenience operations, meta info and
 * history.
 */
public interface CMBaseHandler {

	/**
	 * The operation name is passed alongside the request, and the handler returns the API result
	 * for it.
	 */
	APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperation) throws Exception;

	/**
	 * obj is the change JSON as listed, and an implementation is expected to change it in place.
	 */
	void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception;

	/**
	 * Works like the list variant but for a single change read, and also receives the change id.
	 */
	void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj) throws Exception;

	/**
	 * Returns a boxed Boolean, so a caller must allow for null as well as true and false.
	 */
	Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception;

	/**
	 * entityIDMap maps entity names to ids for the operation, such as the parent change, and
	 * childDO holds the rows being written.
	 */
	void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception;

	void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory, DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception;

	void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject metainfo) throws Exception;

	JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest apiRequest);

	Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception;

	/**
	 * Receives the non-editable fields gathered so far and returns the array to use in their
	 * place.
	 */
	JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper, JSONArray nonEditableFields);

	void transformHistoryDiff(JSONArray diffArray, Row historyRow) throws Exception;

	/**
	 * Given the diffs proposed for history and the old and new data objects, returns the diffs
	 * that are actually to be recorded.
	 */
	List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo) throws Exception;

	void transformHistoryOperation(JSONObject historyJson, Row historyRow) throws Exception;
}
