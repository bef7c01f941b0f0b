package com.calvodex.servicedesk.optood.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One entity of the OP-to-OD migration and its progress: where its records live ("Table:COLUMN"
 * key definitions), which API reads them, counts, failed ids and the record being migrated.
 */
public class EntityDetailsForm {

	private String entityName;
	private String primaryKeyDefinition;
	private String foreignKeyDefinition;
	/** "OD" reads records through the v3 framework by entity name; anything else through the internal v3 API by plural name. */
	private String apiFramework = "OP";
	private boolean adminEntity;
	private boolean bulkOperation;
	private Long primaryKeyValue;
	private Long totalCount = 0L;
	private Long successCount = 0L;
	private Long failureCount = 0L;
	private List<Long> failedIDs = new ArrayList<>();
	private Long lastProcessedID;
	private Long taskTempKeyValue;
	private final HashMap<String, Object> transientValues = new HashMap<>();

	public EntityDetailsForm() {
	}

	public EntityDetailsForm(String entityName, String primaryKeyDefinition, String foreignKeyDefinition) {
		this.entityName = entityName;
		this.primaryKeyDefinition = primaryKeyDefinition;
		this.foreignKeyDefinition = foreignKeyDefinition;
	}

	public String getEntityName() { return entityName; }
	public void setEntityName(String v) { entityName = v; }
	public String getPrimaryKeyDefinition() { return primaryKeyDefinition; }
	public void setPrimaryKeyDefinition(String v) { primaryKeyDefinition = v; }
	public String getForeignKeyDefinition() { return foreignKeyDefinition; }
	public void setForeignKeyDefinition(String v) { foreignKeyDefinition = v; }
	public String getApiFramework() { return apiFramework; }
	public void setApiFramework(String v) { apiFramework = v; }
	public boolean isAdminEntity() { return adminEntity; }
	public void setIsAdminEntity(boolean v) { adminEntity = v; }
	public boolean isBulkOperation() { return bulkOperation; }
	public void setIsBulkOperation(boolean v) { bulkOperation = v; }
	public Long getPrimaryKeyValue() { return primaryKeyValue; }
	public void setPrimaryKeyValue(Long v) { primaryKeyValue = v; }
	public Long getTotalCount() { return totalCount; }
	public void setTotalCount(Long v) { totalCount = v; }
	public Long getSuccessCount() { return successCount; }
	public void setSuccessCount(Long v) { successCount = v; }
	public Long getFailureCount() { return failureCount; }
	public void setFailureCount(Long v) { failureCount = v; }
	public List<Long> getFailedIDs() { return failedIDs; }
	public void setFailedIDs(List<Long> v) { failedIDs = v == null ? new ArrayList<>() : v; }
	public Long getLastProcessedID() { return lastProcessedID; }
	public void setLastProcessedID(Long v) { lastProcessedID = v; }
	public Long getTaskTempKeyValue() { return taskTempKeyValue; }
	public void setTaskTempKeyValue(Long v) { taskTempKeyValue = v; }

	public Object getTransientValue(String key) { return transientValues.get(key); }
	public void setTransientValue(String key, Object value) { transientValues.put(key, value); }

	/**
	 * Records the outcome of one migrated record. Failed ids stay listed (a re-run pages through
	 * them by the last processed id).
	 */
	public void recordResult(Long id, boolean success) {
		if (success) {
			successCount++;
		} else if (!failedIDs.contains(id)) {
			failedIDs.add(id);
			failureCount++;
		}
		lastProcessedID = id;
	}
}
