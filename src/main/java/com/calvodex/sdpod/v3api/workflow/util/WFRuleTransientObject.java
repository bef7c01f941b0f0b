/*
 * Mutable holder created lazily and stored on the API request by
 * getWFRuleTransientObjFromAPIRequest, so all code handling one request shares one instance.
 */
package com.calvodex.sdpod.v3api.workflow.util;

/** Per-API-request state of workflow-rule handling, kept as a transient value of the request. */
public class WFRuleTransientObject
{
	private boolean invokedFromWorkFlowForTransformValue;
	/**
	 * Null until set.
	 */
	private Long subRuleOrderID;

	public boolean isInvokedFromWorkFlowForTransformValue()
	{
		return invokedFromWorkFlowForTransformValue;
	}

	public void setInvokedFromWorkFlowForTransformValue(boolean invoked)
	{
		this.invokedFromWorkFlowForTransformValue = invoked;
	}

	/** Order a sub-rule being added takes (set by the parent rule's handling). */
	public Long getSubRuleOrderID()
	{
		return subRuleOrderID;
	}

	public void setSubRuleOrderID(Long subRuleOrderID)
	{
		this.subRuleOrderID = subRuleOrderID;
	}
}
