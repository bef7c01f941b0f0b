/*
 * Decides, before each workflow write, whether the workflow is marked validated. preProcess picks
 * the module's WorkflowUtil, lets it check and prepare the whole workflow, and records the outcome
 * under the VALIDATED key. On success, keepRemovedStages notes on the request the stages dropped
 * from an existing workflow, for a listener to act on later.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Workflows: on every add and update the whole workflow (its statements, connectors and paths) is checked
 * and prepared for storing by its module's WorkflowUtil, and "validated" tells whether it passed. A workflow
 * that does not pass is kept unvalidated. A module without a WorkflowUtil (problem) keeps the stored value and
 * takes no connectors.
 */
public class WorkflowValidator extends DefaultEntityValidator {
	private static final Logger LOGGER = Logger.getLogger(WorkflowValidator.class.getName());

	public WorkflowValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		// The bean must be a WorkflowBean; any other bean fails the cast.
		WorkflowBean workflow = (WorkflowBean) currentBean;
		String module = workflow.isNull("module") ? null : WorkflowUtil.getModule(workflow);
		WorkflowUtil util = module == null ? null : WorkflowUtil.getInstance(module);
		boolean validated = false;
		// Both statements and connectors must be in the bean; with either one missing, the
		// workflow is stored as not validated.
		if (util != null && workflow.has("statements") && workflow.has("connectors")) {
			try {
				util.validateAndPreprocessWorkflow(workflow);
				validated = true;
				keepRemovedStages(diff, workflow, module);
			} catch (SDPAPIException ex) {
				// A failed check is logged, not thrown, so the write goes on with the workflow
				// unvalidated and keepRemovedStages skipped.
				LOGGER.log(Level.INFO, "Workflow {0} is not valid: {1}", new Object[]{workflow.optString("name"), ex.getMessage()});
			}
		}
		if (util == null) {
			JSONArray connectors = workflow.optJSONArray("connectors");
			if (module != null && connectors != null && !connectors.isEmpty()) {
				// a connector is refused on such a workflow, before anything of the workflow is written (WorkflowPartHandler)
				throw new SDPAPIException(4001, "connectors");
			}
			// nothing checks the workflow: the stored value stays (a new one is not validated), none is taken from the input
			FieldDiff given = diff.get(WorkflowUtil.VALIDATED);
			// Example: stored false and input true give a diff entry whose old value is false, so
			// false stays. An old value of null parses as false.
			validated = given == null ? workflow.optBoolean(WorkflowUtil.VALIDATED) : Boolean.parseBoolean(String.valueOf(given.getOldValue()));
		}
		workflow.put(WorkflowUtil.VALIDATED, validated);
	}

	/**
	 * An update of the statements of a workflow that allows only its own stages keeps the stages it leaves out on
	 * the request (REMOVED_STAGES_LIST: "id" and "name"), as ChangeWorkflowUtil.getStagesNotInWorkflow does, so
	 * that WorkflowEntityListener queues the workflow job that moves the records off them.
	 */
	private static void keepRemovedStages(Map<String, FieldDiff> diff, WorkflowBean workflow, String module) throws Exception {
		// Relies on a non-null map, which validate always passes. Returns early when statements
		// did not change, the workflow is new, or only-workflow-stages is off.
		if (!diff.containsKey("statements") || workflow.isNull("id") || !WorkflowUtil.isOnlyWFStagesEnabled(workflow)) {
			return;
		}
		if ("change".equalsIgnoreCase(module)) {
			// For the change module, ChangeWorkflowUtil finds and records the dropped stages
			// itself.
			ChangeWorkflowUtil.getInstance().getStagesNotInWorkflow(workflow.getId(), workflow);
			return;
		}
		// Every other module with a WorkflowUtil goes through ReleaseUtil, which lists the ids of
		// stages in conflict with the new workflow.
		ArrayList<Long> removed = ReleaseUtil.getInstance().getConflictingStages(null, workflow);
		if (!removed.isEmpty()) {
			Map<String, ArrayList> stages = new HashMap<>();
			stages.put("id", removed);
			stages.put("name", ReleaseUtil.getInstance().getStageNames(removed));
			// Stored only when some stage was dropped, as a map of parallel id and name lists.
			APIContext.getAPIRequest().setTransientValue(WorkflowUtil.REMOVED_STAGES_LIST, stages);
		}
	}
}
