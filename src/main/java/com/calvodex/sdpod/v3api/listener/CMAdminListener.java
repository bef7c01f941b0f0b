/*
 * Before a change status is saved, it fills in the status's notification template; after a change
 * status or change role is deleted or updated, it cleans up dependent data. beforeDBEvent only
 * edits the incoming bean. afterDBEvent hands status deletes to the change workflow utility and
 * runs delete queries on the role tables for role events.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

public class CMAdminListener implements EntityListener{

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		// Runs only for change_status adds and updates, so the template's module and type are set
		// again each time the status or its stage is saved.
		if (event.getEntity().getName().equals("change_status") && (EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType()))) {
			EntityBeanObject statusBean = event.new_beanobj;
			EntityBeanObject notification = statusBean.getEntityBeanObject("notification_template");
			notification.put("module", "Change");
			EntityBeanObject stageBean = statusBean.getEntityBeanObject("stage");
			// With stage internal_name "review" and status internal_name "approved", the type
			// becomes "ChangeStatus_E-Mail_review_approved".
			String notificationType = "ChangeStatus_E-Mail_" + stageBean.opt("internal_name") + "_" + statusBean.opt("internal_name");
			notification.put("type", notificationType);
		}

	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		boolean markedAsDeleted = event.isMarkedAsDeleted();
		// A soft delete (marked as deleted) takes the same path as a real DELETE event.
		if (EventType.DELETE.equals(event.getType()) || markedAsDeleted) {
			if ("change_status".equals(apiRequest.entity.getName())) {
				Long stageId = event.old_ro_beanobj.getEntityBeanObject("stage").getId();
				String stageName = event.old_ro_beanobj.getEntityBeanObject("stage").optString("name");
				// The last argument is true only for a real delete, not for a mark-as-deleted.
				WorkflowUtil.getInstance("change").handleStatusDelete(stageId, stageName, event.request.entityId, event.old_ro_beanobj.optString("name"), !markedAsDeleted);
			}
			else if ("change_role".equals(apiRequest.entity.getName())) {
				Long roleId = event.old_ro_beanobj.getId();
				// Removes every template-role row that refers to the deleted role id.
				DeleteQuery deleteQuery = new DeleteQueryImpl("ChangeTplt_Roles");
				deleteQuery.setCriteria(new Criteria(Column.getColumn("ChangeTplt_Roles", "ROLEID"), roleId, QueryConstants.EQUAL));
				DataAccessUtil.getInstance().delete(deleteQuery);
			}
		}else if(EventType.UPDATE.equals(event.getType()) && "change_role".equals(apiRequest.entity.getName())){
			// Default values tied to the role are cleared only when the update changed user_type.
			if(event.differingValues.containsKey("user_type")){

				Long roleId = event.old_ro_beanobj.getId();
				DeleteQuery deleteQuery = new DeleteQueryImpl("ChangeTplt_Roles_DefVal");
				deleteQuery.setCriteria(new Criteria(Column.getColumn("ChangeTplt_Roles_DefVal", "ROLEID"), roleId, QueryConstants.EQUAL));
				DataAccessUtil.getInstance().delete(deleteQuery);
			}
		}
	}

}
