/*
 * Reads and maintains the service catalog layout: templates tied to a service category, their
 * ordered sections, and the questions placed in the columns of each section. The read methods
 * build JSON; getServiceResources calls getQuestionDetails once per question, and
 * constructTemplatesJSON filters templates by user group through isTemplateVisible. The write
 * methods keep the layout gap-free: updateQuestionOrder suspends or deletes an association and
 * closes its gap, and resetTheQuestionPositionInResourceAsso appends suspended associations again.
 * The usage checks scan stored answer columns, and deleteResourceDataInMaintenance clears answers
 * in scheduled requests. All data access goes through the shared DataAccessUtil instance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service catalog: request templates tied to a service category (RequestTemplate_List.SERVICEID ->
 * ServiceDefinition), their resource sections (CatalogResource, mapped by ResourceTemplateMapping)
 * and the questions of each section (Resource_Question -> ColumnAliases). Answers of questions are
 * request UDF columns (ColumnAliases.TABLENAME / COLUMNNAME, rows keyed by WORKORDERID).
 */
public class ServiceCatalogUtil {

    private static final Logger LOGGER = Logger.getLogger(ServiceCatalogUtil.class.getName());
    /**
     * The class holds only constants, so one shared instance serves every caller.
     */
    private static final ServiceCatalogUtil INSTANCE = new ServiceCatalogUtil();
    private static final String RQ = "Resource_Question";
    private static final String RTM = "ResourceTemplateMapping";

    private ServiceCatalogUtil() {
    }

    public static ServiceCatalogUtil getInstance() {
        return INSTANCE;
    }

    private static DataAccessUtil da() {
        return DataAccessUtil.getInstance();
    }

    private static Long toLong(Object value) {
        // Parses the value's text, so Long, Integer and numeric strings all work; a non-numeric
        // value throws NumberFormatException.
        return value == null ? null : Long.valueOf(value.toString());
    }

    /** Licence check of the service catalog module: not licensed here, so it refuses. */
    public boolean isServiceCatalogModuleEnabled() {
        return ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
    }

    /** Whether the logged-in user may see and manage business rules of service requests. */
    public boolean isUserHasAccessForServiceBR() throws Exception {
        ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
        return sd.isUserContainsRole("SDAdmin") || sd.isUserContainsRole("ServiceRequestConfig");
    }

    /** A catalog (service) template is one tied to a service category. */
    public boolean isCatalogTemplate(Long templateId) throws Exception {
        Row row = da().getFirstRow("RequestTemplate_List", DataAccessUtil.eq("RequestTemplate_List", "TEMPLATEID", templateId));
        // A missing template answers false rather than throwing, the same as a template whose
        // SERVICEID is null.
        return row != null && row.get("SERVICEID") != null;
    }

    public String getServiceTemplateName(Long templateId) throws Exception {
        Row row = da().getFirstRow("RequestTemplate_List", DataAccessUtil.eq("RequestTemplate_List", "TEMPLATEID", templateId));
        return row == null ? null : (String) row.get("TEMPLATENAME");
    }

    /** The question (ColumnAliases row) as {id, question, api_name, answerType, table_name, column_name}. */
    public JSONObject getQuestionDetails(Long questionId) throws Exception {
        Row row = da().getFirstRow("ColumnAliases", DataAccessUtil.eq("ColumnAliases", "COLUMNALIASESID", questionId));
        // Throws instead of returning null, so getServiceResources fails as a whole when any
        // association points to a missing question.
        if (row == null) {
            throw new Exception("Question " + questionId + " not found");
        }
        return new JSONObject().put("id", questionId).put("question", row.get("ALIASNAME")).put("api_name", row.get("API_NAME"))
                .put("answerType", row.get("FIELD_TYPE")).put("table_name", row.get("TABLENAME")).put("column_name", row.get("COLUMNNAME"));
    }

