/*
 * Checks access to a release's stage fields. After the default role check it makes sure the bean's
 * stage carries its internal name, then hands the decision to the attachment-field or
 * descriptive-field rules, chosen by the entity name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAttachmentFieldsImpl;
import com.calvodex.servicedesk.release.utils.ReleaseDescriptiveFieldsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of the stage fields of a release: its descriptive fields (release_descriptive_field) and
 * attachment fields (release_attachment_field). The release module decides, per stage, who may work
 * on them (ReleaseDescriptiveFieldsUtil, ReleaseAttachmentFieldsImpl).
 */
public class ReleaseStageFieldHandler extends DefaultEntityHandler {

	public ReleaseStageFieldHandler(Entity entity) {
		super(entity);
	}

	/**
	 * True only for the release_attachment_field entity; every other entity this handler serves is
	 * treated as a descriptive field.
	 */
	private boolean isAttachmentField() {
		return "release_attachment_field".equals(entity.getName());
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
			return false;
		}
		// A missing bean, or a bean without a stage, skips the lookup and goes straight to the
		// module check.
		JSONObject stage = eob == null ? null : eob.optJSONObject("stage");
		if (stage != null && !stage.has("internal_name")) {
			// The stage handlers are chosen by the stage's internal name: a stage given by id or name is read in full.
			JSONObject full = ReleaseAdminUtil.getInstance().getStagePartialDataFromCache(APIFrameworkUtil.getIDForUniqueValue(Entity.getByName("release_stage"), stage), "id");
			// A stage that cannot be found in the cache is refused with 4001 on "stage" instead of
			// being passed on without its internal name.
			if (full == null) {
				throw new SDPAPIException(4001, "stage");
			}
			// The full stage replaces the given one in the bean, so the module check below reads
			// it with its internal name.
			eob.put("stage", full);
		}
		return isAttachmentField() ? ReleaseAttachmentFieldsImpl.getInstance().isAuthorized(info, definedRoles, eob, apiRequest)
				: ReleaseDescriptiveFieldsUtil.getInstance().isAuthorized(info, definedRoles, eob, apiRequest);
	}
}
