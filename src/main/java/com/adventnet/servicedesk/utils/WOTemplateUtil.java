/*
 * Looks up request templates and the fields, resource questions and workflow rules tied to them,
 * reading and deleting rows through the DataAccessUtil singleton. Template lookups skip rows
 * flagged ISDELETED. getTemplateFieldsJSON turns each TemplateFieldValues FIELD_ID into a name
 * through getTemplateFieldName, which tries SystemFields first, then ColumnAliases, and falls back
 * to getDynamicFieldName. getRulesUsingThisField gathers rules from the WorkflowRuleField index
 * and from the CRITERIA JSON of three rule tables, walking nested criteria with criteriaUsesField;
 * its rule ids can then be passed to the owner lookups. The delete methods drop field references
 * once fields are removed, and no state is kept between calls.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Request templates and the rules that use request fields. Tables: RequestTemplate_List (TEMPLATEID,
 * TEMPLATENAME, ISDEFAULT, ISDELETED, SERVICEID: set for service catalog templates), TemplateFieldValues
 * (TEMPLATE_ID, FIELD_ID, DEFAULT_VALUE, SHOW_TO_REQUESTER, READ_ONLY, MANDATORY), ResourceTemplateMapping (TEMPLATEID, RESOURCEID,
 * RESOURCE_ORDER, ISDELETED), Resource_Question (CatResID, QUESTIONID, QUESTION_ORDER, IS_DELETED),
 * WorkflowRule (RULEID, NAME, RULE_TYPE, OWNERID, OWNERNAME: the life cycle or timer of the rule),
 * WorkflowRuleField (RULEID, FIELD), WFRule (RULEID, NAME, CRITERIA: the business rules added through the API),
 * WFCustomTrigger (RULEID, NAME, CRITERIA: the custom triggers), WFTimer (TIMERID, NAME, CRITERIA: the timers).
 */
public class WOTemplateUtil {
    private static final Logger LOGGER = Logger.getLogger(WOTemplateUtil.class.getName());
    /**
     * Single shared instance returned by getInstance; the class has no instance fields, so sharing
     * it carries no state between callers.
     */
    private static final WOTemplateUtil INSTANCE = new WOTemplateUtil();
    /**
     * Table name used by every RequestTemplate_List query in this class.
     */
    private static final String T = "RequestTemplate_List";

    public static WOTemplateUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Fetched on each call rather than held in a field, so every query goes through whatever
     * DataAccessUtil.getInstance returns at that moment.
     */
    private static DataAccessUtil da() {
        return DataAccessUtil.getInstance();
    }

