/*
 * Runs one workflow on the WorkFlowExecutionIO it was built with. It looks up the rule util for
 * that IO's module, lets it execute the rules, and returns the same IO so callers read the changes
 * from it.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Optional;
import java.util.logging.Logger;

/**
 * Runs the rules of one workflow type on one record: the module's rule util lists the enabled
 * rules for the event, evaluates each one's criteria and applies the actions of those that match.
 */
public class WorkFlowExecutor
{
	private static final Logger LOGGER = Logger.getLogger(WorkFlowExecutor.class.getName());
	protected WorkFlowExecutionIO workFlowExecutionIO;

	public WorkFlowExecutor(WorkFlowExecutionIO workFlowExecutionIO)
	{
		initWorkFlowExecutionIO(workFlowExecutionIO);
	}

	public void initWorkFlowExecutionIO(WorkFlowExecutionIO workFlowExecutionIO)
	{
		this.workFlowExecutionIO = workFlowExecutionIO;
	}

	public WorkFlowExecutionIO getWorkFlowExecutionIO()
	{
		return workFlowExecutionIO;
	}

	public WorkFlowExecutionIO execute() throws Exception
	{
		Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance(workFlowExecutionIO.module);
		// A module with no rule util is not an error: the IO comes back unchanged.
		if (!util.isPresent())
		{
			LOGGER.fine("No workflow rules for module " + workFlowExecutionIO.module);
			return workFlowExecutionIO;
		}
		util.get().executeRules(workFlowExecutionIO);
		return workFlowExecutionIO;
	}
}
