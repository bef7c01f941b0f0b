/*
 * Adds two convenience operations and two hooks to the default record handling of approvals.
 * handleOperation sends GET get_notification_content and PUT send_notification down its own path
 * and everything else to the default handler. getDefinedRoles and convertToDO change authorization
 * and storage only when the request comes through an approval level, and handleUpdate runs the
 * change's workflow after a status change. The content path needs the transient value
 * workflowApproval on the request and fails with 4012 without it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.workflow.builder.ModuleWFProcessor;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of approvals (ApprovalDetails). An approval under an approval level
 * (/changes/{id}/approval_levels/{id}/approvals) is written with its level: it needs the roles the level
 * needs, and it belongs to the level's record (MODULE, ENTITYID), where the approval readers look for
 * the approvers of a record.
 * The mail of a level a workflow adds: GET .../approvals/get_notification_content builds it from the transient
 * "workflowApproval" (SUBJECT, DESCRIPTION with the PARENT_BEAN's values filled in as the change status mail fills
 * them; to: the level's approvals not deleted); PUT .../approvals/send_notification with {"notification": ..} mails
 * it to each approver, recorded as a notification of the approval, which a reply answers.
 * An update that sets the status of a change's approval runs the change's workflow (when the change is stored) as
 * an approval action, so it goes on from its approval step at once.
 */
public class ApprovalHandler extends DefaultEntityHandler {

	public ApprovalHandler(Entity entity) {
		super(entity);
	}

	/**
	 * True only for a path at least two levels deep whose parent is this entity's declared parent
	 * entity, such as approvals under a change's approval level.
	 */
	private boolean isUnderLevel(NavigationInfo nav) {
		return nav != null && nav.getGrandParentInfo() != null && nav.getParentEntity().getName().equals(entity.getParentEntityName());
	}

	@Override
	protected JSONArray getDefinedRoles(APIRequest apiRequest) {
		NavigationInfo nav = apiRequest.navigationInfo;
		if (!isUnderLevel(nav)) {
			return super.getDefinedRoles(apiRequest);
		}
		// The level's roles are looked up by operation name alone; unlike the base lookup, the
		// convenience operation name is never tried.
		JSONObject levelRoles = nav.getParentEntity().getRoles();
		return levelRoles == null ? null : levelRoles.optJSONArray(apiRequest.operation.name());
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		boolean content = "get_notification_content".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET;
		// Only these two pairs of method and name take the notification path; a GET
		// send_notification, for example, goes to the default handling.
		if (!content && !("send_notification".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.UPDATE)) {
			return super.handleOperation(apiRequest);
		}
		// The response is created and the parent loaded before authorization runs, in the same
		// order as the approval level reset.
		responseOf(apiRequest);
		loadParent(apiRequest);
		checkAuthorization(newAuthInfo(apiRequest, null), null, apiRequest);
		if (!content) {
			// The input must hold notification with to, subject and description; a missing key
			// throws JSONException, which is reported as 4000. Each recipient needs an approver
			// object and an id, and a missing email_id is passed as an empty string.
			JSONObject notification = apiRequest.inputData.getCurrentBeanObject().getJSONObject("notification");
			JSONArray to = notification.getJSONArray("to");
			for (int i = 0; i < to.length(); i++) {
				// The approval's id is passed with each mail, which ties that mail to the
				// approval.
				ModuleWFProcessor.mail(to.getJSONObject(i).getJSONObject("approver").optString("email_id"), notification.getString("subject"),
						notification.getString("description"), "WF_APPROVAL_NOTIFICATION", "Approval", to.getJSONObject(i).getLong("id"));
			}
			return new APIResult(apiRequest.er);
		}
		Map workflowApproval = (Map) apiRequest.getTransientValue("workflowApproval");
		if (workflowApproval == null) {
			throw new SDPAPIException("api.validation.mandatory", 4012, "workflowApproval");
		}
		EntityBeanObject parentBean = (EntityBeanObject) workflowApproval.get("PARENT_BEAN");
		JSONArray to = new JSONArray();
		// Reads the level's approvals from the parent bean on the navigation; a null parent bean,
		// or one without an approvals array, throws here.
		JSONArray approvals = apiRequest.navigationInfo.getParentBean().getJSONArray("approvals");
		for (int i = 0; i < approvals.length(); i++) {
			// Approvals marked deleted are left out, and one without the flag counts as not
			// deleted.
			if (!approvals.getJSONObject(i).optBoolean("deleted")) {
				to.put(approvals.getJSONObject(i));
			}
		}
		// Replaces the approval response with one named notification, so the output holds the mail
		// content rather than approval records.
		apiRequest.er = new EntityOrRelationshipResponse("notification");
		apiRequest.er.setData(new JSONObject().put("to", to).put("subject", ChangeHandler.fillChangeValues((String) workflowApproval.get("SUBJECT"), parentBean))
				.put("description", ChangeHandler.fillChangeValues((String) workflowApproval.get("DESCRIPTION"), parentBean, true)));
		return new APIResult(apiRequest.er);
	}

	@Override
	protected APIResult handleUpdate(APIRequest apiRequest) throws Exception {
		// Read before the update runs, so it reflects whether the caller sent a status.
		boolean statusSet = apiRequest.inputData.getCurrentBeanObject().has("status");
		APIResult result = super.handleUpdate(apiRequest);
		EntityBeanObject approval = (EntityBeanObject) apiRequest.er.getData();
		// The change is loaded only when a status was sent, the updated approval's module is
		// change and it has an entity_id.
		EntityBeanObject change = statusSet && "change".equals(approval.optString("module")) && !approval.isNull("entity_id") ? SDPAPIUtil.getEntityBeanObject("change", approval.getLong("entity_id")) : null;
		if (change != null) {
			WorkflowProcessor.getInstance().exectuteStatements(change, false, false, true);
		}
		return result;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		NavigationInfo nav = apiRequest.navigationInfo;
		if (isUnderLevel(nav)) {
			Row row = dobj.getFirstRow(getTableName());
			// Overwrites whatever the input gave for module and entity_id with the grandparent's
			// entity name and id, e.g. 12 for /changes/12/approval_levels/4/approvals.
			row.set(entity.getFieldByName("module").getColumnName(), nav.getGrandParentInfo().getParentEntity().getName());
			row.set(entity.getFieldByName("entity_id").getColumnName(), nav.getGrandParentInfo().getParentId());
		}
		return dobj;
	}
}
