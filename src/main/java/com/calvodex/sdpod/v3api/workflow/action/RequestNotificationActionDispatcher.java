/*
 * Wraps the base dispatch so that a request whose is_trashed flag is true gets no notification and
 * dispatch returns false. A null bean or an absent flag falls through to the base dispatch.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * Notification dispatcher of the request module: a request's notification is not sent for a
 * trashed request.
 */
public class RequestNotificationActionDispatcher extends WorkFlowNotificationActionDispatcher
{
	@Override
	public boolean dispatch(NotificationActionDetail detail, EntityBeanObject bean) throws Exception
	{
		if (bean != null && bean.optBoolean("is_trashed", false))
		{
			return false;
		}
		return super.dispatch(detail, bean);
	}
}
