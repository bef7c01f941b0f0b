/*
 * Reads a workflow's statements so a processor can decide where a record goes next and what the
 * reached statement should do. getNextConnector picks the outgoing connector by statement type. It
 * depends on the "outgoing_connectors" transient value already being set on the statement.
 * levelStatus, valueAt, matches and one are package-level helpers for the Approval, Switch and
 * Condition cases. getStatementToExecute then turns the statement at the connector's target into a
 * small operation map. The class holds no state of its own beyond a single shared instance.
 */
package com.calvodex.workflow.builder;

import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a workflow for the processor: which connector leaves a statement for a record, and what
 * a reached statement asks to be done. A connector leaves from a port of its source statement
 * (source_port): a Stage leaves by the record's status id, an Approval by its approval level's
 * status id from its approvals (nothing while pending), a Switch by the option matching
 * the record's field value, a Condition by "Yes" or "No"; other statements by their one
 * output port.
 */
public class WorkflowDataProvider {

	/**
	 * The one shared instance; with the private constructor, getInstance is the only way to obtain
	 * the provider.
	 */
	private static final WorkflowDataProvider INSTANCE = new WorkflowDataProvider();

	private WorkflowDataProvider() {
	}

	public static WorkflowDataProvider getInstance() {
		return INSTANCE;
	}

	public ConnectorBean getNextConnector(StatementBean statement, EntityBeanObject moduleBean, Long approvalId) throws Exception {
		if (statement == null) {
			return null;
		}
		// Without pre-attached outgoing connectors, every statement type returns null here, before
		// the type is even read.
		List<ConnectorBean> outgoing = (List<ConnectorBean>) statement.getTransientValue("outgoing_connectors");
		if (outgoing == null || outgoing.isEmpty()) {
			return null;
		}
		String type = statement.getType().getString("name");
		String port;
		switch (type) {
			case WorkflowUtil.STATEMENT_STAGE: {
				JSONObject status = moduleBean.optJSONObject("status");
				// The status id is stringified to match a source port, e.g. id 5 becomes "5"; a
				// record without a status gives a null port, and byPort returns null for it.
				port = status == null ? null : String.valueOf(status.opt("id"));
				ConnectorBean byStatus = byPort(statement, port);
				// When no connector leaves by the status port, the stage falls back to its default
				// output port.
				return byStatus != null ? byStatus : byPort(statement, WorkflowUtil.DEFAULT_OUTPUT_PORT);
			}
			case WorkflowUtil.STATEMENT_APPROVAL: {
				// Without an approval id, the record stays at the Approval statement because no
				// connector is chosen.
				if (approvalId == null) {
					return null;
				}
				String levelEntity = MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(moduleBean.getEntityOrRelationName());
				// The approval level is read fresh by id from the entity that the record's module
				// uses for levels, and its computed status id is the port to leave by; a pending
				// level (null) chooses nothing.
				Long status = levelStatus(SDPAPIUtil.getEntityBeanObject(levelEntity, approvalId));
				return status == null ? null : byPort(statement, String.valueOf(status));
			}
			case WorkflowUtil.STATEMENT_SWITCH: {
				Object value = valueAt(moduleBean, statement.optString("field"));
				JSONArray options = statement.optJSONArray("options");
				for (int i = 0; options != null && i < options.length(); i++) {
					JSONObject option = options.getJSONObject(i);
					// Options match case-insensitively on "value", falling back to "name", and the
					// first match wins; the port used is that option's id. A null field value
					// never matches, so it goes to "default".
					if (value != null && String.valueOf(value).equalsIgnoreCase(option.optString("value", option.optString("name")))) {
						return byPort(statement, option.optString("id"));
					}
				}
				return byPort(statement, "default");
			}
			case WorkflowUtil.STATEMENT_CONDITION: {
				// Absent or empty criteria count as a match, so such a Condition always leaves by
				// "Yes".
				return byPort(statement, matches(moduleBean, statement.optJSONArray("criteria")) ? "Yes" : "No");
			}
			default:
				// Any other statement type is taken to have a single output, so the first outgoing
				// connector is used.
				return outgoing.get(0);
		}
	}

