/*
 * Supplies the change-module rules that the generic workflow logic in WorkflowUtil calls: which
 * attributes each statement type may carry, must carry or derives, how attributes and connectors
 * are checked, and how stored ids are shown as names and turned back into ids. Statements store
 * ids for stages, statuses, options and approval statuses, while the API shows ports such as
 * output_{name} and input_{name}. The getTransformed and getUntransformed pairs convert between
 * these two forms. Checks run per attribute, per connector and over the whole workflow. When
 * stages leave a workflow, affected open changes, their tasks, approvals and associations, and
 * change templates are found through the list API and cleaned or reset.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.I18NUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.util.ChangeAPIConstants;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.workflow.builder.ChangeWFProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends WorkflowUtil for the entity name given to the super constructor, which the inherited
 * entityName field holds. The UDF hooks getUDFAllowedValueId,
 * getTransformedConnectorSourcePortForUDF and getUntransformedConnectorSourcePortForUDF are
 * protected, so a subclass can change how UDF option values map to ids and ports. Several branches
 * also check whether entityName is release.
 */
public class ChangeWorkflowUtil extends WorkflowUtil {

    //singleton
    private static ChangeWorkflowUtil instance = null;
    
    /**
     * Binds the instance to the change entity. Only getInstance calls it.
     */
    private ChangeWorkflowUtil() {
        super("change");
    }

    /**
     * Lets a subclass apply the same rules to another entity name. entityName drives the Entity
     * lookups, the I18N field names and the release branches throughout.
     */
    protected ChangeWorkflowUtil(String entityName) {
        super(entityName);
    }

    /**
     * Synchronized so that concurrent first calls still build a single instance. The declared
     * return type is the base WorkflowUtil, so callers reach change behaviour through the
     * overrides.
     */
    public static synchronized WorkflowUtil getInstance()
    {
        if (ChangeWorkflowUtil.instance == null)
        {
            ChangeWorkflowUtil.instance = new ChangeWorkflowUtil();
        }
        return ChangeWorkflowUtil.instance;
    }

    /**
     * Delegates to ChangeUtil and passes the partial flag through unchanged.
     */
    @Override
    public EntityBeanObject getStageDetails(Long stageId, boolean partial) throws Exception{
        return ChangeUtil.getStageDetails(stageId, partial);
    }

    /**
     * Looks a stage up by its internal name. getFirstStageDetails and getLastStageDetails rely on
     * this with the names Submission and Close.
     */
    @Override
    public EntityBeanObject getStageDetailsByInternalName(String stageInternalName, boolean partial) throws Exception {
        return ChangeUtil.getStageDetails(stageInternalName, partial);
    }

    /**
     * Finds a status inside one stage by its internal name. validateWorkflowForModule uses this
     * overload to fetch the requested status of the first stage.
     */
    protected EntityBeanObject getStatusDetails(Long stageId, String stageInternalName, boolean partial) throws Exception{
        return ChangeUtil.getStatusDetails(stageId, stageInternalName, partial);
    }

    @Override
    public EntityBeanObject getStatusDetails(Long statusId, boolean partial) throws Exception{
        return ChangeUtil.getStatusDetails(statusId, partial);
    }

    /**
     * Resolves a status from its display name within one stage. This is how a port such as
     * input_{status name} or output_{status name} is turned back into a status id.
     */
    protected EntityBeanObject getStatusDetailsByDisplayName(Long stageId, String statusName) throws Exception{
         return ChangeUtil.getStatusDetailsByDisplayName(stageId, statusName);
    }

    @Override
    public EntityBeanObject getRoleDetails(Long roleId) throws Exception {
        return ChangeUtil.getChangeRoleDetails(roleId, false);
    }

    /**
     * The first stage is fixed to the internal name Submission and is fetched as a partial bean.
     */
    protected EntityBeanObject getFirstStageDetails() throws Exception {
        return getStageDetailsByInternalName("Submission", true);
    }

    /**
     * The last stage is fixed to the internal name Close. validateWorkflowForModule requires every
     * path into the end node to come from it.
     */
    protected EntityBeanObject getLastStageDetails() throws Exception {
        return getStageDetailsByInternalName("Close", true);
    }

    /**
     * Lists the allowed attribute keys per statement type. statementTypeExists and
     * isValidAttribute read only this map, so a type missing here is unknown and a key missing
     * from its list is reported as invalid.
     */
    private static final HashMap<String,List<String>> STATEMENT_ATTRIBUTE_FORMAT_MAP = new HashMap<String,List<String>>(){
        {
            put("Stage", Arrays.asList("position", "stage_id", "statuses"));
            put("Switch", Arrays.asList("position", "field", "options", "is_udf", "internal_name"));
            put("Notification", Arrays.asList("position"));
            put("Condition", Arrays.asList("position", "criteria"));
            put("Approval", Arrays.asList("position", "subject", "content", "notify_to", "approval_rule", "approval_rule_value", "notification_content_id"));
            put("StartEndNode", Arrays.asList("position","is_start_node"));
            put("FieldUpdate", Arrays.asList("position"));
        }
    };

    /**
     * Holds the keys that getMandatoryAttributeKeys reports as required, and each list is a subset
     * of the allowed keys. A Switch may omit is_udf and internal_name. An Approval may omit
     * content, approval_rule_value and notification_content_id. A StartEndNode may omit
     * is_start_node.
     */
    private static final HashMap<String,List<String>> MANDATORY_STATEMENT_ATTRIBUTE = new HashMap<String,List<String>>(){
        {
            put("Stage", Arrays.asList("position", "stage_id", "statuses"));
            put("Switch", Arrays.asList("position", "field", "options"));
            put("Notification", Arrays.asList("position"));
            put("Condition", Arrays.asList("position", "criteria"));
            put("Approval", Arrays.asList("position", "subject", "notify_to", "approval_rule"));
            put("StartEndNode", Arrays.asList("position"));
            put("FieldUpdate", Arrays.asList("position"));
        }
    };

    /**
     * Holds keys that getTransformedStatement computes rather than the client supplies. For a
     * Stage these are stage_index and stage_internal_name, for an Approval the fixed statuses, and
     * for a UDF Switch internal_name.
     */
    private static final HashMap<String,List<String>> DERIVED_STATEMENT_ATTRIBUTE = new HashMap<String,List<String>>(){
        {
            put("Stage", Arrays.asList("stage_index", "stage_internal_name"));
            put("Approval", Arrays.asList("statuses"));
            put("Switch", Arrays.asList("internal_name"));
        }
    };

    /**
     * Lists the properties allowed inside JSON array attributes, keyed first by statement type and
     * then by attribute. Entries such as notify_to.users are compared here as whole strings, with
     * no splitting on the dot.
     */
    private static final HashMap<String,HashMap<String,List<String>>> JSON_ARRAY_STATEMENT_ATTRIBUTE = new HashMap<String,HashMap<String,List<String>>>(){
        {
            put("Stage", new HashMap<String,List<String>>(){{
                put("statuses", Arrays.asList("id","override_notification","notification_content_id","notify_to","notify_to.xpaths","notify_to.users","subject","content"));
            }});
            put("Switch", new HashMap<String,List<String>>(){{
                put("options", Arrays.asList("id"));
            }});
            put("Approval", new HashMap<String,List<String>>(){{
                put("statuses", Arrays.asList("id"));
            }});
        }
    };

    @Override
    protected boolean statementTypeExists(String statementType)
    {
        return STATEMENT_ATTRIBUTE_FORMAT_MAP.containsKey(statementType);
    }

    /**
     * Returns false both for an unknown type and for a key outside that type's list. The
     * containsKey guard keeps contains from being called on a null list.
     */
    @Override
    protected Boolean isValidAttribute(String statementType, String attribute)
    {
        return STATEMENT_ATTRIBUTE_FORMAT_MAP.containsKey(statementType) && STATEMENT_ATTRIBUTE_FORMAT_MAP.get(statementType).contains(attribute);
    }

    /**
     * An unknown type gets a new empty list rather than null, so callers can iterate without a
     * check. A known type gets the shared fixed-size list from Arrays.asList, which throws on add
     * or remove.
     */
    @Override
    protected Collection<String> getMandatoryAttributeKeys(String statementType)
    {
        if(MANDATORY_STATEMENT_ATTRIBUTE.containsKey(statementType))
        {
            return MANDATORY_STATEMENT_ATTRIBUTE.get(statementType);
        }
        return new ArrayList<String>();
    }
    

    /**
     * Uses the same empty-list fallback. Notification, Condition, StartEndNode and FieldUpdate
     * have no derived keys, so they always take this path.
     */
    @Override
    protected Collection<String> getDerivedAttributeKeys(String statementType)
    {
        if(DERIVED_STATEMENT_ATTRIBUTE.containsKey(statementType))
        {
            return DERIVED_STATEMENT_ATTRIBUTE.get(statementType);
        }
        return new ArrayList<String>();
    }

    /**
     * All three levels must match. For example, (Stage, statuses, notify_to.users) is true, while
     * (Switch, options, name) is false because only id is listed for options.
     */
    @Override
    protected boolean jsonArrayAttributePropertyExists(String statementType, String attributeKey, String property)
    {
        return JSON_ARRAY_STATEMENT_ATTRIBUTE.containsKey(statementType) && JSON_ARRAY_STATEMENT_ATTRIBUTE.get(statementType).containsKey(attributeKey) && JSON_ARRAY_STATEMENT_ATTRIBUTE.get(statementType).get(attributeKey).contains(property);
    }

