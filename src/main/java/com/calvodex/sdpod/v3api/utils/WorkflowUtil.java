/*
 * Validates, preprocesses and maintains workflow graphs for the change and release modules:
 * statements are the nodes and connectors are the edges between their ports. Static helpers turn a
 * workflow's JSON into StatementBean and ConnectorBean objects, cache them as transient values on
 * the WorkflowBean, and give each statement its incoming and outgoing connector lists so the graph
 * can be walked. validateAndPreprocessWorkflow builds on these helpers: it validates each
 * statement, then each connector, then the start and end nodes, and finally checks reachability in
 * both directions. Other helpers copy key/value attribute rows between beans and an attribute
 * table, and carry deletions of actions, options and field values through to statements and
 * connectors, invalidating workflows and writing history. Module-specific rules come from the
 * subclass returned by getInstance, and a global cache and a per-thread cache serve workflow
 * lookups.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WFHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Concrete helpers come from getInstance. Their entityName holds the module name, which the
 * instance methods use to keep only statements of their own module.
 */
public abstract class WorkflowUtil {

    protected static final Logger LOGGER = Logger.getLogger(WorkflowUtil.class.getName());

    public static final String OPERATION_ATTACH_NOTIFICATION_CONTENT = "attach_notification_content";

    /**
     * handleFieldValueDelete walks this list. Each entry needs to be a name that getInstance
     * resolves; an unresolved name gives null and is skipped.
     */
    public static final List<String> WORKFLOW_MODULES = Arrays.asList("change", "release");

    /**
     * The module name given by the subclass. deleteStatementOptions treats a null value as
     * matching a statement of any module.
     */
    protected final String entityName;

    /**
     * Flag put on statement and workflow beans once all checks pass.
     * validateAndPreprocessStatement returns at once when the flag is already true.
     * updateStatementForOptionDelete sets it before saving so the saved statement skips
     * re-validation.
     */
    public static final String VALIDATED = "validated";

    // Statement types
    public static final String STATEMENT_STAGE = "Stage";
    public static final String STATEMENT_SWITCH = "Switch";
    public static final String STATEMENT_NOTIFICATION = "Notification";
    public static final String STATEMENT_CONDITION = "Condition";
    public static final String STATEMENT_APPROVAL = "Approval";
    public static final String STATEMENT_STARTENDNODE = "StartEndNode";
    public static final String STATEMENT_FIELDUPDATE = "FieldUpdate";
    
    /**
     * Workflow key whose value controls which stages are allowed. isOnlyWFStagesEnabled and
     * isWFDrivenStageEnabled both compare it against ONLY_WF_STAGES.
     */
    public static final String ALLOWED_STAGES_CONFIG = "allowed_stages_config";
    public static final String ALL_STAGES = "ALL_STAGES";
    public static final String ONLY_WF_STAGES = "ONLY_WF_STAGES"; 

    /**
     * Key under which scheduleJobOnRemovedStagesOperations puts the removed-stage map into the job
     * data.
     */
    public static final String REMOVED_STAGES = "REMOVED_STAGES"; 
    public static final String REMOVED_STAGES_LIST = "REMOVED_STAGES_LIST";

    private WorkflowUtil() {
        this.entityName = null;
    }

    /**
     * Subclasses pass the module name, for example change or release.
     */
    protected WorkflowUtil(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Resolves the module name without regard to case, so "Change" and "CHANGE" give the same
     * singleton. Any other name returns null. A caller that chains a call onto the result
     * therefore needs change or release.
     */
    public static WorkflowUtil getInstance(String entityName) {
        if (entityName.equalsIgnoreCase("change")) {
            return ChangeWorkflowUtil.getInstance();
        } else if (entityName.equalsIgnoreCase("release")) {
            return ReleaseWorkflowUtil.getInstance();
        }
        return null;
    }

    /**
     * Lazily filled lists, kept for the life of the class and shared by every module helper,
     * because the statement and connector entities are the same for all modules.
     */
    private static List<Field> statementAttributeFields = null;
    private static List<Field> connectorAttributeFields = null;

    /**
     * Keeps the fields of the named entity that are dummy columns and are neither internal nor
     * group holders, in the entity's own field order. These lists feed the attribute validation
     * loops and the addAttributesTo helpers.
     */
    private static List<Field> getAttributeFields(String entityName) {
        List<Field> attributes = new ArrayList<>();
        for (Field field : EntityFields.getFields(Entity.getByName(entityName))) {
            if (field.isDummyColumn() && !field.isInternal() && !field.isGroupHolder()) {
                attributes.add(field);
            }
        }
        return attributes;
    }

    public static List<Field> getStatementAttributeFields() {
        if (statementAttributeFields == null) {
            statementAttributeFields = getAttributeFields("statement");
        }
        return statementAttributeFields;
    }

    public static List<Field> getConnectorAttributeFields() {
        if (connectorAttributeFields == null) {
            connectorAttributeFields = getAttributeFields("connector");
        }
        return connectorAttributeFields;
    }

    /**
     * Port names. getOutgoingConnectorBySourcePort accepts a name in plain or prefixed form:
     * "approved" matches a source port of "approved" or "output_approved".
     */
    public static final String DEFAULT_INPUT_PORT = "input";
    public static final String DEFAULT_OUTPUT_PORT = "output";
    public static final String INPUT_PORT_PREFIX = "input_";
    public static final String OUTPUT_PORT_PREFIX = "output_";

    /**
     * Transient-value keys on WorkflowBean. TRANSIENT_STATEMENTS and TRANSIENT_CONNECTORS share
     * their text with the JSON keys, so getStatements and validateWorkflowPaths read the raw
     * connectors array through TRANSIENT_CONNECTORS.
     */
    private static final String TRANSIENT_STATEMENTS = "statements";
    private static final String TRANSIENT_CONNECTORS = "connectors";
    private static final String TRANSIENT_STARTNODE = "start_node";
    private static final String TRANSIENT_ENDNODE = "end_node";

    /**
     * Loads every attribute row of the parent bean's id in one query. Each row key is mapped to a
     * field of the entity and its raw value goes into the bean through the entity's transformer.
     * Keys that match no field are skipped. apiRequest may be null, in which case no navigation
     * info is passed on.
     */
    public static void addAttributesToJSON(EntityBeanObject parentBean, APIRequest apiRequest, DataObject dobj, Entity entity, String attributeTable, String parentIdColumn, String keyColumn, String valueColumn) throws Exception {
        EntityTransformer transformer = entity.getTransformer();
        DataObject saDobj = DataAccessUtil.getInstance().get(attributeTable, new Criteria(Column.getColumn(attributeTable, parentIdColumn), parentBean.getId(), 0));
        Iterator rows = saDobj.getRows(attributeTable);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String key = (String) row.get(keyColumn);
            // Rows saved under the older key isStartNode are read as the is_start_node field.
            // addAttributesToDOForEdit deletes such rows.
            if ("isStartNode".equals(key)) {
                key = "is_start_node";
            }
            Field field = EntityFields.getFieldByName(entity, key);
            if (field != null) {
                transformer.putInJSONObject(parentBean, field, row.get(valueColumn), null);
            }
        }
        // Runs once, after all attribute values are in the bean, so the transform sees the
        // complete set.
        transformer.transformEntityJSON(parentBean, null, null, apiRequest == null ? null : apiRequest.navigationInfo);
    }