    /** Section-question associations of the questions; deleted (suspended) ones only when includeDeleted. */
    public DataObject getResourceQuestionDOForQuestion(Long[] questionIds, boolean includeDeleted) throws Exception {
        Criteria crit = DataAccessUtil.eq(RQ, "QUESTIONID", questionIds);
        if (!includeDeleted) {
            // Rows flagged IS_DELETED TRUE are left out; updateQuestionOrder sets that flag on the
            // associations it suspends.
            crit = crit.and(new Criteria(Column.getColumn(RQ, "IS_DELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
        }
        return da().get(RQ, crit);
    }

    /** The section of the template that holds the question, or null. */
    public Long getResourceId(Long templateId, Long questionId) throws Exception {
        // Collects every active section that holds the question, then returns the first
        // non-deleted mapping of the template whose section is among them, in the order the store
        // returns the mappings.
        Set<Long> sections = new HashSet<>();
        for (Row row : DataAccessUtil.rows(getResourceQuestionDOForQuestion(new Long[]{questionId}, false), RQ)) {
            sections.add(toLong(row.get("CatResID")));
        }
        for (Row row : DataAccessUtil.rows(da().get(RTM, DataAccessUtil.eq(RTM, "TEMPLATEID", templateId)), RTM)) {
            if (sections.contains(toLong(row.get("RESOURCEID"))) && !Boolean.TRUE.equals(row.get("ISDELETED"))) {
                return toLong(row.get("RESOURCEID"));
            }
        }
        return null;
    }

    /**
     * Sections of the template, keyed "resource_ID", each {id, name, display_name,
     * order, column, questions} with its active questions in layout order.
     */
    public JSONObject getServiceResources(Long templateId) throws Exception {
        JSONObject resources = new JSONObject();
        List<Row> mappings = DataAccessUtil.rows(da().get(RTM, DataAccessUtil.eq(RTM, "TEMPLATEID", templateId)), RTM);
        // Deleted mappings are dropped before sorting. A missing RESOURCE_ORDER counts as 0
        // through intOf, so orders null, 2 and 1 sort as null, 1, 2.
        mappings.removeIf(r -> Boolean.TRUE.equals(r.get("ISDELETED")));
        mappings.sort((a, b) -> Integer.compare(intOf(a.get("RESOURCE_ORDER")), intOf(b.get("RESOURCE_ORDER"))));
        for (Row mapping : mappings) {
            Long resId = toLong(mapping.get("RESOURCEID"));
            Row res = da().getFirstRow("CatalogResource", DataAccessUtil.eq("CatalogResource", "UID", resId));
            // A mapping that points to a missing or deleted CatalogResource is skipped without
            // error, so the result can have fewer keys than the template has mappings.
            if (res == null || Boolean.TRUE.equals(res.get("ISDELETED"))) {
                continue;
            }
            JSONArray questions = new JSONArray();
            List<Row> qRows = DataAccessUtil.rows(da().get(RQ, DataAccessUtil.eq(RQ, "CatResID", resId)
                    .and(new Criteria(Column.getColumn(RQ, "IS_DELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL))), RQ);
            // Sorts by column first and by order within a column: (col 2, ord 1), (col 1, ord 3)
            // and (col 1, ord 1) become (1,1), (1,3), (2,1).
            qRows.sort((a, b) -> intOf(a.get("QUESTION_COLUMN")) != intOf(b.get("QUESTION_COLUMN"))
                    ? Integer.compare(intOf(a.get("QUESTION_COLUMN")), intOf(b.get("QUESTION_COLUMN")))
                    : Integer.compare(intOf(a.get("QUESTION_ORDER")), intOf(b.get("QUESTION_ORDER"))));
            for (Row q : qRows) {
                JSONObject details = getQuestionDetails(toLong(q.get("QUESTIONID")));
                details.put("order", q.get("QUESTION_ORDER")).put("column", q.get("QUESTION_COLUMN"));
                questions.put(details);
            }
            // The section's NAME is used for both name and display_name.
            resources.put("resource_" + resId, new JSONObject().put("id", resId).put("name", res.get("NAME")).put("display_name", res.get("NAME"))
                    .put("order", mapping.get("RESOURCE_ORDER")).put("column", mapping.get("RESOURCE_COLUMN")).put("questions", questions));
        }
        return resources;
    }

    private static int intOf(Object value) {
        // A null value gives 0; a non-integer text throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /**
     * Whether any request has an answer in the question's column (table.column not null or
     * empty); with templateIds, only requests made from those templates count.
     */
    public boolean isResourceQuestionUsedInRequest(String tableName, String columnName, String fieldType, Object[] templateIds) throws Exception {
        // A blank table or column name answers false without reading anything.
        if (tableName == null || tableName.isEmpty() || columnName == null || columnName.isEmpty()) {
            return false;
        }
        // A null templateIds lets any request count; otherwise only work orders of the listed
        // templates count.
        Set<Long> workOrders = templateIds == null ? null : workOrdersOfTemplates(templateIds, "WorkOrder");
        // Reads the rows of the answer table without a criteria and filters them in memory, so the
        // cost grows with the table size; the loop stops at the first qualifying answer.
        for (Row row : DataAccessUtil.rows(da().get(tableName, (Criteria) null), tableName)) {
            Object value = row.get(columnName);
            // An empty string counts as unanswered, the same as null.
            if (value == null || value.toString().isEmpty()) {
                continue;
            }
            if (workOrders == null || workOrders.contains(toLong(row.get("WORKORDERID")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each id goes through toLong, so mixed Long and String ids work; the table parameter lets the
     * same lookup serve both WorkOrder and SWorkOrder.
     */
    private Set<Long> workOrdersOfTemplates(Object[] templateIds, String table) throws Exception {
        Set<Long> ids = new HashSet<>();
        Long[] templates = new Long[templateIds.length];
        for (int i = 0; i < templateIds.length; i++) {
            templates[i] = toLong(templateIds[i]);
        }
        for (Row row : DataAccessUtil.rows(da().get(table, DataAccessUtil.eq(table, "TEMPLATEID", templates)), table)) {
            ids.add(toLong(row.get("WORKORDERID")));
        }
        return ids;
    }

    /** Whether any question of the section has answers in requests made from the templates. */
    public boolean isResourceSectionUsedInRequest(Long resId, Object[] templateIds) throws Exception {
        // Suspended associations are not filtered out here, so answers to a suspended question
        // still mark the section as used.
        for (Row q : DataAccessUtil.rows(da().get(RQ, DataAccessUtil.eq(RQ, "CatResID", resId)), RQ)) {
            JSONObject question = getQuestionDetails(toLong(q.get("QUESTIONID")));
            if (isResourceQuestionUsedInRequest(question.optString("table_name"), question.optString("column_name"), question.optString("answerType"), templateIds)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the answers of removed questions in scheduled (maintenance) requests of the
     * templates. usageObj maps table name to its columns; maintenanceId limits it to one schedule.
     */
    public void deleteResourceDataInMaintenance(Long maintenanceId, Object[] templateIds, JSONObject usageObj) throws Exception {
        if (usageObj == null || templateIds == null || templateIds.length == 0) {
            return;
        }
        Set<Long> scheduled = workOrdersOfTemplates(templateIds, "SWorkOrder");
        // With a maintenanceId, the set keeps that id only when it is among the templates'
        // scheduled work orders; otherwise it becomes empty and the method returns below.
        if (maintenanceId != null) {
            scheduled.retainAll(java.util.Collections.singleton(maintenanceId));
        }
        if (scheduled.isEmpty()) {
            return;
        }
        for (String table : usageObj.keySet()) {
            JSONArray columns = usageObj.getJSONArray(table);
            // A table with an empty column list is skipped, so no update is ever issued without
            // columns to set.
            if (columns.length() == 0) {
                continue;
            }
            // Issues one update per table that sets each listed column to null on every scheduled
            // work order row at once.
            UpdateQueryImpl update = new UpdateQueryImpl(table);
            update.setCriteria(DataAccessUtil.eq(table, "WORKORDERID", scheduled.toArray(new Long[0])));
            for (int i = 0; i < columns.length(); i++) {
                update.setUpdateColumn(columns.getString(i), null);
            }
            da().update(update);
        }
    }

    /**
     * After a question leaves a section: a question still answered in requests keeps its row,
     * suspended (IS_DELETED, order -1); an unused one loses its row (unless the section delete
     * already removed it). The questions below it in the same column move up one place.
     */
    public void updateQuestionOrder(Long resId, Long questionId, Long resQuesAssoId, Integer questionOrder, Integer questionColumn, boolean isQuestionInUse, boolean fromResourceEntity) throws Exception {
        Criteria self = DataAccessUtil.eq(RQ, "UID", resQuesAssoId);
        // A question still in use keeps its association row so that its existing answers stay
        // linked.
        if (isQuestionInUse) {
            UpdateQueryImpl suspend = new UpdateQueryImpl(RQ);
            suspend.setCriteria(self);
            suspend.setUpdateColumn("IS_DELETED", Boolean.TRUE);
            // Order -1 takes the association out of the layout;
            // resetTheQuestionPositionInResourceAsso gives it a real position again later.
            suspend.setUpdateColumn("QUESTION_ORDER", -1);
            da().update(suspend);
        } else if (!fromResourceEntity) {
            da().delete(self);
        }
        // A null or negative order means there is no gap to close, for example an association that
        // was already suspended at -1.
        if (questionOrder == null || questionOrder < 0) {
            return;
        }
        // Example: a question leaving order 2 in column 1 makes the rows at orders 3 and 4 in that
        // column become 2 and 3, while other columns stay untouched. Excluding the association's
        // own UID keeps the just-suspended row from being shifted.
        Criteria sameColumn = DataAccessUtil.eq(RQ, "CatResID", resId).and(DataAccessUtil.eq(RQ, "QUESTION_COLUMN", questionColumn))
                .and(new Criteria(Column.getColumn(RQ, "QUESTION_ORDER"), questionOrder, QueryConstants.GREATER_THAN))
                .and(new Criteria(Column.getColumn(RQ, "UID"), resQuesAssoId, QueryConstants.NOT_EQUAL));
        DataObject dobj = da().get(RQ, sameColumn);
        for (Row row : DataAccessUtil.rows(dobj, RQ)) {
            row.set("QUESTION_ORDER", intOf(row.get("QUESTION_ORDER")) - 1);
            dobj.updateRow(row);
        }
        // Skips the store write when no row needed shifting.
        if (!dobj.isEmpty()) {
            da().update(dobj);
        }
        LOGGER.log(Level.FINE, "Question {0} left section {1}", new Object[]{questionId, resId});
    }

    /** Brings suspended associations of the questions back, each at the end of its column. */
    public void resetTheQuestionPositionInResourceAsso(Long[] questionIds) throws Exception {
        // Only suspended associations of these questions are restored; active rows are left as
        // they are.
        DataObject dobj = da().get(RQ, DataAccessUtil.eq(RQ, "QUESTIONID", questionIds).and(DataAccessUtil.eq(RQ, "IS_DELETED", Boolean.TRUE)));
        for (Row row : DataAccessUtil.rows(dobj, RQ)) {
            int max = 0;
            // Takes the highest order among active rows in the same section and column; an empty
            // column gives 0, so the restored row lands at order 1.
            for (Row other : DataAccessUtil.rows(da().get(RQ, DataAccessUtil.eq(RQ, "CatResID", row.get("CatResID"))
                    .and(DataAccessUtil.eq(RQ, "QUESTION_COLUMN", row.get("QUESTION_COLUMN")))), RQ)) {
                if (!Boolean.TRUE.equals(other.get("IS_DELETED"))) {
                    max = Math.max(max, intOf(other.get("QUESTION_ORDER")));
                }
            }
            // Rows restored earlier in this loop already show IS_DELETED FALSE in dobj but are not
            // yet stored, so this second pass counts them. With active orders 1 to 3 and two
            // suspended questions in that column, they get 4 and 5.
            for (Row done : DataAccessUtil.rows(dobj, RQ)) {
                if (!Boolean.TRUE.equals(done.get("IS_DELETED")) && java.util.Objects.equals(done.get("CatResID"), row.get("CatResID"))
                        && java.util.Objects.equals(done.get("QUESTION_COLUMN"), row.get("QUESTION_COLUMN"))) {
                    max = Math.max(max, intOf(done.get("QUESTION_ORDER")));
                }
            }
            row.set("IS_DELETED", Boolean.FALSE);
            row.set("QUESTION_ORDER", max + 1);
            dobj.updateRow(row);
        }
        // A single update writes all restored rows together.
        if (!dobj.isEmpty()) {
            da().update(dobj);
        }
    }

    /** All active templates: {templates: [{id, name, is_service_template, service_category, order}]}. */
    public JSONObject constructTemplatesJSON() throws Exception {
        return constructTemplatesJSON(null);
    }

    /**
     * Templates the user may use: those without user-group restriction (TemplateUGMapping:
     * TEMPLATEID, USERGROUPID) and those restricted to one of the user's groups. Null user: all.
     */
    public JSONObject constructTemplatesJSON(Long userId) throws Exception {
        DataObject dobj = da().get(RequestTemplateQueryUtil.getInstance().getAllTemplatesDOSQL(Boolean.FALSE));
        // The user's groups are fetched once per call; a null user skips group filtering entirely.
        Set<Long> userGroups = userId == null ? null : new HashSet<>(UserGroupUtil.getInstance().getUserGroupsForUser(userId));
        JSONArray templates = new JSONArray();
        for (Row row : DataAccessUtil.rows(dobj, "RequestTemplate_List")) {
            Long templateId = toLong(row.get("TEMPLATEID"));
            if (userGroups != null && !isTemplateVisible(templateId, userGroups)) {
                continue;
            }
            JSONObject template = new JSONObject().put("id", templateId).put("name", row.get("TEMPLATENAME"))
                    .put("is_service_template", row.get("SERVICEID") != null);
            Object serviceId = row.get("SERVICEID");
            if (serviceId != null) {
                // The category and sort rows are looked up in the same DataObject only when it
                // carries those tables; otherwise name and order come out as JSON null.
                Row service = dobj.containsTable("ServiceDefinition") ? dobj.getRow("ServiceDefinition", DataAccessUtil.eq("ServiceDefinition", "SERVICEID", serviceId)) : null;
                Row sort = dobj.containsTable("ServiceDefinitionSort") ? dobj.getRow("ServiceDefinitionSort", DataAccessUtil.eq("ServiceDefinitionSort", "SERVICEID", serviceId)) : null;
                template.put("service_category", new JSONObject().put("id", serviceId).put("name", service == null ? JSONObject.NULL : service.get("NAME")));
                template.put("order", sort == null ? JSONObject.NULL : sort.get("SORTORDER"));
            }
            templates.put(template);
        }
        return new JSONObject().put("templates", templates);
    }

    private boolean isTemplateVisible(Long templateId, Set<Long> userGroups) throws Exception {
        List<Row> restrictions = DataAccessUtil.rows(da().get("TemplateUGMapping", DataAccessUtil.eq("TemplateUGMapping", "TEMPLATEID", templateId)), "TemplateUGMapping");
        // A template with no TemplateUGMapping rows is open to everyone; otherwise one shared
        // group is enough.
        if (restrictions.isEmpty()) {
            return true;
        }
        for (Row r : restrictions) {
            if (userGroups.contains(toLong(r.get("USERGROUPID")))) {
                return true;
            }
        }
        return false;
    }
}