	/**
	 * The status of an approval level by its rule ({"value": "any" | "all" | a percentage}) over its approvals not
	 * deleted: approved once enough approve, denied once too many deny for that, else null (pending).
	 */
	static Long levelStatus(EntityBeanObject level) {
		JSONArray approvals = level.optJSONArray("approvals");
		int live = 0, approved = 0, denied = 0;
		for (int i = 0; approvals != null && i < approvals.length(); i++) {
			JSONObject approval = approvals.getJSONObject(i);
			// Deleted approvals count toward neither the totals nor the rule's denominator.
			if (!approval.optBoolean("deleted")) {
				live++;
				approved += MultiLevelApprovalUtil.approved.equals(approval.optLong("status")) ? 1 : 0;
				denied += MultiLevelApprovalUtil.denied.equals(approval.optLong("status")) ? 1 : 0;
			}
		}
		// A level without a rule object behaves as "any", so one approval is enough.
		Object rule = level.optJSONObject("rule") == null ? "any" : level.getJSONObject("rule").opt("value");
		// For a percentage, the needed count rounds up: a rule of "50" over 3 live approvals needs
		// ceil(1.5) = 2, and over 4 needs 2; "all" needs every live approval.
		int needed = "any".equals(rule) ? 1 : "all".equals(rule) ? live : (int) Math.ceil(live * Double.parseDouble(String.valueOf(rule)) / 100);
		// Approval is tested first, so it wins if both tests would hold. Denial comes once too few
		// undecided or approved remain to reach the count. For example, 50% of 4 needs 2: with 2
		// denials, 4 - 2 = 2 is not below 2, so it stays pending; with 3 denials, 1 < 2, so it is
		// denied.
		return live == 0 ? null : approved >= needed ? MultiLevelApprovalUtil.approved : live - denied < needed ? MultiLevelApprovalUtil.denied : null;
	}

	/** The connector leaving the statement by the port, the port given as stored (an id) or as shown ("output_<name>"). */
	private static ConnectorBean byPort(StatementBean statement, String port) {
		// A null port short-circuits, so callers can pass an unresolved port without a lookup.
		return port == null ? null : WorkflowUtil.getOutgoingConnectorBySourcePort(statement, port);
	}

	/** The value at a dotted path ("priority.name") of the record, or null. */
	static Object valueAt(JSONObject bean, String path) {
		Object cur = bean;
		// Each dotted segment steps one level in. Meeting a non-object before the path ends (for
		// example "priority.name" where priority is a plain value) gives null.
		for (String part : path.split("\\.")) {
			if (!(cur instanceof JSONObject)) {
				return null;
			}
			cur = ((JSONObject) cur).opt(part);
		}
		// An explicit JSON null is reported as null, so callers treat it the same as a missing
		// field.
		return cur == JSONObject.NULL ? null : cur;
	}

	/**
	 * Evaluates criteria [{"field", "condition", "value" or "values", "logical_operator",
	 * "children"}] left to right; conditions: is, is not, contains, not contains, greater than,
	 * lesser than, is empty, is not empty.
	 */
	static boolean matches(JSONObject bean, JSONArray criteria) {
		if (criteria == null || criteria.isEmpty()) {
			return true;
		}
		boolean result = true;
		for (int i = 0; i < criteria.length(); i++) {
			JSONObject c = criteria.getJSONObject(i);
			boolean r = one(bean, c);
			if (c.has("children")) {
				JSONArray children = c.getJSONArray("children");
				for (int k = 0; k < children.length(); k++) {
					JSONObject child = children.getJSONObject(k);
					boolean cr = one(bean, child);
					// A criterion's children fold into its own result one by one, each using its
					// own operator, before the combined value joins the outer result.
					r = "or".equalsIgnoreCase(child.optString("logical_operator")) ? r || cr : r && cr;
				}
			}
			// Operators are applied strictly left to right with no precedence: A or B and C
			// evaluates as (A or B) and C. The first criterion's own logical_operator is ignored.
			result = i == 0 ? r : "or".equalsIgnoreCase(c.optString("logical_operator")) ? result || r : result && r;
		}
		return result;
	}

	private static boolean one(JSONObject bean, JSONObject c) {
		Object actual = valueAt(bean, c.optString("field"));
		if (actual instanceof JSONObject) {
			JSONObject o = (JSONObject) actual;
			// Lookup values compare by id when they have one, else by name; for example
			// {"id":3,"name":"High"} compares as "3".
			actual = o.has("id") ? o.opt("id") : o.opt("name");
		}
		String a = actual == null ? null : String.valueOf(actual);
		// A single "value" is wrapped into a one-element list. A missing value becomes
		// JSONObject.NULL, so the loop below still runs once, with s as null.
		JSONArray values = c.optJSONArray("values") != null ? c.getJSONArray("values") : new JSONArray().put(c.opt("value") == null ? JSONObject.NULL : c.opt("value"));
		String cond = c.optString("condition", "is").toLowerCase();
		switch (cond) {
			// The emptiness conditions look only at the record's value and return before the value
			// list is read.
			case "is empty": return a == null || a.isEmpty();
			case "is not empty": return a != null && !a.isEmpty();
			default:
		}
		for (int i = 0; i < values.length(); i++) {
			Object v = values.opt(i);
			if (v instanceof JSONObject) {
				JSONObject o = (JSONObject) v;
				v = o.has("id") ? o.opt("id") : o.opt("name");
			}
			String s = v == null || v == JSONObject.NULL ? null : String.valueOf(v);
			boolean hit;
			switch (cond) {
				// "is not" must differ from every value: the first equal value returns false, and
				// continue skips the hit check. With values ["1","2"], an actual "3" gives true
				// and an actual "2" gives false.
				case "is not": hit = !String.valueOf(a).equalsIgnoreCase(String.valueOf(s)); if (!hit) { return false; } continue;
				case "contains": hit = a != null && s != null && a.toLowerCase().contains(s.toLowerCase()); break;
				case "not contains": hit = a == null || s == null || !a.toLowerCase().contains(s.toLowerCase()); break;
				// Both sides are parsed as numbers, so non-numeric text here raises
				// NumberFormatException to the caller.
				case "greater than": hit = a != null && s != null && Double.parseDouble(a) > Double.parseDouble(s); break;
				case "lesser than": hit = a != null && s != null && Double.parseDouble(a) < Double.parseDouble(s); break;
				default: hit = String.valueOf(a).equalsIgnoreCase(String.valueOf(s));
			}
			if (hit) {
				return true;
			}
		}
		// Reached only when no value hit. That means false for the matching conditions and true
		// for "is not", which has passed every value.
		return "is not".equals(cond);
	}

