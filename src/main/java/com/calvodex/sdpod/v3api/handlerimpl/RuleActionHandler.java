/*
 * Validates the type of a workflow rule action on both create and edit, before the default handler
 * builds or updates its data object. Each deleted action is logged after the default delete
 * returns.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler of the actions of a workflow rule (field update, notification, set SLA ...): an action
 * must name a known action type, and deleting one logs which action of which rule went.
 */
public class RuleActionHandler extends DefaultEntityHandler {

	private static final Logger LOGGER = Logger.getLogger(RuleActionHandler.class.getName());

	public RuleActionHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// The type is checked first, so an unknown type is refused before any data object is
		// built.
		checkActionType(apiRequest);
		return super.convertToDO(apiRequest);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		checkActionType(apiRequest);
		super.updateDOForEdit(apiRequest, dobj);
	}

	/** Refuses (4001 on "type") an action whose type is given but is not a known action type. */
	private void checkActionType(APIRequest apiRequest) throws SDPAPIException {
		EntityBeanObject action = apiRequest.inputData == null ? null : apiRequest.inputData.getCurrentBeanObject();
		// An action with no type, or a null type, is not checked here, so an edit that leaves the
		// type out passes.
		if (action == null || !action.has("type") || action.isNull("type")) {
			return;
		}
		Object type = action.opt("type");
		// A type given as an object is looked up by its "name"; any other value is looked up by
		// its string form.
		String name = type instanceof org.json.JSONObject ? ((org.json.JSONObject) type).optString("name") : String.valueOf(type);
		if (WorkFlowConfig.ActionType.getValueForString(name) == null) {
			throw new SDPAPIException(4001, "type");
		}
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		super.handleDelete(entityDO, apiRequest, entityJSON);
		// This is logged only after the delete returns. The id comes from the deleted bean when
		// there is one, else from the request, and the path is added when the request has
		// navigation info.
		LOGGER.log(Level.INFO, "Rule action {0} ({1}) deleted{2}", new Object[]{entityJSON == null ? apiRequest.entityId : entityJSON.getId(),
				entityJSON == null ? null : entityJSON.opt("type"), apiRequest.navigationInfo == null ? "" : " from " + apiRequest.navigationInfo});
	}
}
