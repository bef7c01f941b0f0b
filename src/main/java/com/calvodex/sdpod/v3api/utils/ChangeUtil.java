/*
 * Reads change stages, statuses and roles as EntityBeanObjects. Look-ups by id are delegated to
 * CommonStageBasedModuleUtil with the CHANGE module; look-ups by name or internal name go through
 * find, which runs a one-row list query with search criteria. Criteria for a status always pair
 * the status condition with a stage condition under AND, so a status name matches only within its
 * stage.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Change stages, statuses and roles, read through the v3 entities CommonStageBasedModuleUtil names
 * for the change module (by id through its lookups). Stages and statuses are found by id, name or internal name; a status by name
 * is looked for within its stage.
 */
public class ChangeUtil
{
	private static final Logger LOGGER = Logger.getLogger(ChangeUtil.class.getName());

	private static final CommonStageBasedModuleUtil.StageBasedModules MODULE = CommonStageBasedModuleUtil.StageBasedModules.CHANGE;
	/**
	 * The entity names are resolved once, when the class loads, from the CHANGE module's entity
	 * object.
	 */
	private static final String STAGE = MODULE.getModuleEntityObj().getStageEntityName();
	private static final String STATUS = MODULE.getModuleEntityObj().getStatusEntityName();

	/**
	 * With partial set, the partial data of the record is wrapped as a bean; the method returns
	 * null when there is no id or no partial data.
	 */
	private static EntityBeanObject byId(String entityName, Long id, boolean partial) throws Exception
	{
		if (id == null)
		{
			return null;
		}
		if (!partial)
		{
			return SDPAPIUtil.getEntityBeanObject(entityName, id);
		}
		JSONObject data = SDPAPIUtil.getRefEntityPartialData(Entity.getByName(entityName), id);
		return data == null ? null : EntityBeanObject.getBeanObject(Entity.getByName(entityName), data);
	}

	/** First record of the entity matching the criteria, or null. */
	private static EntityBeanObject find(String entityName, JSONObject criteria) throws Exception
	{
		// A row_count of 1 fetches a single record, so when several records match, only whichever
		// comes first in the list order is returned.
		JSONObject listInfo = new JSONObject().put("row_count", 1).put("search_criteria", criteria);
		JSONArray records = SDPAPIUtil.getJSONArrayForEntity(entityName, listInfo, null, true, true);
		// optJSONObject gives null for a missing or non-object element, and that case is treated
		// as no match.
		JSONObject first = records.length() == 0 ? null : records.optJSONObject(0);
		if (first == null)
		{
			return null;
		}
		// List rows may already be beans; other JSON rows are wrapped as beans of the entity.
		return first instanceof EntityBeanObject ? (EntityBeanObject) first : EntityBeanObject.getBeanObject(Entity.getByName(entityName), first);
	}

	/**
	 * The two criteria are joined with AND, for example internal_name equal to the status and
	 * stage.id equal to the stage.
	 */
	private static JSONObject statusInStage(String stageField, Object stageValue, String statusField, Object statusValue)
	{
		return RuleParser.combine(RuleParser.getCriteriaObject(statusField, statusValue, 0),
				RuleParser.getCriteriaObject(stageField, stageValue, 0), "AND");
	}

	public static EntityBeanObject getStageDetails(Long stageId, boolean partial) throws Exception
	{
		return stageId == null ? null : CommonStageBasedModuleUtil.getStageDetails(MODULE, stageId, partial);
	}

	public static EntityBeanObject getStageDetails(String stageInternalName, boolean partial) throws Exception
	{
		if (partial)
		{
			return CommonStageBasedModuleUtil.getStagePartialData(MODULE, stageInternalName);
		}
		// A full record by internal name is found by a search on the module's stage internal-name
		// field rather than through the common helper.
		return find(STAGE, RuleParser.getCriteriaObject(MODULE.getModuleEntityObj().getStageInternalNameField(), stageInternalName, 0));
	}

	/** The status with the given internal name in the given stage. */
	public static EntityBeanObject getStatusDetails(Long stageId, String statusInternalName, boolean partial) throws Exception
	{
		// The status is first found as a full record, then, when partial is set, read again by its
		// id as partial data, so a partial request costs two look-ups.
		EntityBeanObject status = find(STATUS, statusInStage("stage.id", stageId, "internal_name", statusInternalName));
		return (status == null || !partial) ? status : byId(STATUS, status.getId(), true);
	}

	public static EntityBeanObject getStatusDetails(Long statusId, boolean partial) throws Exception
	{
		return statusId == null ? null : CommonStageBasedModuleUtil.getStatusDetails(MODULE, statusId, partial);
	}

	/**
	 * The result is always the full record, because this method has no partial option.
	 */
	public static EntityBeanObject getStatusDetailsByDisplayName(Long stageId, String statusName) throws Exception
	{
		return find(STATUS, statusInStage("stage.id", stageId, "name", statusName));
	}

	public static EntityBeanObject getChangeRoleDetails(Long roleId, boolean partial) throws Exception
	{
		return roleId == null ? null : CommonStageBasedModuleUtil.getRoleDetails(MODULE, roleId, partial);
	}

	/** Id of the stage with this name, or null. */
	public static Long getStageId(String stageName) throws Exception
	{
		EntityBeanObject stage = find(STAGE, RuleParser.getCriteriaObject("name", stageName, 0));
		return stage == null ? null : stage.getId();
	}

	/**
	 * Same as getStageId; both spellings return the same result.
	 */
	public static Long getStageID(String stageName) throws Exception
	{
		return getStageId(stageName);
	}

	/** Id of the status with this name in the stage with that name, or null. */
	public static Long getStatusId(String stageName, String statusName) throws Exception
	{
		// The stage is matched by its name through the path "stage.name", so the caller doesn't
		// need the stage id.
		EntityBeanObject status = find(STATUS, statusInStage("stage.name", stageName, "name", statusName));
		return status == null ? null : status.getId();
	}

	/** Note the order: status name first, then stage name. */
	public static Long getStatusID(String statusName, String stageName) throws Exception
	{
		// Only the argument order differs from getStatusId, so swapping the arguments silently
		// finds nothing or the wrong status.
		return getStatusId(stageName, statusName);
	}

	/** Ids of the named statuses of a stage; names not found are left out. */
	public static JSONArray getStatusIds(String stageName, String[] statusNames)
	{
		// Statuses are looked up one by one, and the stage name is matched again for each of them.
		JSONArray ids = new JSONArray();
		for (String statusName : statusNames)
		{
			try
			{
				Long id = getStatusId(stageName, statusName);
				if (id != null)
				{
					ids.put(id);
				}
			}
			catch (Exception e)
			{
				// A failed look-up is logged and skipped, so the array can be shorter than
				// statusNames with no error reported to the caller.
				LOGGER.log(Level.WARNING, "Could not read status " + statusName + " of stage " + stageName, e);
			}
		}
		return ids;
	}
}
