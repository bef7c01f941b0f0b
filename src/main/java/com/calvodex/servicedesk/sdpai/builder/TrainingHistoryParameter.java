/*
 * Carries the figures of one training run to the history recorder through chained setters that
 * return the same instance. The ids are objects and may stay null; the recorder sends a null job
 * or user as JSON null. The counts are primitives that default to 0, e.g. a run over 120 records
 * is count 120, first 0, last 120.
 */
package com.calvodex.servicedesk.sdpai.builder;

/** Data of one training run to record in the training history (AIUtil.createHistory). */
public class TrainingHistoryParameter {

	private Long moduleId, jobId, userId;
	private long recordCount, firstRecord, lastRecord;
	private String operation;

	public Long getModuleId() { return moduleId; }
	public TrainingHistoryParameter setModuleId(Long v) { moduleId = v; return this; }
	public Long getJobId() { return jobId; }
	public TrainingHistoryParameter setJobId(Long v) { jobId = v; return this; }
	public Long getUserId() { return userId; }
	public TrainingHistoryParameter setUserId(Long v) { userId = v; return this; }
	public long getRecordCount() { return recordCount; }
	public TrainingHistoryParameter setRecordCount(long v) { recordCount = v; return this; }
	public long getFirstRecord() { return firstRecord; }
	public TrainingHistoryParameter setFirstRecord(long v) { firstRecord = v; return this; }
	public long getLastRecord() { return lastRecord; }
	public TrainingHistoryParameter setLastRecord(long v) { lastRecord = v; return this; }
	public String getOperation() { return operation; }
	public TrainingHistoryParameter setOperation(String v) { operation = v; return this; }
}
