package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Workflows: on every add and update the whole workflow (its statements, connectors and paths) is checked
 * and prepared for storing by its module's WorkflowUtil, and "validated" tells whether it passed. A workflow
 * that does not pass is kept unvalidated.
 */
public class WorkflowValidator extends DefaultEntityValidator {
	private static final Logger LOGGER = Logger.getLogger(WorkflowValidator.class.getName());

	public WorkflowValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		WorkflowBean workflow = (WorkflowBean) currentBean;
		String module = workflow.isNull("module") ? null : WorkflowUtil.getModule(workflow);
		WorkflowUtil util = module == null ? null : WorkflowUtil.getInstance(module);
		boolean validated = false;
		if (util != null && workflow.has("statements") && workflow.has("connectors")) {
			try {
				util.validateAndPreprocessWorkflow(workflow);
				validated = true;
			} catch (SDPAPIException ex) {
				LOGGER.log(Level.INFO, "Workflow {0} is not valid: {1}", new Object[]{workflow.optString("name"), ex.getMessage()});
			}
		}
		workflow.put(WorkflowUtil.VALIDATED, validated);
	}
}
