/*
 * Bundles what one workflow run needs and what it produces. The identifying values are fixed at
 * construction. The event, the transient object map and the operation info can be set later. The
 * operation info is created lazily, so a run that records nothing leaves getWorkFlowOperationInfo
 * returning an empty Optional.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

import java.util.HashMap;
import java.util.Optional;

/**
 * Input and output of one workflow run: the module and workflow type, the phase, the operation
 * or internal event that fired it, the record (bindings), the listener event it came from (if
 * any), transient values for the APIs the actions call, and what the run changed.
 */
public class WorkFlowExecutionIO
{
	public final String module;
	public final WorkFlowConfig.WorkFlowType workFlowType;
	public final WorkFlowConfig.WorkFlowInvocationType flowType;
	public final EntityOperation entityOperation;
	public final EntityInternalEvent entityInternalEvent;
	public final String convenienceOperationName;
	public final String convenienceOperationParams;
	private final EntityDOHolder bindings;
	/**
	 * Held as Object and not set by the constructor, so it stays empty until setEvent is called.
	 */
	private Object event;
	/**
	 * Raw map taken from the caller and handed on as given; it may be null when the caller passes
	 * none.
	 */
	private HashMap transientObjectMap;
	private WorkFlowOperationInfo workFlowOperationInfo;

	public WorkFlowExecutionIO(String module, WorkFlowConfig.WorkFlowType workFlowType,
			WorkFlowConfig.WorkFlowInvocationType flowType, EntityOperation entityOperation,
			EntityInternalEvent entityInternalEvent, String convenienceOperationName, String convenienceOperationParams,
			EntityDOHolder bindings, HashMap transientObjectMap)
	{
		this.module = module;
		this.workFlowType = workFlowType;
		this.flowType = flowType;
		this.entityOperation = entityOperation;
		this.entityInternalEvent = entityInternalEvent;
		this.convenienceOperationName = convenienceOperationName;
		this.convenienceOperationParams = convenienceOperationParams;
		this.bindings = bindings;
		this.transientObjectMap = transientObjectMap;
	}

	public EntityDOHolder getBindings()
	{
		return bindings;
	}

	/** The listener event (an EntityEvent) the run was started from, when started by a listener. */
	public Optional<Object> getEvent()
	{
		return Optional.ofNullable(event);
	}

	public void setEvent(Object event)
	{
		this.event = event;
	}

	public HashMap getTransientObjectMap()
	{
		return transientObjectMap;
	}

	public void setTransientObjectMap(HashMap transientObjectMap)
	{
		this.transientObjectMap = transientObjectMap;
	}

	public Optional<WorkFlowOperationInfo> getWorkFlowOperationInfo()
	{
		return Optional.ofNullable(workFlowOperationInfo);
	}

	/** The operation info, created on first use. */
	public WorkFlowOperationInfo getOrCreateWorkFlowOperationInfo()
	{
		// Repeated calls return the same instance, so every rule of the run records into one
		// shared info object.
		if (workFlowOperationInfo == null)
		{
			workFlowOperationInfo = new WorkFlowOperationInfo();
		}
		return workFlowOperationInfo;
	}

	public void setWorkFlowOperationInfo(WorkFlowOperationInfo workFlowOperationInfo)
	{
		this.workFlowOperationInfo = workFlowOperationInfo;
	}
}
