/*
 * Resets a change's workflow position through the change module's workflow processor, clearing the
 * current statement and the approval id together. One eagerly created instance serves all callers.
 */
package com.calvodex.servicedesk.change.admin;

import com.calvodex.workflow.builder.ModuleWFProcessor;

/** Workflow settings of changes. */
public class ChangeWFConfigUtil {

	private static final ChangeWFConfigUtil INSTANCE = new ChangeWFConfigUtil();

	private ChangeWFConfigUtil() {
	}

	public static ChangeWFConfigUtil getInstance() {
		return INSTANCE;
	}

	/** Clears the change's stored workflow position, so a new workflow starts from its stage. */
	public void resetChangeWorkflowStatement(Long changeId) throws Exception {
		ModuleWFProcessor.getModuleProcessorInstance("change").updateCurrentStatementAndApprovalId(changeId, null, null);
	}
}
