/*
 * Reads one ProjectDetails row by PROJECTID and returns it as the JSON that ProjectForm.fromJSON
 * reads. The owner's mail address is looked up through ServiceDeskUtil. The TABLE name is shared
 * with ProjectPermissionUtil's queries.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONObject;

/**
 * Projects, stored in ProjectDetails (PROJECTID, TITLE, OWNERID, STATUS, CREATEDTIME).
 */
public class ProjectUtil {
	public static final String TABLE = "ProjectDetails";
	private static ProjectUtil instance = null;

	/**
	 * Lazily creates the one shared instance under synchronization.
	 */
	public static synchronized ProjectUtil getInstance() {
		if (instance == null) {
			instance = new ProjectUtil();
		}
		return instance;
	}

	/** {"id","title","status","owner":{"id","email_id"}}; empty when the project does not exist. */
	public JSONObject getProjectDetails(Long projectId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get(TABLE, new Criteria(Column.getColumn(TABLE, "PROJECTID"), projectId, QueryConstants.EQUAL));
		JSONObject details = new JSONObject();
		// A missing project gives an empty object, so callers find absent keys rather than null.
		if (dobj.isEmpty()) {
			return details;
		}
		Row row = dobj.getFirstRow(TABLE);
		details.put("id", row.get("PROJECTID"));
		details.put("title", row.get("TITLE"));
		details.put("status", row.get("STATUS"));
		Long ownerId = (Long) row.get("OWNERID");
		// Without an owner, the owner object is left out entirely, and ProjectForm reads that as
		// no owner.
		if (ownerId != null) {
			details.put("owner", new JSONObject().put("id", ownerId).put("email_id", ServiceDeskUtil.getInstance().getUserEMailID(ownerId)));
		}
		return details;
	}
}
