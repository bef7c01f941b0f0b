package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of scheduled (maintenance) records, such as scheduled requests. The "enable" and
 * "suspend" operations switch a schedule on and off (field is_enabled), and the links of a record
 * leave out the one of these that would change nothing.
 */
public class MaintenanceHandler extends DefaultEntityHandler {

	private static final ThreadLocal<EntityBeanObject> LINKS_OF = new ThreadLocal<>();

	public MaintenanceHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operation = apiRequest.convenienceOperationName;
		if (("enable".equals(operation) || "suspend".equals(operation)) && apiRequest.entityId != null) {
			Field enabled = entity.getFieldByName("is_enabled");
			if (enabled == null || enabled.getColumnName() == null) {
				throw new SDPAPIException(4001, "is_enabled");
			}
			DataObject dobj = getEntityDO(apiRequest.entityId);
			if (!exists(dobj) || !dobj.containsTable(enabled.getTableName())) {
				throw new SDPAPIException(4007, "id");
			}
			Row row = dobj.getFirstRow(enabled.getTableName());
			row.set(enabled.getColumnName(), "enable".equals(operation));
			dobj.updateRow(row);
			DataAccess.update(dobj);
			EntityOrRelationshipResponse er = responseOf(apiRequest);
			er.setData(convertToJSON(apiRequest, getEntityDO(apiRequest.entityId)));
			return new APIResult(er);
		}
		return super.handleOperation(apiRequest);
	}

	@Override
	protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
		JSONArray links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
		JSONArray kept = new JSONArray();
		LINKS_OF.set(eob);
		try {
			for (int i = 0; i < links.length(); i++) {
				JSONObject link = links.optJSONObject(i);
				if (link == null || !link.has("name") || !excludeLink(link)) {
					kept.put(links.get(i));
				}
			}
		} finally {
			LINKS_OF.remove();
		}
		return kept;
	}

	/** Leaves out "enable" for a schedule that is on and "suspend" for one that is off. */
	protected boolean excludeLink(JSONObject oper) {
		EntityBeanObject schedule = LINKS_OF.get();
		if (schedule == null || !schedule.has("is_enabled")) {
			return false;
		}
		boolean isEnabled = schedule.optBoolean("is_enabled");
		String name = oper.optString("name").toLowerCase();
		return "enable".equals(name) && isEnabled || "suspend".equals(name) && !isEnabled;
	}

	/** Whether the entity keeps its additional fields under a udf holder field. */
	protected boolean isNewUDFFlow() {
		for (Field field : entity.getFields()) {
			if (field.isUDFFieldHolder()) {
				return true;
			}
		}
		return false;
	}
}
