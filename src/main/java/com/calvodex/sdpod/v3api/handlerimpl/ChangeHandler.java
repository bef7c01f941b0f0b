/*
 * Serves the change API. Custom operations are routed first: default list view, stage list, copy,
 * trash and restore, then the stage handlers' own operations. Everything else falls to the
 * inherited handler, with hooks around add, update, get and authorization. Adds and updates are
 * prepared the same way: the template is filled in, the workflow is checked, and the record is
 * written. Afterwards a stage and status comment row is stored, and an update that changes the
 * status queues a mail job. Reads and updates both consult the stage handlers that ChangeODAPIUtil
 * keys by a stage's internal_name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ChangeUtil;
import com.calvodex.sdpod.v3api.utils.CommonStageBasedModuleUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.changes.handler.CMBaseHandler;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeTrashDeleteUtil;
import com.calvodex.servicedesk.changes.util.CopyChangeUtil;
import com.calvodex.servicedesk.customfilter.module.ChangeModuleCustomFilter;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtilExt;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of changes. The handler of the stage a change is in or moves to (CMBaseHandler: planning,
 * implementation, close) authorizes its updates and scopes the fields of the stage on reads; an update
 * is validated against the change's template; /changes/stage lists the stages a workflow lets a change
 * use; /changes/{id}/copy copies a change; /changes/{id}/move_to_trash and restore_from_trash move a
 * change to and from the trash; a new change without stage or status gets the default ones; a change moved to a status with a notification template has the status mail
 * queued for its requester (ChangeNotificationJobExecutor).
 */
public class ChangeHandler extends DefaultEntityHandler {
	private static final Logger LOGGER = Logger.getLogger(ChangeHandler.class.getName());

