/*
 * Holds the internal name of one release stage and asks ReleaseAuthUtil whether the request's user
 * may read or change that stage's data.
 */
package com.calvodex.servicedesk.release.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;

/**
 * Authorizes operations on the data of one release stage (its descriptive and attachment fields):
 * reading needs view permission on the stage, any other operation edit permission.
 */
public class ReleaseBaseHandler {

	private final String stageInternalName;

	public ReleaseBaseHandler(String stageInternalName) {
		this.stageInternalName = stageInternalName;
	}

	public String getStageInternalName() {
		return stageInternalName;
	}

	public boolean isAuthorized(EntityBeanObject stageBean, EntityBeanObject releaseBean, APIRequest apiRequest) throws Exception {
		// A stage bean without an id is checked by release alone for reading and by stage internal
		// name for changes; with an id, both checks use that stage id.
		Long stageId = stageBean.has("id") ? stageBean.getLong("id") : null;
		ReleaseAuthUtil auth = ReleaseAuthUtil.getInstance();
		if (apiRequest.operation == EntityOperation.GET) {
			return stageId == null ? auth.canView(releaseBean, apiRequest.userId) : auth.canView(releaseBean, apiRequest.userId, stageId);
		}
		return stageId == null ? auth.canEditStage(releaseBean, stageInternalName, apiRequest.userId) : auth.canEditStage(releaseBean, stageId, apiRequest.userId);
	}
}
