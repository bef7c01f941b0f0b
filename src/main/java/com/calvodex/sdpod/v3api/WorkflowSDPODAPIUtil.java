/*
 * Thin static layer between workflow code and the v3 API utilities. Reads delegate to SDPAPIUtil,
 * while writes build a wrapped input JSON and navigation info and run them through invokeAPICall.
 * Field questions are answered from entity metadata or from udf_field records fetched through
 * getList. getFieldDetails chains a RuleParser criteria into getList, and getAllowedValuesForUDF
 * builds on getUDFDetails. No state is held beyond the logger.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * v3 API access for the workflow builder: records and lists of entities, internal calls that
 * return their APIResult, and questions about module fields (pick lists, allowed values, UDFs
 * kept as "udf_field" records).
 */
public class WorkflowSDPODAPIUtil
{
	private static final Logger LOGGER = Logger.getLogger(WorkflowSDPODAPIUtil.class.getName());

	public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception
	{
		return SDPAPIUtil.getRefEntityPartialData(entity, id);
	}

	public static EntityBeanObject getPartialData(String entityName, Long id) throws Exception
	{
		Entity entity = Entity.getByName(entityName);
		JSONObject data = SDPAPIUtil.getRefEntityPartialData(entity, id);
		// A missing record (null data) gives null instead of an empty bean; otherwise the bean is
		// of the entity's own bean class.
		return data == null ? null : EntityBeanObject.getBeanObject(entity, data);
	}

	public static EntityBeanObject getEntityBeanObject(String entityName, Long id) throws Exception
	{
		return SDPAPIUtil.getEntityBeanObject(entityName, id);
	}

	public static NavigationInfo getNavigationInfo(String path) throws Exception
	{
		// A leading slash is added when missing, so "requests/5" and "/requests/5" resolve alike;
		// a null path throws.
		return SDPAPIUtil.getNavigationInfo(path.startsWith("/") ? path : "/" + path);
	}

	/** Runs a prepared request through its entity's handler and returns its result. */
	public static APIResult getAPIResultForAPIRequest(Entity entity, APIRequest request) throws Exception
	{
		// The handler writes its outcome into request.result, which is why that field is read only
		// after the call.
		request.getAPIHandler().handleAPICall(request);
		return request.result;
	}

	public static String getMessageAsString(Message msg, Entity entity)
	{
		String text = msg.getMessage() == null ? "" : msg.getMessage();
		// Field-bound messages get the qualified field appended; for example, text "Invalid" for
		// field status of request gives "Invalid (request.status)". A null text becomes empty.
		return msg.getField() == null ? text : text + " (" + entity.getName() + "." + msg.getField() + ")";
	}

	/** Records of an entity matching a criteria object (up to 1000). */
	public static JSONArray getList(String entityName, JSONObject criteria) throws Exception
	{
		// inactive and unvalidated records too: a module's default workflow is found even when it is not validated
		JSONObject listInfo = new JSONObject().put("row_count", 1000).put("include_inactive", true);
		// A null criteria leaves search_criteria out, listing all records up to the 1000-row cap;
		// records past the first 1000 are not returned.
		if (criteria != null)
		{
			listInfo.put("search_criteria", criteria);
		}
		return SDPAPIUtil.getJSONArrayForEntity(entityName, listInfo, null, true, true);
	}