	/**
	 * What the reached statement asks: {"operation": "PUT", "bean": changes} for a Stage (its stage
	 * and the status the connector enters by, else its first status) or a FieldUpdate (its action's
	 * field_update values), {"operation": "ADD_APPROVAL"} for an Approval, {"operation": "NOTIFY",
	 * "id": template id} for a Notification, and null for the others.
	 */
	public HashMap getStatementToExecute(StatementBean statement, ConnectorBean connector, EntityBeanObject moduleBean) throws Exception {
		HashMap<String, Object> result = new HashMap<>();
		Entity entity = Entity.getByName(moduleBean.getEntityOrRelationName());
		// The change bean is typed by the record's entity when it can be resolved, else it is a
		// plain bean.
		EntityBeanObject bean = entity == null ? new EntityBeanObject() : EntityBeanObject.getNewBeanObject(entity);
		switch (statement.getType().getString("name")) {
			case WorkflowUtil.STATEMENT_STAGE: {
				JSONArray statuses = statement.optJSONArray("statuses");
				String statusId = null;
				// The connector's target port is mapped back from its shown form to the stored
				// form, so it can be compared with the stage's status ids.
				String targetPort = connector == null ? null : WorkflowUtil.getInstance(statement.getModule().getString("name")).getUntransformedConnectorTargetPort(statement, WorkflowUtil.getTargetPort(connector));
				for (int i = 0; statuses != null && i < statuses.length(); i++) {
					String id = statuses.getJSONObject(i).optString("id");
					// The first status is the default, and a later status replaces it only if it
					// equals the target port. For statuses [4, 7, 9] with target "7", the result
					// is 7; with no connector, it is 4.
					if (statusId == null || id.equals(targetPort)) {
						statusId = id;
					}
				}
				if (statusId == null) {
					// A stage without statuses yields no operation, rather than a PUT without a
					// status.
					return null;
				}
				bean.put("stage", new JSONObject().put("id", statement.optLong("stage_id")));
				bean.put("status", new JSONObject().put("id", Long.valueOf(statusId)));
				result.put("operation", "PUT");
				result.put("bean", bean);
				return result;
			}
			case WorkflowUtil.STATEMENT_FIELDUPDATE: {
				EntityBeanObject actionRef = statement.getEntityBeanObject("action");
				if (actionRef == null) {
					return null;
				}
				// The statement holds only a reference to the action, so the action is loaded by
				// id to read its field_update list.
				EntityBeanObject action = SDPAPIUtil.getEntityBeanObject("workflow_action", actionRef.getId());
				JSONArray updates = action.optJSONArray("field_update");
				for (int i = 0; updates != null && i < updates.length(); i++) {
					JSONObject u = updates.getJSONObject(i);
					// Fields are keyed by "field", falling back to "name". A missing value is
					// stored as JSONObject.NULL because org.json's put with null would drop the
					// key instead of clearing the field.
					bean.put(u.optString("field", u.optString("name")), u.opt("value") == null ? JSONObject.NULL : u.opt("value"));
				}
				result.put("operation", "PUT");
				result.put("bean", bean);
				return result;
			}
			case WorkflowUtil.STATEMENT_APPROVAL:
				result.put("operation", "ADD_APPROVAL");
				return result;
			case WorkflowUtil.STATEMENT_NOTIFICATION: {
				JSONObject template = statement.optJSONObject("notification");
				// An embedded notification object takes precedence over notification_template_id.
				// optLong gives 0 when absent, and that 0 is treated as no template.
				Long id = template != null ? template.optLong("id") : statement.optLong("notification_template_id");
				if (id == null || id == 0) {
					return null;
				}
				result.put("operation", "NOTIFY");
				result.put("id", id);
				return result;
			}
			default:
				return null;
		}
	}
}
