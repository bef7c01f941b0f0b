/*
 * Gives typed reads of a request's JSON: reference ids come through getReferEntityID and flags
 * through toBoolean. The package-level toLong and toBoolean helpers are also what the other beans
 * here use to read loose JSON values. The status and resolution setters edit the nested object in
 * place, so its other keys survive. ServiceSLA wraps the service_sla reference to reach the SLA
 * inside it.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bean of the request entity: the request's JSON with typed reads of the fields the request
 * handlers, listeners and rule utilities use.
 */
public class WorkOrder extends EntityBeanObject {

	public WorkOrder() {
	}

	public WorkOrder(Entity entity) {
		super(entity);
	}

	/**
	 * Accepts a Number, truncated so that 3.9 gives 3, or a string that parses after trimming, so
	 * " 42 " gives 42. Blank, non-numeric or out-of-range strings, JSON null and every other type
	 * give null rather than an exception.
	 */
	static Long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String && !((String) value).trim().isEmpty()) {
			try {
				return Long.valueOf(((String) value).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	static boolean toBoolean(Object value) {
		// A Boolean is returned as it is. Anything else is true only when its text is "true"
		// ignoring case, so "TRUE" is true while "yes", 1 and null are false.
		return value instanceof Boolean ? (Boolean) value : value != null && "true".equalsIgnoreCase(value.toString());
	}

	public Long getWorkOrderID() {
		Long id = toLong(opt("id"));
		// Prefers the record's own "id" key and otherwise falls back to the bean's getId.
		return id != null ? id : getId();
	}

	public Long getStatusID() {
		return getReferEntityID("status");
	}

	public void setStatusID(Long statusId) {
		JSONObject status = optJSONObject("status");
		if (status == null) {
			status = new JSONObject();
		}
		// Changes only the id of an existing status object and keeps its other keys. With a null
		// statusId, org.json's put removes the id key.
		put("status", status.put("id", statusId));
	}

	public Long getTechnicianID() {
		return getReferEntityID("technician");
	}

	public Long getRequesterID() {
		return getReferEntityID("requester");
	}

	public Long getEditorID() {
		return getReferEntityID("editor");
	}

	public Long getOBOUserId() {
		return getReferEntityID("on_behalf_of");
	}

	public Long getGroupID() {
		return getReferEntityID("group");
	}

	public Long getSiteID() {
		return getReferEntityID("site");
	}

	public Long getTemplateID() {
		return getReferEntityID("template");
	}

	public Long getSLAId() {
		return getReferEntityID("sla");
	}

	public Long getApprovalStatus() {
		return getReferEntityID("approval_status");
	}

	public boolean getIsServiceRequest() {
		return toBoolean(opt("is_service_request"));
	}

	public boolean getHasDependency() {
		return toBoolean(opt("has_dependency"));
	}

	public boolean getHasLinkedRequests() {
		return toBoolean(opt("has_linked_requests"));
	}

	public boolean getIsTrashed() {
		return toBoolean(opt("is_trashed"));
	}

	/** Sets the editing status (active, waiting ...) of a service request being filled in by its editor. */
	public void setEditingStatus(Object editingStatus) {
		put("editing_status", editingStatus == null ? JSONObject.NULL : editingStatus);
	}

	public JSONObject getAssignComments() {
		return optJSONObject("assign_comments");
	}

	public JSONObject getNoteComments() {
		return optJSONObject("note_comments");
	}

	/** The resolution text: the "content" of the resolution object, or the value when it is a string. */
	public String getResolution() {
		Object resolution = opt("resolution");
		if (resolution instanceof JSONObject) {
			Object content = ((JSONObject) resolution).opt("content");
			return content == null || JSONObject.NULL.equals(content) ? null : content.toString();
		}
		// A string resolution, or any other non-object value, is returned as its text.
		return resolution == null || JSONObject.NULL.equals(resolution) ? null : resolution.toString();
	}

	public void setResolutionContent(String content) {
		JSONObject resolution = optJSONObject("resolution");
		if (resolution == null) {
			resolution = new JSONObject();
		}
		// Reuses an existing resolution object, so keys such as resolution_attachments stay beside
		// the new content.
		put("resolution", resolution.put("content", content == null ? JSONObject.NULL : content));
	}

	public JSONArray getResolutionAttachments() {
		JSONObject resolution = optJSONObject("resolution");
		// Null when there is no resolution object, which includes a plain string resolution. Also
		// null when the object has no attachment array.
		return resolution == null ? null : resolution.optJSONArray("resolution_attachments");
	}

	/** The service SLA of a service request, or null when the request has none. */
	public ServiceSLA getServiceSLA() {
		EntityBeanObject serviceSLA = getEntityBeanObject("service_sla");
		// Null when the request has no service_sla reference. Otherwise the returned bean is
		// wrapped, not copied.
		return serviceSLA == null ? null : new ServiceSLA(serviceSLA);
	}

	/** View of the "service_sla" value: the service and its SLA. */
	public static class ServiceSLA {
		private final EntityBeanObject bean;

		ServiceSLA(EntityBeanObject bean) {
			this.bean = bean;
		}

		public EntityBeanObject getSLA() {
			return bean.getEntityBeanObject("sla");
		}
	}
}
