/*
 * Adapts the default additional-field agent to the request module, with a separate set of rules
 * for fields whose field_group is "resources" (resource questions). Those fields get their own
 * limits on name and option length, a restricted set of field types and reference entities, their
 * own storage tables, no archive-table column, and the "skipReportEntries" transient value on the
 * current API request. Deleting a field goes through markAsDelete and isFieldAllowedToDelete,
 * which share the "wfUsageMessageMap" transient value built by checkFieldUsageInWorkFlow; after
 * the delete, fieldsPostDBOperations removes rule details that name the field. Size limits come
 * from the "Request_UDF_Admin_Limits" global config, with keys prefixed PGSQL_ or MSSQL_ by the
 * active database server.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestUDFAgent extends DefaultUDFAgent {
    public RequestUDFAgent(String category){
        super(category);
    }

    private static Logger logger = Logger.getLogger(RequestUDFAgent.class.getName());

    /**
     * Resource-question display names are capped at 250 characters here, and the parent's check is
     * skipped for them; every other field group uses the parent's validation only.
     */
    @Override
    public void validateDisplayName(EntityBeanObject currentBean) throws Exception {
        if(currentBean.has("field_group") && ("resources".equals(currentBean.get("field_group")))) {
            if (currentBean.getString("display_name").length()>250){
                // The limit 250 is passed as the message argument so the localized error can show
                // the maximum.
                throw new SDPAPIException(ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(APICodes.CodeEnum.UDF_DISPLAY_NAME_LENGTH_EXCEEDED.getCode()), new Object[]{250}, APICodes.CodeEnum.UDF_DISPLAY_NAME_LENGTH_EXCEEDED.getCode(), (JSONObject) null);
            }
        } else {
            super.validateDisplayName(currentBean);
        }
    }

    /**
     * Archive tables, whose names begin with "Arc_", store selectable field types as CHAR; for
     * example, a Pick List column added to "Arc_X" gets CHAR whatever the parent would choose.
     * Every other case uses the parent's data type.
     */
    @Override
    public String getColumnDataType(EntityBeanObject udfBean, CustomModuleConstants.CustomFieldType fieldType, Boolean saveAsText, String tableName) throws Exception {
        if(tableName.startsWith("Arc_") && fieldType.isSelectable()){
            return "CHAR";
        }
        return super.getColumnDataType(udfBean, fieldType, saveAsText, tableName);
    }

    /**
     * An entry is needed unless reportId is the archive-requests module, or the current API
     * request carries a true "skipReportEntries" flag. getUDFTable and isFieldAllowedToDelete set
     * that flag to whether the field is a resource question. With no API request in context, only
     * the archive check decides.
     */
    public boolean isReportEntryNeededForReferEntityField(Long reportId,CustomModuleConstants.CustomFieldType customFieldType) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        return !ReportUtil.getInstance().getModuleIdByName("sdp.archive.arcRequests", true).equals(reportId) && (apiRequest == null || apiRequest.getTransientValue("skipReportEntries") == null || !(Boolean)apiRequest.getTransientValue("skipReportEntries"));
    }

    /**
     * Blocks deletion of a field that workflow rules still use, detaches non-resource fields from
     * request templates, and then defers to the parent. The API request is dereferenced without a
     * null check, so this runs only inside an API call.
     */
    @Override
    public boolean isFieldAllowedToDelete(EntityBeanObject entityJSON) throws Exception {
        String apiName = entityJSON.getString("name");
        boolean isResourceQuestion =  "resources".equals(entityJSON.optString("field_group"));
        APIRequest apiRequest = APIContext.getAPIRequest();
        HashMap<String,String> wfUsageMessages = null;
        // When markAsDelete has already run on this request, its usage map is reused here so the
        // rule lookup runs once; otherwise it is computed now.
        if(apiRequest.getTransientValue("wfUsageMessageMap") != null){
            wfUsageMessages = (HashMap)apiRequest.getTransientValue("wfUsageMessageMap");
        } else {
            wfUsageMessages = checkFieldUsageInWorkFlow(apiName,entityJSON.optString("display_name"));
        }
        // A non-empty map means at least one rule type references the field. The detailed rule
        // names and ids go to the log, and the client gets the shorter list of rule types with
        // counts.
        if(!wfUsageMessages.isEmpty()) {
            logger.log(Level.INFO, wfUsageMessages.get("logMessage"));
            throw new SDPAPIException("admin.rules.field.used", wfUsageMessages.get("errorMessage"), APICodes.CodeEnum.CANNOT_DELETE.getCode(), "name");
        }
        // Only non-resource fields appear in request templates, so only they are removed from
        // them; the id and the field type are sent as parallel one-element lists.
        if(!isResourceQuestion) {
            WOTemplateUtil.getInstance().deleteTemplateInfoForRemovedUDFFromAllTemplates(new ArrayList<>(Arrays.asList(new Long[]{entityJSON.getId()})), new ArrayList<>(Arrays.asList(new String[]{entityJSON.optString("field_type")})));
        }
        // Records whether this is a resource question so that later report handling in the same
        // request can skip report entries for it.
        apiRequest.setTransientValue("skipReportEntries", isResourceQuestion);
        return super.isFieldAllowedToDelete(entityJSON);
    }

    /**
     * On a DELETE event, removes rule details that refer to the deleted field by its API name; the
     * null criteria is passed as the rule filter. Any failure is only printed, so the parent's
     * post-processing always runs.
     */
    @Override
    public void fieldsPostDBOperations(EntityEvent event){
        if("DELETE".equals(event.getType().toString())) {
            try {
                //After field deletion to delete business rule if any
                ArrayList removedUDFFields = new ArrayList(1);
                removedUDFFields.add(event.old_ro_beanobj.get("name").toString());
                WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedFieldsForRule((Criteria) null, removedUDFFields);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        super.fieldsPostDBOperations(event);
    }

    /**
     * After the parent's authorization checks, and only when a field is added, this enforces the
     * pairing between the resources group and the product or software reference entities. It also
     * limits resource questions to four field types.
     */
    @Override
    public void fieldsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        super.fieldsAuthorization(info, eob, apiRequest);

        if (EntityOperation.ADD == apiRequest.operation) {
            String fieldGroup = eob.optString("field_group");
            // A field without a reference_entity skips the pairing checks below, so a resource
            // question with no reference entity passes them.
            EntityBeanObject refEnt = !eob.isNull("reference_entity") ? eob.getEntityBeanObject("reference_entity") : null;
            if(refEnt != null) {
                String entityName = refEnt.optString("name");

                // Product and software references are allowed only for resource questions; for
                // example, a general field referring to "software" is rejected with 4001 on
                // reference_entity.
                if(("product".equalsIgnoreCase(entityName) || "software".equalsIgnoreCase(entityName))  && !"resources".equalsIgnoreCase(fieldGroup)) {
                    throw new SDPAPIException(4001, "reference_entity");
                }
                // Conversely, a resource question that does have a reference entity must point to
                // product or software.
                if("resources".equalsIgnoreCase(fieldGroup) && !"product".equalsIgnoreCase(entityName) && !"software".equalsIgnoreCase(entityName)) {
                    throw new SDPAPIException(4001, "reference_entity");
                }
            }

            String fieldType = eob.optString("field_type");
            // Resource questions accept only Single Line, CheckBox, Radio and Pick List, the same
            // four types getSupportedFieldTypes lists for them; a Multi Line resource question
            // fails with 4001 on field_type.
            if("resources".equalsIgnoreCase(fieldGroup) && (!"Single Line".equalsIgnoreCase(fieldType) && !"CheckBox".equalsIgnoreCase(fieldType) && !"Radio".equalsIgnoreCase(fieldType) && !"Pick List".equalsIgnoreCase(fieldType))) {
                throw new SDPAPIException(4001, "field_type");
            }
        }
    }

    /**
     * Decides the status the parent marks on the field. A field used by workflow rules is not
     * marked at all. A resource question still used in requests becomes "suspended" instead of the
     * requested status.
     */
    @Override
    public void markAsDelete(EntityBeanObject entityJSON, String status) throws Exception {
        String fieldGroup = entityJSON.optString("field_group"),apiName=entityJSON.getString("name");
        // The usage map is stored on the request so that isFieldAllowedToDelete, when it runs
        // later in the same request, can reuse it.
        HashMap<String, String> wfUsageMessage = checkFieldUsageInWorkFlow(apiName,entityJSON.optString("display_name"));
        APIContext.getAPIRequest().setTransientValue("wfUsageMessageMap", wfUsageMessage);
        // When rules use the field, the transient field_status is set to "published" and the
        // method returns without calling the parent, so the field stays as it is.
        if(!wfUsageMessage.isEmpty()) {
            APIContext.getAPIRequest().setTransientValue("field_status", "published");//NO I18N
            return;
        }

        if ("resources".equalsIgnoreCase(fieldGroup)) {
            // Checks request data in the question's own table and column to see whether any
            // request has answered this resource question.
            boolean isQuestionInUse = ServiceCatalogUtil.getInstance().isResourceQuestionUsedInRequest(entityJSON.getString("table_name"),entityJSON.getString("column_name"),entityJSON.getString("field_type"),null);
            DataObject dobj = ServiceCatalogUtil.getInstance().getResourceQuestionDOForQuestion(new Long[]{entityJSON.getId()},false);
            // Each Resource_Question row links this question to one catalog resource, so the order
            // of the remaining questions is updated once for each resource that uses it.
            for (Iterator iter = dobj.getRows("Resource_Question"); iter.hasNext(); ) {
                Row row = (Row) iter.next();
                Long resQuesAssoId = (Long) row.get("UID");
                Long resId = (Long) row.get("CatResID");
                Long questionId = (Long) row.get("QUESTIONID");
                Integer questionOrder = (Integer) row.get("QUESTION_ORDER");
                Integer questionColumn = (Integer) row.get("QUESTION_COLUMN");

                ServiceCatalogUtil.getInstance().updateQuestionOrder(resId, questionId, resQuesAssoId, questionOrder, questionColumn, isQuestionInUse, false); // isQuestionInUse indicates whether to update question order of questions of the same group
            }
            // A question already answered in requests is only suspended, not given the requested
            // status, which keeps its stored answers.
            if (isQuestionInUse) {
                super.markAsDelete(entityJSON, "suspended"); //NO I18N
                return;
            }
        }
        super.markAsDelete(entityJSON, status);
    }



    /**
     * Turns rule usage of the field into two messages: "errorMessage", a joined list of rule-type
     * labels each followed by a count, and "logMessage", which names each rule with its id. It
     * returns an empty map when nothing uses the field, and callers test for that.
     */
    private HashMap<String,String> checkFieldUsageInWorkFlow(String apiName,String displayName) throws Exception {
        // Rules refer to additional fields as "udf_fields.<name>"; for example, the name
        // "txt_cost" is looked up as "udf_fields.txt_cost".
        apiName =  "udf_fields."+apiName;
        // The result maps a rule type such as "life_cycle", "pre_rules", "post_rules",
        // "business_rules" or "custom_trigger" to the ids and names of the rules of that type.
        HashMap<String, HashMap<Long, String>> usageMap = WOTemplateUtil.getInstance().getRulesUsingThisField(apiName);
        HashMap<String,String> wfUsageMessages;
        ArrayList<String> ruleTypeUsed = new ArrayList<>();
        StringBuilder logStrBldr = new StringBuilder();
        //LifeCycle
        ArrayList<Long> ruleIds = usageMap.containsKey("life_cycle") ? new ArrayList<>(usageMap.get("life_cycle").keySet()) : new ArrayList<>();
        HashMap<Long,String> lifecycles = WOTemplateUtil.getInstance().getLifeCyclesHavingField(apiName,ruleIds);
        if(lifecycles != null && lifecycles.size() > 0) {
            ArrayList<String> lifecycleNames = new ArrayList<>();
            logStrBldr.append(SDResourceBundle.getI18nMsg("common.lifecycle", null) + ":");
            for (Map.Entry<Long, String> e : lifecycles.entrySet()) {
                // Each entry reads as name followed by "(#id)"; for example, lifecycle 12 named
                // "Incident Flow" becomes "Incident Flow(#12)".
                String lcName = e.getValue() + "(#" + e.getKey() + ")";
                lifecycleNames.add(lcName);
            }
            String lifecyclesStr = StringUtil.getInstance().makeString(new Vector<String>(lifecycleNames));
            logStrBldr.append(SDResourceBundle.getI18nMsg("common.lifecycle", null) + ":");
            logStrBldr.append(lifecyclesStr);
            // The error message gets only the label and the count; for example, two lifecycles add
            // the lifecycle label followed by " (2)".
            ruleTypeUsed.add(SDResourceBundle.getI18nMsg("common.lifecycle", null)+" ("+lifecycles.size()+")");
        }

        //Timer
        ArrayList<Long> timerRuleIds = new ArrayList<>();
        if(usageMap.containsKey("pre_rules")){
            timerRuleIds.addAll(usageMap.get("pre_rules").keySet());
        }
        if(usageMap.containsKey("post_rules")){
            timerRuleIds.addAll(usageMap.get("post_rules").keySet());
        }
        HashMap<Long,String> timers = WOTemplateUtil.getInstance().getTimerActionsHavingField(apiName, timerRuleIds);
        if(timers != null && timers.size() > 0) {
            ArrayList<String> timerNames = new ArrayList<>();
            logStrBldr.append(SDResourceBundle.getI18nMsg("timer.action", null) + ":");
            for(Map.Entry<Long,String> e : timers.entrySet()) {
                String tName =  e.getValue() + "(#" + e.getKey() + ")";
                timerNames.add(tName);
            }
            String timerStr = StringUtil.getInstance().makeString(new Vector<String>(timerNames));
            logStrBldr.append(SDResourceBundle.getI18nMsg("timer.action", null) + ":");
            logStrBldr.append(timerStr);
            ruleTypeUsed.add(SDResourceBundle.getI18nMsg("timer.action", null)+ " ("+timers.size()+")");
        }

        // Automation rule
        if (usageMap.containsKey("business_rules") || usageMap.containsKey("custom_trigger") || usageMap.containsKey("pre_rules") || usageMap.containsKey("post_rules")) {
            ArrayList<String> rules = new ArrayList<>();
            ArrayList<String> ruleTypes = new ArrayList<>();
            ruleTypes.add("business_rules");
            ruleTypes.add("custom_trigger");
            ruleTypes.add("pre_rules");
            ruleTypes.add("post_rules");
            // Types are visited in a fixed order (business rules, custom triggers, during-timer
            // rules, after-timer rules), which sets the order of the labels in both messages.
            for(int i=0;i<ruleTypes.size();i++) {
                String ruleType = ruleTypes.get(i);
                if(usageMap.containsKey(ruleType)) {
                    HashMap<Long, String> ruleMap = usageMap.get(ruleType);
                    String msg = null;
                    if("business_rules".equals(ruleType)) {
                        msg = SDResourceBundle.getI18nMsg("sdp.admin.leftpanel.helpdesk.rule", null);
                    } else if("custom_trigger".equals(ruleType)) {
                        msg = SDResourceBundle.getI18nMsg("sdp.request.externalaction.autoaction", null);
                    } else if("pre_rules".equals(ruleType)) {
                        msg = SDResourceBundle.getI18nMsg("timer.during.rules", null);
                    } else if("post_rules".equals(ruleType)){
                        msg = SDResourceBundle.getI18nMsg("timer.after.rules", null);
                    }
                    if(msg != null) {
                        logStrBldr.append("\n"+msg + ":");
                        ruleTypeUsed.add(msg+" ("+ruleMap.size()+")");
                    }
                    for(Map.Entry<Long, String> e : ruleMap.entrySet()) {
                        String brName = e.getValue();
                        rules.add(brName+"(#" + e.getKey()+")");
                    }
                    String ruleStr = StringUtil.getInstance().makeString(new Vector<String>(rules));
                    if(msg != null) {
                        logStrBldr.append(ruleStr);
                    }
                }
            }
        }


        // The heading is put at the front only once some usage was found, so the log message
        // starts with the field's display name and its "udf_fields." API name.
        if(!ruleTypeUsed.isEmpty()){
            logStrBldr.insert(0,"Additional field "+displayName+" ("+apiName+") cannot be deleted as it is used in ");
            wfUsageMessages = new HashMap<>();
            wfUsageMessages.put("errorMessage",StringUtil.getInstance().makeString(new Vector<String>(ruleTypeUsed))); //No I18N
            wfUsageMessages.put("logMessage",logStrBldr.toString()); //No I18N
        } else {
            wfUsageMessages = new HashMap<>();
        }
        return wfUsageMessages;
    }

    /**
     * Maps four resource-question attribute keys to localized labels for history diffs; any other
     * field name returns null.
     */
    public String getDisplayNameHistoryDiff(String fieldName){
        HashMap<String,String> moduleSpecificAttr = new HashMap<>();
        moduleSpecificAttr.put("enable_image", SDResourceBundle.getI18nMsg("common.enable.label", new Object[]{SDResourceBundle.getI18nMsg("common.image")})); //No i18n
        moduleSpecificAttr.put("enable_cost", SDResourceBundle.getI18nMsg("sdp.scatalog.enable.cost")); //No i18n
        moduleSpecificAttr.put("additional_attributes.description", SDResourceBundle.getI18nMsg("question.option.properties",new Object[]{SDResourceBundle.getI18nMsg("common.description")})); //No i18n
        moduleSpecificAttr.put("additional_attributes.cost", SDResourceBundle.getI18nMsg("question.option.properties",new Object[]{SDResourceBundle.getI18nMsg("worklog.cost")})); //No i18n
        return moduleSpecificAttr.getOrDefault(fieldName,null);
    }

    /**
     * Resource questions get no column in the archive copy of their table, so "Arc_" plus the
     * table name is removed from the parent's list; a null list is returned unchanged.
     */
    @Override
    public List<String> getExtraTablesForColumnCreation(EntityBeanObject udfBean) {
        List<String> tableList = super.getExtraTablesForColumnCreation(udfBean);
        if(udfBean.has("field_group") && "resources".equals(udfBean.optString("field_group")) && tableList != null){
            tableList.remove("Arc_"+udfBean.optString("table_name"));
        }
        return tableList;
    }

    /**
     * Builds the field types offered for creation, appending "|" and a size limit to the text and
     * multi-value types; for example, a configured single-line limit of 255 yields "Single
     * Line|255".
     */
    @Override
    public JSONArray getSupportedFieldTypes(EntityBeanObject entityBeanObject, String context) {
        JSONArray fieldTypes = super.getSupportedFieldTypes(entityBeanObject,context);
        String  slMaxVal = null,mlMaxVal = null,msCbMaxVal=null;
        try{
            // The config keys depend on the database: MSSQL_ on an mssql server, otherwise PGSQL_;
            // for example, "MSSQL_MAX_MULTI_LINE".
            String prefix ="PGSQL_";
            String dbServer = ConnectionUtil.getActiveDBServer();
            if("mssql".equalsIgnoreCase(dbServer)){
                prefix ="MSSQL_";
            }
            slMaxVal = GlobalConfigUtil.getInstance().getGlobalConfigValue(prefix+"MAX_SINGLE_LINE","Request_UDF_Admin_Limits");
            mlMaxVal = GlobalConfigUtil.getInstance().getGlobalConfigValue(prefix+"MAX_MULTI_LINE","Request_UDF_Admin_Limits");
            msCbMaxVal = GlobalConfigUtil.getInstance().getGlobalConfigValue(prefix+"MAX_MULTISELECT_CHECKBOX","Request_UDF_Admin_Limits");
        } catch (Exception e){
            logger.log(Level.SEVERE, "Exception while trying to fetch gc value for limits");
            e.printStackTrace();
        }
        // Resource questions, identified either by the bean's field group or by the "resources"
        // context, get a fixed list of four types in place of the parent's list.
        if((entityBeanObject != null && "resources".equals(entityBeanObject.optString("field_group")))|| "resources".equals(context)) {
            fieldTypes = new JSONArray();
            fieldTypes.put("Single Line" + "|" + slMaxVal);
            fieldTypes.put("Pick List");
            fieldTypes.put("Radio");
            fieldTypes.put("CheckBox" + "|" + msCbMaxVal);
            return fieldTypes;
        }
        // For other fields the parent's order is kept; only Single Line, Multi Line, MultiSelect
        // and CheckBox get a limit appended, and the rest pass through unchanged.
        JSONArray modifiedFieldTypes = new JSONArray();
        for(int i = 0; i< fieldTypes.length();i++){
            String type = fieldTypes.optString(i);
            if("Single Line".equalsIgnoreCase(type)) {
                modifiedFieldTypes.put(type+"|"+slMaxVal);
            }else if("Multi Line".equalsIgnoreCase(type)) {
                modifiedFieldTypes.put(type+"|"+mlMaxVal);
            }else if("MultiSelect".equalsIgnoreCase(type) || "CheckBox".equalsIgnoreCase(type)) {
                modifiedFieldTypes.put(type+"|"+msCbMaxVal);
            }else{
                modifiedFieldTypes.put(type);
            }
        }
        return modifiedFieldTypes;
    }

    /**
     * Fields referring to assets or vendors use the "set_null" foreign-key constraint code; all
     * other fields use the parent's choice.
     */
    @Override
    public int getFKConstraint(String tableName, EntityBeanObject udfBean) throws Exception {
        if(!udfBean.isNull("reference_entity")){
            EntityBeanObject referenceEntityBean = udfBean.getEntityBeanObject("reference_entity");
            if("asset".equals(referenceEntityBean.getString("name")) || "vendor".equals(referenceEntityBean.getString("name"))){
                return (int) AdditionalFieldConstants.FK_CONSTRAINTS.getKey("set_null");  //NO I18N
            }
        }
        return super.getFKConstraint(tableName,udfBean);
    }

    /**
     * Reads the maximum number of fields from the database-specific MAX_FIELDS key. A missing or
     * blank value, a number that cannot be parsed, or any lookup error falls back to the parent's
     * count.
     */
    @Override
    public int getMaxFieldCount(EntityBeanObject categoryConfigBean, EntityBeanObject udfBean) {
        try {
            String dbServer = ConnectionUtil.getActiveDBServer();
            String prefix ="PGSQL_";
            if("mssql".equalsIgnoreCase(dbServer)){
                prefix ="MSSQL_";
            }
            String maxValue = GlobalConfigUtil.getInstance().getGlobalConfigValue(prefix+"MAX_FIELDS","Request_UDF_Admin_Limits");
            if(maxValue !=null && !"".equals(maxValue.trim())) {
                return Integer.parseInt(maxValue);
            }
        }catch (Exception e){
            logger.log(Level.FINE, "Exception while trying to get max fields for udf fields");
            e.printStackTrace();
        }
        return super.getMaxFieldCount(categoryConfigBean,udfBean);
    }

    /**
     * Same lookup pattern for the maximum number of options a multi-select or checkbox field
     * allows; the fieldType argument is used only in the parent's fallback.
     */
    @Override
    public int getMaxOptionsAllowedToSelect(CustomModuleConstants.CustomFieldType fieldType) {
        try {
            String dbServer = ConnectionUtil.getActiveDBServer();
            String prefix ="PGSQL_";//No I18N
            if("mssql".equalsIgnoreCase(dbServer)){ //No I18N
                prefix ="MSSQL_";//No I18N
            }
            String maxValue = GlobalConfigUtil.getInstance().getGlobalConfigValue(prefix+"MAX_SELECTABLE_OPTION_MULTISELECT_CHECKBOX","Request_UDF_Admin_Limits");
            if(maxValue !=null && !"".equals(maxValue.trim())) {
                return Integer.parseInt(maxValue);
            }
        }catch (Exception e){
            logger.log(Level.FINE, "Exception while trying to get max options to select for udf fields");
            e.printStackTrace();
        }
        return super.getMaxOptionsAllowedToSelect(fieldType);
    }

    /**
     * Chooses the physical table for a new field and records it on the category. It filters the
     * category's configured tables by the field's kind, then takes the first one in config order
     * whose column count is under the limit. A null bean returns null.
     */
    public String getUDFTable(EntityBeanObject udfBean) throws Exception {
        if (udfBean != null) {
            String tableName = null;
            String fieldTypeStr = udfBean.getString("field_type");
            CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldTypeStr);
            // MultiSelect and CheckBox fields are stored in the separate
            // "current_multi_select_tables" list, and their column limit is checked differently.
            boolean isMultiSelect = (CustomModuleConstants.CustomFieldType.MULTI_SELECT == fieldType || CustomModuleConstants.CustomFieldType.CHECK_BOX == fieldType) ? true : false;
            boolean isResourceField = (udfBean.has("field_group") && "resources".equals(udfBean.optString("field_group",null))) ? true : false; //NO I18N
            // Multi Line and HTML fields are the heavy kind and may go only into the heavy-field
            // tables.
            boolean isHeavyField = (CustomModuleConstants.CustomFieldType.MULTI_LINE == fieldType || CustomModuleConstants.CustomFieldType.HTML == fieldType) ? true : false;

            EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
            JSONArray jsonArray = (JSONArray) AdditionalFieldUtil.getConfig(categoryBean.getString("name"), isMultiSelect ? "current_multi_select_tables" : "current_tables");

            // List-view tables are compared by their dynamic names, so each configured table is
            // resolved with MDHSettings before the check below.
            ArrayList<String> listViewSpecificTables = RequestUDFUtil.getInstance().getTablesallowedForListView();
            ArrayList<String>  tablesToConsider = new ArrayList<String>();
            int tablesCount = jsonArray.length();
            //To fill the tables according to its field type
            for (int index =0; index < tablesCount; index++) {
                String currentTable = jsonArray.getString(index);
                //To not allow assign the fields in 1st table initially when migration is in progress
                if ((Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL","RequestUDFMigration", "true"))) || (!currentTable.equalsIgnoreCase("Request_Additional_Fields_1"))) {
                    // Resource questions go only into resource tables and heavy fields only into
                    // heavy tables. Other fields go only into tables that are neither, and
                    // list-view tables are also excluded for pick lists and radios that have a
                    // reference entity.
                    if (isResourceField && RequestUDFUtil.RESOURCE_TABLES.contains(currentTable)) {
                        tablesToConsider.add(currentTable);
                    } else if (isHeavyField && RequestUDFUtil.HEAVY_FIELD_TABLES.contains(currentTable)) {
                        tablesToConsider.add(currentTable);
                    } else if(!isResourceField && !RequestUDFUtil.RESOURCE_TABLES.contains(currentTable) && !isHeavyField && !RequestUDFUtil.HEAVY_FIELD_TABLES.contains(currentTable) && !(listViewSpecificTables.contains(MDHSettings.getInstance().getDynamicTableName(currentTable)) && !udfBean.isNull("reference_entity") && (fieldType.equals(CustomModuleConstants.CustomFieldType.PICK_LIST) || fieldType.equals(CustomModuleConstants.CustomFieldType.RADIO)))) {
                        tablesToConsider.add(currentTable);
                    }
                }

            }

            for (String table : tablesToConsider) {
                TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(MDHSettings.getInstance().getDynamicTableName(table));
                // The table's current column count is checked against the category's max_columns.
                // The first table under the limit wins, so earlier tables in the config fill up
                // before later ones are used.
                if (!AdditionalFieldUtil.isMaxColumnLimitReached(isMultiSelect, tableDef.columnCount(), categoryBean.getInt("max_columns"))) {
                    tableName = MDHSettings.getInstance().getDynamicTableName(table);
                    break;
                }
            }

            if (tableName == null) {
                // Raised with code 16000 when every eligible table is full or no configured table
                // suits the field.
                throw new SDPAPIException(16000);
            }
            // Stores the chosen table on the category as its current table, separately for
            // multi-select fields and other fields.
            AdditionalFieldUtil.updateCategoryTableName(categoryBean.getId(), tableName, isMultiSelect);

            APIRequest apiRequest = APIContext.getAPIRequest();
            if(apiRequest != null) {
                // Sets the same report-skip flag as isFieldAllowedToDelete, so report entries for
                // a new resource question are skipped during this request.
                apiRequest.setTransientValue("skipReportEntries", isResourceField);
            }
            return tableName;
        }
        return null;
    }

    @Override
    public void validateAdditionalAttributes(JSONObject additionalAttributeConfig, JSONObject option) throws Exception {
        JSONObject additionalAttributes = option.optJSONObject("additional_attributes");
        if (additionalAttributeConfig.has("cost") && additionalAttributes != null && additionalAttributes.optString("cost", null) != null) {
            String cost = additionalAttributes.optString("cost");
            // A cost must be 1 to 14 digits with an optional decimal part: "12.50" and "100" pass,
            // while "-5", "1e3" and ".5" fail with 4001.
            if(cost!=null&&!cost.matches("^\\d{1,14}(\\.\\d+)?$")){
                throw new SDPAPIException(4001,"additional_attributes.cost");
            }
            if (cost != null) {
                // A valid cost is written back in the number format chosen by global config, so
                // stored option costs share one format.
                additionalAttributes.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(new Double(cost))); //No I18N
            }
        }
        super.validateAdditionalAttributes(additionalAttributeConfig,option);

    }

    /**
     * Resource-question option names may be up to 250 characters and skip the parent's length
     * rule; other field groups use the parent's rule only.
     */
    @Override
    public void validateOptionNameLength(EntityBeanObject udfBean, String optionName) throws Exception {
        if("resources".equals(udfBean.optString("field_group",null))){ //NO I18N
            int resourceOptionLimit=250;
            if(optionName.length()>resourceOptionLimit){
                throw new SDPAPIException("form.udf.options.char.length",new Object[]{resourceOptionLimit}, 4001, "name"); //NO I18N
            }
        } else {
           super.validateOptionNameLength(udfBean,optionName);
        }
    }

    /**
     * Returns true unconditionally for request fields; it does not depend on the field or the
     * request.
     */
    public boolean captureFieldGroupInHistory(){
        return true;
    }



}
