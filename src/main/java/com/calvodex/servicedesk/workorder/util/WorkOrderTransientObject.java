/*
 * Holds per-operation state that request listeners, handlers and workflows pass between themselves
 * as one mutable object. It has no logic: each field is read and written through a plain getter
 * and setter, so the callers decide the order of calls. A value such as statusBeforeBR means
 * something only after the step that records it has run. Nothing here is synchronized.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.workflow.lifecycle.RequestLifeCycleExecutor;

import java.util.ArrayList;

/**
 * State of one request (work order) operation that its listeners, handlers and workflows share
 * while the API request runs: flags that skip steps, values recorded before business rules, and
 * data loaded once and reused.
 */
public class WorkOrderTransientObject {
	/**
	 * All flags start false, so every step runs and every condition reads as unset until a caller
	 * sets one.
	 */
	private boolean skipBusinessRules;
	private boolean skipCustomTrigger;
	private boolean skipRequestSimpleTimer;
	private boolean skipTemplateMandatoryFieldsCheck;
	private boolean skipCheckForClosingRules;
	private boolean skipTransformForInternalGET;
	private boolean isWorkflowContext;
	private boolean isStatusChangedInBR;
	private boolean isTemplateChangedInBR;
	private boolean addResolutionToLinkedRequests;
	/**
	 * Boxed ids stay null until set, which lets a reader tell "not recorded" apart from any id
	 * value.
	 */
	private Long statusBeforeBR;
	private Long techBeforeApplyingBR;
	private Long requestTemplateId;
	/**
	 * Data objects are held by reference: the setters keep what they are given and the getters
	 * hand back that same instance, so a change made by one caller is seen by the others.
	 */
	private DataObject dataObjectOfEntity;
	private DataObject approvalDO;
	/**
	 * The executor is only held here; this class never calls it.
	 */
	private RequestLifeCycleExecutor lifeCycleExecutor;
	/** Messages of the event's response, so later steps can add warnings to it. */
	private EntityMessages responseMessage;
	/**
	 * Both lists start empty rather than null, so callers can add to the returned list directly. A
	 * setter replaces the list object itself, and passing null there makes the getter return null.
	 */
	private ArrayList approveUserList = new ArrayList();
	private ArrayList orgRoleList = new ArrayList();

	public boolean getSkipBusinessRules() { return skipBusinessRules; }
	public void setSkipBusinessRules(boolean skip) { skipBusinessRules = skip; }
	public boolean getSkipCustomTrigger() { return skipCustomTrigger; }
	public void setSkipCustomTrigger(boolean skip) { skipCustomTrigger = skip; }
	public boolean getSkipRequestSimpleTimer() { return skipRequestSimpleTimer; }
	public void setSkipRequestSimpleTimer(boolean skip) { skipRequestSimpleTimer = skip; }
	public boolean getSkipTemplateMandatoryFieldsCheck() { return skipTemplateMandatoryFieldsCheck; }
	public void setSkipTemplateMandatoryFieldsCheck(boolean skip) { skipTemplateMandatoryFieldsCheck = skip; }
	public boolean getSkipCheckForClosingRules() { return skipCheckForClosingRules; }
	public void setSkipCheckForClosingRules(boolean skip) { skipCheckForClosingRules = skip; }
	public boolean getSkipTransformForInternalGET() { return skipTransformForInternalGET; }
	public void setSkipTransformForInternalGET(boolean skip) { skipTransformForInternalGET = skip; }
	public boolean getIsWorkflowContext() { return isWorkflowContext; }
	public void setIsWorkflowContext(boolean value) { isWorkflowContext = value; }
	public boolean getIsStatusChangedInBR() { return isStatusChangedInBR; }
	public void setIsStatusChangedInBR(boolean value) { isStatusChangedInBR = value; }
	public boolean getIsTemplateChangedInBR() { return isTemplateChangedInBR; }
	public void setIsTemplateChangedInBR(boolean value) { isTemplateChangedInBR = value; }
	public boolean getAddResolutionToLinkedRequests() { return addResolutionToLinkedRequests; }
	public void setAddResolutionToLinkedRequests(boolean value) { addResolutionToLinkedRequests = value; }
	public Long getStatusBeforeBR() { return statusBeforeBR; }
	public void setStatusBeforeBR(Long statusId) { statusBeforeBR = statusId; }
	public Long getTechBeforeApplyingBR() { return techBeforeApplyingBR; }
	public void setTechBeforeApplyingBR(Long technicianId) { techBeforeApplyingBR = technicianId; }
	public Long getRequestTemplateId() { return requestTemplateId; }
	public void setRequestTemplateId(Long templateId) { requestTemplateId = templateId; }
	public DataObject getDataObjectOfEntity() { return dataObjectOfEntity; }
	public void setDataObjectOfEntity(DataObject dobj) { dataObjectOfEntity = dobj; }
	public DataObject getApprovalDO() { return approvalDO; }
	public void setApprovalDO(DataObject dobj) { approvalDO = dobj; }
	public RequestLifeCycleExecutor getLifeCycleExecutor() { return lifeCycleExecutor; }
	public void setLifeCycleExecutor(RequestLifeCycleExecutor executor) { lifeCycleExecutor = executor; }
	public EntityMessages getResponseMessage() { return responseMessage; }
	public void setResponseMessage(EntityMessages messages) { responseMessage = messages; }
	public ArrayList getApproveUserList() { return approveUserList; }
	public void setApproveUserList(ArrayList users) { approveUserList = users; }
	public ArrayList getOrgRoleList() { return orgRoleList; }
	public void setOrgRoleList(ArrayList roles) { orgRoleList = roles; }
}
