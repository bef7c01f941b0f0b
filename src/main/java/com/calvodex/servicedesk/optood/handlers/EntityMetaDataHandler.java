package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.server.ServerSettings;
import com.calvodex.servicedesk.server.ServiceDeskServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Stored state of the OP-to-OD migration: the run's settings (OPtoOD_MigrationConfig: one row with
 * MIGRATION_STATUS, START_TIME, END_TIME, OD_URL, ACCESS_TOKEN) and each entity's details
 * (OPtoOD_EntityDetails, keyed by ENTITY_NAME). Without an OD_URL the setting optood.od.url is
 * used, and without that this program's own v3 API on 127.0.0.1. Also resolves stored file ids (SDFiles: FILEID,
 * FILEPATH) to paths.
 */
public class EntityMetaDataHandler {

	private static final EntityMetaDataHandler INSTANCE = new EntityMetaDataHandler();
	private static final String CONFIG = "OPtoOD_MigrationConfig";
	private static final String DETAILS = "OPtoOD_EntityDetails";

	/** The run's settings as read from the config row. */
	public static class CoreConfig {
		private final int migrationStatus;
		private final Long startTime, endTime;
		private final String odUrl, accessToken;

		CoreConfig(int migrationStatus, Long startTime, Long endTime, String odUrl, String accessToken) {
			this.migrationStatus = migrationStatus;
			this.startTime = startTime;
			this.endTime = endTime;
			this.odUrl = odUrl;
			this.accessToken = accessToken;
		}

		public int getMigrationStatus() { return migrationStatus; }
		public Long getStartTime() { return startTime; }
		public Long getEndTime() { return endTime; }

		/** Keys "ondemand_url" and "accessToken", as the handlers read them. */
		public Map<String, String> getODUrlMap() {
			Map<String, String> map = new HashMap<>();
			map.put("ondemand_url", odUrl);
			map.put("accessToken", accessToken);
			return map;
		}
	}

	private EntityMetaDataHandler() {
	}

	public static EntityMetaDataHandler getInstance() {
		return INSTANCE;
	}

	public static CoreConfig getCoreConfig() throws DataAccessException {
		Row row = DataAccessUtil.getInstance().getFirstRow(CONFIG, null);
		String url = row == null ? null : (String) row.get("OD_URL");
		if (url == null || url.isBlank()) {
			url = ServerSettings.get("optood.od.url", "");
		}
		if (url.isBlank()) {
			url = "http://127.0.0.1:" + ServiceDeskServer.getPort();
		}
		String token = row == null ? null : (String) row.get("ACCESS_TOKEN");
		if (row == null) {
			return new CoreConfig(OPtoODConstants.MigrationStatus.NOT_STARTED.intValue(), null, null, url, token);
		}
		Object status = row.get("MIGRATION_STATUS");
		return new CoreConfig(status == null ? 0 : ((Number) status).intValue(), (Long) row.get("START_TIME"), (Long) row.get("END_TIME"),
				url, token);
	}

	/** Stores the run's status in the config row (adds the row the first time). */
	public static void setMigrationStatus(OPtoODConstants.MigrationStatus status) throws DataAccessException {
		DataObject dobj = DataAccessUtil.getInstance().get(CONFIG, null);
		boolean exists = dobj.containsTable(CONFIG);
		Row row = exists ? dobj.getFirstRow(CONFIG) : new Row(CONFIG);
		row.set("MIGRATION_STATUS", (long) status.intValue());
		if (exists) {
			dobj.updateRow(row);
			DataAccessUtil.getInstance().update(dobj);
		} else {
			dobj.addRow(row);
			DataAccessUtil.getInstance().add(dobj);
		}
	}

	/** The path of a stored file, by its id. */
	public static String getFilePath(long fileId) throws Exception {
		Row row = DataAccessUtil.getInstance().getFirstRow("SDFiles", DataAccessUtil.eq("SDFiles", "FILEID", fileId));
		if (row == null || row.get("FILEPATH") == null) {
			throw new IllegalArgumentException("No stored file with id " + fileId);
		}
		return (String) row.get("FILEPATH");
	}

	public EntityDetailsForm getEntityDetails(String entityName) throws DataAccessException {
		Row row = DataAccessUtil.getInstance().getFirstRow(DETAILS, DataAccessUtil.eq(DETAILS, "ENTITY_NAME", entityName));
		if (row == null) {
			return null;
		}
		EntityDetailsForm form = new EntityDetailsForm(entityName, (String) row.get("PRIMARY_KEY_DEFINITION"), (String) row.get("FOREIGN_KEY_DEFINITION"));
		if (row.get("API_FRAMEWORK") != null) {
			form.setApiFramework((String) row.get("API_FRAMEWORK"));
		}
		form.setIsAdminEntity(Boolean.TRUE.equals(row.get("IS_ADMIN_ENTITY")));
		form.setTransientValue("udf_module", row.get("UDF_MODULE"));
		form.setTransientValue("udf_tablename", row.get("UDF_TABLENAME"));
		form.setTotalCount(num(row.get("TOTAL_COUNT")));
		form.setSuccessCount(num(row.get("SUCCESS_COUNT")));
		form.setFailureCount(num(row.get("FAILURE_COUNT")));
		form.setLastProcessedID((Long) row.get("LAST_PROCESSED_ID"));
		form.setTaskTempKeyValue((Long) row.get("TASK_TEMP_KEY_VALUE"));
		List<Long> failed = new ArrayList<>();
		if (row.get("FAILED_IDS") != null) {
			JSONArray arr = new JSONArray((String) row.get("FAILED_IDS"));
			for (int i = 0; i < arr.length(); i++) {
				failed.add(arr.getLong(i));
			}
		}
		form.setFailedIDs(failed);
		return form;
	}

	private static Long num(Object o) {
		return o == null ? 0L : ((Number) o).longValue();
	}

	/** Stores the entity's details and progress (adds the row the first time). */
	public void updateEntityDetails(EntityDetailsForm form) throws DataAccessException {
		DataObject dobj = DataAccessUtil.getInstance().get(DETAILS, DataAccessUtil.eq(DETAILS, "ENTITY_NAME", form.getEntityName()));
		boolean exists = dobj.containsTable(DETAILS);
		Row row = exists ? dobj.getFirstRow(DETAILS) : new Row(DETAILS);
		row.set("ENTITY_NAME", form.getEntityName());
		row.set("PRIMARY_KEY_DEFINITION", form.getPrimaryKeyDefinition());
		row.set("FOREIGN_KEY_DEFINITION", form.getForeignKeyDefinition());
		row.set("API_FRAMEWORK", form.getApiFramework());
		row.set("IS_ADMIN_ENTITY", form.isAdminEntity());
		row.set("TOTAL_COUNT", form.getTotalCount());
		row.set("SUCCESS_COUNT", form.getSuccessCount());
		row.set("FAILURE_COUNT", form.getFailureCount());
		row.set("FAILED_IDS", new JSONArray(form.getFailedIDs()).toString());
		row.set("LAST_PROCESSED_ID", form.getLastProcessedID());
		row.set("TASK_TEMP_KEY_VALUE", form.getTaskTempKeyValue());
		if (exists) {
			dobj.updateRow(row);
			DataAccessUtil.getInstance().update(dobj);
		} else {
			dobj.addRow(row);
			DataAccessUtil.getInstance().add(dobj);
		}
	}
}
