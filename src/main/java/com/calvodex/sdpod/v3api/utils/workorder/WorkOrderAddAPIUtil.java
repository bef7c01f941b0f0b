package com.calvodex.sdpod.v3api.utils.workorder;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Handling after a request is added: the requester is told the request was received. */
public class WorkOrderAddAPIUtil
{
	private static final Logger LOGGER = Logger.getLogger(WorkOrderAddAPIUtil.class.getName());
	private static final WorkOrderAddAPIUtil INSTANCE = new WorkOrderAddAPIUtil();

	public static WorkOrderAddAPIUtil getInstance()
	{
		return INSTANCE;
	}

	public void invokePostDBHandlingForAdd(WorkOrder bean, EntityEvent event) throws Exception
	{
		LOGGER.log(Level.FINE, "Post-add handling of request {0}", bean.getId());
		WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI(bean.getId(), null, "Acknowledgement", null, null,
				event.request == null ? null : event.request.userId, MDHThreadLocal.getHelpdesk(), bean,
				"Your request \"" + bean.optString("subject") + "\" has been received with id " + bean.getId() + ".");
	}
}
