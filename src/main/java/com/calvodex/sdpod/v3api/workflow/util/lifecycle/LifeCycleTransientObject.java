/*
 * Holds two values for one request: a flag for transform-value calls made from the life cycle, and
 * the life cycle's id, which stays null until set; LifeCycleUtil keeps one instance per request.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

/** Per-API-request state of life-cycle handling, kept as a transient value of the request. */
public class LifeCycleTransientObject
{
	private boolean invokedFromLifeCycleForTransformValue;
	private Long lifeCycleId;

	public boolean isInvokedFromLifeCycleForTransformValue()
	{
		return invokedFromLifeCycleForTransformValue;
	}

	public void setInvokedFromLifeCycleForTransformValue(boolean invoked)
	{
		this.invokedFromLifeCycleForTransformValue = invoked;
	}

	public Long getLifeCycleId()
	{
		return lifeCycleId;
	}

	public void setLifeCycleId(Long lifeCycleId)
	{
		this.lifeCycleId = lifeCycleId;
	}
}
