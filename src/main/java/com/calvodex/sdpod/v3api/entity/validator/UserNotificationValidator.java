/*
 * Narrows the default read-only and non-editable checks for notification templates reached under a
 * release_status or change_status URI. On add, the type field returns true directly instead of
 * going through the default check. On update, the mode field does the same for both URIs and the
 * type field only for change_status. All other cases fall through to DefaultEntityValidator.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Map;

public class UserNotificationValidator extends DefaultEntityValidator {
	
	public UserNotificationValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	protected boolean doReadOnlyFieldCheck(Field field,EntityOperation oper,boolean isImport,EntityBeanObject currentBean) throws SDPAPIException {
		//release_notification & change_notification association template READONLY Fields

		if(oper.equals(EntityOperation.ADD) && field.getName().equals("type") && currentBean.has(field) && ((APIContext.getURIContext().entity.getName().equals("release_status")) || (APIContext.getURIContext().entity.getName().equals("change_status")))){
			return true;
		}
		return super.doReadOnlyFieldCheck(field,oper,isImport,currentBean);
	}

	@Override
	protected boolean doNonEditableCheck( Field field,EntityOperation oper,Map<String,FieldDiff> diff, EntityBeanObject currentBean) throws Exception
	{
		//release_notification & change_notification association template NONEDITABLE Fields
		
		if(oper.equals(EntityOperation.UPDATE) && field.getName().equals("mode") && currentBean.has(field) && ((APIContext.getURIContext().entity.getName().equals("release_status")) || (APIContext.getURIContext().entity.getName().equals("change_status")))){
			return true;
		}
		// Unlike mode, type still goes through the default non-editable rule under release_status.
		if(oper.equals(EntityOperation.UPDATE) && field.getName().equals("type") && currentBean.has(field) && (APIContext.getURIContext().entity.getName().equals("change_status"))){
			return true;
		}
		return super.doNonEditableCheck(field,oper,diff,currentBean);
	}
}