    /**
     * Batch form of addAttributesToJSON. It runs one query for the rows of all parent ids, then
     * filters that result in memory per bean, so N beans cost one database read instead of N.
     * Every element of list must be an EntityBeanObject, and apiRequest must be non-null here.
     */
    public static void addAttributesToJSONArray(JSONArray list, APIRequest apiRequest, ListInfo listInfo, Entity entity, String attributeTable, String parentIdColumn, String keyColumn, String valueColumn) throws Exception {
        Long[] parentIds = new Long[list.length()];
        for (int i = 0; i < list.length(); i++) {
            parentIds[i] = ((EntityBeanObject) list.get(i)).getId();
        }
        DataObject saDobj = DataAccessUtil.getInstance().get(attributeTable, new Criteria(Column.getColumn(attributeTable, parentIdColumn), parentIds, 8));
        EntityTransformer transformer = entity.getTransformer();
        for (int i = 0; i < list.length(); i++) {
            EntityBeanObject parentBean = (EntityBeanObject) list.get(i);
            // Picks this bean's rows out of the combined result without another database call.
            DataObject subSaDobj = saDobj.getDataObject(attributeTable, new Criteria(Column.getColumn(attributeTable, parentIdColumn), parentBean.getId(), 0));
            Iterator rows = subSaDobj.getRows(attributeTable);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String key = (String) row.get(keyColumn);
                if ("isStartNode".equals(key)) {
                    key = "is_start_node";
                }
                Field field = EntityFields.getFieldByName(entity, key);
                if (field != null) {
                    transformer.putInJSONObject(parentBean, field, row.get(valueColumn), listInfo);
                }
            }
            transformer.transformEntityJSON(parentBean, listInfo, null, apiRequest.navigationInfo);
        }
    }

    /**
     * Adds one attribute row for each field that is present and non-null on the current input
     * bean. For statements, the derived keys of the statement's type are skipped, and the value
     * comes from the module's getUntransformedStatementAttributeValue. The parent id is read from
     * dobj's identifier column, so the parent row must already be in dobj.
     */
    public static void addAttributesToDO(DataObject dobj, APIRequest apiRequest, List<Field> attrFields, Entity entity, String attributeTable, String parentIdColumn, String keyColumn, String valueColumn) throws Exception {
        Object parentId = dobj.getFirstValue(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName());
        EntityBeanObject parentBean = apiRequest.inputData.getCurrentBeanObject();
        List<String> derivedAttributes = null;
        if ("statement".equals(entity.getName())) {
            StatementBean statement = (StatementBean) parentBean;
            // Derived keys are computed rather than stored, so they are excluded from the rows
            // written below.
            derivedAttributes = (List)getInstance(statement.getModule().getString("name")).getDerivedAttributeKeys(statement.getType().getString("name"));
        }
        for (Field field : attrFields) {
            if ((derivedAttributes == null || !derivedAttributes.contains(field.getName()))
                    && parentBean.has(field) && !parentBean.isNull(field)) {
                Object value = null;
                if ("statement".equals(entity.getName())) {
                    StatementBean statement = (StatementBean) parentBean;
                    value = getInstance(statement.getModule().getString("name")).getUntransformedStatementAttributeValue(field.getName(), statement);
                } else {
                    value = parentBean.get(field);
                }
                // Empty arrays are not stored. A value of [] writes nothing, while ["a"] is stored
                // as the text ["a"], because String.valueOf keeps the JSON form.
                if ((!(value instanceof JSONArray) || ((JSONArray)value).length() != 0)) {
                    Row row = new Row(attributeTable);
                    row.set(parentIdColumn, parentId);
                    row.set(keyColumn, field.getName());
                    row.set(valueColumn, String.valueOf(value));
                    dobj.addRow(row);
                }
            }
        }
    }

    /**
     * Edit form of addAttributesToDO. It first merges the parent's existing attribute rows into
     * dobj, then reconciles each field present in the input. With no row, a non-empty value is
     * added. With a row, a non-empty value updates it, and a null value or empty array deletes it.
     * Fields absent from the input keep their rows. Despite its name, statementId holds the
     * identifier of whatever entity is passed.
     */
    public static void addAttributesToDOForEdit(DataObject dobj, APIRequest apiRequest, List<Field> attrFields, Entity entity, String attributeTable, String parentIdColumn, String idColumn, String keyColumn, String valueColumn) throws Exception {
        Object statementId = dobj.getFirstValue(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName());
        // The merge makes existing rows visible to the getRow and deleteRows calls below, so an
        // edit updates rows instead of adding duplicates.
        dobj.merge(DataAccessUtil.getInstance().get(attributeTable, new Criteria(Column.getColumn(attributeTable, parentIdColumn), statementId, 0)));
        EntityBeanObject parentBean = apiRequest.inputData.getCurrentBeanObject();
        List<String> derivedAttributes = null;
        if ("statement".equals(entity.getName())) {
            StatementBean statement = (StatementBean) parentBean;
            derivedAttributes = (List)getInstance(statement.getModule().getString("name")).getDerivedAttributeKeys(statement.getType().getString("name"));
        }
        Object value;
        for (Field field : attrFields) {
            if (derivedAttributes != null && derivedAttributes.contains(field.getName())) {
                continue;
            }
            // Selects rows of this attribute key. Only the merged rows of this parent, plus any
            // added in this loop, are in dobj.
            Criteria crit = new Criteria(Column.getColumn(attributeTable, keyColumn), field.getName(), 0);
            // Only keys sent in the input are touched, which lets a partial edit leave other
            // attributes unchanged.
            if (parentBean.has(field)) {
                if ("statement".equals(entity.getName())) {
                    StatementBean statement = (StatementBean) parentBean;
                    value = getInstance(statement.getModule().getString("name")).getUntransformedStatementAttributeValue(field.getName(), statement);
                } else {
                    value = parentBean.get(field);
                }
                Row row = dobj.getRow(attributeTable, crit);
                if (row == null) {
                    if (!parentBean.isNull(field) && (!(value instanceof JSONArray) || ((JSONArray)value).length() != 0)) {
                        row = new Row(attributeTable);
                        row.set(parentIdColumn, statementId);
                        row.set(keyColumn, field.getName());
                        row.set(valueColumn, String.valueOf(value));
                        dobj.addRow(row);
                    }
                } else {
                    if (!parentBean.isNull(field) && (!(value instanceof JSONArray) || ((JSONArray)value).length() != 0)) {
                        dobj.deleteRows(attributeTable, crit.and(Column.getColumn(attributeTable, idColumn), row.get(idColumn), 1));
                        row.set(valueColumn, String.valueOf(value));
                        dobj.updateRow(row);
                    } else {
                        dobj.deleteRows(attributeTable, crit);
                    }
                }
            }
        }
        // Rows under the older key isStartNode are removed on every edit. The value lives on under
        // is_start_node, which addAttributesToJSON maps from the old key.
        dobj.deleteRows(attributeTable, new Criteria(Column.getColumn(attributeTable, keyColumn), "isStartNode", 0));
    }

    /**
     * When this returns false for a type, validateAndPreprocessStatement skips the derived,
     * invalid, mandatory and JSONArray preprocessing for it.
     */
    protected abstract boolean statementTypeExists(String type);

    /**
     * checkInvalidAttributeKeys negates the result, which unboxes it, so implementations must
     * return a non-null Boolean.
     */
    protected abstract Boolean isValidAttribute(String statementType, String attributeName);

    /**
     * These keys are stripped from incoming statements and are never written as attribute rows.
     */
    protected abstract Collection<String> getDerivedAttributeKeys(String statementType);

    /**
     * After derived keys are removed, each of these keys must be present on the statement.
     */
    protected abstract Collection<String> getMandatoryAttributeKeys(String statementType);

    /**
     * propertyName is either a top-level property or a nested "parent.child" name, as built by
     * removeUnnecessaryJSONArrayAttributeElements.
     */
    protected abstract boolean jsonArrayAttributePropertyExists(String statementType, String attributeKey, String propertyName);

    public abstract Long getStageId(String stageName) throws Exception;

    public abstract Long getStatusId(String stageName, String statusName) throws Exception;

    public abstract JSONArray getStatusIds(String stageName, String[] statusNames) throws Exception;

    protected abstract String getStageEntityI18NName();

    protected abstract String getStatusEntityI18NName();

    /**
     * Default does nothing. validateAndPreprocessStatement calls it once for each statement
     * attribute field, after preprocessing, so overrides see the cleaned statement. Throw
     * SDPAPIException to reject the statement.
     */
    protected void validateStatementAttribute(String key, StatementBean statement) throws SDPAPIException {}

    /**
     * Default does nothing. It receives the field references of one statement, in the shape
     * prepared by validateStatementForModule.
     */
    protected void validateFieldsInNodes(JSONArray fieldsInNode, String type) throws Exception {}

    /**
     * Builds the list of referenced fields for each type. Switch wraps its single field id as
     * [{"id": n}], where optLong yields 0 when the field is absent. Condition passes its criteria
     * array, which may be null. FieldUpdate loads the statement's action and passes the action's
     * field_update array. Other types make no call.
     */
    private void validateStatementForModule(StatementBean statement) throws Exception {
        //Validating fields in node (Field IDs and values)
        String type = statement.getType().getString("name");
        if (type.equals(WorkflowUtil.STATEMENT_SWITCH)) {
            JSONArray fieldData = new JSONArray();
            fieldData.put(new JSONObject().put("id", statement.optLong("field")));
            validateFieldsInNodes(fieldData, type);
            
        } else if (type.equals(STATEMENT_CONDITION)) {
            JSONArray criteriaJSON = statement.optJSONArray("criteria");
            validateFieldsInNodes(criteriaJSON, type);
        } else if (type.equals(STATEMENT_FIELDUPDATE)) {
            Long actionId = statement.getEntityBeanObject("action").getId();
            EntityBeanObject action = SDPAPIUtil.getEntityBeanObject("workflow_action", actionId);
            JSONArray fieldUpdate = action.optJSONArray("field_update");
            validateFieldsInNodes(fieldUpdate, type);
        }
    }

    /**
     * Runs first inside validateAndPreprocessStatement, so the later checks never see derived
     * keys.
     */
    private void removeDerivedAttributes(StatementBean statement) throws Exception {
        try{
            for (String key : getDerivedAttributeKeys(statement.getType().getString("name"))) {
                statement.remove(key);
            }
        } catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while removing derived statement attributes");
            throw ex;
        }
    }

    /**
     * Throws on the first attribute field present on the statement that the module does not allow
     * for its type. The field name is both a message argument and the reported key.
     */
    private void checkInvalidAttributeKeys(StatementBean statement) throws Exception {
        try{
        String type = statement.getType().getString("name");
        for (Field field : getStatementAttributeFields()) {
            if (statement.has(field) && !isValidAttribute(type, field.getName())) {
                throw new SDPAPIException("sdp.admin.workflow.statement.invalidattribute", new Object[] {field.getName(), type}, 4001, field.getName());
            }
        }
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while checking invalid statement attributes");
            throw ex;
        }
    }

    /**
     * Presence is checked with has, so a key present with a null value passes.
     */
    private void checkMandatoryAttributes(StatementBean statement) throws Exception {
        try{
        String type = statement.getType().getString("name");
        for (String key : getMandatoryAttributeKeys(type)) {
            if (!statement.has(key)) {
                throw new SDPAPIException("sdp.admin.workflow.statement.missingattribute", new Object[] {key, type}, 4001, key);
            }
        }
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while checking mandatory statement attributes");
            throw ex;
        }
    }

    /**
     * For each attribute field marked as JSONArray in its security attr and not of type criteria,
     * parses the value and strips properties the module does not know from each object element.
     * One level of nested objects is checked as "prop.sub". For example, {"id":5,"extra":1}
     * becomes {"id":5} when extra is unknown. String elements are kept. The value is written back
     * as a JSONArray even if it arrived as text.
     */
    private void removeUnnecessaryJSONArrayAttributeElements(StatementBean statement) throws Exception {
        try{
        String key = null, property = null;
        String type = statement.getType().getString("name");
        for (Field field : getStatementAttributeFields()) {
            key = field.getName();
            try {
                if (statement.has(field) && field.getSecurityAttr() != null && field.getSecurityAttr().optString("type").equals("JSONArray") && (field.getType() == null || !field.getType().equals("criteria"))) {
                    Object value = statement.get(field);
                    // Accepts the value either already parsed or as JSON text. Text that is not a
                    // JSON array throws, and the outer handler below turns that into a
                    // malformed-attribute error for this key.
                    JSONArray jsonValues = (value instanceof JSONArray) ? (JSONArray) value : new JSONArray((String) value);
                    for (int j = 0; j < jsonValues.length(); j++) {
                        if (!(jsonValues.opt(j) instanceof String)) {
                            JSONObject jsonValue = jsonValues.getJSONObject(j);
                            // Removal waits until the key loop ends, so the object is not changed
                            // while its keys are being iterated.
                            List<String> propsToRemove = new ArrayList<>();
                            Iterator keys = jsonValue.keys();
                            while (keys.hasNext()) {
                                property = (String) keys.next();
                                try {
                                    if (!jsonArrayAttributePropertyExists(type, key, property)) {
                                        propsToRemove.add(property);
                                    } else if (jsonValue.opt(property) instanceof JSONObject) {
                                        Iterator subKeys = jsonValue.optJSONObject(property).keys();
                                        while (subKeys.hasNext()) {
                                            String subProp = (String) subKeys.next();
                                            if (!jsonArrayAttributePropertyExists(type, key, property + "." + subProp)) {
                                                propsToRemove.add(property + "." + subProp);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    LOGGER.log(Level.SEVERE, "Exception while unnecessary JSONArray statement attribute elements: {0}.{1}", new Object[] {key, property});
                                    // Reports the failing property as key.property, for example
                                    // statuses.name, so the caller can tell which element property
                                    // was rejected.
                                    throw new SDPAPIException("sdp.admin.workflow.statement.malformedattributevalue", new Object[] {key + "." + property, type}, 4001, key);
                                }
                            }
                            for (String prop : propsToRemove) {
                                if (prop.contains(".")) {
                                    // Splitting on the dot gives the parent property and the
                                    // nested property. Only one level exists, because the scan
                                    // above descends only one level.
                                    String[] strings = prop.split("\\.");
                                    jsonValue.optJSONObject(strings[0]).remove(strings[1]);
                                } else {
                                    jsonValue.remove(prop);
                                }
                            }
                        }
                    }
                    statement.put(key, jsonValues);
                }
            } catch (SDPAPIException ex) {
                throw ex;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while unnecessary JSONArray statement attribute elements: {0}", new Object[] {key});
                throw new SDPAPIException("sdp.admin.workflow.statement.malformedattributevalue", new Object[] {key, type}, 4001, key);
            }
        }
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while unnecessary JSONArray statement attribute elements");
            throw ex;
        }
    }

    /**
     * Entry point for a single statement. Checks run in a fixed order: type-based preprocessing
     * for known types, the module check of each attribute field, the action checks, the module's
     * field-reference checks, and last the VALIDATED flag. The statement must already carry its
     * module, which validateAndPreprocessWorkflow sets. Exceptions other than SDPAPIException are
     * logged and replaced by a generic SDPAPIException.
     */
    public final void validateAndPreprocessStatement(StatementBean statement) throws SDPAPIException {
        try {
            // Makes repeated calls cheap. A statement validated during a workflow save is not
            // checked again when saved on its own.
            if (statement.optBoolean(VALIDATED)) {
                return;
            }
            String type = statement.getType().getString("name");
            if (statementTypeExists(type)) {
                removeDerivedAttributes(statement);
                checkInvalidAttributeKeys(statement);
                checkMandatoryAttributes(statement);
                removeUnnecessaryJSONArrayAttributeElements(statement);
            }
            for (Field attr : getStatementAttributeFields()) {
                this.validateStatementAttribute(attr.getName(), statement);
            }
            // An absent or null action skips all action checks, and so does an action id that
            // finds no record.
            if (!statement.isNull("action")) {
                Long actionId = statement.getEntityBeanObject("action").getId();
                EntityBeanObject action = SDPAPIUtil.getEntityBeanObject("workflow_action", actionId);
                if (action != null) {
                    // The action must belong to the same module as the statement.
                    if (!statement.getModule().getId().equals(action.getEntityBeanObject("module").getId())) {
                        throw new SDPAPIException(4001, "statement");
                    } else {
                        // An inactive action is rejected only for Notification and FieldUpdate
                        // statements. Other types may reference it.
                        if (!action.optBoolean("is_active")) {
                            if (WorkflowUtil.STATEMENT_NOTIFICATION.equals(type)) {
                                throw new SDPAPIException("sdp.admin.workflow.validation.notificationdisabled", action.optString("name"), 4001, "statement");
                            } else if (WorkflowUtil.STATEMENT_FIELDUPDATE.equals(type)) {
                                throw new SDPAPIException("sdp.admin.workflow.validation.fieldupdatedisabled", action.optString("name"), 4001, "statement");
                            }
                        }
                        // A FieldUpdate action with a missing or empty field_update list has
                        // nothing to apply, so it is rejected even when active.
                        if (WorkflowUtil.STATEMENT_FIELDUPDATE.equals(type) && (action.isNull("field_update") || action.optJSONArray("field_update").length() == 0)) {
                            throw new SDPAPIException("sdp.admin.action.fupdate.nofields", action.optString("name"), 4001, "statement");
                        }
                    }
                }
            }

            this.validateStatementForModule(statement);

            // Set only after every check has passed, so a statement that failed is checked in full
            // on the next call.
            statement.put(VALIDATED, true);
        } catch (SDPAPIException apiex) {
            LOGGER.log(Level.SEVERE, "Exception while validating workflow.");
            throw apiex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating statement.");
            ex.printStackTrace();
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Default does nothing. It runs last in workflow validation, after the path checks.
     */
    protected void validateWorkflowForModule(WorkflowBean workflow) throws Exception {}

    /**
     * Receives the statement list already validated and cached by getStatements, so a connector
     * can be checked against its source and target statements.
     */
    public abstract void validateAndPreprocessConnector(ConnectorBean connector, List<StatementBean> statements) throws Exception;

    /**
     * Runs three kinds of checks. First, pairs of connectors are compared, and any connector equal
     * to another in source statement, source port, target statement and target port fails. Second,
     * a forward walk from the start node must reach an end node and every statement. Third, a
     * backward walk from the end node must also reach every statement. getNext and
     * getPrevStatements return the bean objects held in statements, so the sets below compare
     * those shared objects.
     */
    private void validateWorkflowPaths(WorkflowBean workflow) throws Exception {
        List<StatementBean> statements = getStatements(workflow);
        StatementBean startNode = getStartNode(workflow);
        StatementBean endNode = getEndNode(workflow);

        JSONArray connectors = workflow.getJSONArray(TRANSIENT_CONNECTORS);
        for (int c1Index = 0; c1Index < connectors.length(); c1Index++) {
            // Each index compares itself only with the connectors after it, so every pair is
            // checked once. Five connectors give ten comparisons.
            ConnectorBean c1 = (ConnectorBean) EntityBeanObject.getNewBeanObject(Entity.getByName("connector"), connectors.getJSONObject(c1Index));
            //checking duplicate
            for (int c2Index = c1Index + 1; c2Index < connectors.length(); c2Index++) {
                ConnectorBean c2 = (ConnectorBean) EntityBeanObject.getNewBeanObject(Entity.getByName("connector"), connectors.getJSONObject(c2Index));
                if (getSourceStatement(c1, statements).getKey().equals(c2.getSourceStatement().getKey())
                        && getSourcePort(c1).equals(getSourcePort(c2))
                        && getTargetStatement(c1, statements).getKey().equals(getTargetStatement(c2, statements).getKey())
                        && getTargetPort(c1).equals(getTargetPort(c2))) {
                    throw new SDPAPIException(4008, "connectors");
                }
            }
            //Checking loop (a to a)
            if (getSourceStatement(c1, statements).getKey().equals(getTargetStatement(c1, statements).getKey()) && !getSourceStatement(c1, statements).getType().getString("name").equals(WorkflowUtil.STATEMENT_STAGE)) {
                throw new SDPAPIException("sdp.admin.workflow.validation.loop", 4001, "connectors");
            }
        }
        // Forward breadth-first walk. Each pass collects the successors of the current level,
        // marks that level as visited and drops already visited successors, so cycles end the
        // loop. The start node is marked first, so connectors pointing back to it are not
        // followed.
        boolean hasStartToEndPath = false;
        Set<StatementBean> traversed = new HashSet<>();
        Set<StatementBean> toBeTraversed = new HashSet<>();
        Set<StatementBean> children;
        traversed.add(startNode);
        toBeTraversed.addAll(getNextStatements(startNode, statements)); // Start with first statements
        
        while (!toBeTraversed.isEmpty()) {
            children = new HashSet<>(); // Collect next statements of toBeTraversed
            
            for (StatementBean statement : toBeTraversed) {
                if (isEndNode(statement)) {
                    hasStartToEndPath = true; // Reached end node (found start to end path)
                }
                children.addAll(getNextStatements(statement, statements));
            }
            
            traversed.addAll(toBeTraversed);// Traversed statements marked
            children.removeAll(traversed); // Remove marked statements from non-traversed
            toBeTraversed = children;
        }
        // Example: S→A→E plus S→B, where B has no outgoing connector. The forward walk visits S,
        // A, B and E (4 of 4) and reaches an end node, so it passes. The backward walk from E
        // reaches A and then S, 3 of 4, so B fails the dead-end check below.
        if (!hasStartToEndPath) {
            throw new SDPAPIException("sdp.admin.workflow.validation.nostarttoendpath", 4001);
        } else if (statements.size() > traversed.size()) {
            // Some statements were unreachable
            throw new SDPAPIException("sdp.admin.workflow.validation.unreachableflow", 4001);
        }
        // Backward walk over incoming connectors from the end node. It finds statements from which
        // the end node cannot be reached.
        Set<StatementBean> traversedBack = new HashSet<>();
        Set<StatementBean> toBeTraversedBack = new HashSet<>();
        Set<StatementBean> parents;
        // The first level holds both the end node and its direct predecessors.
        toBeTraversedBack.add(endNode);
        toBeTraversedBack.addAll(getPrevStatements(endNode, statements)); // Start with end node

        while (!toBeTraversedBack.isEmpty()) {
            parents = new HashSet<>(); // Collect previous statements of this level
            for (StatementBean statement : toBeTraversedBack) {
                parents.addAll(getPrevStatements(statement, statements));
            }
            traversedBack.addAll(toBeTraversedBack); // Current level traversed marked
            parents.removeAll(traversedBack); // Remove marked statements from parents
            toBeTraversedBack = parents;
        }
        if (statements.size() > traversedBack.size()) {
            // Reverse traversal must be able to reach all the statements
            throw new SDPAPIException("sdp.admin.workflow.validation.deadend", 4001);
        }
    }

    /**
     * Validation of a whole workflow. The module is copied onto each statement first, because
     * statement checks and module hooks read statement.getModule(). Connectors are validated
     * against the built statement list. Start and end nodes must exist before
     * validateWorkflowPaths, because its walks begin there. Any exception other than
     * SDPAPIException is replaced by a generic SDPAPIException.
     */
    public final void validateAndPreprocessWorkflow(WorkflowBean workflow) throws SDPAPIException {
        try {
            // Builds and caches the beans, and replaces the JSON elements with them, so every
            // later step works on the same objects.
            List<StatementBean> statements = getStatements(workflow);
            for (StatementBean statement : statements) {
                statement.put("module", workflow.getEntityBeanObject("module"));
                validateAndPreprocessStatement(statement);
            }
            List<ConnectorBean> connectors = getConnectors(workflow);
            for (ConnectorBean connector : connectors) {
                validateAndPreprocessConnector(connector, statements);
            }
            StatementBean startNode = getStartNode(workflow);
            StatementBean endNode = getEndNode(workflow);
            if (startNode == null || endNode == null) {
                throw new SDPAPIException("sdp.admin.workflow.validation.missingstartend", 4001, "statements");
            }
            // The start node may have no incoming connectors and the end node no outgoing ones.
            // Either would break the walks in validateWorkflowPaths.
            if (!getIncomingConnectors(startNode).isEmpty() || !getOutgoingConnectors(endNode).isEmpty()) {
                throw new SDPAPIException("sdp.admin.workflow.validation.missingconnector", 4001, "statements");
            }
            validateWorkflowPaths(workflow);
            validateWorkflowForModule(workflow);

            // The flag is set only when path validation and module validation have both succeeded.
            workflow.put(VALIDATED, true);
        } catch (SDPAPIException apiex) {
            LOGGER.log(Level.SEVERE, "Exception while validating workflow.");
            throw apiex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating workflow.");
            ex.printStackTrace();
            throw new SDPAPIException(4004);
        }
    }

    public abstract Object getTransformedStatementAttributeValue(String key, StatementBean entityJSON) throws Exception;

    /**
     * Default returns the stored value unchanged. addAttributesToDO and addAttributesToDOForEdit
     * call this when writing statement attribute rows.
     */
    public Object getUntransformedStatementAttributeValue(String key, StatementBean entityJSON) throws Exception {
        return entityJSON.get(key);
    }

    public abstract void getTransformedStatement(StatementBean statement) throws Exception;

    /**
     * The default port mappings return the port as given. Modules override them to convert between
     * stored and exposed port names.
     */
    public String getTransformedConnectorSourcePort(StatementBean sourceStmt, String sourcePort) {
        return sourcePort;
    }
    
    public String getTransformedConnectorTargetPort(StatementBean targetStmt, String targetPort) {
        return targetPort;
    }

    public String getUntransformedConnectorSourcePort(StatementBean sourceStmt, String sourcePort) throws Exception {
        return sourcePort;
    }
    
    public String getUntransformedConnectorTargetPort(StatementBean targetStmt, String targetPort) throws Exception{
        return targetPort;
    }

    public abstract void handleStatusDelete(Long stageId, String stageName, Long statusId, String statusName, boolean isDeleteSuccess) throws Exception;

    /**
     * Passes the deletion to each workflow module's helper, so a deleted field value is handled in
     * change and release workflows alike.
     */
    public static void handleFieldValueDelete(String fieldEntity, Long valueId, String valueName, boolean isDeleteSuccess) throws Exception {
        for (String module : WORKFLOW_MODULES) {
            WorkflowUtil util = getInstance(module);
            if (util != null) {
                util.handleFieldValueDeleteInModule(fieldEntity, valueId, valueName, isDeleteSuccess);
            }
        }
    }

    protected abstract void handleFieldValueDeleteInModule(String fieldEntity, Long valueId, String valueName, boolean isDeleteSuccess) throws Exception;

    public abstract void handleUDFValueDelete(Long udfId, String value, String reason) throws Exception;

    public abstract void handleUDFDelete(Long udfId, String reason) throws Exception;

    /**
     * Deletes each statement listed in the action's statements array, with a localized reason
     * naming the action. When isDeleteSuccess is false, deleteStatement only invalidates the
     * workflows that own the statements' connectors and deletes nothing.
     */
    public static void handleActionDelete(EntityBeanObject action, boolean isDeleteSuccess) throws Exception {
        JSONArray statements = action.optJSONArray("statements");
        if (statements != null) {
            String reason = SDResourceBundle.getI18nMsg("sdp.workflow.history.description.actiondelete", new Object[]{action.optString("name")});
            for (int i = 0; i < statements.length(); i++) {
                Long statementId = ((EntityBeanObject) statements.getJSONObject(i)).getId();
                deleteStatement(statementId, reason, isDeleteSuccess);
            }
        }
    }

    public abstract EntityBeanObject getStageDetails(Long stageId, boolean includeInactive) throws Exception;

    public abstract EntityBeanObject getStageDetailsByInternalName(String internalName, boolean includeInactive) throws Exception;

    public abstract EntityBeanObject getStatusDetails(Long statusId, boolean includeInactive) throws Exception;

    public abstract EntityBeanObject getRoleDetails(Long roleId) throws Exception;

    /**
     * Finds statement_attribute records with key attr and value attrValue, loads each statement,
     * and deletes the ones of this helper's module and the given type. Lookup and delete failures
     * are logged per record and the loop goes on, so one bad statement does not stop the rest. A
     * statement with several matching records is handled once per record.
     */
    protected void deleteStatements(String statementType, String attr, Object attrValue, String reason, boolean isDeleteSuccess) throws Exception {
        JSONObject crit = RuleParser.getCriteriaObject("key", attr, 0).put("children",
                new JSONArray().put(RuleParser.getCriteriaObject("value", attrValue, 0).put("logical_operator", "and")));
        JSONArray attrs = WorkflowSDPODAPIUtil.getList("statement_attribute", crit);
        if (attrs != null) {
            for (int i = 0; i < attrs.length(); i++) {
                try {
                    Long statementId = attrs.getJSONObject(i).getJSONObject("statement").getLong("id");
                    StatementBean statement = getStatementDetails(statementId);
                    if (statement.getModule().getString("name").equalsIgnoreCase(entityName) && statement.getType().getString("name").equals(statementType)) {
                        deleteStatement(statementId, reason, isDeleteSuccess);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Delete {0} module {1} statement with attribute ({2}:{3}) failed:", new Object[]{this.entityName, statementType, attr, attrValue});
                    LOGGER.log(Level.SEVERE, "Exception :: ", ex);
                }
            }
        }
    }

    /**
     * Removes only the first element whose "id" text equals id, and reports whether anything was
     * removed. Elements must be objects with an id readable by getString.
     */
    public boolean removeIdFromJSONArray(JSONArray array, String id) {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString("id").equals(id)) {
                array.remove(i);
                return true;
            }
        }
        return false;
    }

    // options: SourceStatement => Switch => options (uid)
    protected void deleteStatementOptions(String statementType, String filterAttr, String filterValue, String optionsAttr, String optionValue, String reason, boolean isDeleteSuccess) throws Exception {
        JSONObject crit = RuleParser.getCriteriaObject("key", optionsAttr, 0).put("children",
                new JSONArray().put(RuleParser.getCriteriaObject("value", optionValue, 12).put("logical_operator", "and")));
        JSONArray attrs = WorkflowSDPODAPIUtil.getList("statement_attribute", crit);
        if (attrs != null) {
            for (int i = 0; i < attrs.length(); i++) {
                try {
                    Long statementId = attrs.getJSONObject(i).getJSONObject("statement").getLong("id");
                    StatementBean statement = getStatementDetails(statementId);
                    boolean correctModule = (this.entityName == null)
                            || statement.getModule().getString("name").equalsIgnoreCase(entityName);
                    boolean correctStatement = statement.getType().getString("name").equals(statementType)
                            && statement.has(filterAttr) && statement.opt(filterAttr).equals(filterValue);
                    if (correctModule && correctStatement && statement.has(optionsAttr)) {
                        // This mutates the option array on the loaded bean, so the update below
                        // saves the list without the removed option.
                        boolean removed = removeIdFromJSONArray(statement.optJSONArray(optionsAttr), optionValue);
                        if (removed) {
                            if (statement.optJSONArray(optionsAttr).length() <= 0){
                                // A statement left with no options has no branches, so it is
                                // deleted instead of updated.
                                deleteStatement(statement.getId(), reason, isDeleteSuccess);
                            } else {
                                updateStatementForOptionDelete(statement, reason, isDeleteSuccess);
                            }
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Delete {0} {1} from {2}-statements failed", new Object[]{optionsAttr, optionValue, statementType});
                    LOGGER.log(Level.SEVERE, "Exception occurred", ex);
                }
            }
        }
    }

    /**
     * A StartEndNode statement is a start node only when is_start_node is present and true.
     * isEndNode covers every other StartEndNode, so each such statement is exactly one of the two.
     */
    public static boolean isStartNode(StatementBean statement) {
        return statement.getType().getString("name").equals(STATEMENT_STARTENDNODE)
                && statement.has("is_start_node") && statement.optBoolean("is_start_node");
    }

    public static boolean isEndNode(StatementBean statement) {
        return statement.getType().getString("name").equals(STATEMENT_STARTENDNODE)
                && (!statement.has("is_start_node") || !statement.optBoolean("is_start_node"));
    }

    /**
     * Builds the StatementBean list once per workflow bean and keeps it as a transient value.
     * Later calls return the cached list and ignore changes to the JSON. Each JSON element is
     * replaced in place by its bean, so the workflow JSON and the list share objects. Connector
     * lists come from the raw "connectors" array, which must be present.
     */
    public static List<StatementBean> getStatements(WorkflowBean workflow) throws Exception {
        List<StatementBean> statements = (List<StatementBean>) workflow.getTransientValue(TRANSIENT_STATEMENTS);
        if (statements == null) {
            // A saved workflow without a statements value was loaded only in part, so it is marked
            // partial.
            if (workflow.isNull("statements") && !workflow.isNull("id")) {
                workflow.setPartialObject(true);
            }
            JSONArray statementsJSON = (JSONArray) workflow.opt("statements");
            JSONArray connectorsJSON = workflow.getJSONArray(TRANSIENT_CONNECTORS);
            statements = new ArrayList<>();
            for (int stmtIndex = 0; stmtIndex < statementsJSON.length(); stmtIndex++) {
                JSONObject statementJSON = statementsJSON.getJSONObject(stmtIndex);
                StatementBean statement = createStatement(statementJSON, connectorsJSON);
                statements.add(statement);
                statementsJSON.put(stmtIndex, statement);
            }
            workflow.setTransientValue(TRANSIENT_STATEMENTS, statements);
        }
        return statements;
    }

    /**
     * Builds and caches ConnectorBeans once, replacing the JSON elements in place like
     * getStatements. A workflow with a null connectors value is marked partial.
     */
    public static List<ConnectorBean> getConnectors(WorkflowBean workflow) throws Exception {
        List<ConnectorBean> connectors = (List<ConnectorBean>) workflow.getTransientValue(TRANSIENT_CONNECTORS);
        if (connectors == null) {
            connectors = new ArrayList<>();
            if (workflow.isNull("connectors")) {
                workflow.setPartialObject(true);
            }
            JSONArray connectorsJSON = workflow.optJSONArray("connectors");
            for (int stmtIndex = 0; stmtIndex < connectorsJSON.length(); stmtIndex++) {
                JSONObject connectorJSON = connectorsJSON.getJSONObject(stmtIndex);
                ConnectorBean connctor = (ConnectorBean) EntityBeanObject.getNewBeanObject(Entity.getByName("connector"), connectorJSON);
                        connectors.add(connctor);
                connectorsJSON.put(stmtIndex, connctor);
            }
            workflow.setTransientValue(TRANSIENT_CONNECTORS, connectors);
        }
        return connectors;
    }

    /**
     * Lists workflows with is_default true and the given module id, and returns the first match as
     * a WorkflowBean, or null when there is none. Lookup errors are logged and replaced by a
     * generic SDPAPIException.
     */
    public static WorkflowBean getDefaultWorkflow(Long moduleId) throws SDPAPIException {
        try {
            JSONObject crit = RuleParser.getCriteriaObject("is_default", true, 0).put("children",
                    new JSONArray().put(RuleParser.getCriteriaObject("module.id", moduleId, 0).put("logical_operator", "and")));
            JSONArray workflows = WorkflowSDPODAPIUtil.getList("workflow", crit);
            if (workflows != null && workflows.length() > 0) {
                return (WorkflowBean) EntityBeanObject.getNewBeanObject(Entity.getByName("workflow"), workflows.getJSONObject(0));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting default workflow");
            throw new SDPAPIException(4004);
        }
        return null;
    }

    public static WorkflowBean getWorkflow(Long workflowId) throws Exception {
        return (WorkflowBean) SDPAPIUtil.getEntityBeanObject("workflow", workflowId);
    }

    /**
     * Builds a light workflow bean from the cached base details, holding the id as text plus name,
     * type, validated and allowed_stages_config. workflowId must be a key in the cached map.
     */
    public static EntityBeanObject getPartialDataFromCache(Long workflowId) throws Exception {
        EntityBeanObject wfObjectFromCache = getWorkflowBaseDetailsFromCache().get(workflowId);
        EntityBeanObject wfObject = EntityBeanObject.getNewBeanObject(Entity.getByName("workflow"));
        wfObject.putOpt("id", workflowId.toString());
        wfObject.putOpt("name", wfObjectFromCache.get("name"));
        wfObject.putOpt("type", wfObjectFromCache.get("type"));
        wfObject.putOpt(VALIDATED, wfObjectFromCache.get(VALIDATED));
        wfObject.putOpt(ALLOWED_STAGES_CONFIG, wfObjectFromCache.get(ALLOWED_STAGES_CONFIG));
        return wfObject;
    }

    /**
     * On a cache miss, reads the listed columns of every Workflow row in a single query and keeps
     * a map from workflow id to a light bean under WORKFLOW_BEAN_MAP, registered against the
     * Workflow table. Deleted workflows are included, flagged through inactive. An empty table
     * still caches an empty map, so the query is not repeated.
     */
    public static HashMap<Long, EntityBeanObject> getWorkflowBaseDetailsFromCache() throws Exception {
        HashMap<Long, EntityBeanObject> wfMap = (HashMap<Long, EntityBeanObject>) CacheUtil.getFromCache("WORKFLOW_BEAN_MAP");
        DataObject dataObject;
        if(wfMap == null) {
            wfMap = new HashMap<>();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Workflow"));
            selectQuery.addSelectColumn(Column.getColumn("Workflow", "WORKFLOWID"));
            selectQuery.addSelectColumn(Column.getColumn("Workflow", "WORKFLOWNAME"));
            selectQuery.addSelectColumn(Column.getColumn("Workflow", "TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("Workflow", "ISDEFAULT"));
            selectQuery.addSelectColumn(Column.getColumn("Workflow", "ISDELETED"));
            selectQuery.addSelectColumn(Column.getColumn("Workflow", "MODULEID"));
            selectQuery.addSelectColumn(Column.getColumn("Workflow", "ISVALIDATED"));
            selectQuery.addSelectColumn(Column.getColumn("Workflow", "ALLOWED_STAGES_CONFIG"));
            dataObject = DataAccessUtil.getInstance().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("Workflow");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    EntityBeanObject wfObject = EntityBeanObject.getNewBeanObject(Entity.getByName("workflow"));
                    wfObject.putOpt("id", row.get("WORKFLOWID"));
                    wfObject.putOpt("name", row.get("WORKFLOWNAME"));
                    wfObject.putOpt("type", row.get("TYPE"));
                    wfObject.putOpt("is_default", row.get("ISDEFAULT"));
                    wfObject.putOpt("inactive", row.get("ISDELETED"));
                    wfObject.putOpt(VALIDATED, row.get("ISVALIDATED"));
                    wfObject.putOpt(ALLOWED_STAGES_CONFIG, row.get("ALLOWED_STAGES_CONFIG"));
                    // The module is resolved through the cached workflow_module handler rather
                    // than a separate query per row.
                    wfObject.putOpt("module", ((CachedEntityHandler) Entity.getByName("workflow_module").getHandlerInstance()).getPartialData(row.getLong("MODULEID")));
                    wfMap.put((Long) row.get("WORKFLOWID"), wfObject);
                }
            }
            CacheUtil.addToCache("WORKFLOW_BEAN_MAP", wfMap, Collections.singletonList("Workflow"));
        }
        return wfMap;
    }

    /**
     * Calls the workflow update API with the invalidate operation and the reason. Failures are
     * logged and not thrown, so callers in delete chains carry on.
     */
    public static void invalidateWorkflow(Long workflowId, String reason) {
        try {
            JSONObject inputData = new JSONObject().put("reason", reason);
            SDPAPIUtil.invokeAPICall("workflow", workflowId, EntityOperation.UPDATE, inputData, null, "invalidate", false, null, true, null);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "workflow invalidation falied id:{0}", new Object[]{workflowId});
            LOGGER.log(Level.SEVERE, "Exception: ", ex);
        }
    }

    /**
     * The defaults for stages, statuses and fields are empty collections. Module helpers override
     * them.
     */
    public List<Long> getStages(WorkflowBean workflow) throws Exception {
        return new ArrayList<>();
    }

    public List<Long> getStatuses(WorkflowBean workflow, Long stageId) throws Exception {
        return new ArrayList<>();
    }

    public Set<String> getFields(WorkflowBean workflow) throws Exception {
        return new HashSet<>();
    }

    /**
     * Linear search by id. It returns null when nothing matches, and also for a null id, because
     * the resulting exception is caught.
     */
    public static StatementBean findCurrentStatement(Long currentStatementId, List<StatementBean> statements) {
        try {
            for (StatementBean statement : statements) {
                if (currentStatementId.equals(statement.getId())) {
                    return statement;
                }
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }

    public abstract Field getWorkflowInstanceField();

    /**
     * Per-thread single entry {workflowId, moduleName}. Only the most recent lookup is kept, and
     * it stays on the thread until a lookup for another id replaces it.
     */
    private static ThreadLocal<Object[]> workflowModule = new ThreadLocal<>();

    /**
     * A hit needs the same id as the stored entry. On a miss, the Workflow table is joined to
     * SDPOD_Entity on MODULEID = ID to read the module NAME, and the pair is stored. Calls for 7,
     * 7 and 9 query for 7, reuse that result, then query for 9.
     */
    public static String getWorkflowModuleFromThreadLocal(Long workflowId) throws Exception {
        Object[] module = workflowModule.get();
        if (module != null && java.util.Objects.equals(module[0], workflowId)) {
            return (String) module[1];
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("Workflow"));
        query.addJoin(new Join("Workflow", "SDPOD_Entity", new String[]{"MODULEID"}, new String[]{"ID"}, 2));
        query.addSelectColumn(Column.getColumn("Workflow", "WORKFLOWID"));
        query.addSelectColumn(Column.getColumn("Workflow", "MODULEID"));
        query.addSelectColumn(Column.getColumn("SDPOD_Entity", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Workflow", "WORKFLOWID"), workflowId, 0));
        DataObject wfDO = DataAccessUtil.getInstance().get(query);
        String moduleName = (String) wfDO.getFirstValue("SDPOD_Entity", "NAME");
        workflowModule.set(new Object[]{workflowId, moduleName});
        return moduleName;
    }

    /**
     * Uses the module already on the bean when present, otherwise looks it up by workflow id. Any
     * lookup failure yields null.
     */
    public static String getModule(WorkflowBean workflow) {
        EntityBeanObject module = null;
        if (workflow.has("module")) {
            module = workflow.getEntityBeanObject("module");
            return module.getString("name");
        }
        try {
            return getWorkflowModuleFromThreadLocal(workflow.getId());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the bean's id when present. Otherwise it scans the cached base details for a
     * workflow with the same module id and exact same name. The result is null when there is no
     * match, or when the bean has neither an id nor both a module and a name.
     */
    public static Long getWorkflowId(WorkflowBean workflow) throws Exception {
        if (workflow.has("id")) {
            return workflow.getId();
        } else if (workflow.has("module") && workflow.has("name")) {
            long moduleId = workflow.getEntityBeanObject("module").getId();
            String workflowName = workflow.getString("name");

            HashMap<Long, EntityBeanObject> workflowCache = getWorkflowBaseDetailsFromCache();
            for(Map.Entry<Long, EntityBeanObject> entry : workflowCache.entrySet()) {
                EntityBeanObject wf = entry.getValue();
                if(wf.getEntityBeanObject("module").getId() == moduleId && wf.getString("name").equals(workflowName)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Checks each criteria entry's "field" against field, and for fields starting with udf also
     * against the entry name with "udf_fields." removed, so udf_long1 matches
     * udf_fields.udf_long1. With value null, a field match is enough. Otherwise a value matches
     * either as the raw text or as the "id" of a value parsed as a JSON object. Errors are logged
     * per entry and the next entry is checked.
     */
    protected boolean criteriaHasField(JSONArray criteria, String field, String value) {
        for (int i = 0; i < criteria.length(); i++) {
            try {
                String fieldName = criteria.getJSONObject(i).get("field").toString();
                String udfFieldName = fieldName;
                if(field.startsWith("udf")) {
                    udfFieldName = udfFieldName.substring("udf_fields.".length());
                }
                if (field.equals(fieldName) || field.equals(udfFieldName)) {
                    if (value == null) {
                        return true;
                    }
                    // Value Check
                    JSONArray values = criteria.getJSONObject(i).getJSONArray("values");
                    for (int j = 0; j < values.length(); j++) {
                        // Checking string | UID
                        if (value.equals(values.opt(j).toString())) {
                            return true;
                        }
                        JSONObject valObj = null;
                        try {
                            valObj = new JSONObject(values.optString(j));
                        } catch (JSONException ex) {
                        }
                        if (valObj != null && value.equals(valObj.optString("id").toString())) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while checking if criteria has field: {0}", e);
            }
        }
        return false;
    }

    /**
     * Collects the distinct workflows of statements that reference the field value, so each
     * workflow is invalidated once even when several of its statements match. value must be
     * non-null. Errors are printed and swallowed.
     */
    protected void invalidateWorkflowForField(String statementType, String fieldName, Long value, String reason) {
        try {
        Collection<StatementBean> statements = getStatementsWithFieldReference(statementType, false, fieldName, value.toString());
        Set<Long> workflows = new HashSet<>();
        for (StatementBean statement : statements) {
            workflows.add(statement.getWorkflow().getId());
        }
        for (Long workflowId : workflows) {
            invalidateWorkflow(workflowId, reason);
        }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * UDF form: the module hook receives isUDF true and the UDF id as text.
     */
    protected void invalidateWorkflowsForUDF(String statementType, Long udfId, String value, String reason) {
        try{
        Collection<StatementBean> statements = getStatementsWithFieldReference(statementType, true, udfId.toString(), value);
        Set<Long> workflows = new HashSet<>();
        for (StatementBean statement : statements) {
            workflows.add(statement.getWorkflow().getId());
        }
        for (Long workflowId : workflows) {
            invalidateWorkflow(workflowId, reason);
        }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Finds the first start node and caches it. When none exists nothing is cached, so the scan
     * runs again on each call and returns null.
     */
    public static StatementBean getStartNode(WorkflowBean workflow) throws Exception {
        if (workflow.getTransientValue(TRANSIENT_STARTNODE) == null) {
            for (StatementBean statement : getStatements(workflow)) {
                if (isStartNode(statement)) {
                    workflow.setTransientValue(TRANSIENT_STARTNODE, statement);
                    break;
                }
            }
        }
        return (StatementBean) workflow.getTransientValue(TRANSIENT_STARTNODE);
    }

    /**
     * Caches only the first end node found. The backward walk in validateWorkflowPaths starts from
     * this one, while the forward walk accepts any end node.
     */
    public static StatementBean getEndNode(WorkflowBean workflow) throws Exception {
        if (workflow.getTransientValue(TRANSIENT_ENDNODE) == null) {
            for (StatementBean statement : getStatements(workflow)) {
                if (isEndNode(statement)) {
                    workflow.setTransientValue(TRANSIENT_ENDNODE, statement);
                    break;
                }
            }
        }
        return (StatementBean) workflow.getTransientValue(TRANSIENT_ENDNODE);
    }

    /**
     * Handles the attach operation for one statement, whose id comes from the navigation parent.
     * The notification type name is built from the statement type: Approval gives
     * Approval_Statement_42, and Stage with status 7 gives Status_7_Stage_Statement_42, both
     * fitting NOTIFICATION_TEMPLATE_TYPE_FORMAT. Exceptions are recorded as failure messages in
     * the response rather than thrown.
     */
    public static APIResult attachNotificationContent(APIRequest apiRequest) throws Exception {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("statement_attribute");
        try {
            Long statementId = apiRequest.navigationInfo.getParentId();
            JSONObject inputData = apiRequest.inputData.getInputJSON().getJSONObject("statement");

            String statementType = inputData.getJSONObject("type").getString("name");
            // Only Stage notifications are per status, so status_id is read for Stage alone.
            Long statusId = statementType.equals(STATEMENT_STAGE) ? inputData.getLong("status_id") : null;
            String notificationType = getNotificationTemplateType(statementType, statusId) + "_" + statementId;

            SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));
            sq.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
            sq.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0));
            DataObject dobjNot = DataAccessUtil.getInstance().get(sq);
            Long notificationContentId = (Long) dobjNot.getFirstValue("NotificationContent", "NOTIFICATIONCONTENTID");

            if (STATEMENT_APPROVAL.equals(statementType)) {
                SelectQuery sqAttr = new SelectQueryImpl(Table.getTable("Statement_Attribute"));
                sqAttr.addSelectColumn(Column.getColumn("Statement_Attribute", "*"));
                Criteria critAttr = new Criteria(Column.getColumn("Statement_Attribute", "STATEMENTID"), statementId, 0);
                critAttr = critAttr.and(Column.getColumn("Statement_Attribute", "ATTRIBUTE_KEY"), "notification_content_id", 0);
                sqAttr.setCriteria(critAttr);
                DataObject dobjAttr = DataAccessUtil.getInstance().get(sqAttr);
                // An existing notification_content_id row is left unchanged. Only a missing one is
                // added.
                if (dobjAttr.isEmpty()) {
                    Row row = new Row("Statement_Attribute");
                    row.set("ATTRIBUTE_KEY", "notification_content_id");
                    row.set("ATTRIBUTE_VALUE", notificationContentId);
                    row.set("STATEMENTID", statementId);
                    dobjAttr.addRow(row);
                    DataAccessUtil.getInstance().add(dobjAttr);
                }
            } else if (STATEMENT_STAGE.equals(statementType)) {
                SelectQuery sqAttr = new SelectQueryImpl(Table.getTable("Statement_Attribute"));
                sqAttr.addSelectColumn(Column.getColumn("Statement_Attribute", "*"));
                Criteria critAttr = new Criteria(Column.getColumn("Statement_Attribute", "STATEMENTID"), statementId, 0);
                critAttr = critAttr.and(Column.getColumn("Statement_Attribute", "ATTRIBUTE_KEY"), "statuses", 0);
                sqAttr.setCriteria(critAttr);
                DataObject dobjAttr = DataAccessUtil.getInstance().get(sqAttr);
                // The statuses attribute is stored as JSON text. It is parsed, the matching status
                // gains notification_content_id, and the array is written back as text.
                Row row = dobjAttr.getFirstRow("Statement_Attribute");
                JSONArray statuses = new JSONArray((String) row.get("ATTRIBUTE_VALUE"));
                for (int i = 0; i < statuses.length(); i++) {
                    JSONObject status = statuses.getJSONObject(i);
                    // Only the first status with this id is updated.
                    if (statusId.equals(status.getLong("id"))) {
                        status.put("notification_content_id", notificationContentId);
                        break;
                    }
                }
                row.set("ATTRIBUTE_VALUE", statuses.toString());
                dobjAttr.updateRow(row);
                DataAccessUtil.getInstance().update(dobjAttr);
            }
        } catch (Exception ex) {
            em.addFailure(ex);
        } finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    /**
     * Queues attach sub-requests under the notification_template field for the statement in
     * apiRequest.entityId. Approval gets one. Stage gets one per status whose
     * override_notification is true, carrying that status id. Stage input must include a statuses
     * array.
     */
    public static void addAttachNotificationContentSubRequest(APIRequest apiRequest) throws Exception {
        JSONObject inputData = (JSONObject) apiRequest.inputData.getCurrentBeanObject();
        String statementType = inputData.getJSONObject("type").getString("name");
        Long statementId = apiRequest.entityId;
        Field fieldNotif = EntityFields.getFieldByName(Entity.getByName("statement"), "notification_template");
        if (statementType.equals(STATEMENT_APPROVAL)) {
            JSONObject inputJSONStmt = new JSONObject().put("type", new JSONObject().put("name", statementType));
            InputData inputDataStmt = new InputData(inputJSONStmt, Entity.getByName("statement"), statementId);
            APIRequest subrStmt = apiRequest.addSubRequest(fieldNotif, inputDataStmt, true);
            subrStmt.convenienceOperationName = OPERATION_ATTACH_NOTIFICATION_CONTENT;
        } else if (statementType.equals(STATEMENT_STAGE)) {
            JSONArray statuses = inputData.optJSONArray("statuses");
            for (int i = 0; i < statuses.length(); i++) {
                JSONObject status = statuses.getJSONObject(i);
                Long statusId = status.getLong("id");
                // optBoolean is false when the flag is absent, so such statuses get no
                // sub-request.
                Boolean overrideNotification = status.optBoolean("override_notification");
                if (overrideNotification) {
                    JSONObject inputJSONStmt = new JSONObject().put("type", new JSONObject().put("name", statementType)).put("status_id", statusId);
                    InputData inputDataStmt = new InputData(inputJSONStmt, Entity.getByName("statement"), statementId);
                    APIRequest subrStmt = apiRequest.addSubRequest(fieldNotif, inputDataStmt, true);
                    subrStmt.convenienceOperationName = OPERATION_ATTACH_NOTIFICATION_CONTENT;
                }
            }
        }
    }

    /**
     * Any lookup failure is printed and null is returned. Callers that chain calls need a
     * statement that exists.
     */
    public static StatementBean getStatementDetails(Long statementId) {
        try {
            return (StatementBean) SDPAPIUtil.getEntityBeanObject("statement", statementId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Handles the statement's connectors first. With isDeleteSuccess, they are deleted and history
     * is recorded before the statement itself is deleted. Otherwise only the connector pass runs,
     * which invalidates the owning workflows and deletes nothing. A failed statement delete is
     * logged, not thrown.
     */
    public static void deleteStatement(Long statementId, String reason, boolean isDeleteSuccess) throws Exception {
        deleteConnectorsForStatement(statementId, reason, isDeleteSuccess);
        if (isDeleteSuccess) {
            StatementBean statement = getStatementDetails(statementId);
            WorkflowBean workflow = statement.getWorkflow();
            if (workflow != null) {
                WorkflowUtil.addWorkflowHistoryForChildOperation(workflow.getId(), "statement", "statement_delete", reason, statement);
            }
            APIResult result = WorkflowSDPODAPIUtil.getAPIResultFormJSON(statementId, EntityOperation.DELETE, "statement", null, "/statements", false);
            if (result.er.getFinalStatus().equals(MessageType.FAILED)) {
                LOGGER.log(Level.SEVERE, "statement delete failed. (reason: {0})", new Object[]{reason});
            }
        }
    }

    /**
     * The text "null" or a null id matches elements whose id is JSON null. Other ids match on the
     * text of the element's id, so "5" matches {"id":5}. Each element must be an object with an id
     * key.
     */
    public static boolean jsonArrayHasId(JSONArray array, String id) {
        for (int i = 0; i < array.length(); i++) {
            if ((id == null || id.equals("null")) && array.optJSONObject(i).get("id") == JSONObject.NULL) {
                return true;
            } else if (array.optJSONObject(i).get("id") != JSONObject.NULL) {
                if (array.getJSONObject(i).optString("id").equals(id)) {
                    return true;
                }                
            }
        }
        return false;
    }

    /**
     * Compares the stored option list (statuses for Stage and Approval, options for Switch) with
     * the edited one. Connectors on the port of each stored option missing from the edit are
     * handled by deleteConnectorsForPort. Example: stored a, b, c and edited a, c handles the
     * connectors of port b.
     */
    public static void updateStatementForOptionDelete(StatementBean statement, String reason, boolean isDeleteSuccess) throws Exception {
        StatementBean oldStmtBean = getStatementDetails(statement.getId());
        String statementType = oldStmtBean.getType().getString("name");
        //Delete connectors of removed options
        EntityBeanObject workflow = oldStmtBean.getEntityBeanObject("workflow");
        int connectorsMatched = 0;
        if (workflow != null) {
            String optionsAttr = null;
            switch (statementType) {
                case WorkflowUtil.STATEMENT_STAGE:
                    optionsAttr = "statuses";
                    break;
                case WorkflowUtil.STATEMENT_SWITCH:
                    optionsAttr = "options";
                    break;
                case WorkflowUtil.STATEMENT_APPROVAL:
                    optionsAttr = "statuses";
                    break;
                default:
                    break;
            } 
            if (optionsAttr != null) {
                JSONArray oldAttrs = oldStmtBean.optJSONArray(optionsAttr);
                for(int attrIndex=0;attrIndex<oldAttrs.length();attrIndex++){
                    String id = oldAttrs.getJSONObject(attrIndex).getString("id");
                    if (!jsonArrayHasId(statement.getJSONArray(optionsAttr), id)) {
                        connectorsMatched += deleteConnectorsForPort(statement.getId(), id, reason, isDeleteSuccess);
                    }
                }                
            }
        } 
        // The save happens when deletion goes ahead, or when no connector used a removed port.
        // Otherwise the statement stays unchanged and its workflow has already been invalidated by
        // deleteConnectorsForPort.
        if (isDeleteSuccess || connectorsMatched == 0){
            // Marked as validated so the update skips validateAndPreprocessStatement on the partly
            // edited statement.
            statement.put(VALIDATED, true);
            // A new transaction is started only when none is active, so this update joins a
            // caller's transaction when one exists.
            boolean beginNewTxn = ((ResourcesUtil.getInstance()).getUserTransaction().getTransaction() == null);
            APIResult result = WorkflowSDPODAPIUtil.getAPIResultFormJSON(statement.getId(), EntityOperation.UPDATE, "statement", statement, "/statements", false, false, null, null, beginNewTxn);
            if (result.er.getFinalStatus().equals(MessageType.FAILED)) {
				throw new SDPAPIException(4004);
			} 
        }
        
    }
    
    /**
     * Lists statements by criteria and wraps each as a bean. Unlike getStatements(workflow), these
     * beans get no incoming or outgoing connector lists.
     */
    public static List<StatementBean> getStatements(JSONObject crit) throws Exception {
        List<StatementBean> statements = new ArrayList<>();
        JSONArray statementsJSON = WorkflowSDPODAPIUtil.getList("statement", crit);
        for (int i = 0; i < statementsJSON.length(); i++) {
            statements.add((StatementBean) StatementBean.getNewBeanObject(Entity.getByName("statement"),statementsJSON.getJSONObject(i)));
        }
        return statements;
    }

    /**
     * Like deleteStatements, but it collects matching statements of this module and type instead
     * of deleting them, with the value condition chosen by the caller. Records that fail are
     * logged and skipped.
     */
    protected Collection<StatementBean> getStatementsWithAttributeReference(String statementType, String key, Object value, int condition) throws Exception {
        Collection<StatementBean> statements = new HashSet<>();
        JSONObject crit = RuleParser.getCriteriaObject("key", key, 0).put("children",
            new JSONArray().put(RuleParser.getCriteriaObject("value", value, condition).put("logical_operator", "and")));
        JSONArray attrs = WorkflowSDPODAPIUtil.getList("statement_attribute", crit);
        if (attrs != null) {
            for (int i = 0; i < attrs.length(); i++) {
                try {
                    Long statementId = attrs.getJSONObject(i).getJSONObject("statement").getLong("id");
                    StatementBean statement = getStatementDetails(statementId);
                    if (statement.getModule().getString("name").equalsIgnoreCase(this.entityName) && statement.getType().getString("name").equals(statementType)) {
                        statements.add(statement);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Get {0} module {1} statement with attribute ({2}:{3}) failed", new Object[]{this.entityName, statementType, key, value});
                    LOGGER.log(Level.SEVERE, "Exception occurred: ", ex);
                }
            }
        }
        return statements;
    }

    protected abstract Collection<StatementBean> getStatementsWithFieldReference(String statementType, boolean isUDF, String fieldName, String fieldValue) throws Exception;

    /**
     * Wraps the JSON as a statement and fills its incoming and outgoing connector lists with
     * connectors whose target or source key equals the statement's key. Each call builds fresh
     * ConnectorBeans, so a connector between two statements appears as a separate bean in each
     * statement's list.
     */
    public static StatementBean createStatement(JSONObject inputData, JSONArray connectors) throws Exception {
        StatementBean statement = (StatementBean) EntityBeanObject.getNewBeanObject(Entity.getByName("statement"), inputData);
        statement.setTransientValue("incoming_connectors", new ArrayList<>());
        statement.setTransientValue("outgoing_connectors", new ArrayList<>());
        ConnectorBean connector;
        for (int connIndex = 0; connIndex < connectors.length(); connIndex++) {
            JSONObject connectorJSON = connectors.getJSONObject(connIndex);
            connector = (ConnectorBean) EntityBeanObject.getNewBeanObject(Entity.getByName("connector"), connectorJSON);
            connector.getTargetStatement().setPartialObject(true);
            if (connector.getTargetStatement() != null && connector.getTargetStatement().getKey().equals(statement.getKey())) {
                getIncomingConnectors(statement).add(connector);
            }
            connector.getSourceStatement().setPartialObject(true);
            if (connector.getSourceStatement() != null && connector.getSourceStatement().getKey().equals(statement.getKey())) {
                getOutgoingConnectors(statement).add(connector);
            }
        }
        return statement;
    }

    /**
     * createStatement sets these lists under the same literal strings, so the two must stay in
     * step.
     */
    private final static String TRANSIENT_INCOMING_CONNECTORS = "incoming_connectors";
    private final static String TRANSIENT_OUTGOING_CONNECTORS = "outgoing_connectors";

    /**
     * The list exists only on statements built by createStatement.
     */
    public static List<ConnectorBean> getIncomingConnectors(StatementBean statement) {
        return (List<ConnectorBean>) statement.getTransientValue(TRANSIENT_INCOMING_CONNECTORS);
    }

    public static List<ConnectorBean> getOutgoingConnectors(StatementBean statement) {
        return (List<ConnectorBean>) statement.getTransientValue(TRANSIENT_OUTGOING_CONNECTORS);
    }

    /**
     * Returns one entry per outgoing connector, resolved to the bean in allStatements. Two
     * connectors to one target give that target twice, and a target not in the list gives null.
     */
    public static List<StatementBean> getNextStatements(StatementBean statement, List<StatementBean> allStatements) throws Exception {
        List<StatementBean> nextStmts = new ArrayList<>();
        StatementBean nextStmt;
        for (ConnectorBean connector : getOutgoingConnectors(statement)) {
            nextStmt = getTargetStatement(connector, allStatements);
            nextStmts.add(nextStmt);
        }
        return nextStmts;
    }

    public static List<StatementBean> getPrevStatements(StatementBean statement, List<StatementBean> allStatements) throws Exception {
        List<StatementBean> prevStmts = new ArrayList<>();
        StatementBean prevStmt;
        for (ConnectorBean connector : getIncomingConnectors(statement)) {
            prevStmt = getSourceStatement(connector, allStatements);
            prevStmts.add(prevStmt);
        }
        return prevStmts;
    }

    /**
     * Returns the first outgoing connector whose port matches name, ignoring case, in plain or
     * output_ form. Failing that, it returns the first whose module-untransformed port equals name
     * exactly. Errors on one connector are logged at INFO and the search moves on.
     */
    public static ConnectorBean getOutgoingConnectorBySourcePort(StatementBean statement, String name) {
        for (ConnectorBean connector : getOutgoingConnectors(statement)) {
            try {
                //Supporting both plain and prefixed port names
                if (getSourcePort(connector).equalsIgnoreCase(name) || getSourcePort(connector).equalsIgnoreCase(OUTPUT_PORT_PREFIX + name)) {
                    return connector;
                }
                String port = getInstance(statement.getModule().getString("name")).getUntransformedConnectorSourcePort(statement, getSourcePort(connector));
                if (port != null && port.equals(name)) {
                    return connector;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "{0} exception ({1}) while getting outgoing workflow connector by source port. name: {2} statement id: {3}", new Object[]{ex.getClass(), ex.getMessage(), name, statement.getId()});
            }
        }
        return null;
    }

    /**
     * Matches by key against the given list, so the result is the shared bean and not the
     * connector's own copy. Any error yields null.
     */
    public static StatementBean getSourceStatement(ConnectorBean connector, List<StatementBean> statements) throws Exception {
        try {
            StatementBean source = connector.getSourceStatement();
            for (StatementBean statement : statements) {
                if (statement.getKey().equals(source.getKey())) {
                    return statement;
                }
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }

    public static StatementBean getTargetStatement(ConnectorBean connector, List<StatementBean> statements) throws Exception {
        try {
            StatementBean target = connector.getTargetStatement();
            for (StatementBean statement : statements) {
                if (statement.getKey().equals(target.getKey())) {
                    return statement;
                }
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }

    public static String getSourcePort(ConnectorBean connector) throws Exception {
        Object sourcePort = connector.opt(EntityFields.getFieldByName(Entity.getByName("connector"), "source_port"));
        return sourcePort == null ? null : (String) sourcePort;
    }

    /**
     * The module named must be one that getInstance resolves.
     */
    public static String getSourcePort(ConnectorBean connector, String module) throws Exception {
        return getInstance(module).getUntransformedConnectorSourcePort(connector.getSourceStatement(),getSourcePort(connector));
    }

    /**
     * A null source port is stored as the text "null", so getSourcePort then returns "null" and
     * not null. setTargetPort stores null as is.
     */
    public static void setSourcePort(ConnectorBean connector, String port) throws Exception {
        connector.put(EntityFields.getFieldByName(Entity.getByName("connector"), "source_port"), port == null ? "null" : port);
    }

    public static String getTargetPort(ConnectorBean connector) throws Exception {
        return (String) connector.opt(EntityFields.getFieldByName(Entity.getByName("connector"), "target_port"));
    }

    public static String getTargetPort(ConnectorBean connector, String module) throws Exception {
        return getInstance(module).getUntransformedConnectorTargetPort(connector.getTargetStatement(), getTargetPort(connector));
    }

    public static void setTargetPort(ConnectorBean connector, String port) throws Exception {
        connector.put(EntityFields.getFieldByName(Entity.getByName("connector"), "target_port"), port);
    }

    /**
     * Connectors are similar when their source and target statements share keys and their
     * module-untransformed ports are equal. A missing statement on either connector makes the
     * result false.
     */
    public static boolean areConnectorsSimilar(ConnectorBean c1, ConnectorBean c2, String module) throws Exception {
        StatementBean srcStmt1 = c1.getSourceStatement(), srcStmt2 = c2.getSourceStatement();
        StatementBean tgtStmt1 = c1.getTargetStatement(), tgtStmt2 = c2.getTargetStatement();
        return (srcStmt1 != null && srcStmt2 != null && srcStmt1.getKey().equals(srcStmt2.getKey()))
                && (getSourcePort(c1, module).equals(getSourcePort(c2, module))) && (tgtStmt1 != null && tgtStmt2 != null && tgtStmt1.getKey().equals(tgtStmt2.getKey()))
                && (getTargetPort(c1, module).equals(getTargetPort(c2, module)));
    }

    public static ConnectorBean getConnectorDetails(Long connectorId) throws Exception {
        return (ConnectorBean) SDPAPIUtil.getEntityBeanObject("connector", connectorId);
    }

    /**
     * The owning workflow is invalidated in every case. History and the actual delete happen only
     * when isDeleteSuccess is true. Delete failures are logged, not thrown.
     */
    public static void deleteConnector(Long connectorId, String reason, boolean isDeleteSuccess) throws Exception {
        ConnectorBean connector = getConnectorDetails(connectorId);
        WorkflowBean workflow = connector.getWorkflow();
        if (workflow != null) {
            WorkflowUtil.invalidateWorkflow(workflow.getId(), reason);
        }
        if (workflow != null && isDeleteSuccess) {
            WorkflowUtil.addWorkflowHistoryForChildOperation(workflow.getId(), "connector", "connector_delete", reason, connector);
            try {
                APIResult result = WorkflowSDPODAPIUtil.getAPIResultFormJSON(connectorId, EntityOperation.DELETE, "connector", null, "/connectors", false);
                if (result.er.getFinalStatus().equals(MessageType.FAILED)) {
                    LOGGER.log(Level.SEVERE, "Connector delete failed.");
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Connector delete failed.");
            }
        }
    }

    /**
     * Selects connectors whose source or target is the statement and handles each on its own, so
     * one failure does not stop the others. A null list from the lookup throws a generic
     * SDPAPIException.
     */
    public static void deleteConnectorsForStatement(Long statementId, String reason, boolean isDeleteSuccess) throws Exception {
        JSONObject crit = RuleParser.getCriteriaObject("source_statement.id", statementId, 0).put("children",
                new JSONArray().put(RuleParser.getCriteriaObject("target_statement.id", statementId, 0).put("logical_operator", "or")));
        JSONArray connectors = WorkflowSDPODAPIUtil.getList("connector", crit);
        if (connectors != null) {
            for (int i = 0; i < connectors.length(); i++) {
                Long connectorId = connectors.getJSONObject(i).getLong("id");
                try {
                    WorkflowUtil.deleteConnector(connectorId, reason, isDeleteSuccess);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "execption while deleting workflow connector", ex);
                }
            }
        }else {
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Criteria pair the statement with the port on the source side and on the target side, joined
     * by or. Returns the number of matching connectors. With isDeleteSuccess each is deleted;
     * otherwise the statement's workflow is invalidated once. The count lets
     * updateStatementForOptionDelete decide whether to save.
     */
    public static int deleteConnectorsForPort(Long statementId, String portId, String reason, boolean isDeleteSuccess) throws Exception {
        JSONObject crit = RuleParser.getCriteriaObject("source_statement.id", statementId, 0).put("children",
                        new JSONArray()
                        .put(RuleParser.getCriteriaObject("source_port", portId, 0).put("logical_operator", "and"))
                        .put(RuleParser.getCriteriaObject("target_statement.id", statementId, 0).put("logical_operator", "or")
                            .put("children", new JSONArray().put(RuleParser.getCriteriaObject("target_port", portId, 0).put("logical_operator", "and")))
                        )
                );
        JSONArray connectors = WorkflowSDPODAPIUtil.getList("connector", crit);
        if (connectors != null) {
            if(connectors.length() > 0) {
                if (isDeleteSuccess) {
                    for (int i = 0; i < connectors.length(); i++) {
                        Long connectorId = connectors.getJSONObject(i).getLong("id");
                        WorkflowUtil.deleteConnector(connectorId, reason, true);
                    }
                } else {
                    StatementBean statement = getStatementDetails(statementId);
                    WorkflowUtil.invalidateWorkflow(statement.getWorkflow().getId(), reason);
                }
            }
            return connectors.length();
        }else {
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Patterns for the names attachNotificationContent builds, that is getNotificationTemplateType
     * plus "_" and the statement id, such as Status_7_Stage_Statement_42.
     */
    public static final List<String> NOTIFICATION_TEMPLATE_TYPE_FORMAT = Arrays.asList(
            "Approval_Statement_\\d+", "Status_\\d+_Stage_Statement_\\d+"
    );

    public static String getNotificationTemplateType(String statementType) {
        return getNotificationTemplateType(statementType, null);
    }

    /**
     * Stage with a null parameter gives Status_null_Stage_Statement. Types other than Approval and
     * Stage give null.
     */
    public static String getNotificationTemplateType(String statementType, Long parameter) {
        if (statementType.equals(STATEMENT_APPROVAL)) {
            return "Approval_Statement";
        } else if (statementType.equals(STATEMENT_STAGE)) {
            return "Status_" + parameter + "_Stage_Statement";
        }
        return null;
    }

    /**
     * Turns the given workflow JSON, which is changed in place, into create input for a copy. It
     * drops ids, audit fields and the inactive, default and validated flags, takes the name from
     * copy_workflow.name, and strips ids and workflow references from statements and connectors.
     * Each connector must carry source.source_statement and target.target_statement objects.
     */
    public JSONObject getInputDataForDuplicateWorkflow(JSONObject workflow, JSONObject inputJSON) {
        for (String field : new String[]{"id", "created_time", "created_by", "inactive", "is_default", VALIDATED, "last_updated_time", "last_updated_by"}) {
            workflow.remove(field);
        }
        workflow.put("name", inputJSON.getJSONObject("copy_workflow").getString("name"));
        JSONArray statements = workflow.getJSONArray("statements");
        for (int stmtIndex = 0; stmtIndex < statements.length(); stmtIndex++) {
            statements.getJSONObject(stmtIndex).remove("id");
            statements.getJSONObject(stmtIndex).remove("workflow");
        }
        JSONArray connectors = workflow.getJSONArray("connectors");
        for (int connIndex = 0; connIndex < connectors.length(); connIndex++) {
            connectors.getJSONObject(connIndex).remove("id");
            connectors.getJSONObject(connIndex).remove("workflow");
            connectors.getJSONObject(connIndex).getJSONObject("source").getJSONObject("source_statement").remove("id");
            connectors.getJSONObject(connIndex).getJSONObject("target").getJSONObject("target_statement").remove("id");
        }
        return workflow;
    }

    /**
     * Default returns null. Modules override it to shape attribute values for history.
     */
    public JSONObject getTransformedAttributeForHistory(String statementType, JSONObject attribute) throws Exception {
        return null;
    }

    /**
     * Failures are logged and never thrown, so a history error does not stop the delete it
     * records.
     */
    public static void addWorkflowHistoryForChildOperation(Long workflowId, String childEntityName, String historyOperationName, String description, EntityBeanObject childObj) {
        try {
            ((WFHandler) EntityLocator.getEntityHandler(Entity.getByName("workflow"))).addHistoryForChildOperation(
                    workflowId,
                    Entity.getByName(childEntityName),
                    historyOperationName,
                    description,
                    childObj,
                    null);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Populating workflow history failed.", ex);
        }
    }

    /**
     * Static form, separate from the instance getStatuses(workflow, stageId). It collects status
     * ids from every Stage statement in statement order, keeping duplicates when one status
     * appears in several stages. Stage statements must carry a statuses array.
     */
    public static List<Long> getStatuses(WorkflowBean workflow) throws Exception {
        List<Long> statuses = new ArrayList<>();
        for (StatementBean statement : getStatements(workflow)) {
            if (statement.getType().getString("name").equals(WorkflowUtil.STATEMENT_STAGE)) {
                JSONArray statusesJSON = statement.optJSONArray("statuses");
                for (int i = 0; i < statusesJSON.length(); i++) {
                    statuses.add(statusesJSON.getJSONObject(i).getLong("id"));
                }
            }
        }
        return statuses;
    }

    /**
     * True only for the exact value ONLY_WF_STAGES. A missing setting gives an empty string from
     * optString, and so false.
     */
    public static boolean isOnlyWFStagesEnabled(WorkflowBean workflow) throws Exception {
        if(ONLY_WF_STAGES.equals(workflow.optString(ALLOWED_STAGES_CONFIG))) {
            return true;
        }
        return false;
    }    

    /**
     * Reads the setting from the entity's embedded workflow. When the value is missing or empty,
     * it falls back to the cached base details by workflow id. An entity without a workflow gives
     * false.
     */
    public boolean isWFDrivenStageEnabled(JSONObject entityJSON) throws Exception {
        if(entityJSON != null && entityJSON.optJSONObject("workflow") != null) {
            String allowedStagesConfig = entityJSON.getJSONObject("workflow").optString(ALLOWED_STAGES_CONFIG);
            if(allowedStagesConfig.isEmpty()) {
                JSONObject wfBean = getPartialDataFromCache(entityJSON.getJSONObject("workflow").getLong("id"));
                allowedStagesConfig = wfBean.getString(ALLOWED_STAGES_CONFIG);
            }
            return ONLY_WF_STAGES.equals(allowedStagesConfig);
        }
        return false;
    }

    /**
     * Picks the stage list path and entity for change or release, then makes one list call,
     * filtered by workflow when an id is given, and returns its "stage" array. No paging is done
     * here.
     */
    public JSONArray getStagesBasedonManageSettings(Long workflowId) throws Exception {
        Optional<Long> optionalWfId = Optional.ofNullable(workflowId);
        String path = null;
        String stageEntity = null;
        if ("change".equalsIgnoreCase(entityName)) {
            path = "/changes/stage";
            stageEntity = "change_stage";
        } else if ("release".equalsIgnoreCase(entityName)) {
            path = "/releases/stage";
            stageEntity = "release_stage";
        }
        JSONObject input_data = new JSONObject();
        if (optionalWfId.isPresent()) {
            input_data.put("workflow_id", optionalWfId.get());
        }
        URIParseResult uriParseResult = EntityLocator.getURIParseResult(path);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(stageEntity, input_data, uriParseResult.navigationInfo,
                path, uriParseResult.firstTokenInPath, null, Boolean.valueOf(false), Boolean.valueOf(false),
                uriParseResult.convenienceOperationName, uriParseResult.convenienceOperationParam, null,
                Boolean.valueOf(false));
        return apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("stage");
    }

    /**
     * Pages through the module's status list in blocks of 100 from start_index 1, advancing by the
     * row_count found in the request's list info until has_more_rows is false. For 230 statuses,
     * pages start at 1, 101 and 201. Results are gathered into one array.
     */
    public JSONArray getStatusBasedonManageSettings(Long workflowId) throws Exception {
        Optional<Long> optionalWfId = Optional.ofNullable(workflowId);
        String path = null;
        String statusEntity = null;
        if ("change".equalsIgnoreCase(entityName)) {
            path = "/changes/status";
            statusEntity = "change_status";
        } else if ("release".equalsIgnoreCase(entityName)) {
            path = "/releases/status";
            statusEntity = "release_status";
        }
        long startIndex = 1L;
        long row_count = 100L;

        JSONObject input_data = new JSONObject().put("list_info",
                new JSONObject().put("row_count", row_count).put("start_index", startIndex));
        if (optionalWfId.isPresent()) {
            input_data.put("workflow_id", optionalWfId.get());
        }
        URIParseResult uriParseResult = EntityLocator.getURIParseResult(path);
        APIRequest apiRequest;
        JSONArray statusData = new JSONArray();
        do {
            apiRequest = SDPAPIUtil.invokeListAPICall(statusEntity, input_data, uriParseResult.navigationInfo, path,
                    uriParseResult.firstTokenInPath, null, Boolean.valueOf(false), Boolean.valueOf(false),
                    uriParseResult.convenienceOperationName, uriParseResult.convenienceOperationParam, null,
                    Boolean.valueOf(false));
            statusData.putAll(apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("status"));
            startIndex += apiRequest.inputData.listInfoObj.getListInfo().getLong("row_count");
            JSONObject listInfo = input_data.getJSONObject("list_info");
            listInfo.put("start_index", startIndex);
        } while (apiRequest.inputData.listInfoObj.getListInfo().getBoolean("has_more_rows"));
        return statusData;
    }

    /**
     * An entity without a workflow passes null, which sends the stage list call without a workflow
     * filter.
     */
    public JSONArray getParticipatingStages(JSONObject entityObj) throws Exception {
        Long workflowID = null;
        JSONObject workflow = entityObj.optJSONObject("workflow");
        if (workflow != null) {
            workflowID = workflow.getLong("id");
        }
        return getStagesBasedonManageSettings(workflowID);
    }

    public boolean isStageParticipating(Long entityId, String stageName) throws Exception {
        return isStageParticipating(entityId, stageName, null);
    }

    /**
     * Compares stage internal names against the participating list.
     */
    public boolean isStageParticipating(Long entityId, String stageName, JSONObject change) throws Exception {
        Map<String, ArrayList> stageDetails = getParticipatingStagesDetailsAsMap(entityId, change);
        return stageDetails.get("internal_name").contains(stageName);
    }

    /**
     * Compares stage ids. Long values match through equals, so equal ids in different objects
     * still match.
     */
    public boolean isStageParticipating(Long entityId, Long stageId, JSONObject change) throws Exception {
        Map<String, ArrayList> stageDetails = getParticipatingStagesDetailsAsMap(entityId, change);
        return stageDetails.get("id").contains(stageId);
    }
    
    /**
     * Default does nothing. Module helpers override it.
     */
    public void performOperationOnImpactedSubentities(List<Long> changeIds, Map<String, ArrayList> stagesNotInWF) throws Exception{}

    /**
     * Returns two parallel lists, internal_name and id, of the stages that take part for the
     * entity's workflow. The map is cached on the current API request under a key holding the
     * entity id, for example StageParticipatingDetailsMap_42. The entity is taken from entityObj,
     * else from the request's parent, else fetched by id with only the id and workflow fields.
     */
    public Map<String, ArrayList> getParticipatingStagesDetailsAsMap(Long entityId, JSONObject entityObj)
            throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // When no id is given, it is taken from the entity object.
        entityId = entityId == null && entityObj != null ? (Long) entityObj.opt("id") : entityId;
        String transientKey = entityId == null ? "StageParticipatingDetailsMap"
                : "StageParticipatingDetailsMap_" + entityId.toString();
        Map<String, ArrayList> stages = new HashMap<>();
        Long accountId = AccountThreadLocal.getAccountId();
        try {
            // The account id is set to 0 for the lookups, and the finally block restores the
            // caller's value on every exit, including the early return of a cached map.
            AccountThreadLocal.setAccountId(0L);
            if (apiRequest != null && apiRequest.getTransientValue(transientKey) != null) {
                return (Map<String, ArrayList>) apiRequest.getTransientValue(transientKey);
            }
            if (entityObj == null) {
                if (apiRequest != null) {
                    if (entityName.equals("change")) {
                        entityObj = ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest, null, Boolean.TRUE);
                    } else if (entityName.equals("release")) {
                        entityObj = ReleaseUtil.getInstance().getParentReleaseObject(apiRequest);
                    }
                }
                if (entityObj == null) {
                    // Fetch the entity with only its id and workflow
                    if (entityName.equals("change")) {
                        List<String> fieldsReq = new ArrayList<>(Arrays.asList("id", "workflow"));
                        entityObj = ChangeODAPIUtil.getInstance()
                                .getFilteredChange(
                                    entityId, true, fieldsReq);
                    } else if (entityName.equals("release")) {
                        entityObj = ReleaseUtil.getInstance()
                                .getReleaseBeanWithReqFields(
                                        entityId, Arrays.asList("id", "workflow"));
                    }
                }
            }
            stages.put("internal_name", new ArrayList<>());
            stages.put("id", new ArrayList<>());
            JSONArray allowedStages;
            allowedStages = getParticipatingStages(entityObj);

            for (Object stage : allowedStages) {
                JSONObject stageJson = (JSONObject) stage;
                stages.get("internal_name").add(stageJson.getString("internal_name"));
                stages.get("id").add(stageJson.getLong("id"));
            }
            // Cached only after both lists are filled, so a failed lookup leaves no partial map
            // behind.
            if (apiRequest != null) {
                apiRequest.setTransientValue(transientKey, stages);
            }
        } finally {
            AccountThreadLocal.setAccountId(accountId);
        }
        return stages;
    }

    /**
     * When the job scheduler is running, queues a one-time WORKFLOW_JOB whose input JSON holds the
     * entity name and whose object store holds the workflow id and removed-stage map under
     * JOB_SCHEDULER_DATA. Otherwise performOperationWhenStageRemoved runs at once on the calling
     * thread.
     */
    public void scheduleJobOnRemovedStagesOperations(Long workflowId, Map<String, ArrayList> removedStages) throws Exception {
        if (JobScheduler.isJobSchedulerRunning()) {
            JSONObject jobInputJson = new JSONObject();
            JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
            jobInputJson.put("entity", entityName);
            HashMap<String, Object> data = new HashMap<>();
            data.put("workflow_id", workflowId);
            data.put(REMOVED_STAGES, removedStages);
            jobInputObjectStore.addObject("JOB_SCHEDULER_DATA", data);
            JobInput jobInput = new JobInput(jobInputJson);
            JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.WORKFLOW_JOB);
        } else {
            performOperationWhenStageRemoved(workflowId, removedStages);
        }
    }
    
    /**
     * Module-specific criteria for selecting the stages and statuses of a workflow, given either
     * as a bean or by id.
     */
    public abstract Criteria getWorkflowStageCriteria(WorkflowBean workflow) throws Exception;
    
    public abstract Criteria getWorkflowStageCriteriaByWorkflowID(Long workflowId) throws Exception;

    public abstract Criteria getWorkflowStatusCriteria(WorkflowBean workflow) throws Exception;
    
    public abstract Criteria getWorkflowStatusCriteriaByWorkflowID(Long workflowId) throws Exception;
    
    public abstract void performOperationWhenStageRemoved(Long workflowId, Map<String, ArrayList> removedStages) throws Exception;

    /**
     * Implemented by each module to report which stages used by the entity are not part of the
     * given workflow.
     */
    public abstract Map<String, ArrayList> getStagesNotInWorkflow(Long entityId, WorkflowBean workflow) throws Exception;

}
