/*
 * Adds life-cycle ids to the generic executor and skips execution when no life cycle id is set. In
 * that case it returns the inherited input/output object unchanged and never runs the parent's
 * execute. Callers fill the id and state fields through the setters before calling execute; all
 * three start null.
 */
package com.calvodex.sdpod.v3api.workflow.lifecycle;

import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;

import java.util.logging.Logger;

/**
 * Executor of the request life cycle. One executor serves all phases of a request event; it
 * carries the life cycle id and the current/next life-cycle state set from the request.
 */
public class RequestLifeCycleExecutor extends WorkFlowExecutor
{
	private static final Logger LOGGER = Logger.getLogger(RequestLifeCycleExecutor.class.getName());
	/**
	 * Null means no life cycle; execute checks only this field, not the state ids.
	 */
	private Long lifeCycleId;
	private Long currentStateId;
	private Long nextStateId;

	public RequestLifeCycleExecutor(WorkFlowExecutionIO workFlowExecutionIO)
	{
		super(workFlowExecutionIO);
	}

	public Long getLifeCycleId()
	{
		return lifeCycleId;
	}

	public void setLifeCycleId(Long lifeCycleId)
	{
		this.lifeCycleId = lifeCycleId;
	}

	public Long getCurrentStateId()
	{
		return currentStateId;
	}

	public void setCurrentStateId(Long currentStateId)
	{
		this.currentStateId = currentStateId;
	}

	public Long getNextStateId()
	{
		return nextStateId;
	}

	public void setNextStateId(Long nextStateId)
	{
		this.nextStateId = nextStateId;
	}

	/** Without a life cycle on the request there is nothing to run. */
	@Override
	public WorkFlowExecutionIO execute() throws Exception
	{
		if (lifeCycleId == null)
		{
			LOGGER.fine("Request has no life cycle; nothing to execute");
			return workFlowExecutionIO;
		}
		return super.execute();
	}
}
