/*
 * Decides who may get, add, update or delete tasks that belong to a request, and adds request
 * field metadata to a task's metainfo for the web client. Authorization first lets through calls
 * that are not from a client, are imports or skip authorization. It then reads the task owner,
 * group, parent request id, navigation info and operation from the map TaskUtil builds. Requesters
 * are checked only on whether they may view the request's tasks. Technicians get a per-operation
 * mix of role checks, request access, task assignment and the closed-request rule.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatusBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskReqUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTaskHandler extends TaskHandler {

	public RequestTaskHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob,
			APIRequest apiRequest) throws Exception {

		// Server-side, import and explicitly unchecked requests bypass every check below.
		if (!apiRequest.requestPolicy.fromClient || apiRequest.requestPolicy.isImport
				|| apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}

		HashMap<String, Object> map = TaskUtil.getInstance().setDetailsForAuthorization(apiRequest, authInfo, entity,
				eob);
		// Owner and group stay null when the map lacks them, and are passed to
		// isTechOrGroupAssigned as they are.
		Long taskOwner = map.get("ownerId") != null ? (Long) map.get("ownerId") : null,
				taskGroup = map.get("groupId") != null ? (Long) map.get("groupId") : null;
		NavigationInfo navigationInfo = (NavigationInfo) map.get("navigationInfo");
		Long parentId = (Long) map.get("parentId");
		EntityOperation operation = (EntityOperation) map.get("operation");
		// For non-technicians, _links and metainfo GETs need only requester task visibility on the
		// request in the path; any other call also needs authInfo to mark a list fetch.
		if (!ServiceDeskUtil.getInstance().isTechnician()) {
			if (("_links".equals(apiRequest.convenienceOperationName)
					|| "metainfo".equals(apiRequest.convenienceOperationName)) && EntityOperation.GET.equals(operation)) {
				return TaskScopeUtils.getInstance()
						.canRequesterViewTasks(navigationInfo.getEntityIdInPath("request"));
			}
			return authInfo != null && authInfo.isGetList && TaskScopeUtils.getInstance()
					.canRequesterViewTasks(navigationInfo.getEntityIdInPath("request"));
		}
		boolean permission = false;
		// Operations other than GET, ADD, UPDATE and DELETE match no case and leave permission
		// false.
		switch (operation) {
			case GET:
					permission = userAllowedToViewEntity(parentId) || isTechOrGroupAssigned(apiRequest.userId, taskOwner, taskGroup);
				break;
			case ADD:
				permission = ServiceDeskUtil.getInstance().isUserContainsRole("AddingRequestTasks")
						&& userAllowedToViewEntity(parentId);
				break;
			// Update needs the adding role plus request access, or else task assignment; in both
			// cases the closed-request rule must also hold.
			case UPDATE:
				permission = ServiceDeskUtil.getInstance().isUserContainsRole("AddingRequestTasks")
						&& userAllowedToViewEntity(parentId);
				if (!permission) {
					permission = isTechOrGroupAssigned(apiRequest.userId, taskOwner, taskGroup);
				}
				permission = permission && isEditableIfClosed(navigationInfo.getParentBean());
				break;
			// Delete needs request access or assignment, and in both cases also the
			// DeletingRequestTasks role and the closed-request rule.
			case DELETE:
				permission = userAllowedToViewEntity(parentId);
				if (!permission) {
					permission = isTechOrGroupAssigned(apiRequest.userId, taskOwner, taskGroup);
				}
				permission = permission && ServiceDeskUtil.getInstance().isUserContainsRole("DeletingRequestTasks")
						&& isEditableIfClosed(navigationInfo.getParentBean());
				break;
		}
		return permission;
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		// Only a web-client GET of a single task gets request fields. The task's template mapping
		// gives a cached list of request properties, which are filtered against the parent
		// request's metainfo and nested under fields.request.
		if (SDPAPIUtil.fromWebClient(apiRequest) && EntityOperation.GET.equals(apiRequest.operation)
				&& apiRequest.entityId != null) {
			Long mappingId = TaskReqUtil.getInstance().getReqTaskTemplateId(apiRequest.navigationInfo.getParentId(), apiRequest.entityId);
			List propsList = TaskReqUtil.getInstance().getReqPropsListFromCache(mappingId);
			if (propsList != null && !propsList.isEmpty()) {
				JSONObject reqMetaInfo = TaskReqUtil.getInstance().getRequestMetaInfo(apiRequest.navigationInfo.getParentId());
				if (reqMetaInfo != null) {
					JSONObject reqProps = TaskReqUtil.getInstance().getFilteredProps(propsList, reqMetaInfo, true, apiRequest.navigationInfo.getParentId());
					((JSONObject) metaInfo.get("fields")).put("request", new JSONObject().put("fields", reqProps));
				}
			}
		}
		return metaInfo;
	}

	/**
	 * True only when the user holds ViewRequests and WorkOrderUtil grants access to that request
	 * id.
	 */
	private boolean userAllowedToViewEntity(Long entityId) throws Exception {
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
			return false;
		}
		return WorkOrderUtil.getInstance().checkUserAccessPersmission(entityId);
	}
	/**
	 * A closed parent request blocks the change unless the user holds EditClosedRequest; any other
	 * status passes. The parent bean must carry a status.
	 */
	private boolean isEditableIfClosed(EntityBeanObject parentbean) throws Exception {
		Long statusID = ((StatusBean) parentbean.get("status")).getId();
		Long closedStatusID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
		return statusID.longValue() != closedStatusID.longValue() || ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest");
	}
}