    /**
     * Checks the whole workflow after its statements exist. There must be at least one Stage
     * statement. The first connector leaving the start node must reach the first stage correctly,
     * and every connector entering the end node must come from the last stage.
     */
    @Override
    public void validateWorkflowForModule(WorkflowBean workflow) throws Exception
    {
        // Both stage beans are fetched before the empty check because their names fill the message
        // that says which stages are required.
        EntityBeanObject firstStage = getFirstStageDetails();
        EntityBeanObject lastStage = getLastStageDetails();

        if(getStages(workflow).isEmpty())
        {
            throw new SDPAPIException("sdp.admin.workflow.validation.missingstage", new Object[]{firstStage.optString("name"), lastStage.optString("name")}, 4001, "statements");
        }

        List<StatementBean> statements = getStatements(workflow);

        if(firstStage != null && lastStage != null) {
            // Only the first outgoing connector of the start node is examined. Its target must be
            // a Stage statement for the Submission stage, entered at the requested status port.
            // That port may be in display form, input_{status name}, or already be the bare status
            // id.
            ConnectorBean firstConnector = getOutgoingConnectors(getStartNode(workflow)).get(0);
            StatementBean firstNode = getTargetStatement(firstConnector, statements);
            EntityBeanObject submissionRequested = getStatusDetails(firstStage.getId(), "requested", true);
            if (!firstNode.getType().getString("name").equals("Stage") || !firstStage.getId().equals(firstNode.optLong("stage_id")) || !(getTargetPort(firstConnector).equals("input_" + submissionRequested.optString("name")) || getTargetPort(firstConnector).equals(submissionRequested.getId().toString()))) {
                throw new SDPAPIException("sdp.admin.workflow.validation.startsubmission", new Object[]{submissionRequested.optString("name"), firstStage.optString("name")}, 4001, "statements");
            }

            // Every connector into the end node is checked, and the flag is cleared when any
            // source is not the Close Stage statement. The loop does not stop early, but one wrong
            // source is enough to throw.
            boolean lastNodeClose = true;
            for (ConnectorBean connector : getIncomingConnectors(getEndNode(workflow))) {
                StatementBean lastNode = getSourceStatement(connector, statements);
                if (!lastNode.getType().getString("name").equals("Stage") || !lastStage.getId().equals(lastNode.optLong("stage_id"))) {
                    lastNodeClose = false;
                }
            }
            if (!lastNodeClose) {
                throw new SDPAPIException("sdp.admin.workflow.validation.endthroughclose", 4001);
            }
        }
    }