	public ChangeHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String op = apiRequest.convenienceOperationName;
		// The default list view is served only when no change id is in the path; the same
		// operation name with an id falls through to the later branches.
		if ("list_view_filters".equals(op) && "default".equals(apiRequest.convenienceOperationParam) && apiRequest.entityId == null) {
			// the user's default list view: GET reads it, PUT ?id= sets it
			APIResult result = apiRequest.operation == EntityOperation.GET ? ChangeModuleCustomFilter.handleGetFilterOperation(apiRequest)
					: ChangeModuleCustomFilter.handleSetFilterOperation(apiRequest);
			// The filter helper's response is also stored on the request, so the request and the
			// returned result carry the same response.
			apiRequest.er = result.er;
			return result;
		}
		if ("stage".equals(op) && apiRequest.entityId == null && apiRequest.operation == EntityOperation.GET) {
			// Without input JSON, or without workflow_id in it, every stage is listed.
			JSONArray stages = getStages(apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON());
			// The whole filtered stage array is the list; its length is the reported count, and no
			// paging is applied.
			apiRequest.er = new ListResponse("stage", stages, new ListInfo(), new EntityMessages(), stages.length(), false);
			return new APIResult(apiRequest.er);
		}
		if ("copy".equals(op) && apiRequest.entityId != null && apiRequest.operation != EntityOperation.GET) {
			return CopyChangeUtil.getInstance().handleCopyChange(apiRequest);
		}
		if (("move_to_trash".equals(op) || "restore_from_trash".equals(op)) && apiRequest.entityId != null && apiRequest.operation != EntityOperation.GET) {
			return handleTrash(apiRequest, "move_to_trash".equals(op));
		}
		// the stage handlers' own operations (/changes/{id}/close_change, /changes/close?ids=1,2, _addandassociate)
		if (op != null && apiRequest.entityId == null && apiRequest.inputData != null) {
			// A bulk call without a path id takes its targets from the request, e.g. ids 1 and 2
			// for /changes/close?ids=1,2, before the stage handlers see it.
			apiRequest.inputData.setEntityIDs(getRequestedIds(apiRequest));
		}
		// Stage handlers are tried in the map's iteration order, and the first non-null result is
		// returned. A GET, or a call with no operation name, skips them and goes straight to the
		// default handling.
		for (CMBaseHandler stageHandler : op == null || apiRequest.operation == EntityOperation.GET ? java.util.Collections.<CMBaseHandler>emptyList()
				: ChangeODAPIUtil.getInstance().getStageHandlers().values()) {
			APIResult result = stageHandler.handleconvenienceOperation(apiRequest, op);
			if (result != null) {
				return result;
			}
		}
		return super.handleOperation(apiRequest);
	}

	/** Every change stage by its index; with a workflow_id of a workflow that allows ONLY_WF_STAGES, only that workflow's stages. */
	private JSONArray getStages(JSONObject input) throws Exception {
		// At most 100 stages are read, sorted by stage_index, so the filtered list below keeps
		// that order.
		JSONArray all = SDPAPIUtil.getJSONArrayForEntity(CommonStageBasedModuleUtil.StageBasedModules.CHANGE.getModuleEntityObj().getStageEntityName(), new JSONObject().put("row_count", 100).put("sort_field", "stage_index"), null, true, true);
		if (input == null || !input.has("workflow_id")) {
			return all;
		}
		Long workflowId = input.getLong("workflow_id");
		EntityBeanObject workflow = WorkflowUtil.getPartialDataFromCache(workflowId);
		// A workflow missing from the cache, or with any other allowed_stages_config, leaves the
		// full list.
		if (workflow == null || !"ONLY_WF_STAGES".equals(workflow.optString("allowed_stages_config"))) {
			return all;
		}
		Set<Long> ids = new HashSet<>();
		for (StatementBean s : WorkflowUtil.getStatements(WorkflowUtil.getWorkflow(workflowId))) {
			// Statements without a stage (optLong gives 0) add nothing to the set.
			if (s.optLong("stage_id") != 0) {
				ids.add(s.optLong("stage_id"));
			}
		}
		JSONArray out = new JSONArray();
		// Filtering walks the full list rather than the set, so order follows stage_index. For
		// example, statements naming stages 3 and 1 yield [1, 3].
		for (int i = 0; i < all.length(); i++) {
			if (ids.contains(all.getJSONObject(i).getLong("id"))) {
				out.put(all.getJSONObject(i));
			}
		}
		return out;
	}

	/** Moves the change to the trash (or back): its associations and tasks are handled, then deleted_time is set (or cleared) and the listeners hear of it. */
	private APIResult handleTrash(APIRequest apiRequest, boolean moveToTrash) throws Exception {
		Long id = apiRequest.entityId;
		EntityBeanObject change = SDPAPIUtil.getEntityBeanObject("change", id);
		// An unknown change id fails with 4007 before anything is touched.
		if (change == null) {
			throw new SDPAPIException(4007, "id");
		}
		// A request matching the current state is refused. Trashing a change whose deleted_time is
		// set gives true == true and fails as already trashed. Restoring one whose deleted_time is
		// null gives false == false and fails as not trashed.
		if (moveToTrash == !change.isNull("deleted_time")) {
			throw new SDPAPIException(moveToTrash ? "change.already.trashed" : "change.not.trashed", 4001, "deleted_time");
		}
		// Associations and tasks are handled before the flag is written, so a failure there throws
		// while deleted_time is still unchanged.
		ChangeTrashDeleteUtil.getInstance().handleChangeTrashRestore(id, apiRequest, apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON(), moveToTrash, change.optString("title"));
		// deleted_time holds the current epoch milliseconds when trashing and JSON null when
		// restoring, which clears it; is_trashed follows the same direction.
		JSONObject input = new JSONObject().put("deleted_time", moveToTrash ? (Object) System.currentTimeMillis() : JSONObject.NULL).put("is_trashed", moveToTrash);
		APIRequest update = SDPAPIUtil.invokeUpdateAPI("change", id, null, input, apiRequest.userId, true, true, true, false, null, false, false);
		// A failed inner update surfaces as 4000 on deleted_time. The association and task
		// handling above has already run by then.
		if (!SDPAPIUtil.isAPICallSuccessfull(update)) {
			throw new SDPAPIException("sdp.api.update.failed", 4000, "deleted_time");
		}
		// The record returned by the inner update becomes the data of this request's response.
		EntityBeanObject result = (EntityBeanObject) update.er.getData();
		apiRequest.er.setData(result);
		return new APIResult(apiRequest.er);
	}

	/** A new change without a stage or status takes the default one (metadata "default_placeholder", e.g. $(default_stage), resolved by PlaceHolderUtilExt); a given stage's own status when only the stage is given. */
	@Override
	protected APIResult handleAdd(APIRequest apiRequest) throws Exception {
		EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
		// COPY_CHANGE holds the id of the source change when CopyChangeUtil drives the add; it is
		// read as a Long.
		Object copyOf = apiRequest.getTransientValue("COPY_CHANGE");
		if (input.isNull("template") && copyOf != null) {
			// a copy (CopyChangeUtil) is made on its source change's template
			input.put("template", new JSONObject().put("id", SDPAPIUtil.getEntityBeanObject("change", (Long) copyOf).getJSONObject("template").get("id")));
		}
		if (input.isNull("template")) {
			// A change given without a template is made on the default change template.
			com.adventnet.persistence.Row defaultTemplate = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().getFirstRow("ChangeTemplate",
					com.adventnet.servicedesk.utils.DataAccessUtil.eq("ChangeTemplate", "ISDEFAULT", Boolean.TRUE));
			// When no template is flagged default, the input stays without one.
			if (defaultTemplate != null) {
				input.put("template", new JSONObject().put("id", defaultTemplate.get("TEMPLATEID")));
			}
		}
		PlaceHolderUtilExt placeHolders = new PlaceHolderUtilExt();
		JSONObject givenStage = input.optJSONObject("stage");
		for (Field field : entity.getFields()) {
			String placeHolder = field.getMeta().optString("default_placeholder", null);
			// Only fields whose metadata names a placeholder are filled, and only when the input
			// lacks them or gives JSON null; a given value is never replaced.
			if (placeHolder != null && (!input.has(field.getName()) || input.isNull(field.getName()))) {
				// a change given a stage and no status takes the first status of that stage
				Object value = givenStage != null && "status".equals(field.getName()) ? firstStatusOf(givenStage) : null;
				// The placeholder supplies the value whenever the stage's first status is not used
				// or the stage has none.
				value = value != null ? value : placeHolders.getPlaceHolderValue(placeHolder, field);
				// Only a JSONObject result is used, reduced to {"id": ..}. Any other result leaves
				// the field unset for the validator to judge.
				if (value instanceof JSONObject) {
					input.put(field.getName(), new JSONObject().put("id", ((JSONObject) value).get("id")));
				}
			}
		}
		// For an add there is no stored change, so the workflow is checked without a change id and
		// without a current workflow.
		checkWorkflow(apiRequest, input, null);
		APIResult result = super.handleAdd(apiRequest);
		// The status comment is written only after the inherited add has stored the change and
		// returned it as a bean.
		if (apiRequest.er.getData() instanceof EntityBeanObject) {
			addStatusComment(apiRequest, (EntityBeanObject) apiRequest.er.getData());
		}
		return result;
	}

	/** The stored row of a new change carries its creation time. */
	@Override
	protected com.adventnet.persistence.DataObject convertToDO(APIRequest apiRequest) throws Exception {
		com.adventnet.persistence.DataObject dobj = super.convertToDO(apiRequest);
		com.adventnet.persistence.Row row = dobj.getFirstRow(getTableName());
		String column = entity.getFieldByName("created_time").getColumnName();
		// A created_time already set from the input is kept; only an empty column gets the current
		// time.
		if (row.get(column) == null) {
			row.set(column, System.currentTimeMillis());
		}
		return dobj;
	}

	/** The first status (in key order) of the stage given by id or name, or null when it has none. */
	private JSONObject firstStatusOf(JSONObject stage) throws Exception {
		// The stage may be given by id or by name; both resolve to the stage id here.
		Long stageId = APIFrameworkUtil.getIDForUniqueValue(entity.getFieldByName("stage").getRefEntity(), stage);
		return ((DefaultEntityHandler) entity.getFieldByName("status").getRefEntity().getHandlerInstance()).getPartialData((Object) stageId, "stage");
	}

	/**
	 * Records the stage and status the change has come to, with the comment given (ChangeStatusComments):
	 * the stages a change went through, which the reset of its approval levels reads.
	 */
	private void addStatusComment(APIRequest apiRequest, EntityBeanObject change) throws Exception {
		com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("ChangeStatusComments");
		row.set("CHANGEID", change.getId());
		// The change must carry both stage and status objects, otherwise getJSONObject throws and
		// no row is written.
		row.set("WFSTAGEID", change.getJSONObject("stage").getLong("id"));
		row.set("WFSTATUSID", change.getJSONObject("status").getLong("id"));
		// The comment comes from the request body's optional "comment" field; without one the
		// column is null.
		row.set("COMMENTS", apiRequest.inputData.getCurrentBeanObject().optString("comment", null));
		row.set("COMMENTEDBY", apiRequest.userId);
		row.set("COMMENTEDTIME", System.currentTimeMillis());
		com.adventnet.persistence.DataObject dobj = com.adventnet.persistence.DataAccess.constructDataObject();
		dobj.addRow(row);
		com.adventnet.persistence.DataAccess.add(dobj);
	}

	/**
	 * A workflow given for a change must be one the workflow handler allows for it (WFHandler: a change-module
	 * workflow; for an existing change moved to a given stage, one that allows that stage); 4001 otherwise.
	 * The workflow the change already has stays allowed.
	 */
	private void checkWorkflow(APIRequest apiRequest, EntityBeanObject input, EntityBeanObject stored) throws Exception {
		JSONObject workflow = input.optJSONObject("workflow");
		if (workflow == null) {
			return;
		}
		java.util.ArrayList<Long> current = new java.util.ArrayList<>();
		// The stored workflow is passed as an allowed value, so an update that repeats it passes
		// the check.
		if (stored != null && stored.optJSONObject("workflow") != null) {
			current.add(stored.getJSONObject("workflow").getLong("id"));
		}
		// The stage is resolved only for an update that gives one. An add, or an update without a
		// stage, leaves it null.
		JSONObject stage = stored == null || input.optJSONObject("stage") == null ? null : withStageDetails(input.getJSONObject("stage"));
		if (stored != null && input.optJSONObject("stage") != null && stage == null) {
			return; // an unknown stage is refused by the validator
		}
		// A change id is passed only when an update gives a stage, so the workflow is checked
		// against that stage; otherwise it is checked for the module alone.
		Long changeId = stage != null ? stored.getId() : null;
		APIFrameworkUtil.checkAllowedValueAndGetId(entity, entity.getFieldByName("workflow"), changeId, workflow, current);
	}

	/**
	 * The stage given by id or name with the stored stage's details over what is missing (its internal
	 * name, which WFHandler and the stage handlers read); null when no stage has that id or name.
	 */
	private JSONObject withStageDetails(JSONObject stage) throws Exception {
		// A stage that already carries internal_name is treated as complete, and no lookup is
		// made.
		if (stage.has("internal_name")) {
			return stage;
		}
		Entity stageEntity = entity.getFieldByName("stage").getRefEntity();
		Long stageId = APIFrameworkUtil.getIDForUniqueValue(stageEntity, stage);
		JSONObject partial = stageId == null ? null : APIFrameworkUtil.getRefEntityPartialData(stageEntity, stageId);
		if (partial == null) {
			return null;
		}
		for (String key : partial.keySet()) {
			// The given object is changed in place, and its own keys win. For example, {"name":
			// ..} keeps that name and gains the stored id and internal_name.
			stage.putOpt(key, stage.has(key) ? stage.get(key) : partial.get(key));
		}
		return stage;
	}

	/** Updates: the template of the stored change is given to the validator, and the handler of the change's stage authorizes. */
	@Override
	protected APIResult handleUpdate(APIRequest apiRequest) throws Exception {
		EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
		EntityBeanObject stored = apiRequest.entityId == null ? null : SDPAPIUtil.getEntityBeanObject("change", apiRequest.entityId);
		// Unlike add, the stored template is copied only when the input has no "template" key at
		// all; a key given as null is left as it is.
		if (stored != null && !input.has("template") && stored.optJSONObject("template") != null) {
			input.put("template", new JSONObject().put("id", stored.getJSONObject("template").get("id")));
		}
		checkWorkflow(apiRequest, input, stored);
		// The stored bean was read before the update, so it still holds the old stage and status
		// for the comparison below.
		APIResult result = super.handleUpdate(apiRequest);
		Object data = apiRequest.er.getData();
		if (stored != null && data instanceof EntityBeanObject) {
			JSONObject oldStatus = stored.optJSONObject("status");
			JSONObject newStatus = ((EntityBeanObject) data).optJSONObject("status");
			// For example, an old status of 3 and a new status of 4 count as a change. A response
			// without a status never counts, and a change that had no status counts as soon as one
			// is set.
			boolean statusChanged = newStatus != null && (oldStatus == null || oldStatus.optLong("id") != newStatus.optLong("id"));
			if (statusChanged) {
				queueStatusNotification((EntityBeanObject) data, newStatus.getLong("id"), apiRequest.userId);
			}
			// Because && binds tighter than ||, a stage move with the same status id also records
			// a comment, but only when the response carries a status.
			if (statusChanged || newStatus != null && stored.optJSONObject("stage").optLong("id") != ((EntityBeanObject) data).getJSONObject("stage").optLong("id")) {
				addStatusComment(apiRequest, (EntityBeanObject) data);
			}
		}
		return result;
	}

	/**
	 * A change that moved to a status with a notification template (subject, content) mails its requester
	 * (change_requester.email_id): a CHANGE_NOTIFICATION_JOB is queued for ChangeNotificationJobExecutor.
	 */
	private void queueStatusNotification(EntityBeanObject change, Long statusId, Long userId) throws Exception {
		JSONObject requester = change.optJSONObject("change_requester");
		String to = requester == null ? null : requester.optString("email_id", null);
		JSONObject status = ChangeUtil.getStatusDetails(statusId, false);
		JSONObject template = status == null ? null : status.optJSONObject("notification_template");
		// Nothing is queued, and no error is raised, when the requester has no email, the status
		// has no template or no subject, or the job scheduler is not running.
		if (to == null || template == null || !template.has("subject") || !JobScheduler.isJobSchedulerRunning()) {
			return;
		}
		HashMap<String, Object> mail = new HashMap<>();
		mail.put("mode", "E-Mail");
		mail.put("module", "Change");
		mail.put("entityid", change.getId());
		mail.put("toaddress", to);
		mail.put("subject", fillChangeValues(template.getString("subject"), change));
		// Only the content is HTML-encoded, since it is sent as text/html; the subject gets the
		// raw values. A missing content gives an empty body.
		mail.put("content", fillChangeValues(template.optString("content", ""), change, true));
		mail.put("contenttype", "text/html");
		mail.put("notifyTemplate", template.optString("type", "ChangeStatus_E-Mail"));
		mail.put("sendpartial", Boolean.TRUE);
		JobInputObjectStore store = new JobInputObjectStore();
		store.addObject("Data", mail);
		// The job input names the change and the notification type. USER_ID is added only when the
		// request has a user.
		JSONObject input = new JSONObject().put("ENTITY_NAME", "Change").put("ENTITY_ID", change.getId()).put("NOTIFY_TYPE", "mail").put("NOTIFY_FROM", "ChangeHandler");
		if (userId != null) {
			input.put("USER_ID", userId);
		}
		// The queued job's id is only logged; a failure to queue is thrown to the caller after the
		// update has already been written.
		Long jobId = JobQueue.addOneTimeJobToQueue(new JobInput(input), store, JobExecutorEnum.CHANGE_NOTIFICATION_JOB);
		LOGGER.log(Level.INFO, "Status notification of change {0} queued as job {1}", new Object[]{change.getId(), jobId});
	}

	/**
	 * Only letters follow the $, so in "$Change_Type" only "$Change" is matched, and digits or
	 * underscores end a variable.
	 */
	private static final java.util.regex.Pattern CHANGE_VARIABLE = java.util.regex.Pattern.compile("\\$([A-Za-z]+)");

	/**
	 * The text with the change's values in place of its variables: $ChangeID the change's id, $Title, $Status,
	 * $ChangeType ... the change's field of that name without underscores (a referred record by its name); a
	 * variable the change has no value for stays as written.
	 */
	static String fillChangeValues(String text, EntityBeanObject change) {
		return fillChangeValues(text, change, false);
	}

	/** As fillChangeValues(text, change); with html, the values are written as HTML text. */
	static String fillChangeValues(String text, EntityBeanObject change, boolean html) {
		java.util.regex.Matcher m = CHANGE_VARIABLE.matcher(text);
		StringBuffer filled = new StringBuffer();
		while (m.find()) {
			// ChangeID is checked first. Otherwise the first field whose name, with underscores
			// dropped and case ignored, equals the variable supplies the value; for example,
			// $changetype matches change_type.
			Object value = "ChangeID".equalsIgnoreCase(m.group(1)) ? change.getId() : null;
			for (Field field : change.getBeanEntity().getFields()) {
				if (value == null && field.getName().replace("_", "").equalsIgnoreCase(m.group(1))) {
					value = change.opt(field.getName());
				}
			}
			if (value instanceof JSONObject) {
				// A referred record is shown by its name, or by its display_value when it has no
				// name.
				value = ((JSONObject) value).has("name") ? ((JSONObject) value).opt("name") : ((JSONObject) value).opt("display_value");
			}
			// quoteReplacement keeps any $ or \ inside a value literal. An unknown or null
			// variable is written back as matched; for example, "$Foo" stays "$Foo".
			m.appendReplacement(filled, java.util.regex.Matcher.quoteReplacement(value == null || value == JSONObject.NULL ? m.group() : html ? XSSEncoder.getInstance().encodeHTML(String.valueOf(value)) : String.valueOf(value)));
		}
		m.appendTail(filled);
		return filled.toString();
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		boolean auth = super.isAuthorized(info, definedRoles, eob, apiRequest);
		// The stage check applies only to external updates of an existing change; every other call
		// keeps the inherited answer.
		if (!auth || apiRequest.requestPolicy.skipAuthorization || apiRequest.operation != EntityOperation.UPDATE || info.oldBean == null) {
			return auth;
		}
		// The target stage comes from the input, completed with its stored details; when the input
		// gives no stage, the change's current stage is used. For example, moving a change to
		// another stage asks that stage's handler.
		JSONObject stage = eob != null && eob.optJSONObject("stage") != null ? withStageDetails(eob.getJSONObject("stage")) : info.oldBean.optJSONObject("stage");
		CMBaseHandler stageHandler = stage == null ? null : ChangeODAPIUtil.getInstance().getStageHandlers().get(stage.optString("internal_name"));
		// A stage with no registered handler puts no extra limit on the update.
		if (stageHandler == null) {
			return true;
		}
		ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest, info.oldBean, false);
		// A null answer from the stage handler counts as a refusal.
		return Boolean.TRUE.equals(stageHandler.isAuthorized(info, stage, null, info.oldBean, apiRequest));
	}

	/** A single change as its user may see it (internal reads, which skip authorization, get it whole): each stage handler leaves out the fields of a stage the user may not view. */
	@Override
	protected APIResult handleGet(APIRequest apiRequest) throws Exception {
		APIResult result = super.handleGet(apiRequest);
		Object data = apiRequest.er.getData();
		// Scoping applies only to a plain GET by a real user. Convenience operations and internal
		// reads return the record unchanged.
		if (apiRequest.convenienceOperationName == null && !apiRequest.requestPolicy.skipAuthorization && data instanceof EntityBeanObject) {
			JSONArray stages = com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil.getInstance().getAllStages();
			for (int i = 0; i < stages.length(); i++) {
				JSONObject stage = stages.getJSONObject(i);
				CMBaseHandler stageHandler = ChangeODAPIUtil.getInstance().getStageHandlers().get(stage.optString("internal_name"));
				if (stageHandler != null) {
					// Every stage is offered to its handler, not only the change's current one.
					// The data object is the response's own, so removed fields are gone from the
					// returned result.
					stageHandler.scopeEntityData(stage, apiRequest, apiRequest.entityId, (JSONObject) data);
				}
			}
		}
		return result;
	}
}