    /**
     * Shared filter that drops templates flagged deleted; a fresh Criteria is built per call so
     * each caller can and() it onto its own criteria.
     */
    private Criteria live() {
        return new Criteria(Column.getColumn(T, "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL);
    }

    /** The id of the (not deleted) template with this name, or null. */
    public Long getTemplateId(String templateName) throws DataAccessException {
        // When several live templates share the name, getFirstRow picks one, so template names are
        // expected to be unique among live rows.
        Row row = da().getFirstRow(T, DataAccessUtil.eq(T, "TEMPLATENAME", templateName).and(live()));
        return row == null ? null : (Long) row.get("TEMPLATEID");
    }

    /** The id of the default template, or null. */
    public Long getDefaultTemplateID() throws DataAccessException {
        // If more than one live template is flagged default, only the first row returned is used.
        Row row = da().getFirstRow(T, DataAccessUtil.eq(T, "ISDEFAULT", Boolean.TRUE).and(live()));
        return row == null ? null : (Long) row.get("TEMPLATEID");
    }

    /** Whether the template belongs to a service of the catalog. */
    public boolean isCatalogTemplate(Long templateId) throws DataAccessException {
        // No live() filter here, so a deleted template still reports its catalog status; an
        // unknown id gives false.
        Row row = da().getFirstRow(T, DataAccessUtil.eq(T, "TEMPLATEID", templateId));
        return row != null && row.get("SERVICEID") != null;
    }

    /**
     * The fields of a template (its TemplateFieldValues rows and, for technicians, the fields on its layouts):
     * name (an additional field's own name, as the request entity names it) to {mandatory, read_only, default_value}.
     * Requesters get only the fields shown to them; mode "edit" leaves out read-only fields.
     */
    public JSONObject getTemplateFieldsJSON(Long templateId, String mode, String userType) throws Exception {
        JSONObject fields = new JSONObject();
        // Only the text "Requester" in any case counts as a requester; any other value, including
        // null, is handled as a technician, which also turns on the layout merge below.
        boolean requester = "Requester".equalsIgnoreCase(userType);
        for (Row row : DataAccessUtil.rows(da().get("TemplateFieldValues", DataAccessUtil.eq("TemplateFieldValues", "TEMPLATE_ID", templateId)), "TemplateFieldValues")) {
            boolean readOnly = Boolean.parseBoolean(String.valueOf(row.get("READ_ONLY")));
            // && binds tighter than ||, so a row is skipped when a requester may not see it, or
            // when mode is edit and the row is read-only; a null flag reads as the text "null" and
            // so as false.
            if (requester && !Boolean.parseBoolean(String.valueOf(row.get("SHOW_TO_REQUESTER"))) || "edit".equalsIgnoreCase(mode) && readOnly) {
                continue;
            }
            // Rows whose field id resolves to no name are dropped without notice.
            String name = getTemplateFieldName((Long) row.get("FIELD_ID"));
            if (name != null) {
                // ownFieldName gives the key under which the request entity names the field;
                // putOpt leaves default_value out when the column is null.
                fields.put(WorkOrderAPIUtil.ownFieldName(name), new JSONObject().put("mandatory", Boolean.parseBoolean(String.valueOf(row.get("MANDATORY"))))
                        .put("read_only", readOnly).putOpt("default_value", row.get("DEFAULT_VALUE")));
            }
        }
        if (!requester) {
            for (Object name : WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateId)) {
                // Layout fields are added only when absent, so the flags from a template row win
                // over the plain false defaults set here.
                if (!fields.has((String) name)) {
                    fields.put((String) name, new JSONObject().put("mandatory", false).put("read_only", false));
                }
            }
        }
        return fields;
    }

    /**
     * The name of a template field id: a system field (SystemFields: FIELDID, NAME) by its name, an
     * additional field (ColumnAliases) as "udf_fields.<api name>"; null when unknown.
     */
    public String getTemplateFieldName(Long fieldId) throws DataAccessException {
        // System fields are checked first, so an id found in both SystemFields and ColumnAliases
        // resolves to the system name.
        Row sys = da().getFirstRow("SystemFields", DataAccessUtil.eq("SystemFields", "FIELDID", fieldId));
        if (sys != null) {
            return (String) sys.get("NAME");
        }
        Row udf = da().getFirstRow("ColumnAliases", DataAccessUtil.eq("ColumnAliases", "COLUMNALIASESID", fieldId));
        if (udf == null) {
            return null;
        }
        Object api = udf.get("API_NAME");
        // Without an API_NAME the name is derived from FIELD_TYPE: type "SLINE" with id 12 gives
        // "udf_fields.udf_sline_12"; a null FIELD_TYPE becomes the text "null", giving
        // "udf_fields.udf_null_12".
        return "udf_fields." + (api != null ? api : getDynamicFieldName(String.valueOf(udf.get("FIELD_TYPE")), fieldId));
    }

    /**
     * The resource questions of a catalog template: key "res_<resource>_<question>" to {ResourceID
     * "res_<resource>", QuestionID, ResourceOrder, QuestionOrder}.
     */
    public JSONObject getTemplateResourcesJSON(Long templateId) throws DataAccessException {
        JSONObject json = new JSONObject();
        Criteria crit = DataAccessUtil.eq("ResourceTemplateMapping", "TEMPLATEID", templateId)
                .and(new Criteria(Column.getColumn("ResourceTemplateMapping", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
        for (Row map : DataAccessUtil.rows(da().get("ResourceTemplateMapping", crit), "ResourceTemplateMapping")) {
            Object resId = map.get("RESOURCEID");
            // One query per mapped resource; questions flagged IS_DELETED are skipped, and a
            // resource with no questions adds nothing.
            Criteria qCrit = DataAccessUtil.eq("Resource_Question", "CatResID", resId)
                    .and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
            for (Row q : DataAccessUtil.rows(da().get("Resource_Question", qCrit), "Resource_Question")) {
                // Resource 5 with question 9 gives key "res_5_9" and ResourceID "res_5"; a
                // repeated pair overwrites the earlier entry, and null orders are left out by
                // putOpt.
                json.put("res_" + resId + "_" + q.get("QUESTIONID"), new JSONObject().put("ResourceID", "res_" + resId).put("QuestionID", q.get("QUESTIONID"))
                        .putOpt("ResourceOrder", map.get("RESOURCE_ORDER")).putOpt("QuestionOrder", q.get("QUESTION_ORDER")));
            }
        }
        return json;
    }

    /** Adds each catalog resource to the template fields: key to {name, display_name, questions}. */
    public void addResourceInfo(JSONObject catalogResources, JSONObject templateFields) {
        // A null resource object leaves templateFields unchanged; templateFields itself must not
        // be null.
        if (catalogResources == null) {
            return;
        }
        for (String key : catalogResources.keySet()) {
            JSONObject res = catalogResources.optJSONObject(key);
            JSONObject info = new JSONObject().put("name", key);
            if (res != null) {
                // display_name falls back to the resource's name, then to its key; a value that is
                // not an object still gets an entry holding only name.
                info.put("display_name", res.optString("display_name", res.optString("name", key))).putOpt("questions", res.opt("questions"));
            }
            // An existing entry under the same key in templateFields is replaced.
            templateFields.put(key, info);
        }
    }

    /** The API name of an additional field: "udf_<type>_<id>" with the type in lower case, e.g. udf_sline_12. */
    public String getDynamicFieldName(String fieldType, Long id) {
        // Every character outside a-z and 0-9 is removed after lowering, so "Multi-Line" with id 3
        // gives "udf_multiline_3"; a null fieldType throws NullPointerException.
        return "udf_" + fieldType.toLowerCase().replaceAll("[^a-z0-9]", "") + "_" + id;
    }

    /** The rules whose criteria or actions use the field: rule type to (rule id to rule name). */
    public HashMap<String, HashMap<Long, String>> getRulesUsingThisField(String field) throws DataAccessException {
        HashMap<String, HashMap<Long, String>> usage = new HashMap<>();
        for (Row use : DataAccessUtil.rows(da().get("WorkflowRuleField", DataAccessUtil.eq("WorkflowRuleField", "FIELD", field)), "WorkflowRuleField")) {
            // One lookup per usage row; usage rows whose rule no longer exists are skipped.
            Row rule = da().getFirstRow("WorkflowRule", DataAccessUtil.eq("WorkflowRule", "RULEID", use.get("RULEID")));
            if (rule != null) {
                // Grouped by RULE_TYPE; a rule met twice is stored once, since the inner map is
                // keyed by rule id.
                usage.computeIfAbsent((String) rule.get("RULE_TYPE"), k -> new HashMap<>()).put((Long) rule.get("RULEID"), (String) rule.get("NAME"));
            }
        }
        // Business rules, custom triggers and timers (told as during-timer rules) added through the API: table, key, rule type.
        for (String[] t : new String[][] {{"WFRule", "RULEID", "business_rules"}, {"WFCustomTrigger", "RULEID", "custom_trigger"}, {"WFTimer", "TIMERID", "pre_rules"}}) {
            // Each table is read whole (null criteria) and every rule's CRITERIA is scanned in
            // memory, so the cost grows with the number of rules.
            for (Row rule : DataAccessUtil.rows(da().get(t[0], null), t[0])) {
                Object criteria = rule.get("CRITERIA");
                // String criteria are parsed with JSONTokener first; a value that parses to
                // neither an object nor an array matches nothing.
                if (criteria != null && criteriaUsesField(criteria instanceof String ? new JSONTokener((String) criteria).nextValue() : criteria, field)) {
                    usage.computeIfAbsent(t[2], k -> new HashMap<>()).put((Long) rule.get(t[1]), (String) rule.get("NAME"));
                }
            }
        }
        return usage;
    }

    /** Whether a criteria object or array (with its "children") names the field. */
    private static boolean criteriaUsesField(Object criteria, String field) {
        // Returns on the first match in an array; e.g. [{field:"a",children:[{field:"b"}]}]
        // matches "b" one level down.
        if (criteria instanceof JSONArray) {
            for (Object c : (JSONArray) criteria) {
                if (criteriaUsesField(c, field)) {
                    return true;
                }
            }
            return false;
        }
        // A missing children entry is null, which is neither array nor object and so ends the
        // recursion with false.
        return criteria instanceof JSONObject && (field.equals(((JSONObject) criteria).optString("field"))
                || criteriaUsesField(((JSONObject) criteria).opt("children"), field));
    }

    /** The life cycles (id to name) owning the given rules that use the field (ids as getRulesUsingThisField gives them). */
    public HashMap<Long, String> getLifeCyclesHavingField(String field, List<Long> ruleIds) throws DataAccessException {
        return owners(ruleIds);
    }

    /** The timer actions (id to name) owning the given rules that use the field (ids as getRulesUsingThisField gives them). */
    public HashMap<Long, String> getTimerActionsHavingField(String field, List<Long> ruleIds) throws DataAccessException {
        return owners(ruleIds);
    }

    /**
     * Reads each rule's OWNERID and OWNERNAME; missing rules and rules without owner are skipped,
     * and two rules of one owner collapse into one entry. An empty list gives an empty map.
     */
    private HashMap<Long, String> owners(List<Long> ruleIds) throws DataAccessException {
        HashMap<Long, String> owners = new HashMap<>();
        for (Long ruleId : ruleIds) {
            Row rule = da().getFirstRow("WorkflowRule", DataAccessUtil.eq("WorkflowRule", "RULEID", ruleId));
            if (rule != null && rule.get("OWNERID") != null) {
                owners.put((Long) rule.get("OWNERID"), (String) rule.get("OWNERNAME"));
            }
        }
        return owners;
    }

    /** Removes the removed fields (plain or "udf_fields." names) from the rules matching ruleCriteria (null: all rules). */
    public void deleteRuleDetailsForRemovedFieldsForRule(Criteria ruleCriteria, List fieldNames) throws DataAccessException {
        // Each name is matched plain and prefixed, e.g. ["urgency"] becomes ["urgency",
        // "udf_fields.urgency"], so both system and additional field references are removed.
        List<String> names = new ArrayList<>();
        for (Object f : fieldNames) {
            names.add(f.toString());
            names.add("udf_fields." + f);
        }
        Criteria crit = new Criteria(Column.getColumn("WorkflowRuleField", "FIELD"), names.toArray(), QueryConstants.IN);
        if (ruleCriteria != null) {
            // With ruleCriteria set, the delete is limited to WorkflowRuleField rows of the rules
            // it selects.
            List<Object> ruleIds = new ArrayList<>();
            for (Row r : DataAccessUtil.rows(da().get("WorkflowRule", ruleCriteria), "WorkflowRule")) {
                ruleIds.add(r.get("RULEID"));
            }
            crit = crit.and(new Criteria(Column.getColumn("WorkflowRuleField", "RULEID"), ruleIds.toArray(), QueryConstants.IN));
        }
        DeleteQuery dq = new DeleteQueryImpl("WorkflowRuleField");
        dq.setCriteria(crit);
        da().delete(dq);
    }

    /** Removes the removed additional fields (by id) from every template's field values. */
    public void deleteTemplateInfoForRemovedUDFFromAllTemplates(List<Long> fieldIds, List<String> fieldTypes) throws DataAccessException {
        // Deletes by field id only; fieldTypes appears just in the log message.
        DeleteQuery dq = new DeleteQueryImpl("TemplateFieldValues");
        dq.setCriteria(new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"), fieldIds.toArray(), QueryConstants.IN));
        // The row count returned by delete is logged with the ids.
        int count = da().delete(dq);
        LOGGER.log(Level.INFO, "Template values of removed fields {0} ({1}) deleted: {2}", new Object[] {fieldIds, fieldTypes, count});
    }
}