	public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName,
			JSONObject input, String path, boolean skipAuth) throws Exception
	{
		// Short form with validation on, no user, no transient values and no new transaction.
		return getAPIResultFormJSON(entityId, operation, entityName, input, path, skipAuth, false, null, null, false);
	}

	/** Runs one operation on an entity; the input record is wrapped under the entity name when needed. */
	public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName,
			JSONObject input, String path, boolean skipAuth, boolean skipValidation, Long userId,
			HashMap transientValue, boolean beginNewTxn) throws Exception
	{
		// Input already of the form {entityName: {...}} with no other key is passed as is;
		// anything else is wrapped, so {"subject": "x"} for request becomes {"request":
		// {"subject": "x"}}.
		JSONObject inputData = input == null ? null
				: (input.has(entityName) && input.length() == 1) ? input : new JSONObject().put(entityName, input);
		// For operations on an existing record the id is appended so the navigation addresses it;
		// for example, path /requests with id 5 becomes /requests/5. An ADD keeps the collection
		// path, and a null path gives no navigation info.
		NavigationInfo navInfo = path == null ? null : getNavigationInfo(entityId != null && operation != EntityOperation.ADD
				? path + "/" + entityId : path);
		APIRequest request = SDPAPIUtil.invokeAPICall(entityName, entityId, operation, inputData, navInfo, null, null, skipAuth,
				skipValidation, false, userId, false, transientValue, beginNewTxn);
		return request.result;
	}

	public static boolean isPickListField(Entity module, String fieldName)
	{
		Field field = module.getFieldByName(fieldName);
		// A field counts as a pick list when it refers to another entity; an unknown field name
		// gives false.
		return field != null && field.getRefEntity() != null;
	}

	/** A null id is allowed only for a non-mandatory field; any other id must name a record of the field's entity. */
	public static boolean isAllowedValueForField(Entity module, String fieldName, Long id)
	{
		Field field = module.getFieldByName(fieldName);
		// Non-reference fields and unknown field names always return false, whatever the id.
		if (field == null || field.getRefEntity() == null)
		{
			return false;
		}
		return id == null ? !field.isMandatory() : SDPAPIUtil.validateEntityID(field.getRefEntity(), id);
	}

	public static EntityBeanObject getUDFDetails(Long udfId)
	{
		try
		{
			return udfId == null ? null : SDPAPIUtil.getEntityBeanObject("udf_field", udfId);
		}
		catch (Exception e)
		{
			// Any lookup failure is logged at FINE and turned into null, so callers cannot tell a
			// missing UDF from a failed read.
			LOGGER.log(Level.FINE, "No udf " + udfId, e);
			return null;
		}
	}

	/** The UDF's allowed values as objects ({id, name}); plain values become {id: value, name: value}. */
	public static JSONArray getAllowedValuesForUDF(Long udfId, String entityName) throws Exception
	{
		EntityBeanObject udf = getUDFDetails(udfId);
		JSONArray out = new JSONArray();
		JSONArray values = udf == null ? null : udf.optJSONArray("allowed_values");
		// A missing UDF or missing allowed_values gives an empty array, not null; the loop
		// condition rechecks values for null on every turn.
		for (int i = 0; values != null && i < values.length(); i++)
		{
			Object v = values.get(i);
			// Plain values become {id, name} with both as strings, so 3 gives {"id": "3", "name":
			// "3"}; objects are passed on unchanged.
			out.put(v instanceof JSONObject ? v : new JSONObject().put("id", String.valueOf(v)).put("name", String.valueOf(v)));
		}
		return out;
	}

	/** The UDF of the module with this name (key), or null. */
	public static JSONObject getFieldDetails(Entity module, String udfKey) throws Exception
	{
		// UDFs are matched by name across all modules first and then filtered here by module.
		JSONObject crit = RuleParser.getCriteriaObject("name", udfKey, 0);
		JSONArray udfs = getList("udf_field", crit);
		for (int i = 0; i < udfs.length(); i++)
		{
			JSONObject udf = udfs.getJSONObject(i);
			JSONObject entity = udf.optJSONObject("entity");
			// The first match wins; a UDF with no entity, or a null module, is accepted at once,
			// so duplicates resolve to whichever the list returns first.
			if (entity == null || module == null || module.getName().equals(entity.optString("name")))
			{
				return udf;
			}
		}
		return null;
	}

	/** Name of the module's field that refers to the given entity, or null. */
	public static String getFieldName(Entity module, Entity fieldEntity)
	{
		if (module == null || fieldEntity == null)
		{
			return null;
		}
		// Returns the first field in the module's field order that refers to the entity; when two
		// fields qualify, the later one is never returned.
		for (Field field : module.getFields())
		{
			if (fieldEntity.getName().equals(field.getRefEntityName()))
			{
				return field.getName();
			}
		}
		return null;
	}
}
