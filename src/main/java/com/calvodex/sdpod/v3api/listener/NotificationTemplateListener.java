/*
 * Guards the delete of a notification template and lets every other event type pass untouched. On
 * each delete it reads the release status table for a direct reference and then scans every change
 * status row.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import org.json.JSONObject;

/**
 * A user notification template is not deleted while a status refers to it: a release status by its
 * template column, a change status by the "id" in its notification_template JSON (4005).
 */
public class NotificationTemplateListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if (event.getType() != EventType.DELETE) {
			return;
		}
		Long id = event.old_ro_beanobj.getId();
		// One release status row whose NOTIFTEMPLATEID equals the id is enough to mark the
		// template as used.
		boolean used = DataAccessUtil.getInstance().getFirstRow("ReleaseStatusDefinition", DataAccessUtil.eq("ReleaseStatusDefinition", "NOTIFTEMPLATEID", id)) != null;
		for (Row row : DataAccessUtil.rows(DataAccessUtil.getInstance().get("Change_StatusDefinition", null), "Change_StatusDefinition")) {
			Object template = row.get("NOTIFICATIONTEMPLATE");
			// Once used is true, the short-circuit skips parsing the remaining rows. Otherwise the
			// column text is parsed as a JSON object and its "id" is compared, with a missing "id"
			// read as 0 by optLong.
			used = used || template != null && id.equals(new JSONObject(template.toString()).optLong("id"));
		}
		if (used) {
			// The refusal carries the CANNOT_DELETE code and names the field "id".
			throw new SDPAPIException("sdp.api.status.4013", APICodes.CodeEnum.CANNOT_DELETE.getCode(), "id");
		}
	}
}
