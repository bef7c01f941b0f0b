/*
 * Holds the values of one trained model to be stored, set through chained setters that each return
 * the same instance, e.g. new
 * ModelParameter().setModuleId(3L).setModelId("m1").setOperation("create"). The model store writes
 * every field into its new row, so a field left unset is stored as null.
 */
package com.calvodex.servicedesk.sdpai.builder;

/** Data of a trained model to store (ZIAModelDAO.createModel). */
public class ModelParameter {

	private Long moduleId, userId, trainingId;
	private String modelId, operation, actionName;

	public Long getModuleId() { return moduleId; }
	public ModelParameter setModuleId(Long v) { moduleId = v; return this; }
	public String getModelId() { return modelId; }
	public ModelParameter setModelId(String v) { modelId = v; return this; }
	public Long getUserId() { return userId; }
	public ModelParameter setUserId(Long v) { userId = v; return this; }
	public Long getTrainingId() { return trainingId; }
	public ModelParameter setTrainingId(Long v) { trainingId = v; return this; }
	public String getOperation() { return operation; }
	public ModelParameter setOperation(String v) { operation = v; return this; }
	public String getActionName() { return actionName; }
	public ModelParameter setActionName(String v) { actionName = v; return this; }
}