    /**
     * Validates one attribute, with the branch chosen by statement type and key. Some branches
     * write a display name back into the statement as name, and later messages read that name
     * through statement.get. Any failure that is not an SDPAPIException, such as a missing JSON
     * key, a null array or a wrong value type, becomes the generic invalid-attribute error naming
     * the key and the statement.
     */
    @Override
    protected void validateStatementAttribute(String key, StatementBean statement) throws SDPAPIException {
        String type = statement.getType().getString("name");
        // The module entity is resolved before any key is checked because the Switch and Condition
        // branches need it. An unknown entityName fails here with its own message, whatever the
        // key.
        Entity moduleEntity = Entity.getByName(entityName);
        if(moduleEntity == null) {
            throw new SDPAPIException("sdp.admin.workflow.statement.invalidentity", new Object[] {entityName}, 4004, key);
        }
        try {
            // Position must be an object with numeric x and y. getLong throws when either is
            // missing, and a missing position object throws too, and both cases end in the generic
            // error.
            if (key.equals("position")) {
                JSONObject position = statement.optJSONObject(key);
                position.getLong("x");
                position.getLong("y");
            } else if (type.equals("Stage") && key.equals("stage_id")) {
                // A stage that cannot be found, or is inactive, is rejected. The message shows the
                // id when no stage was found, and the stage name otherwise. A valid stage's name
                // becomes the statement's name.
                Long stageId = statement.optLong(key);
                JSONObject stageDetails = getStageDetails(stageId, false);
                if (stageDetails == null || stageDetails.optBoolean("inactive")) {
                    String stageName = stageDetails == null ? stageId.toString() : stageDetails.getString("name");
                    throw new SDPAPIException("sdp.admin.workflow.statement.invalidstage", new Object[]{stageName}, 4001, key);
                }
                statement.put("name", stageDetails.getString("name"));
            } else if (type.equals("Stage") && key.equals("statuses")) {
                // At least one status is required. Each listed id must resolve to an active
                // status. The error text for a bad status reads {stage name} - {status name}, or
                // just the id when the status is unknown.
                JSONArray statuses = statement.optJSONArray(key);

                if (statuses.length() < 1) {
                    throw new SDPAPIException("sdp.admin.workflow.statement.stage.atleastonestatus", new Object[]{statement.get("name")}, 4001, key);
                }

                for (int i = 0; i < statuses.length(); i++) {
                    Long statusId = statuses.getJSONObject(i).getLong("id");
                    JSONObject statusDetails = getStatusDetails(statusId, true);
                    if (statusDetails == null || statusDetails.optBoolean("inactive")) {
                        String statusName = statusDetails == null ? statusId.toString() : statusDetails.optJSONObject("stage").optString("name") + " - " + statusDetails.optString("name");
                        throw new SDPAPIException("sdp.admin.workflow.statement.invalidstatus", new Object[]{statusName, statement.get("name")}, 4001, key);
                    }
                }
            } else if (type.equals("Switch") && key.equals("is_udf")) {
                boolean isUDF = statement.optBoolean(key);
            } else if (type.equals("Switch") && key.equals("field")) {
                // For a built-in field, the value is a field name that must be a pick-list field
                // of the module. For a UDF, the value is read as a numeric id whose details must
                // exist. In both cases the statement name becomes the field's shown name, which
                // the options check below uses in its messages.
                boolean isUDF = statement.optBoolean("is_udf");
                if (!isUDF) {
                    String fieldName = statement.optString(key);
                    String i18nFieldName = I18NUtil.getI18NFieldName(entityName, fieldName);
                    if (!WorkflowSDPODAPIUtil.isPickListField(moduleEntity, fieldName)) {
                        throw new SDPAPIException("sdp.admin.workflow.statement.invalidfield", new Object[]{i18nFieldName}, 4001, key);
                    }
                    statement.put("name", i18nFieldName);
                } else {
                    Long udfId = statement.optLong(key);
                    JSONObject field = WorkflowSDPODAPIUtil.getUDFDetails(udfId);
                    if (field == null) {
                        throw new SDPAPIException("sdp.admin.workflow.statement.invalidfield", new Object[]{String.valueOf(udfId)}, 4001, key);
                    }
                    statement.put("name", field.getString("display_name"));
                }
            } else if (type.equals("Switch") && key.equals("options")) {
                // Options need at least one entry. Each option of a built-in field must be an
                // allowed value of that field. On failure, the value bean is fetched only so that
                // the message can show its name, or its id when it has no name.
                JSONArray options = statement.optJSONArray(key);
                if (options.length() < 1) {
                    throw new SDPAPIException("sdp.admin.workflow.statement.switch.atleastoneoption", new Object[]{statement.get("name")}, 4001, key);
                }
                boolean isUDF = statement.optBoolean("is_udf");
                if (!isUDF) {
                    String fieldName = statement.optString("field");
                    for (int i = 0; i < options.length(); i++) {
                        JSONObject option = options.getJSONObject(i);
                        // A JSON null id becomes a Java null and is passed on as is. This is how
                        // the site field's organization-default option reaches the allowed-value
                        // check.
                        Long id = option.get("id") != JSONObject.NULL ? option.getLong("id") : null;

                        if (!WorkflowSDPODAPIUtil.isAllowedValueForField(moduleEntity, fieldName, id)) {
                            option = SDPAPIUtil.getEntityBeanObject(fieldName, id);
                            String valueName = option.isNull("name") ? option.optString("id") : option.optString("name");
                            String i18nFieldName = I18NUtil.getI18NFieldName(entityName, fieldName);
                            throw new SDPAPIException("sdp.admin.workflow.statement.invalidoption", new Object[]{valueName, i18nFieldName}, 4001, key);
                        }
                    }
                } else {
                    // UDF option ids are strings, compared with getUDFAllowedValueId of each
                    // allowed value, which by default is that value's name. The inner loop scans
                    // every allowed value, and any single match makes the option valid. The
                    // message for an unmatched option names the UDF.
                    Long udfId = statement.optLong("field");
                    JSONArray allowedValues = WorkflowSDPODAPIUtil.getAllowedValuesForUDF(udfId,entityName);
                    for (int i = 0; i < options.length(); i++) {
                        String option = options.getJSONObject(i).getString("id");
                        boolean validOption = false;
                        for (int j = 0; j < allowedValues.length(); j++) {
                            String allowedValueId = getUDFAllowedValueId(allowedValues.getJSONObject(j));
                            if (option.equals(allowedValueId)) {
                                validOption = true;
                            }
                        }

                        if (!validOption) {
                            String udfName = WorkflowSDPODAPIUtil.getUDFDetails(udfId).optString("name");
                            throw new SDPAPIException("sdp.admin.workflow.statement.invalidoption", new Object[]{option, udfName}, 4001, key);
                        }
                    }
                }
            } else if (type.equals("Approval") && key.equals("content")) {
                // Approval content must contain the approval link placeholder in one of two
                // spellings. Content without either spelling is rejected with a dedicated message.
                String content = statement.optString(key);
                if (!(content.contains("${approval_link}") || content.contains("$ApprovalLink"))) {
                    throw new SDPAPIException("sdp.api.approval.content.approval_link.mandatory", 4001, key);
                }
            } else if (type.equals("Approval") && key.equals("notify_to")) {
                // Each user listed under notify_to.users must exist and have status ACTIVE. The
                // message shows the user's name when it is known, otherwise the id. A missing
                // users array throws and gives the generic error.
                JSONArray users = statement.optJSONObject(key).optJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    Long userId = users.getJSONObject(i).getLong("id");
                    EntityBeanObject user = WFUserUtil.getUserDetails(userId, false);
                    if (user == null || !user.optString("status").equals("ACTIVE")) {
                        String value = user != null && !user.isNull("name") ? user.optString("name") : String.valueOf(userId);
                        throw new SDPAPIException("sdp.admin.workflow.statement.invaliduser", new Object[]{value, type + " " + statement.get("name")}, 4001, key);
                    }
                }
            } else if (type.equals("Approval") && key.equals("statuses")) {
                // Approval statuses are optional at this point. When they are present, each id
                // must map to a named approval status.
                JSONArray statuses = statement.optJSONArray(key);
                if (statuses != null) {
                    for (int i = 0; i < statuses.length(); i++) {
                        Long id = statuses.getJSONObject(i).getLong("id");
                        if (HdServiceDeskUtil.getApprStatusName(id, null) == null) {
                            throw new SDPAPIException("sdp.admin.workflow.statement.invalidapprovalstatusid", new Object[]{String.valueOf(id), statement.get("name")}, 4001, key);
                        }
                    }
                }
            } else if (type.equals("Condition") && key.equals("criteria")) {
                // The criteria go through getModifiedCriteria and are then parsed against a rule
                // validator built for a new empty bean of the module. The parsed rule is
                // discarded, so only an exception from parsing matters here.
                JSONArray criteriaJSON = statement.optJSONArray(key);
                FieldFormRulesUtilForWF.getModifiedCriteria(criteriaJSON);

                DefaultEntityHandler entityHandler = (DefaultEntityHandler) moduleEntity.getHandlerInstance();
                RuleValidator ruleValidator = entityHandler.getRuleValidatorInstance(moduleEntity, null, EntityBeanObject.getNewBeanObject(moduleEntity));

                RuleParser.getRule(criteriaJSON, ruleValidator);
            } else if (type.equals("Approval") && key.equals("approval_rule")) {
                // approval_rule is an object whose id must be a valid approval_rule entity id.
                Long ruleId = statement.optJSONObject(key).getLong("id");
                if (!SDPAPIUtil.validateEntityID(Entity.getByName("approval_rule"), ruleId)) {
                    throw new SDPAPIException("sdp.admin.workflow.statement.invalidapprovalruleid", new Object[]{String.valueOf(ruleId), statement.get("name")}, 4001, key);
                }
            }
        } catch (SDPAPIException apiex) {
            throw apiex;
        } catch (Exception ex) {
            throw new SDPAPIException("sdp.admin.workflow.statement.invalidattributevalue", new Object[]{key, type + " " + statement.get("name")}, 4001, key);
        }
    }

    /**
     * Acts only when the current API request has a workflow object whose allowed_stages_config is
     * ONLY_WF_STAGES; with no request, or another setting, nothing is checked. It then rejects any
     * field in these nodes that belongs to a stage left out of the workflow.
     */
    @Override
    public void validateFieldsInNodes(JSONArray fieldsInNode, String type) throws Exception {
        /* Rejects fields in Condition, FieldUpdate and Switch nodes that belong to stages which are not in the workflow */
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest!=null && apiRequest.inputData.getInputJSON().getJSONObject("workflow").has("allowed_stages_config") && apiRequest.inputData.getInputJSON().getJSONObject("workflow").getString("allowed_stages_config").equals("ONLY_WF_STAGES")) {
            // Maps each stage internal name to the default and UDF field names that belong to that
            // stage.
            Map<String, ArrayList> stageWiseFields = ChangeAdminODAPIUtil.getInstance().getStageDefaultAndUDFFieldMapping();
            WorkflowBean workflow = (WorkflowBean) apiRequest.inputData.getCurrentBeanObject();
            // Computes the stages outside this workflow from the bean's Stage statements. The
            // result holds parallel lists under internal_name, id and name, or is empty when every
            // stage is used.
            Map<String, ArrayList> stagesNotInWfInfo = getStagesNotInWorkflow(workflow.getId(), workflow);
            if (!stagesNotInWfInfo.isEmpty()) {
                ArrayList<String> stagesNotInWf = stagesNotInWfInfo.get("internal_name");
                for (String stage : stagesNotInWf) {
                    // The list for each excluded stage is what every reduced field name is matched
                    // against. Any single match throws for the whole node.
                    ArrayList<String> stageNotInWfFields = stageWiseFields.get(stage);
                    for (int i = 0; i < fieldsInNode.length(); i++) {
                        JSONObject fieldJson = fieldsInNode.getJSONObject(i);
                        // The field name is read according to the node type. Condition uses field,
                        // FieldUpdate uses name, and Switch builds udf_pick_{id}. Any other type
                        // leaves an empty name.
                        String fieldName = "";
                        if (type.equals("Condition")) {
                            fieldName = fieldJson.getString("field");
                        } else if (type.equals("FieldUpdate")) {
                            fieldName = fieldJson.getString("name");
                        } else if (type.equals("Switch")) {
                            fieldName = "udf_pick_" +fieldJson.get("id");
                        }
                        String fieldInternalName = "";
                        // Reduces names to internal form. udf_fields.udf_pick_5 gives udf_pick_5
                        // (the text after the last dot), site.name gives site (the text before the
                        // first dot), and a plain name stays as it is.
                        if (fieldName.contains("udf_fields")) {
                            fieldInternalName = fieldName.substring(fieldName.lastIndexOf(".") + 1, fieldName.length());
                        } else if (fieldName.contains(".")) {
                            fieldInternalName = fieldName.substring(0, fieldName.indexOf("."));
                        } else {
                            fieldInternalName = fieldName;
                        }
                        if (stageNotInWfFields.contains(fieldInternalName)) {
                            throw new SDPAPIException("workflow.stage.fields.error.message", 4001, type);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a display name shown in a Switch port back into an entity id by searching on name.
     * Composite names are split so that the search can be narrowed: site names under MSP, support
     * groups with their site, subcategories with their category, and items with their subcategory
     * and category.
     */
    private Long getIdForName(String entityName, String displayName) throws Exception {
        Entity entity = Entity.getByName(entityName);
        DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(entity);

        //Handling MSP site
        if (ServiceDeskUtil.isMSPLicense() && "site".equals(entityName)) {
            // Under an MSP licence, a site shown as Account » Site is resolved through the account
            // util. A name without that separator falls through to the organization-default check
            // and the plain name search.
            String[] values = displayName.split(" \u00bb ");
            if (values.length > 1) {
                String account = values[0];
                String site = values[1];
                return MSPFactory.getAccountUtil().getSiteId(account, site);
            }
        }

        //Handling associated entities
        JSONObject searchRule;
        // Group « Site searches by group name and site name. A bare group name searches by name
        // together with a site criterion whose value is null.
        if ("support_group".equals(entityName)) {
            String[] values = displayName.split(" \u00ab ");
            if (values.length > 1) {
                String group = values[0];
                String site = values[1];
                searchRule = RuleParser.getCriteriaObject("name", group, 0);
                RuleParser.combine(searchRule, RuleParser.getCriteriaObject("site.name", site, 0), "AND");
            } else {
                String group = values[0];
                searchRule = RuleParser.getCriteriaObject("name", group, 0);
                RuleParser.combine(searchRule, RuleParser.getCriteriaObject("site", null, 0), "AND");
            }
        }else if("subcategory".equals(entityName)) {
            // Searches for Subcategory « Category by both names. values[1] must exist, so a name
            // without the separator throws ArrayIndexOutOfBoundsException.
            String[] values = displayName.split(" \u00ab ");
            String subcategory = values[0];
            String category = values[1];
            searchRule = RuleParser.getCriteriaObject("name", subcategory, 0);
            RuleParser.combine(searchRule, RuleParser.getCriteriaObject("category.name", category, 0), "AND");
        }else if("item".equals(entityName)) {
            // Item « Subcategory « Category is resolved in two searches. The first finds the
            // subcategory id within its category. The second finds the item by name within that
            // subcategory. Fewer than three parts throw on the array index.
            String[] values = displayName.split(" \u00ab ");
            String item = values[0];
            String subcategory = values[1];
            String category = values[2];

            JSONObject subcategoryRule = RuleParser.getCriteriaObject("name", subcategory, 0);
            RuleParser.combine(subcategoryRule, RuleParser.getCriteriaObject("category.name", category, 0), "AND");
            DefaultEntityHandler subcategoryHandler = (DefaultEntityHandler) EntityLocator.getEntityHandler(Entity.getByName("subcategory"));
            Long subcategoryId = subcategoryHandler.searchAndGet(new Rule.Builder().withExpression(RuleParser.fromJSONObject(subcategoryRule)).build()).getId();

            searchRule = RuleParser.getCriteriaObject("name", item, 0);
            RuleParser.combine(searchRule, RuleParser.getCriteriaObject("subcategory", subcategoryId, 0), "AND");
        } else {
            // The localized organization-default label stands for a site value of null, matching
            // how a null site option and a null site port are displayed elsewhere in this class.
            if("site".equals(entityName) && displayName.equals(SDResourceBundle.getI18nMsg("sdp.admin.org.technician.organizationdefault"))) {
                return null;
            }
            searchRule = RuleParser.getCriteriaObject("name", displayName, 0);
        }
        // Builds the rule once from whichever criteria the branch produced and runs it against the
        // handler of the requested entity.
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(searchRule)).build();

        return handler.searchAndGet(rule).getId();
    }

    /**
     * Checks one connector against the statements at both ends. Stage, Approval and Switch ports
     * are rewritten in place from display form to stored ids, so later code sees ids. Target
     * checks run before source checks.
     */
    @Override
    public void validateAndPreprocessConnector(ConnectorBean connector, List<StatementBean> statements) throws Exception {
        StatementBean targetStmt = getTargetStatement(connector, statements);
        String tgtType = targetStmt.getType().getString("name");
        // No connector may enter the start node.
        if (isStartNode(targetStmt)) {
            throw new SDPAPIException("sdp.admin.workflow.validation.invalidconnector", 4001, "connectors");
        }
        if ("Stage".equals(tgtType)) {
            // For a Stage target, input_{status name} becomes the status id, and a port that is
            // already an id passes through. The result is then checked against the stage's
            // statuses array with jsonArrayHasId.
            try {
                setTargetPort(connector, getUntransformedConnectorTargetPort(targetStmt, getTargetPort(connector)));
            } catch (Exception ex) {
                throw new SDPAPIException("sdp.admin.workflow.validation.invalidtargetport", new Object[]{tgtType, "input_{status_name}"}, 4001, "connectors");
            }
            if (!jsonArrayHasId(targetStmt.optJSONArray("statuses"), getTargetPort(connector))) {
                throw new SDPAPIException("sdp.admin.workflow.validation.portnotpresent", new Object[]{getTargetPort(connector), targetStmt.getString("key")}, 4001, "connectors");
            }

        } else {
            // Every non-Stage target has the single port input.
            if (!getTargetPort(connector).equals("input")) {
                throw new SDPAPIException("sdp.admin.workflow.validation.invalidsourceport", new Object[]{tgtType, "input"}, 4001, "connectors");
            }
        }

        StatementBean sourceStmt = getSourceStatement(connector, statements);
        String srcType = sourceStmt.getType().getString("name");
        // No connector may leave the end node.
        if (isEndNode(sourceStmt)) {
            throw new SDPAPIException("sdp.admin.workflow.validation.invalidconnector", 4001, "connectors");
        }

        if ("Stage".equals(srcType)) {
            // A Stage source maps output_{status name} to a status id, which is then checked
            // against the stage's statuses.
            try {
                setSourcePort(connector, getUntransformedConnectorSourcePort(sourceStmt, getSourcePort(connector)));
            } catch (Exception ex) {
                throw new SDPAPIException("sdp.admin.workflow.validation.invalidsourceport", new Object[]{srcType, "output_{status_name}"}, 4001, "connectors");
            }
            if (!jsonArrayHasId(sourceStmt.optJSONArray("statuses"), getSourcePort(connector))) {
                throw new SDPAPIException("sdp.admin.workflow.validation.portnotpresent", new Object[]{getSourcePort(connector), sourceStmt.getString("key")}, 4001, "connectors");
            }
        } else if ("Approval".equals(srcType)) {
            try {
                // An Approval source maps output_{approval status name} to an id, and there is no
                // presence check after the rewrite.
                setSourcePort(connector, getUntransformedConnectorSourcePort(sourceStmt, getSourcePort(connector)));
            } catch (Exception ex) {
                throw new SDPAPIException("sdp.admin.workflow.validation.invalidsourceport", new Object[]{srcType, "output_{approval_status_name}"}, 4001, "connectors");
            }
        } else if ("Switch".equals(srcType)) {
            try {
                // A Switch source maps output_{option name} to an option id and checks it against
                // the options array. For a built-in field this goes through getIdForName.
                setSourcePort(connector, getUntransformedConnectorSourcePort(sourceStmt, getSourcePort(connector)));
            } catch (Exception ex) {
                throw new SDPAPIException("sdp.admin.workflow.validation.invalidsourceport", new Object[]{srcType, "output_{option_name}"}, 4001, "connectors");
            }
            if (!jsonArrayHasId(sourceStmt.optJSONArray("options"), getSourcePort(connector))) {
                throw new SDPAPIException("sdp.admin.workflow.validation.portnotpresent", new Object[]{getSourcePort(connector), sourceStmt.getString("key")}, 4001, "connectors");
            }
        } else if ("Condition".equals(srcType)) {
            try {
                // A Condition source accepts only Yes or No. The code-only exception is caught at
                // once and replaced with the message that names Yes/No.
                if (!(Arrays.asList("Yes", "No").contains(getSourcePort(connector)))) {
                    throw new SDPAPIException(4001);
                }
            } catch (Exception ex) {
                throw new SDPAPIException("sdp.admin.workflow.validation.invalidsourceport", new Object[]{srcType, "Yes/No"}, 4001, "connectors");
            }
        } else {
            // Every other source type has the single port output.
            if (!getSourcePort(connector).equals("output")) {
                throw new SDPAPIException("sdp.admin.workflow.validation.invalidsourceport", new Object[]{srcType, "output"}, 4001, "connectors");
            }
        }
    }

    /**
     * Collects stage_id from each Stage statement in statement order, keeping duplicates. The list
     * is empty when there are no Stage statements.
     */
    @Override
    public List<Long> getStages(WorkflowBean workflow) throws Exception {
        List<Long> stages = new ArrayList<Long>();
        for(StatementBean statement: getStatements(workflow))
        {
            if(statement.getType().getString("name").equals("Stage"))
            {
                stages.add(statement.optLong("stage_id"));
            }
        }
        return stages;
    }

    /**
     * Returns the status ids of the first Stage statement for the given stage, and break stops the
     * search there. stageId must not be null, because equals is called on it.
     */
    @Override
    public List<Long> getStatuses(WorkflowBean workflow, Long stageId) throws Exception {
        List<Long> statuses = new ArrayList<Long>();
        for(StatementBean statement: getStatements(workflow))
        {
            if(statement.getType().getString("name").equals("Stage") && stageId.equals(statement.optLong("stage_id")))
            {
                JSONArray statusesJSON = statement.optJSONArray("statuses");
                for(int i = 0; i < statusesJSON.length(); i++) {
                    statuses.add(statusesJSON.getJSONObject(i).getLong("id"));
                }
                break;
            }
        }
        return statuses;
    }

    /**
     * Static variant that gathers status ids across all Stage statements, with no stage filter and
     * with duplicates kept. getWorkflowStatusCriteria uses it.
     */
    public static List<Long> getStatuses(WorkflowBean workflow) throws Exception {
        List<Long> statuses = new ArrayList<Long>();
        for(StatementBean statement: getStatements(workflow))
        {
            if(statement.getType().getString("name").equals("Stage"))
            {
                JSONArray statusesJSON = statement.optJSONArray("statuses");
                for(int i = 0; i < statusesJSON.length(); i++) {
                    statuses.add(statusesJSON.getJSONObject(i).getLong("id"));
                }
            }
        }
        return statuses;
    }

    /**
     * Gathers the field keys used by Switch, Condition and FieldUpdate statements, and the Set
     * drops duplicates. Built-in fields appear by name and UDFs by id, which matches how a UDF
     * Switch stores its field as the UDF id.
     */
    @Override
    public Set<String> getFields(WorkflowBean workflow) throws Exception {
        Set<String> fields = new HashSet<String>();
        for(StatementBean statement: getStatements(workflow))
        {
            String type = statement.getType().getString("name");
            if(type.equals("Switch"))
            {
                fields.add(statement.optString("field"));
            }
            else if(type.equals("Condition"))
            {
                JSONArray criteria = statement.optJSONArray("criteria");
                for(int i = 0; i < criteria.length(); i++) {
                    fields.add(getFieldId(workflow, criteria.getJSONObject(i).opt("field").toString()));
                }
            }
            else if(type.equals("FieldUpdate"))
            {
                JSONArray fu = statement.optJSONArray("field_update_details");
                for(int i = 0; i < fu.length(); i++) {
                    fields.add(getFieldId(workflow, fu.getJSONObject(i).optString("name")));
                }
            }
        }
        return fields;
    }
    /**
     * Names not starting with udf are returned unchanged. Otherwise the text after udf_fields. is
     * looked up, for example udf_pick_12 from udf_fields.udf_pick_12, and its id is returned as
     * text. Any failure, such as an unknown field or a name shorter than the prefix, returns the
     * input unchanged.
     */
    private String getFieldId(WorkflowBean workflow, String field) {
        try {
            if (!field.startsWith("udf")) {
                return field;
            }
            String udfKey = field.substring("udf_fields.".length());
            JSONObject udf = WorkflowSDPODAPIUtil.getFieldDetails(Entity.getByName(getModule(workflow)), udfKey);
            return String.valueOf(udf.getLong("id"));
        } catch (Exception ex) {
            return field;
        }
    }

    /**
     * Builds a history reason from the status entity label and {stage} - {status}. It then passes
     * the stage id and status id, as text, to deleteStatementOptions, targeting Stage statements
     * by stage_id and their statuses array.
     */
    @Override
    public void handleStatusDelete(Long stageId, String stageName, Long statusId, String statusName, boolean isDeleteSuccess) throws Exception {
        String reason = SDResourceBundle.getI18nMsg("sdp.workflow.history.description.fieldvaluedelete", new Object[] {getStatusEntityI18NName(), stageName + " - " + statusName});
        deleteStatementOptions("Stage", "stage_id", stageId.toString(), "statuses", statusId.toString(), reason, isDeleteSuccess);
    }

    /**
     * Does anything only when the module has a field that refers to fieldEntity. Switch statements
     * on that field lose the option, and Condition statements that use the value go to
     * invalidateWorkflowForField with the same reason.
     */
    @Override
    protected void handleFieldValueDeleteInModule(String fieldEntity, Long valueId, String valueName, boolean isDeleteSuccess) throws Exception
    {
        String fieldName = WorkflowSDPODAPIUtil.getFieldName(Entity.getByName(entityName), Entity.getByName(fieldEntity));
        if(fieldName != null) {
            String reason = SDResourceBundle.getI18nMsg("sdp.workflow.history.description.fieldvaluedelete", new Object[] {fieldEntity, valueName});
            deleteStatementOptions("Switch", "field", fieldName, "options", valueId.toString(), reason, isDeleteSuccess);
            invalidateWorkflowForField("Condition", fieldName, valueId, reason);
        }
    }

    /**
     * Removes a deleted UDF value from UDF Switch options, matched by the UDF id as text, and
     * invalidates Conditions that use it. isDeleteSuccess is always passed as true here.
     */
    @Override
    public void handleUDFValueDelete(Long udfId, String udfName, String value) throws Exception {
        String reason = SDResourceBundle.getI18nMsg("sdp.workflow.history.description.udfvaluedelete", new Object[] {udfName, value});
        deleteStatementOptions("Switch", "field", udfId.toString(), "options", value.toString(), reason, true);
        invalidateWorkflowsForUDF("Condition", udfId, value, reason);
    }

    /**
     * Removes Switch statements on a deleted UDF, then hands Conditions on that UDF to
     * invalidateWorkflowsForUDF with a null value.
     */
    @Override
    public void handleUDFDelete(Long udfId, String udfName) throws Exception {
        String reason = SDResourceBundle.getI18nMsg("sdp.workflow.history.description.udfdelete", new Object[] {udfName});
        deleteStatements("Switch","field", udfId, reason, true);
        invalidateWorkflowsForUDF("Condition", udfId, null, reason);
    }

    /**
     * Gets candidate statements from getStatementsWithAttributeReference and then rechecks each
     * one. A Switch must match on type and field, and on the option when a value is given. A
     * Condition must have the field in its criteria, checked with criteriaHasField.
     */
    @Override
    protected Collection<StatementBean> getStatementsWithFieldReference(String statementType, boolean isUDF, String field, String value) throws Exception
    {
        // Rejected candidates are gathered in a second set and removed after the loop, because
        // removing from the set while iterating over it would throw
        // ConcurrentModificationException.
        Collection<StatementBean> statements = new HashSet<StatementBean>();
        Collection<StatementBean> wrongMatches = new HashSet<StatementBean>();
        if(statementType.equals("Switch")) {
            statements.addAll(getStatementsWithAttributeReference(statementType, "field", field, 0));
            for (StatementBean statement : statements) {
                if (!(statement.getType().getString("name").equals(statementType) && statement.optString("field").equals(field) && (value == null || jsonArrayHasId(statement.optJSONArray("options"), value)))) {
                    wrongMatches.add(statement);
                }
            }
        } else if(statementType.equals("Condition")) {
            if (isUDF) {
                EntityBeanObject udfFieldDetails = WorkflowSDPODAPIUtil.getUDFDetails(Long.valueOf(field));
                // A UDF id is turned into the criteria field name. For release this is
                // udf_fields.{name}, and for other entities udf_fields.{column_name}.
                field = "udf_fields." + ("release".equals(entityName) ? udfFieldDetails.getString("name") : udfFieldDetails.getString("column_name"));
            }
            statements.addAll(getStatementsWithAttributeReference(statementType, "criteria", field, 12));
            for (StatementBean statement : statements) {
                if (!(statement.getType().getString("name").equals(statementType) && criteriaHasField(statement.optJSONArray("criteria"), field, value))) {
                    wrongMatches.add(statement);
                }
            }
        }
        statements.removeAll(wrongMatches);
        return statements;
    }

    /**
     * Turns a stored attribute, kept as a string, into its API form. Ids are returned as strings,
     * and names come from live lookups. Keys not handled here are returned as the raw string.
     */
    @Override
    public Object getTransformedStatementAttributeValue(String key, StatementBean statement) throws Exception
    {
        String statementType = statement.getType().getString("name");
        String value = statement.optString(key);
        if("position".equals(key))
        {
            // The stored position text is parsed back into an object.
            return new JSONObject(value);
        }
        else if("approval_rule".equals(key))
        {
            // approval_rule and approval_rule_value keep only their id or value, as text. optLong
            // gives 0 for a missing entry, so the output would then read 0.
            Long id = new JSONObject(value).optLong("id");
            return new JSONObject().put("id", id.toString());
        }
        else if("approval_rule_value".equals(key))
        {
            Long ruleValue = new JSONObject(value).optLong("value");
            return new JSONObject().put("value", ruleValue.toString());
        }
        else if("Stage".equals(statementType) && "statuses".equals(key))
        {
            // Each stage status becomes id, name, internal_name and override_notification. When a
            // status overrides its notification and stores a template id, the template's subject,
            // content and notify_to are added. Content is stripped of HTML when HTML notifications
            // are off. A status that no longer resolves is kept with only its id.
            JSONArray statuses = new JSONArray(value);
            JSONArray modifiedStatuses = new JSONArray();
            for(int i = 0; i < statuses.length(); i++)
            {
                Long statusId = statuses.getJSONObject(i).getLong("id");
                boolean overrideNotification = statuses.getJSONObject(i).optBoolean("override_notification");
                JSONObject statusDetails = getStatusDetails(statusId, true);
                if(statusDetails != null) {
                    JSONObject status = new JSONObject().put("id", statusId.toString()).put("name", statusDetails.get("name")).put("internal_name", statusDetails.get("internal_name")).put("override_notification", overrideNotification);
                    if(overrideNotification && statuses.getJSONObject(i).has("notification_content_id")) {
                        Long notificationContentId = statuses.getJSONObject(i).getLong("notification_content_id");
                        JSONObject notificaitonTemplate = NotificationUtil.getNotificationTemplateDetails(notificationContentId);

                        String notifContent = notificaitonTemplate.optString("content");
                        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
                        status.put("notification_content_id", notificationContentId.toString()).put("subject", notificaitonTemplate.getString("subject")).put("content",sdUtil.isHtmlEnabledForNotification() ? notifContent : sdUtil.getHTMLStrippedValue(notifContent)).put("notify_to", notificaitonTemplate.optJSONObject("notify_to"));
                    }
                    modifiedStatuses.put(status);
                }else{
                    modifiedStatuses.put(new JSONObject().put("id", statusId.toString()));
                }
            }
            return modifiedStatuses;
        }
        else if("Switch".equals(statementType) && "options".equals(key))
        {
            // For built-in fields, each option gets a display name in the same format as the
            // Switch ports. The group field is shown as Group « Site, subcategory as Subcategory «
            // Category, item as Item « Subcategory « Category, and others by name alone. A null id
            // on the site field gets the organization-default label.
            JSONArray options = new JSONArray(value);
            String fieldName = statement.optString("field");
            boolean isUDF = statement.optBoolean("is_udf");
            if(!isUDF)
            {
                Field field = EntityFields.getFieldByName(Entity.getByName(entityName), fieldName);
                for(int i = 0; i < options.length(); i++)
                {
                    // isNull is true both for a missing id and for a JSON null id, so either case
                    // leaves id null.
                    Long id = (options.optJSONObject(i).isNull("id")) ? null : options.optJSONObject(i).optLong("id");
                    if(id == null) {
                        if("site".equals(fieldName)) {
                            options.getJSONObject(i).put("name", SDResourceBundle.getI18nMsg("sdp.admin.org.technician.organizationdefault"));
                        }
                    }else{
                        // The value is looked up in the entity the field refers to. When the value
                        // no longer exists, the option gets no name, but its id is still turned
                        // into text.
                        EntityBeanObject ebo = WorkflowSDPODAPIUtil.getEntityBeanObject(field.getRefEntityName(), id);
                        if(ebo != null) {
                            if ("group".equals(fieldName)) {
                                if (ebo.isNull("site")) {
                                    options.optJSONObject(i).put("name", ebo.optString("name"));
                                } else {
                                    options.optJSONObject(i).put("name", ebo.optString("name") + " \u00ab " + ebo.optJSONObject("site").optString("name"));
                                }
                            }else if("subcategory".equals(fieldName))
                            {
                                options.getJSONObject(i).put("name", ebo.optString("name") + " \u00ab " + ebo.optJSONObject("category").optString("name"));
                            }else if("item".equals(fieldName))
                            {
                                JSONObject subcategory = ebo.optJSONObject("subcategory");
                                EntityBeanObject subcategoryBean = SDPAPIUtil.getEntityBeanObject("subcategory", subcategory.getLong("id"));
                                options.getJSONObject(i).put("name", ebo.optString("name") + " \u00ab " + subcategory.optString("name") + " \u00ab " + subcategoryBean.getJSONObject("category").getString("name"));
                            }else{
                                options.getJSONObject(i).put("name", ebo.optString("name"));
                            }
                        }
                        options.getJSONObject(i).put("id", id.toString());
                    }
                }
            }
            else
            {
                // UDF options are matched by id string against getUDFAllowedValueId of each
                // allowed value, and take that value's name. The first match ends the inner scan.
                // Options without a match keep their existing data.
                JSONArray allowedValues = WorkflowSDPODAPIUtil.getAllowedValuesForUDF(Long.parseLong(fieldName),entityName);
                if(allowedValues != null && allowedValues !=null) {
                    for (int i = 0; i < options.length(); i++) {
                        for (int j = 0; j < allowedValues.length(); j++) {
                            String allowedValuesId = getUDFAllowedValueId(allowedValues.getJSONObject(j));
                            if (options.getJSONObject(i).getString("id").equals(allowedValuesId)) {
                                options.getJSONObject(i).put("name", allowedValues.getJSONObject(j).getString("name"));
                                break;
                            }
                        }
                    }
                }
            }
            return options;
        }
        else if("Approval".equals(statementType) && "statuses".equals(key))
        {
            // Approval statuses are rebuilt as the id as text plus the approval status name looked
            // up by that id.
            JSONArray statuses = new JSONArray(value);
            JSONArray modifiedStatuses = new JSONArray();
            for(int i = 0; i < statuses.length(); i++)
            {
                Long apprStatusId = statuses.getJSONObject(i).getLong("id");
                String apprStatusName = HdServiceDeskUtil.getApprStatusName(apprStatusId,null);
                JSONObject status = new JSONObject().put("id", apprStatusId.toString()).put("name", apprStatusName);
                modifiedStatuses.put(status);
            }
            return modifiedStatuses;
        }
        else if("Condition".equals(statementType) && "criteria".equals(key))
        {
            // criteria is only parsed into an array, with no name lookups.
            return new JSONArray(value);
        }
        return value;
    }

    /**
     * Supplies the key that identifies a UDF allowed value. By default the value's name serves as
     * its id, so the option ids and output ports of a UDF Switch are the names themselves.
     */
    protected String getUDFAllowedValueId(JSONObject allowedValue)
    {
        return allowedValue.getString("name");
    }

    /**
     * Reverses the Approval transforms. approval_rule is stored as its bare id and
     * approval_rule_value as its bare value. A missing or non-object rule value is removed from
     * the statement and null is returned. All other keys use the base conversion.
     */
    @Override
    public Object getUntransformedStatementAttributeValue(String key, StatementBean statement) throws Exception
    {
        if("Approval".equals(statement.getType().getString("name"))) {
            if ("approval_rule".equals(key)) {
                return statement.getJSONObject(key).opt("id");
            }
            else if ("approval_rule_value".equals(key)) {
                if (statement.optJSONObject(key) != null) {
                    return statement.optJSONObject(key).opt("value");
                } else {
                    statement.remove("approval_rule_value");
                    return null;
                }
            }
        }
        return super.getUntransformedStatementAttributeValue(key, statement);
    }

    /**
     * Fills derived and display fields onto the statement in place. A Stage gets stage_index,
     * stage_internal_name and name from its stage. A Switch gets name and, for a UDF,
     * internal_name. An Approval with a template gets subject, content and notify_to from that
     * template.
     */
    @Override
    public void getTransformedStatement(StatementBean statement) throws Exception
    {
        String statementType = statement.getType().getString("name");
        if("Stage".equals(statementType))
        {
            if(statement.has("stage_id")) {
                JSONObject stage = getStageDetails(statement.optLong("stage_id"), true);
                if (stage != null) {
                    statement.put("stage_index", stage.get("stage_index"));
                    statement.put("stage_internal_name", stage.get("internal_name"));
                    statement.put("name", stage.get("name"));
                }
            }
        }
        else if("Switch".equals(statementType))
        {
            boolean isUDF = statement.optBoolean("is_udf");
            if(isUDF)
            {
                Long udfId = statement.optLong("field");
                JSONObject field = WorkflowSDPODAPIUtil.getUDFDetails(udfId);
                if(field != null)
                {
                    statement.put("name", field.get("display_name"));
                    // The UDF internal name depends on the entity. For release it is
                    // udf_fields.{name}; otherwise it is udf_fields.udf_pick_{id}, for example
                    // udf_fields.udf_pick_7 for id 7.
                    String fieldInternalName = "release".equals(entityName) ? "udf_fields."+field.get("name") : "udf_fields.udf_pick_".concat(String.valueOf(field.get("id")));
                    statement.put("internal_name", fieldInternalName);
                }
            }
            else
            {
                String field = statement.optString("field");
                statement.put("name", I18NUtil.getI18NFieldName(entityName, field));
            }
        }
        else if("Approval".equals(statementType) && statement.has("notification_content_id"))
        {
            Long notificationContentId = statement.optLong("notification_content_id");
            JSONObject notificaitonTemplate = NotificationUtil.getNotificationTemplateDetails(notificationContentId);
            if (notificaitonTemplate != null) {
                statement.put("subject", notificaitonTemplate.getString("subject"));
                String notifContent = notificaitonTemplate.optString("content");
                ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
                statement.put("content",sdUtil.isHtmlEnabledForNotification() ? notifContent : sdUtil.getHTMLStrippedValue(notifContent));
                statement.put("notify_to", notificaitonTemplate.optJSONObject("notify_to"));
            }
        }
        // Every Approval gets the fixed pair Approved and Denied, with their ids as text,
        // replacing any stored statuses. These are the values that the Approval output ports
        // convert to and from.
        if("Approval".equals(statementType))
        {
            JSONArray apprStatuses = new JSONArray();
            apprStatuses.put(new JSONObject().put("id", ApprovalUtil.getApprStatusId("Approved").toString()).put("name", "Approved"));
            apprStatuses.put(new JSONObject().put("id", ApprovalUtil.getApprStatusId("Denied").toString()).put("name", "Denied"));
            statement.put("statuses", apprStatuses);
        }
        // FieldUpdate and Notification statements take their name from their action object.
        if(Arrays.asList("FieldUpdate", "Notification").contains(statementType))
        {
            JSONObject action = statement.getJSONObject("action");
            if (action != null) {
                statement.put("name", action.optString("name"));
            }
        }
    }

    /**
     * Turns a stored source port into display form after the base conversion. Stage ids become
     * output_{status name}, Switch ids become output_{value name} in the same composite formats as
     * the options, and Approval ids become output_{approval status name}. Any lookup error is
     * logged, and the port is returned as it stood when the error occurred.
     */
    @Override
    public String getTransformedConnectorSourcePort(StatementBean sourceStmt, String sourcePort)
    {
        try {
            sourcePort = super.getTransformedConnectorSourcePort(sourceStmt, sourcePort);
            String statementType = sourceStmt.getType().getString("name");
            // Conversion runs only for purely numeric ports, or for Switch ports that are the text
            // null or belong to a UDF, whose ids need not be digits. Other ports, such as Yes and
            // No, are returned as they are.
            if (sourcePort.matches("\\d+") || (statementType.equals("Switch") && (sourcePort.equals("null") || sourceStmt.optBoolean("is_udf")))) {
                if (statementType.equals("Stage")) {
                    return "output_" + getStatusDetails(Long.valueOf(sourcePort), true).getString("name");
                } else if (statementType.equals("Switch")) {
                    if(sourceStmt.optBoolean("is_udf")) {
                        // udf display name is handled in the overriding method
                        return getTransformedConnectorSourcePortForUDF(sourcePort);
                    }
                    String fieldEntity = EntityFields.getFieldByName(Entity.getByName(entityName), sourceStmt.optString("field")).getRefEntityName();
                    if ("support_group".equals(fieldEntity)) {
                        EntityBeanObject group = SDPAPIUtil.getEntityBeanObject(fieldEntity, Long.valueOf(sourcePort));
                        if (group.isNull("site")) {
                            return "output_" + group.getString("name");
                        } else {
                            return "output_" + group.getString("name") + " \u00ab " + group.getJSONObject("site").getString("name");
                        }
                    } else if ("subcategory".equals(fieldEntity)) {
                        EntityBeanObject subcategory = SDPAPIUtil.getEntityBeanObject(fieldEntity, Long.valueOf(sourcePort));
                        return "output_" + subcategory.getString("name") + " \u00ab " + subcategory.getJSONObject("category").getString("name");
                    } else if ("item".equals(fieldEntity)) {
                        EntityBeanObject item = SDPAPIUtil.getEntityBeanObject(fieldEntity, Long.valueOf(sourcePort));
                        EntityBeanObject subcategory = SDPAPIUtil.getEntityBeanObject("subcategory", item.getJSONObject("subcategory").getLong("id"));
                        return "output_" + item.getString("name") + " \u00ab " + subcategory.getString("name") + " \u00ab " + subcategory.getJSONObject("category").getString("name");
                    } else if ("site".equals(fieldEntity) && sourcePort.equals("null")) {
                        return "output_" + SDResourceBundle.getI18nMsg("sdp.admin.org.technician.organizationdefault");
                    } else {
                        return "output_" + SDPAPIUtil.getEntityBeanObject(fieldEntity, Long.valueOf(sourcePort)).getString("name");
                    }
                } else if (statementType.equals("Approval")) {
                    return "output_" + SDPAPIUtil.getEntityBeanObject("sdp_approval_status", Long.valueOf(sourcePort)).getString("name");
                }
            }
            return sourcePort;
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,"exception while transforming connector source port");
            return sourcePort;
        }
    }

    /**
     * The default UDF form just adds the prefix, for example output_High for an option High,
     * because UDF option ids are names by default.
     */
    protected String getTransformedConnectorSourcePortForUDF(String sourcePort) throws Exception {
        return "output_"+sourcePort;
    }

    /**
     * Reverses the source transform by removing output_ and mapping the name back to an id
     * according to the source type. Ports without the prefix, including bare ids and Yes/No, are
     * returned unchanged.
     */
    @Override
    public String getUntransformedConnectorSourcePort(StatementBean sourceStmt, String sourcePort) throws Exception
    {
        if(sourcePort.startsWith("output_"))
        {
            sourcePort = sourcePort.substring("output_".length());
            if(sourceStmt.getType() == null)
            {
                sourceStmt.setPartialObject(true);
            }
            String srcType = sourceStmt.getType().getString("name");
            if("Stage".equals(srcType))
            {
                Long stageId = sourceStmt.optLong("stage_id");
                // The status name is resolved within this stage only, so a status with the same
                // name under another stage is not picked.
                return getStatusDetailsByDisplayName(stageId, sourcePort).getId().toString();
            }
            else if("Switch".equals(srcType))
            {
                if(sourceStmt.optBoolean("is_udf")) {
                    return getUntransformedConnectorSourcePortForUDF(sourceStmt, sourcePort);
                }
                String fieldEntity = EntityFields.getFieldByName(Entity.getByName(entityName), sourceStmt.optString("field")).getRefEntityName();
                // Switch values go through getIdForName, which returns null for the
                // organization-default site. That null is passed back as a null port.
                Long id = getIdForName(fieldEntity, sourcePort);
                return id == null ? null : id.toString();
            }
            else if("Approval".equals(srcType))
            {
                // Approval names such as Approved or Denied map to their status ids.
                return ApprovalUtil.getApprStatusId(sourcePort).toString();
            }
            else
            {
                return sourcePort;
            }
        }
        return sourcePort;
    }
    
    protected String getUntransformedConnectorSourcePortForUDF(StatementBean sourceStmt, String sourcePort) throws Exception {
        return sourcePort;
    }

    /**
     * Changes only Stage targets, where a numeric port becomes input_{status name}; other targets
     * keep input. Errors are logged, and the port is returned as it stood.
     */
    @Override
    public String getTransformedConnectorTargetPort(StatementBean targetStmt, String targetPort)
    {
        try {
            targetPort = super.getTransformedConnectorTargetPort(targetStmt, targetPort);
            if (targetPort.matches("\\d+")) {
                String statementType = targetStmt.getType().getString("name");
                if (statementType.equals("Stage")) {
                    return "input_" + getStatusDetails(Long.valueOf(targetPort), true).getString("name");
                }
            }
            return targetPort;
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,"exception while transforming connector target port");
            return targetPort;
        }
    }

    /**
     * Removes input_ and, for a Stage target, resolves the status name within that stage to its
     * id. The plain port input has no underscore, so it is returned unchanged.
     */
    @Override
    public String getUntransformedConnectorTargetPort(StatementBean targetStmt, String targetPort) throws Exception
    {
        if(targetPort.startsWith("input_"))
        {
            targetPort = targetPort.substring("input_".length());
            if(targetStmt.getType() == null)
            {
                targetStmt.setPartialObject(true);
            }
            String tgtType = targetStmt.getType().getString("name");
            if("Stage".equals(tgtType))
            {
                Long stageId = targetStmt.optLong("stage_id");
                return getStatusDetailsByDisplayName(stageId, targetPort).getId().toString();
            }
            else
            {
                return targetPort;
            }
        }
        return targetPort;
    }

    /**
     * Declared final, so subclasses keep this step. After the base preparation,
     * notification_content_id is removed from each Approval statement and from each status of each
     * Stage statement, so the copy carries no notification template ids. Each statement must be a
     * StatementBean for the cast to succeed.
     */
    @Override
    public final JSONObject getInputDataForDuplicateWorkflow(JSONObject workflow, JSONObject inputJSON) {
        workflow = super.getInputDataForDuplicateWorkflow(workflow, inputJSON);
        JSONArray statements = workflow.getJSONArray("statements");
        for(int stmtIndex = 0; stmtIndex < statements.length(); stmtIndex++) {
            StatementBean statement = (StatementBean) statements.getJSONObject(stmtIndex);
            String statementType = statement.getJSONObject("type").getString("name");
            if(Arrays.asList("Approval").contains(statementType)) {
                statement.remove("notification_content_id");
            }
            if(statementType.equals("Stage")){
                JSONArray statuses = statement.optJSONArray("statuses");
                for(int i = 0; i < statuses.length(); i++) {
                    statuses.getJSONObject(i).remove("notification_content_id");
                }
            }
        }
        return workflow;
    }

    @Override
    public Field getWorkflowInstanceField() {
        return EntityFields.getFieldByName(Entity.getByName(entityName), "workflow_instance_details");
    }

    /**
     * For history, a Stage statement's stage_id is replaced by the stage's internal name under the
     * key stage_internal_name. Other attributes return null.
     */
    @Override
    public JSONObject getTransformedAttributeForHistory(String statementType, JSONObject attribute) throws Exception
    {
        if(statementType.equals("Stage") && attribute.getString("key").equals("stage_id"))
        {
            return new JSONObject().put("key", "stage_internal_name").put("value", getStageDetails(attribute.getLong("value"), false).getString("internal_name"));
        }
        return null;
    }

    @Override
    protected String getStageEntityI18NName()
    {
        return SDResourceBundle.getI18nMsg("sdp.admin.change.changestage");
    }

    @Override
    protected String getStatusEntityI18NName() {
        return SDResourceBundle.getI18nMsg("sdp.change.stages");
    }

    @Override
    public Long getStageId(String name) throws Exception {
        return ChangeUtil.getStageId(name);
    }

    @Override
    public Long getStatusId(String stageName, String statusName) throws Exception {
        return ChangeUtil.getStatusId(stageName, statusName);
    }

    @Override
    public JSONArray getStatusIds(String stageName, String[] statusNames) {
        return ChangeUtil.getStatusIds(stageName, statusNames);
    }

    /**
     * getStages returns a list, which is empty when there are no Stage statements. Its array
     * becomes the criteria values on Change_StageDefinition.WFSTAGEID.
     */
    @Override
    public Criteria getWorkflowStageCriteria(WorkflowBean workflow) throws Exception {
        List<Long> wfStages = getStages(workflow);
        if(wfStages != null)
        {
            return new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), wfStages.toArray(), 8);
        }
        return null;
    }


    /**
     * Uses the static getStatuses, so the status ids of every Stage statement feed the criteria on
     * Change_StatusDefinition.WFSTATUSID.
     */
    @Override
    public Criteria getWorkflowStatusCriteria(WorkflowBean workflow) throws Exception {
        List<Long> wfStatus = getStatuses(workflow);
        if(wfStatus != null)
        {
            return new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"), wfStatus.toArray(), 8);
        }
        return null;
    }



    /**
     * Builds the same stage criteria from stored rows instead of a bean. It loads the Stage
     * statements of this workflow in the change module and maps each to a stage id. It returns
     * null when no such statement exists.
     */
    @Override
    public Criteria getWorkflowStageCriteriaByWorkflowID(Long workflowID) throws Exception {

        SelectQuery query = new SelectQueryImpl(Table.getTable("Statement"));
        query.addJoin(new Join("Statement", "Statement_Type", new String[]{"STATEMENTTYPEID"}, new String[]{"STATEMENTTYPEID"}, 2));
        query.addSelectColumn(Column.getColumn("Statement", "STATEMENTID"));
        query.addSelectColumn(Column.getColumn("Statement", "KEY"));
        query.addSelectColumn(Column.getColumn("Statement_Type", "STATEMENTTYPE"));
        query.addSelectColumn(Column.getColumn("Statement", "WORKFLOWID"));
        query.addSelectColumn(Column.getColumn("Statement", "MODULEID"));
        Criteria workflowCrit = new Criteria(Column.getColumn("Statement", "WORKFLOWID"), workflowID, 0);
        Criteria stageTypeCrit = new Criteria(Column.getColumn("Statement_Type", "STATEMENTTYPE"), "Stage", 0);
        Criteria crit = workflowCrit.and(stageTypeCrit).and(new Criteria(Column.getColumn("Statement", "MODULEID"), WorkflowModuleUtil.getModuleId("change"), 0));
        query.setCriteria(crit);
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        List<Long> wfStages = new ArrayList<Long>();
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator it = dataObject.getRows("Statement");
            while (it.hasNext()) {
                Row wfRow = (Row) it.next();
                String key = (String) wfRow.get("KEY");
                // The stage internal name is taken from the statement key as the second
                // underscore-separated part. For example, a key such as s_Planning yields
                // Planning. A key without an underscore throws ArrayIndexOutOfBoundsException.
                String stageInternalName = key.split("_")[1];
                wfStages.add(AccessTheChange.getInstance().getStageId(stageInternalName));
            }
        }
        if (!wfStages.isEmpty()) {
            return new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), wfStages.toArray(), 8);
        }
        return null;
    }

    @Override
    public Criteria getWorkflowStatusCriteriaByWorkflowID(Long workflowID) throws Exception {
        // Builds status criteria from stored rows. Every statements attribute stored under the key
        // statuses for this workflow's change statements is read, and all its ids are added. It
        // returns null when nothing is found.
        SelectQuery query = new SelectQueryImpl(Table.getTable("Statement"));
        query.addJoin(new Join("Statement", "Statement_Attribute", new String[]{"STATEMENTID"}, new String[]{"STATEMENTID"}, 2));
        query.addSelectColumn(Column.getColumn("Statement", "STATEMENTID"));
        query.addSelectColumn(Column.getColumn("Statement_Attribute", "ATTRIBUTE_KEY"));
        query.addSelectColumn(Column.getColumn("Statement_Attribute", "ATTRIBUTE_VALUE"));
        query.addSelectColumn(Column.getColumn("Statement", "WORKFLOWID"));
        query.addSelectColumn(Column.getColumn("Statement", "MODULEID"));
        query.addSelectColumn(Column.getColumn("Statement_Attribute", "ATTRIBUTEID"));
        Criteria workflowCrit = new Criteria(Column.getColumn("Statement", "WORKFLOWID"), workflowID, 0);
        Criteria statusCrit = new Criteria(Column.getColumn("Statement_Attribute", "ATTRIBUTE_KEY"), "statuses", 0);
        Criteria crit = workflowCrit.and(statusCrit).and(new Criteria(Column.getColumn("Statement", "MODULEID"), WorkflowModuleUtil.getModuleId("change"), 0));
        query.setCriteria(crit);
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        List<Long> wfStatus = new ArrayList<Long>();
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator it = dataObject.getRows("Statement_Attribute");
            while(it.hasNext())
            {
                Row wfRow = (Row) it.next();
                // ATTRIBUTE_VALUE holds the statuses array as JSON text, and each element must
                // have a numeric id.
                JSONArray statuses = new JSONArray((String)wfRow.get("ATTRIBUTE_VALUE"));
                for(int i = 0; i <statuses.length();i++){
                    JSONObject status = statuses.getJSONObject(i);
                    wfStatus.add(status.getLong("id"));
                    }
            }
        }
        if (!wfStatus.isEmpty()) {
            return new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"), wfStatus.toArray(), 8);
        }
        return null;    
    }

    /**
     * Runs when stages are removed from a workflow, and an empty map means there is nothing to do.
     * The map carries parallel lists under id, internal_name and name, as built by
     * getStagesNotInWf.
     */
    @Override
    public void performOperationWhenStageRemoved(Long workflowId, Map<String, ArrayList> removedstages) throws Exception {
        if(removedstages.isEmpty()){
            return;
        }

        // Clean up history, tasks, approvals and associations of open changes in this workflow.
        List<Long> changeIds = getListofImpactedIds(workflowId,"/changes", "open_changes", null);
        if(!changeIds.isEmpty()){
            performOperationOnImpactedSubentities(changeIds, removedstages);
        }
        // Reset changes in removed stages to default stage and status
        JSONObject searchCrit = new JSONObject().put("field", "stage").put("condition", "in").put("values", removedstages.get("id")).put("logical_operator", ChangeAPIConstants.AND);
        List<Long> impactedIds = getListofImpactedIds(workflowId, "/changes", "open_changes", searchCrit);

        if(!impactedIds.isEmpty()){
            try{
            ChangeODAPIUtil.getInstance().resetImpactedIdsToDefaultStageStatus(impactedIds, "/changes");
            }catch(Exception ex){
                LOGGER.log(Level.SEVERE,"Exception occurred while resetting changes to default stage and status: Submission->Requested",ex);
            }
        }

        // Reset Change Template to Default stage and status.
        JSONObject chTemplateSearchCrit = new JSONObject().put("field", "change.stage").put("condition", "in").put("values", removedstages.get("id")).put("logical_operator", ChangeAPIConstants.AND);
        List<Long> impactedTemplateIds = getListofImpactedIds(workflowId, "/change_templates", null, chTemplateSearchCrit);
        if(!impactedTemplateIds.isEmpty()){
            try{
                resetImpactedChangeTemplateToDefaultStageStatus(impactedTemplateIds);
            }catch(Exception ex){
                LOGGER.log(Level.SEVERE,"Exception occurred while resetting changes template to default stage and status: Submission->Requested",ex);
            }
        }
    }

    /**
     * Each cleanup step has its own try block, so a failure is logged and the next step still
     * runs. The order is history, tasks, approvals, then associations.
     */
    @Override
    public void performOperationOnImpactedSubentities(List<Long> changeIds, Map<String, ArrayList> stagesNotInWF) throws Exception{
        try{
            addWorkflowHistoryInModule(changeIds, stagesNotInWF);
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,"Exception occurred while adding history of non participating stages in change",ex);
        }
        try{
            cancelTasksofImpactedChanges(changeIds, stagesNotInWF.get("id"));
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,"Exception occurred while cancelling tasks of non participating stages",ex);
        }
        try{
            cancelApprovalsofImpactedChanges(changeIds, stagesNotInWF.get("id"));
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,"Exception occurred while removing approvals of non participating stages",ex);
        }
        try{
            dissociateAssociationofImpactedChanges(changeIds, stagesNotInWF);
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,"Exception occurred while dissociating associations of non participating stages",ex);
        }
    }

    /**
     * Pages through the list API as the system user, asking for 100 ids per call. It collects
     * records in the given workflow, optionally narrowed by child criteria and a named filter.
     */
    public List getListofImpactedIds(Long workflowId, String reqPath, String filterBy, JSONObject childSearchCrit) throws Exception{
        long startIndex = 1;
        long row_count = 100;
        JSONObject list_info = new JSONObject();
        JSONObject searchCriteriaJSON = new JSONObject();
        searchCriteriaJSON.put("field", "workflow").put("condition", "is").put("value", workflowId);
        if(childSearchCrit != null){
            searchCriteriaJSON.put("children", new JSONArray().put(childSearchCrit));
        }
        
        list_info.put("start_index", startIndex).put("row_count", row_count).put("search_criteria", searchCriteriaJSON).put("fields_required", new JSONArray().put("id"));
        if(filterBy != null){
           list_info.put("filter_by", new JSONObject().put("name", filterBy));
        }
        APIRequest response;
        Entity entity = Entity.getByPath(reqPath);
        List<Long> impactedids = new ArrayList<Long>();
        do{
           response = SDPAPIUtil.invokeListAPICall(entity.getName(), list_info, reqPath, ServiceDeskUtil.getInstance().getSystemUser(), true, false);
           JSONArray entityData = response.er.getResultJSON(EntityOperation.GET).getJSONArray(entity.getPluralName());
           for(Object entityJson : entityData){
                impactedids.add(((JSONObject)entityJson).getLong("id"));
           }
           // start_index moves forward by the row_count that the response reports, until
           // has_more_rows is false. For example, 230 matches are fetched by calls starting at 1,
           // 101 and 201.
           startIndex += response.inputData.listInfoObj.getListInfo().getLong("row_count");
           list_info.put("start_index", startIndex);
        } while(response.inputData.listInfoObj.getListInfo().getBoolean("has_more_rows") == true);

        return impactedids;
    }

    /**
     * For each change, its open tasks in the removed stages get the Cancelled status in one bulk
     * update. A history row and a diff row carrying the reason are then added per task, with the
     * system user as owner and the current time.
     */
    private void cancelTasksofImpactedChanges(List<Long> changeIds, List<Long> removedstageIds) throws Exception{
        for(Object changeId : changeIds){
            List<Long> impactedTasks = getTasksofImpactedChange((Long)changeId, removedstageIds);
            if(!impactedTasks.isEmpty()){
                UpdateQuery updateQuery = new UpdateQueryImpl("TaskDetails");
                updateQuery.setUpdateColumn("STATUSID", ((StatusUtil.getInstance().getStatusWithInternalName("Cancelled")).get("id")));
                updateQuery.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), impactedTasks.toArray(), 8));
                DataAccessUtil.getInstance().update(updateQuery);
                for(Long taskId : impactedTasks){
                   DataObject taskHistoryDO = DataAccessUtil.getInstance().constructDataObject();
                   Row historyRow = new Row("TaskDetailsHistory");
                   historyRow.set("TASKID", taskId);
                   historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
                   historyRow.set("OPERATION", "UPDATE_changetask");
                   historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                   taskHistoryDO.addRow(historyRow);
                   Row historyDiffRow = new Row("TaskDetailsHistoryDiff");
                   historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                   historyDiffRow.set("COLUMNNAME", SDPAPIUtil.getI18NString("sdp.request.edit.reason"));
                   historyDiffRow.set("CURRENT_VALUE", SDPAPIUtil.getI18NString("task.workflow.update.content"));
                   historyDiffRow.set("PREV_VALUE", null);
                   taskHistoryDO.addRow(historyDiffRow);
                   DataAccessUtil.getInstance().add(taskHistoryDO);
                }
            }
        }
    }

    /**
     * Lists the ids of a change's tasks whose stage is one of the removed ids and whose status is
     * not a completed status. It pages 100 at a time like getListofImpactedIds, with a null user
     * argument.
     */
    private List<Long> getTasksofImpactedChange(Long changeId, List<Long> removedstageIds) throws Exception{
        String reqPath = "/changes/"+changeId+"/tasks";
        long startIndex = 1;
        long row_count = 100;
        JSONObject list_info = new JSONObject();
        JSONArray search_criteria = new JSONArray();
        search_criteria.put(new JSONObject().put("field", "stage.id").put("condition", "in").put("values", removedstageIds));
        JSONObject children = new JSONObject().put("field", "status.id").put("condition", "not in").put("values", StatusUtil.getInstance().getCompletedStatusIDs(false)).put("logical_operator", "AND");
        search_criteria.put(children);
        list_info.put("start_index", startIndex).put("row_count", row_count).put("search_criteria", search_criteria).put("fields_required", new JSONArray().put("id"));
        APIRequest response;
        List<Long> impactedTasks = new ArrayList<Long>();
        do{
            response = SDPAPIUtil.invokeListAPICall("change_task",list_info,reqPath,null,true,false);
            JSONArray tasks = response.er.getResultJSON(EntityOperation.GET).getJSONArray("tasks");
            for(Object task: tasks){
                impactedTasks.add(((JSONObject)task).getLong("id"));
            }
            startIndex += response.inputData.listInfoObj.getListInfo().getLong("row_count");
            list_info.put("start_index", startIndex);
        }while(response.inputData.listInfoObj.getListInfo().getBoolean("has_more_rows")==true);
        return impactedTasks;
    }

    /**
     * Deletes the approval levels of every removed stage on every impacted change, with one call
     * per change and stage pair.
     */
    private void cancelApprovalsofImpactedChanges(List<Long> changeIds, List<Long> removedstageIds) throws Exception{
        for(Long changeId : changeIds){
            for(Long stageId: removedstageIds){
                ChangeWFProcessor.getInstance().deleteApprovalLevelsOfAStage(changeId, stageId);
            }
        }
    }

    /**
     * Drops associations according to the removed stage. Removing Planning drops problems and both
     * kinds of request links, Release drops releases, and Implementation drops projects. Every
     * call uses the system user.
     */
    private void dissociateAssociationofImpactedChanges(List<Long> changeIds, Map<String,ArrayList> removedstages) throws Exception{
        Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
        ArrayList removedStagesInternalName = removedstages.get("internal_name");
        for(Long changeId : changeIds){
            if(removedStagesInternalName.contains("Planning")){
                JSONArray problems = ChangeODAPIUtil.getInstance().getAssociatedProblemMappingJsons(changeId, systemUser);
                 ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId, "problems", "change_problem_association", problems, systemUser, true);
                 JSONArray initByReqs = ChangeODAPIUtil.getInstance().getInitiatedByRequestMappingJsons(changeId, systemUser);
                 ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId, "initiated_by_requests", "request_initiated_change", initByReqs, systemUser, true);
                 JSONArray initReqs = ChangeODAPIUtil.getInstance().getInitiatedRequestMappingJsons(changeId, systemUser);
                 ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId, "initiated_requests", "request_caused_by_change", initReqs, systemUser, true);
            }
            if(removedStagesInternalName.contains("Release")){
                JSONArray releases = ChangeODAPIUtil.getInstance().getAssociatedReleasesMappingJsons(changeId, systemUser);
                 ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId, "releases", "release_change_association", releases, systemUser, true);
            }
            if(removedStagesInternalName.contains("Implementation")){
                JSONArray projects = ChangeODAPIUtil.getInstance().getAssociatedProjectsInitiatedByChange(changeId, systemUser);
                 ChangeODAPIUtil.getInstance().disassociateBulkProject(changeId, projects, systemUser, true);
            }
        }
    }

    /**
     * Adds one stage_delete history entry per change and per removed stage name. Each entry has a
     * reason diff row and a stage diff row holding the stage name. The entry is made under the
     * current user ID, not the system user.
     */
    private void addWorkflowHistoryInModule(List<Long> changeIds, Map<String, ArrayList> removedstages) throws Exception{
        List<String> removedStagesNames = removedstages.get("name");
        for(Long changeId : changeIds){
            for(String stage : removedStagesNames){
                DataObject historyDO = ChangeODAPIUtil.getInstance().initializeHistoryDO(changeId, ServiceDeskUtil.getInstance().getUserId(), "stage_delete", null);
                ChangeODAPIUtil.getInstance().addHistoryDiffRow(SDPAPIUtil.getI18NString("sdp.request.edit.reason"), null, SDPAPIUtil.getI18NString("workflow.stage.removed.history.reason"), historyDO);
                ChangeODAPIUtil.getInstance().addHistoryDiffRow(SDPAPIUtil.getI18NString("sdp.admin.change.stage"), null, stage, historyDO);
                DataAccessUtil.getInstance().add(historyDO);
            }
        }
    }

    /**
     * Returns the stages outside the workflow, or null. With a bean, only the ONLY_WF_STAGES
     * setting computes the result, from the bean's Stage statements, and any other setting returns
     * null. Without a bean, the allowed stages stored for the workflow id are used. With neither,
     * the result is null.
     */
    @Override
    public Map<String, ArrayList> getStagesNotInWorkflow(Long workflowID, WorkflowBean workflow) throws Exception{
        Map<String, ArrayList> stageNotInWfDetails = null ;
        List<Long> stagesInWf = new ArrayList<Long>() ;
        if(workflow != null){
            if(workflow.getString("allowed_stages_config").equals("ONLY_WF_STAGES")){
                stagesInWf = getStages(workflow);
                stageNotInWfDetails = getStagesNotInWf(stagesInWf);
                return stageNotInWfDetails;   
            }
            else
                return stageNotInWfDetails;
        }
        else if(workflowID != null){
            // The lookup goes through getInstance, so it runs on the shared change instance even
            // when this method is called on a subclass.
            JSONArray allowedStages= getInstance().getStagesBasedonManageSettings(workflowID);
            for(Object stage:allowedStages){
                JSONObject stageJson = (JSONObject)stage;
                stagesInWf.add(stageJson.getLong("id"));
            }
            stageNotInWfDetails = getStagesNotInWf(stagesInWf);
            return stageNotInWfDetails;

        }
        return stageNotInWfDetails;
    }
    /**
     * Asks the stage list API for every stage whose id is not in the given list, starting at index
     * 1. An empty answer gives an empty map. Otherwise, three parallel lists keyed internal_name,
     * id and name are filled in response order.
     */
    private Map<String, ArrayList> getStagesNotInWf(List<Long> stagesInWf) throws Exception{
        String path = "/changes/stage";
        JSONObject list_info = new JSONObject();
        JSONObject searchCriteriaJSON = new JSONObject();
        searchCriteriaJSON.put("field", "id").put("condition", "is not").put("values", stagesInWf);

        list_info.put("start_index", "1").put("search_criteria", searchCriteriaJSON);

        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("change_stage", list_info,path,null, true, false);
       
        JSONArray stagesNotinWf = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("stage");

        Map<String, ArrayList> stageNotInWfDetails = new HashMap<String, ArrayList>();
        if(stagesNotinWf.length()==0){
            return stageNotInWfDetails;
        }
        stageNotInWfDetails.put("internal_name",new ArrayList());
        stageNotInWfDetails.put("id",new ArrayList());
        stageNotInWfDetails.put("name",new ArrayList());

        for(Object stage:stagesNotinWf){
            JSONObject stageNotInWf = (JSONObject) stage;
            stageNotInWfDetails.get("internal_name").add(stageNotInWf.getString("internal_name"));
            stageNotInWfDetails.get("id").add(stageNotInWf.getLong("id"));
            stageNotInWfDetails.get("name").add(stageNotInWf.getString("name"));
        }
        // Keep the removed stages on the current request for later processing
        APIContext.getAPIRequest().setTransientValue("REMOVED_STAGES_LIST",stageNotInWfDetails);
        return stageNotInWfDetails;
    }

    /**
     * Loads the default-value rows of the given templates and sets their stage and status columns
     * to the default stage and status ids. All changed rows are written back in one update.
     */
    private static void resetImpactedChangeTemplateToDefaultStageStatus(List<Long> templateIds) throws Exception{
        JSONObject stageJson = ChangeODAPIUtil.getInstance().getDefaultStage();
        JSONObject statusJson = ChangeODAPIUtil.getInstance().getDefaultStatus();
        Criteria crit = new Criteria(Column.getColumn("ChangeTplt_DefaultValues","TEMPLATEID"), templateIds.toArray(), 8);
        DataObject dobj = DataAccessUtil.getInstance().get("ChangeTplt_DefaultValues",crit);
        Row r =null;
        Iterator rows = dobj.getRows("ChangeTplt_DefaultValues",crit);
        while(rows.hasNext()){
            r = (Row) rows.next();
            r.set("WFSTAGEID",stageJson.get("id"));
            r.set("WFSTATUSID",statusJson.get("id"));
            dobj.updateRow(r);
        }
        DataAccessUtil.getInstance().update(dobj);
    }
}
