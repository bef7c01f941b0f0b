/*
 * Layers the release module's downtime rules over the default entity handling: each hook first
 * runs the inherited behaviour, then hands its result or the request to ReleaseDowntimesUtil,
 * which may narrow it. Writes take two paths, convertToDO for an add and updateDOForEdit for an
 * edit, and both derive time_type before the parent builds the data object. The copy operation
 * changes the request's input before the parent update runs. Hooks that get no request parameter
 * read the current request from APIContext.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.release.utils.ReleaseDowntimesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of the downtimes of a release. The release module's downtime rules (ReleaseDowntimesUtil)
 * decide who may work on a downtime, which fields metainfo shows and marks, which fields may not be
 * edited, what a list holds (the "stage" filter) and what a returned downtime shows; copy_scheduled_to_actual
 * copies a downtime's scheduled times to its actual ones. A downtime's time_type, unless the call gives it, is
 * that of the times it holds once written (SCHEDULED, ACTUAL or SCHEDULED_ACTUAL), on add, update and the copy.
 */
public class ReleaseDowntimeHandler extends DefaultEntityHandler {

	private static final Logger LOGGER = Logger.getLogger(ReleaseDowntimeHandler.class.getName());

	public ReleaseDowntimeHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		return super.isAuthorized(info, definedRoles, eob, apiRequest) && ReleaseDowntimesUtil.getInstance().isAuthorized(info, definedRoles, eob, apiRequest);
	}

	/**
	 * PUT .../downtimes/{id}/copy_scheduled_to_actual: an update (authorized as that operation) that gives the
	 * stored scheduled start and end as the actual start and end.
	 */
	@Override
	protected APIResult handleUpdate(APIRequest apiRequest) throws Exception {
		// Only the copy operation with an id loads the stored downtime; for any other update,
		// stored stays null and the request goes to the parent unchanged.
		DataObject stored = "copy_scheduled_to_actual".equals(apiRequest.convenienceOperationName) && apiRequest.entityId != null
				? getEntityDO(apiRequest.entityId, apiRequest.navigationInfo) : null;
		if (exists(stored)) {
			EntityBeanObject downtime = convertToJSON(apiRequest, stored);
			// The stored scheduled times overwrite any actual times the call gave, and they go
			// into the input before the parent update so they are written with it. A downtime with
			// scheduled times then gets SCHEDULED_ACTUAL unless the call gave a time_type.
			apiRequest.inputData.getCurrentBeanObject().put("actual_start_time", downtime.opt("scheduled_start_time"))
					.put("actual_end_time", downtime.opt("scheduled_end_time"));
		}
		return super.handleUpdate(apiRequest);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// Derived before the parent converts the input, so the added row carries the computed
		// time_type.
		putTimeType(apiRequest.inputData.getCurrentBeanObject());
		return super.convertToDO(apiRequest);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// Edits take this path rather than convertToDO, so the same derivation runs here before
		// the parent applies the input to dobj.
		putTimeType(apiRequest.inputData.getCurrentBeanObject());
		super.updateDOForEdit(apiRequest, dobj);
	}

	/**
	 * Sets the time type of the downtime as it will be stored from its times (not null), as a change downtime's is
	 * told: SCHEDULED when it has no actual time.
	 */
	private static void putTimeType(EntityBeanObject downtime) {
		// A side counts as present when either of its two times is non-null, so a lone end time is
		// enough.
		boolean scheduled = !downtime.isNull("scheduled_start_time") || !downtime.isNull("scheduled_end_time");
		boolean actual = !downtime.isNull("actual_start_time") || !downtime.isNull("actual_end_time");
		if (downtime.isNull("time_type") || !downtime.isUserGivenField("time_type")) {
			// A non-null time_type given by the call is kept. Otherwise, scheduled_start_time plus
			// actual_end_time give SCHEDULED_ACTUAL, only actual_start_time gives ACTUAL, and no
			// times at all give SCHEDULED because no actual time is present.
			downtime.put("time_type", !actual ? "SCHEDULED" : scheduled ? "SCHEDULED_ACTUAL" : "ACTUAL");
		}
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		ReleaseDowntimesUtil.getInstance().applyScopingRulesForSelectQuery(query, apiRequest);
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		try {
			return super.includeFieldInMetainfo(field, inputData, parentInfo) && ReleaseDowntimesUtil.getInstance().includeFieldInMetainfo(field, inputData, parentInfo);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot load the release downtime rules", e);
			return false;
		}
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metainfo = super.getMetaInfoFor(apiRequest);
		// The rules add to the fields object in place; getJSONObject throws if the parent metainfo
		// has no fields entry.
		ReleaseDowntimesUtil.getInstance().addAdditionalDataInMetaInfo(metainfo.getJSONObject("fields"), apiRequest);
		return metainfo;
	}

	@Override
	protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper) {
		JSONArray fields = super.getNonEditableFields(eid, eob, oper);
		APIRequest apiRequest = APIContext.getAPIRequest();
		try {
			// Outside a request, or without navigation, the release id is null and the rules still
			// run with it. Any failure is logged and the array is returned as it stands.
			Long releaseId = apiRequest == null || apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getParentId();
			ReleaseDowntimesUtil.getInstance().getNonEditableFields(releaseId, eob, oper, fields, apiRequest);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot load the release downtime rules", e);
		}
		return fields;
	}

	/** Every downtime rendered, alone or in a list, shows what the release module's scoping leaves. */
	@Override
	protected EntityBeanObject rowToBean(Row row, ListInfo listInfo, NavigationInfo navInfo, DataObject read) throws Exception {
		EntityBeanObject bean = super.rowToBean(row, listInfo, navInfo, read);
		// Scoping runs after the parent fills the bean and uses the request held in APIContext,
		// since none is passed in.
		ReleaseDowntimesUtil.getInstance().scopeEntityData(APIContext.getAPIRequest(), bean);
		return bean;
	}
}
