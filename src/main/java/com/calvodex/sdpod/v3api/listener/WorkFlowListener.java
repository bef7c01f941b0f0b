/*
 * Runs a module's configured workflows around a record write, in a fixed order of hooks and
 * workflow runs. Before the write, in order: a hook that puts the event on the request, the
 * authorization types, a hook, the other PRE_DB types and a closing hook. After the write: a hook
 * that puts the event on the request again, all POST_DB types, and a hook that clears it. PRE_DB
 * runs ask for their field changes to join the event's differing values; POST_DB runs do not.
 * Subclasses override the protected hooks, the executor and the bean shaping.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.lifecycle.RequestLifeCycleExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listener that runs the workflows of a module (WorkFlowConfig) around the write of a record.
 * Before the write: the pre-rules (the authorization flows), then the PRE_DB workflows (business
 * rules, life cycle ...), whose field changes are added to the event's differing values. After
 * the write: the POST_DB workflows (custom triggers, timers, post-rules ...). Module listeners
 * extend it and hook into each step.
 */
public class WorkFlowListener implements EntityListener {

	private static final Logger LOGGER = Logger.getLogger(WorkFlowListener.class.getName());
	/**
	 * Key in each run's transient map that carries the computeEntityDiff flag from
	 * executeWorkFlows to handleWorkFlowSpecificProcess.
	 */
	private static final String COMPUTE_ENTITY_DIFF = "COMPUTE_ENTITY_DIFF";
	/** Workflow types run as the authorization step, before the other PRE_DB workflows. */
	private static final List<WorkFlowConfig.WorkFlowType> AUTHORIZATION_FLOWS = java.util.Collections.singletonList(WorkFlowConfig.WorkFlowType.PRE_RULES);

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		String module = event.getEntity().getName();
		procedurePriorToAuthorizationFlows(event);
		// true selects only the authorization types, so they run before any other PRE_DB type; the
		// final true asks for diffs.
		executeWorkFlows(event, module, WorkFlowConfig.WorkFlowInvocationType.PRE_DB, typesOf(module, WorkFlowConfig.WorkFlowInvocationType.PRE_DB, true), true);
		procedureBetweenAuthAndPreDBFlows(event);
		// false selects every PRE_DB type except the authorization ones.
		executeWorkFlows(event, module, WorkFlowConfig.WorkFlowInvocationType.PRE_DB, typesOf(module, WorkFlowConfig.WorkFlowInvocationType.PRE_DB, false), true);
		procedureTrailingToPreDBFlows(event);
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		String module = event.getEntity().getName();
		procedurePriorToPostDBFlows(event);
		// null takes all POST_DB types, and false keeps their changes out of the differing values.
		executeWorkFlows(event, module, WorkFlowConfig.WorkFlowInvocationType.POST_DB, typesOf(module, WorkFlowConfig.WorkFlowInvocationType.POST_DB, null), false);
		procedureTrailingToPostDBFlows(event);
	}

	/** The module's workflow types of the phase: only the authorization ones, only the others, or all (null). */
	private static List<WorkFlowConfig.WorkFlowType> typesOf(String module, WorkFlowConfig.WorkFlowInvocationType phase, Boolean authorization) {
		WorkFlowConfig config = WorkFlowConfig.getConfig(module);
		List<WorkFlowConfig.WorkFlowType> types = new ArrayList<>();
		// A module without a config gives an empty list, so no workflow runs for it.
		if (config != null) {
			for (WorkFlowConfig.WorkFlowType type : config.getWorkFlowTypes(phase)) {
				// The Boolean is compared with the membership test: true keeps only members of
				// AUTHORIZATION_FLOWS and false only non-members. Example: config types
				// [PRE_RULES, LIFE_CYCLE] give [PRE_RULES] for true, [LIFE_CYCLE] for false and
				// both for null, in the config's order.
				if (authorization == null || authorization == AUTHORIZATION_FLOWS.contains(type)) {
					types.add(type);
				}
			}
		}
		return types;
	}

	/** Before the authorization flows: records the event on the request for the actions the flows call. */
	protected void procedurePriorToAuthorizationFlows(EntityEvent event) throws Exception {
		// The value stays under WORKFLOW_ENTITY_EVENT through all PRE_DB runs, until
		// procedurePriorToPostDBFlows sets it again.
		event.request.setTransientValue("WORKFLOW_ENTITY_EVENT", event);
	}

	/** Between the authorization flows and the other PRE_DB workflows: logs where the event is. */
	protected void procedureBetweenAuthAndPreDBFlows(EntityEvent event) throws Exception {
		LOGGER.log(Level.FINE, "Authorization flows done for {0}", event);
	}

	/** After the PRE_DB workflows: logs the fields they changed. */
	protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception {
		LOGGER.log(Level.FINE, "PRE_DB workflows done for {0}; differing fields {1}", new Object[]{event, event.differingValues.keySet()});
	}

	/** Before the POST_DB workflows: records the event on the request for the actions the flows call. */
	public void procedurePriorToPostDBFlows(EntityEvent event) throws Exception {
		event.request.setTransientValue("WORKFLOW_ENTITY_EVENT", event);
	}

	/** After the POST_DB workflows: the event is no longer offered to actions. */
	protected void procedureTrailingToPostDBFlows(EntityEvent event) throws Exception {
		// Reached only when every POST_DB run has finished, since executeWorkFlows throws on the
		// first failure.
		event.request.setTransientValue("WORKFLOW_ENTITY_EVENT", null);
	}

	/** Whether a failed delete is still reported by notification; by default it is. */
	public boolean isNotificationNeededForDeleteFailure() {
		return true;
	}

	/**
	 * A workflow type runs when the module supports it in the phase. Deletes run no workflows,
	 * and PRE_DB workflows need a bean to work on.
	 */
	protected boolean canExecuteWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event,
			WorkFlowConfig entityWorkFlowConfig) throws Exception {
		if (entityWorkFlowConfig == null || !entityWorkFlowConfig.isSupported(workFlowType, flowType)) {
			return false;
		}
		// Deletes and marked deletes run no workflows, and neither does a request carrying the
		// FIELD_UPDATE_OF_WORKFLOW transient value.
		if (EventType.DELETE.equals(event.getType()) || EventType.MARKED_AS_DELETED.equals(event.getType())
				|| event.request.getTransientValue(com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil.FIELD_UPDATE_OF_WORKFLOW) != null) {
			return false;
		}
		// POST_DB runs may proceed without a new bean, while PRE_DB runs need one.
		return flowType != WorkFlowConfig.WorkFlowInvocationType.PRE_DB || event.new_beanobj != null;
	}

	/** The executor of the workflow type; modules may configure or replace it. */
	protected WorkFlowExecutor modifyWorkFlowExecutor(WorkFlowExecutor workFlowExecutor, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		return workFlowExecutor;
	}

	/** Hook to shape the beans a workflow sees; by default the stored bean is made visible under the request. */
	protected void modifyBeanforWF(EntityBeanObject oldBean, EntityBeanObject newBean, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event) {
		// Example: an update bean with no id and a stored bean with id 42 gets id 42. A bean that
		// has its own id is left alone.
		if (newBean != null && newBean.getId() == null && oldBean != null && oldBean.getId() != null) {
			newBean.setId(oldBean.getId());
		}
	}

	/** After one workflow type ran: the fields it changed join the event's differing values when the run asks for it. */
	protected void handleWorkFlowSpecificProcess(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, WorkFlowConfig.WorkFlowType workFlowType,
			WorkFlowExecutionIO workFlowExecutionIO, WorkFlowConfig entityWorkFlowConfig) throws Exception {
		// Only runs flagged to compute diffs (the PRE_DB runs) that also have operation info are
		// merged.
		if (Boolean.TRUE.equals(workFlowExecutionIO.getTransientObjectMap().get(COMPUTE_ENTITY_DIFF)) && workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()) {
			Map<String, FieldDiff> diff = workFlowExecutionIO.getWorkFlowOperationInfo().get().getDifferingValuesForAppliedWorkFlow(workFlowType);
			if (diff != null) {
				// putAll lets a workflow's diff replace an earlier entry for the same field.
				event.differingValues.putAll(diff);
			}
		}
	}

	/** Runs each of the workflow types in turn on the event's record. */
	protected void executeWorkFlows(EntityEvent event, String module, WorkFlowConfig.WorkFlowInvocationType flowType,
			List<WorkFlowConfig.WorkFlowType> workFlowListToBeExecuted, boolean computeEntityDiff) throws SDPAPIException {
		// The config is read once here and handed to each check.
		WorkFlowConfig config = WorkFlowConfig.getConfig(module);
		for (WorkFlowConfig.WorkFlowType workFlowType : workFlowListToBeExecuted) {
			try {
				if (!canExecuteWorkFlow(workFlowType, flowType, event, config)) {
					continue;
				}
				// After the write, workflows run on a copy of the stored record: what they reshape for
				// themselves stays out of the API's answer.
				EntityBeanObject newBean = flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB && event.new_beanobj != null
						? event.new_beanobj.clone() : event.new_beanobj;
				// PRE_DB runs get the event's own bean, so the changes they make stay on it; the
				// old bean is passed as it is.
				modifyBeanforWF(event.old_ro_beanobj, newBean, flowType, event);
				WorkFlowExecutionIO io = new WorkFlowExecutionIO(module, workFlowType, flowType, event.request.operation, null,
						event.request.convenienceOperationName, event.request.convenienceOperationParam,
						new EntityDOHolder(event.getEntity(), newBean, event.old_ro_beanobj), new HashMap());
				io.getTransientObjectMap().put(COMPUTE_ENTITY_DIFF, computeEntityDiff);
				io.setEvent(event);
				// LIFE_CYCLE runs through RequestLifeCycleExecutor, and every other type runs
				// through the plain WorkFlowExecutor.
				WorkFlowExecutor executor = workFlowType == WorkFlowConfig.WorkFlowType.LIFE_CYCLE ? new RequestLifeCycleExecutor(io) : new WorkFlowExecutor(io);
				executor = modifyWorkFlowExecutor(executor, io);
				executor.execute();
				// Merging happens after each type's run, not once after the whole list.
				handleWorkFlowSpecificProcess(event, flowType, workFlowType, io, config);
			} catch (SDPAPIException e) {
				// API errors pass through unchanged, and the first failure stops the remaining
				// types.
				throw e;
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Workflow " + workFlowType + " of " + module + " failed", e);
				// Other exceptions are logged and wrapped with code 4000, using the exception's
				// text when it has no message.
				throw new SDPAPIException(e.getMessage() == null ? e.toString() : e.getMessage(), 4000);
			}
		}
	}
}
