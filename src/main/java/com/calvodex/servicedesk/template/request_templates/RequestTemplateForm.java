/*
 * Holds the settings of a request template in one mutable bean that is filled through setters and
 * read back through getters. The settings cover the name and previous name, ids, help texts, style
 * and layout JSON, selected groups, task and approval flags, and default values. It also carries a
 * StatusMessageForm for the outcome message and a free-form transient map for passing values
 * between steps. No method validates or copies its input, so each getter returns the exact
 * reference last set, and a change to a returned JSON object or list shows up in the form.
 */
package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateForm {
    
    private static Logger logger = Logger.getLogger(RequestTemplateForm.class.getName());

    /**
     * The Boolean flags start as false, but their setters accept null, so a getter can return
     * null, and unboxing that into a boolean throws NullPointerException.
     */
    private Boolean is_service_template = false;
    private String tempName = null;
    /**
     * Set and read independently of tempName; nothing here copies one into the other.
     */
    private String oldTempName = null;
    private Long servCatId = null;
    private Long tempId = null;
    private String tempComments = null;
    private Boolean showToRequester = false;
    private Boolean is_incident_to_service = false;
    private JSONArray selectedGroupsId = null;
    private JSONObject styleProperties = null;
    private JSONObject headerStyleProperties = null;
    private JSONArray selectedUserGroupsId = null;
    private Boolean triggerTaskOnCreate = false;
    private Boolean triggerTaskOnApprove = false;
    private Boolean canRequesterViewTasks = false;
    private JSONArray formLayoutDetails = null;
    private Long createdBy = null;
    private JSONObject default_values = null;
    private String realPath = null;
    private String defaultTemplate = "Default Request";
    private Boolean is_default_template = false;
    private Long userId =null;
    private String helpText = null;
    private String technicianHelptext = null;
    
    /**
     * Primitive booleans default to false and, unlike the Boolean flags, can never be null. The
     * two flags are set independently, and nothing here stops both from being true at once.
     */
    private boolean allShouldApprove;
    private boolean anyCanApprove;
    private DataObject oldFormDO;
    private ArrayList resQnIds;
    /**
     * Null until setModuleSpecificUDFFields is called; the setter keeps the given list itself, so
     * the caller and the form share it.
     */
    private ArrayList<String> moduleSpecificUDFFields = null;
    private Boolean createTaskOnApprove = false;
    public void setModuleSpecificUDFFields(ArrayList<String> udfFieldList) {
        moduleSpecificUDFFields = udfFieldList;
    }
    public ArrayList<String> getModuleSpecificUDFFields() {
        return moduleSpecificUDFFields;
    }  
    
    /**
     * Never null: it is created with the form and is only ever replaced by a new instance in
     * initResponseObj.
     */
    private StatusMessageForm responseObj = new StatusMessageForm();
    private Boolean showInactiveResources = false;
    /**
     * Starts empty, but setTransientMap can replace it with any map, including null, so a caller
     * reading it after that setter must not assume a map.
     */
    private HashMap<Object, Object> transientMap = new HashMap<Object,Object>();
  
  
    public void setUserId(Long userId)
    {
    	this.userId =userId;
    }
    public Long getUserId()
    {
    	return this.userId;
    }
    public String getHelpText(){
	return helpText;
    }
    public void setHelpText(String helpText){
	this.helpText = helpText;
    }
    public String getTechnicianHelpText()
    {
	return technicianHelptext;
    }
    public void setTechnicianHelpText(String technicianHelpText)
    {
	this.technicianHelptext = technicianHelpText;
    }
    public void setServiceCategoryId(Long servCatId){
        this.servCatId = servCatId;
    }
    public void setStyleProperties(JSONObject styleProperties){
        this.styleProperties = styleProperties;
    }
    public void setHeaderStyleProperties(JSONObject headerStyleProperties){
        this.headerStyleProperties = headerStyleProperties;
    }
    public JSONObject getStyleProperties(){
        return this.styleProperties;
    }
    public JSONObject getHeaderStyleProperties(){
        return this.headerStyleProperties;
    }
    public Long getServiceCategoryId(){
        return this.servCatId;
    }
    /**
     * Reads and writes the is_default_template flag, not the defaultTemplate string field. Both
     * methods are protected, so only subclasses and classes in this package can use them.
     */
    protected void setDefaultTemplate(Boolean is_default_template){
        this.is_default_template = is_default_template;
    }
    protected Boolean getDefaultTemplate(){
        return this.is_default_template;
    }
    public void setTemplateId(Long tempId){
        this.tempId = tempId;
    }
    public Long getTemplateId(){
        return this.tempId;
    }
    public void setRealPath(String realPath){
        this.realPath = realPath;
    }
    public String getRealPath(){
        return this.realPath;
    }
    /**
     * Stores the argument in is_service_template, which getTemplateType returns unchanged.
     */
    public void setTemplateType(Boolean isCatalog){
        this.is_service_template = isCatalog;
    }
    public Boolean getTemplateType(){
        return this.is_service_template;
    }
    public void setTempName(String tempname){
        this.tempName = tempname;
    }
    public String getTempName(){
        return this.tempName;
    }
    public void setOldTempName(String tempname){
        this.oldTempName = tempname;
    }
    public String getOldTempName(){
        return this.oldTempName;
    }
    public void setDefaultValues(JSONObject default_values){
        this.default_values = default_values;
    }
    public JSONObject getDefaultValues(){
        return this.default_values;
    }
    public void setTempComments(String tempcomments){
        this.tempComments = tempcomments;
    }
    public String getTempComments(){
        return this.tempComments;
    }
    public void setCreatedBy(Long createdBy){
        this.createdBy = createdBy;
    }
    public Long getCreatedBy(){
        return this.createdBy;
    }
    public void setSelectedGroupsId(JSONArray selectedGroupsId)
    {
        this.selectedGroupsId = selectedGroupsId;
    }
    public JSONArray getSelectedGroupsId()
    {
        return this.selectedGroupsId;
    }
    public void setAllShouldApprove(boolean allShouldApprove){
        this.allShouldApprove = allShouldApprove;
    }
    public boolean getAllShouldApprove(){
        return this.allShouldApprove;
    }
      public boolean getAnyCanApprove(){
        return this.anyCanApprove;
    }
   public void setAnyCanApprove(boolean anyCanApprove){
        this.anyCanApprove = anyCanApprove;
    }
    public void setSelectedUserGroupsId(JSONArray selectedUserGroupsId)
    {
        this.selectedUserGroupsId = selectedUserGroupsId;
    }
  
    public StatusMessageForm getResponseObj() {
        return this.responseObj;
    }

    /**
     * Merges into the current message instead of replacing it: each argument overwrites its part
     * only when it is non-null and, for the strings and the list, non-empty. For example, a call
     * with ("saved", "success", null, null) followed by one with (null, "failure", null, null)
     * leaves the key saved and the status failure, and earlier params stay as they were. Call
     * initResponseObj first to start from a blank message.
     */
    public void setResponseObj(String msgkey, String statusType, List params, Object[] concatParams) {
        if (msgkey != null && !msgkey.isEmpty()) {
            this.responseObj.setMessageKey(msgkey);
        }
        if (params != null && !params.isEmpty()) {
            this.responseObj.setParamsList(params);
        }
        if (concatParams != null) {
            this.responseObj.setConcatParams(concatParams);
        }
        if (statusType != null && !statusType.isEmpty()) {
            this.responseObj.setStatusType(statusType);
        }        
    }
    
    /**
     * Discards every earlier message part by swapping in a fresh StatusMessageForm; any code still
     * holding the old instance from getResponseObj keeps the old values.
     */
    public void initResponseObj(){
        this.responseObj = new StatusMessageForm();
    }
   

    public JSONArray getSelectedUserGroupsId()
    {
        return this.selectedUserGroupsId;
    }

    /**
     * @return the triggerTaskOnCreate
     */
    public Boolean getTriggerTaskOnCreate() {
        return triggerTaskOnCreate;
    }

    /**
     * @param triggerTaskOnCreate the triggerTaskOnCreate to set
     */
    public void setTriggerTaskOnCreate(Boolean triggerTaskOnCreate) {
        this.triggerTaskOnCreate = triggerTaskOnCreate;
    }

    /**
     * @return the triggerTaskOnApprove
     */
    public Boolean getTriggerTaskOnApprove() {
        return triggerTaskOnApprove;
    }

    /**
     * @param triggerTaskOnApprove the triggerTaskOnApprove to set
     */
    public void setTriggerTaskOnApprove(Boolean triggerTaskOnApprove) {
        this.triggerTaskOnApprove = triggerTaskOnApprove;
    }

    /**
     * @return the showToRequester
     */
    public Boolean getShowToRequester() {
        return showToRequester;
    }

    /**
     * @param showToRequester the showToRequester to set
     */
    public void setShowToRequester(Boolean showToRequester) {
        this.showToRequester = showToRequester;
    }

    public void setLayoutDetails(JSONArray layout){
        this.formLayoutDetails = layout;
    }
    public JSONArray getLayoutDetails(){
        return this.formLayoutDetails;
    }

    /**
     * Keeps the given DataObject reference as it is; the field is null until this is called.
     */
    public void setOldFormDO(DataObject oldFieldDO){
        this.oldFormDO = oldFieldDO;
    }
    public DataObject getOldFormDO(){
       return this.oldFormDO;
    }

    
    /**
     * Stored as a raw ArrayList, so element types are not checked; the getter below has a singular
     * name but returns this same list.
     */
    public void setResQnIdsForRuleRemoval(ArrayList resQnIds){
        this.resQnIds = resQnIds;
    }
    public ArrayList getResQnIdForRuleRemoval(){
        return resQnIds;
    }
    public void setIncidenttoService(Boolean isIncidenttoService){
        this.is_incident_to_service = isIncidenttoService;
    }
    public Boolean getIncidenttoService(){
        return this.is_incident_to_service;
    }
    /**
     * Null until setTemplateIconID runs; unlike the flags, it has no default value.
     */
    private Long templateIconID = null;
    public Long getTemplateIconID(){
        return this.templateIconID;
    }
    public void setTemplateIconID(Long templateIconID){
        this.templateIconID = templateIconID;
    }
    /**
     * @return the canRequesterViewTasks
     */
    public Boolean getCanRequesterViewTasks() {
        return canRequesterViewTasks;
    }

    /**
     * @param canRequesterViewTasks the canRequesterViewTasks to set
     */
    public void setCanRequesterViewTasks(Boolean canRequesterViewTasks) {
        this.canRequesterViewTasks = canRequesterViewTasks;
    }

    /**
     * @param createTaskOnApprove the createTaskOnApprove to set
     */
    public void setCreateTaskOnApprove(Boolean createTaskOnApprove) {
        this.createTaskOnApprove = createTaskOnApprove;
    }

    /**
     * @return the createTaskOnApprove
     */
    public Boolean getCreateTaskOnApprove() {
        return createTaskOnApprove;
    }
    
    /**
     * Reads and writes showInactiveResources, which starts as false but can be set to null.
     */
    public Boolean getInactiveResourcesState(){
        return this.showInactiveResources;
    }
    public void setInactiveResourcesState(Boolean showInactiveResources){
        this.showInactiveResources = showInactiveResources;
    }	
    public HashMap<Object,Object> getTransientMap(){
         return this.transientMap;
     }
     /**
      * Replaces the whole map, so entries put into the previous map are not carried over.
      */
     public void setTransientMap(HashMap<Object,Object> transientMap){
         this.transientMap = transientMap;
     }
}
