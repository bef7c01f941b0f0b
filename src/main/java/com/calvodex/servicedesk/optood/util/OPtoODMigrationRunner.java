package com.calvodex.servicedesk.optood.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.handlers.DefaultEntityMigrationHandler;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.optood.handlers.InlineImageMigrationHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the OP-to-OD migration of one entity (its dependents first): reads the entity's details
 * (OPtoOD_EntityDetails: key definitions, HANDLER class, OD_PATH and OD_ENTITY: the OD API path and
 * the entity name the record is sent under), lets its handler count and batch
 * the records and shape each one, rewrites inline images to zip paths (bundling the image files),
 * and sends each record to the OD v3 API (POST &lt;OD url&gt;/api/v3/&lt;OD_PATH&gt;). Records
 * that cannot be shaped or that OD refuses are listed in the pre-validation XLS report (jxl).
 */
public final class OPtoODMigrationRunner {

	private static final Logger logger = Logger.getLogger(OPtoODMigrationRunner.class.getName());
	private static final String DETAILS = "OPtoOD_EntityDetails";

	private OPtoODMigrationRunner() {
	}

	/** Migrates the entity; the result holds the counts, the migrated ids and the report paths. */
	public static synchronized JSONObject migrate(String entityName) throws Exception {
		return migrate(entityName, new HashSet<>(), new ArrayList<>());
	}

	/** The failures of the dependents migrated in this call come first in the report, before the entity's own. */
	private static JSONObject migrate(String entityName, Set<String> seen, List<String[]> reported) throws Exception {
		Row row = DataAccessUtil.getInstance().getFirstRow(DETAILS, DataAccessUtil.eq(DETAILS, "ENTITY_NAME", entityName));
		if (row == null || row.get("HANDLER") == null || row.get("OD_PATH") == null) {
			throw new IllegalArgumentException("No migration is defined for the entity " + entityName);
		}
		seen.add(entityName);
		EntityDetailsForm details = EntityMetaDataHandler.getInstance().getEntityDetails(entityName);
		DefaultEntityMigrationHandler handler = (DefaultEntityMigrationHandler) Class.forName((String) row.get("HANDLER"))
				.getDeclaredConstructor().newInstance();
		handler.init(details);
		JSONObject result = new JSONObject().put("entity", entityName);
		JSONArray dependents = new JSONArray();
		for (String dependent : handler.getDependentsList()) {
			EntityDetailsForm dep = EntityMetaDataHandler.getInstance().getEntityDetails(dependent);
			// A dependent is migrated once, before the entity that needs it.
			if (dep != null && !seen.contains(dependent) && dep.getLastProcessedID() == null && dep.getSuccessCount() == 0) {
				dependents.put(migrate(dependent, seen, reported));
			}
		}
		result.put("dependents", dependents);

		Map<String, String> od = EntityMetaDataHandler.getCoreConfig().getODUrlMap();
		String url = od.get("ondemand_url") + "/api/v3/" + row.get("OD_PATH");
		String odEntity = (String) row.get("OD_ENTITY");
		// A re-run goes through the failed ids from the first; the ids that pass leave the failed list.
		boolean rerun = EntityMetaDataHandler.getCoreConfig().getMigrationStatus() == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue();
		// The re-run pages through the failed ids by the last processed id; the ordinary run's own is kept.
		Long lastProcessed = details.getLastProcessedID();
		if (rerun) {
			details.setLastProcessedID(null);
		}
		List<Long> recovered = new ArrayList<>();
		details.setTotalCount(handler.getTotalCount());
		JSONArray migrated = new JSONArray();
		List<String[]> failures = new ArrayList<>();
		List<String> images = new ArrayList<>();
		List<String> imageNames = new ArrayList<>();
		// A count of 0 (nothing there, or a module the licence does not enable) means nothing is read.
		for (List<Long> batch = details.getTotalCount() > 0 ? handler.getNextBatch() : new ArrayList<>(); !batch.isEmpty(); batch = handler.getNextBatch()) {
			for (Long id : batch) {
				details.setPrimaryKeyValue(id);
				String error = null;
				try {
					JSONObject data = handler.getData(null);
					String key = recordKey(data);
					if (key == null) {
						error = "The record could not be read or shaped for OD";
					} else {
						data.put("meta", new JSONObject().put("entity", key));
						ArrayList<String> found = InlineImageMigrationHandler.getInstance().processInlineImages(data, key, id, handler.getHTMLFieldNames());
						for (int i = 0; i < found.size(); i++) {
							int dot = found.get(i).lastIndexOf('.');
							String name = key + "/" + id + "/" + i + (dot < 0 ? "" : found.get(i).substring(dot));
							images.add(found.get(i));
							imageNames.add(name);
						}
						data.remove("meta");
						JSONObject response = OPtoODMigrationUtil.getInstance().getResponseJSON(url, new JSONObject().put(odEntity == null ? key : odEntity, data.get(key)).toString(),
								od.get("accessToken"), "POST", null, false);
						JSONObject status = response == null ? null : response.optJSONObject("response_status");
						if (status != null && "success".equalsIgnoreCase(status.optString("status"))) {
							JSONObject created = response.optJSONObject(odEntity == null ? key : odEntity);
							migrated.put(new JSONObject().put("id", id).put("od_id", created == null ? JSONObject.NULL : created.opt("id")));
						} else {
							error = response == null ? "OD did not answer" : String.valueOf(response.opt("response_status"));
						}
					}
				} catch (Exception e) {
					logger.log(Level.INFO, "Migration of {0} {1} failed: {2}", new Object[]{entityName, id, e.getMessage()});
					error = e.getClass().getSimpleName() + ": " + e.getMessage();
				}
				details.recordResult(id, error == null);
				if (rerun && error == null) {
					recovered.add(id);
				}
				if (error != null) {
					failures.add(new String[]{entityName, String.valueOf(id), error});
				}
			}
			EntityMetaDataHandler.getInstance().updateEntityDetails(details);
		}
		if (rerun) {
			details.setLastProcessedID(lastProcessed);
		}
		if (!recovered.isEmpty()) {
			details.getFailedIDs().removeAll(recovered);
			details.setFailureCount(details.getFailureCount() - recovered.size());
		}
		EntityMetaDataHandler.getInstance().updateEntityDetails(details);
		result.put("total_count", details.getTotalCount()).put("success_count", details.getSuccessCount())
				.put("failure_count", details.getFailureCount()).put("failed_ids", new JSONArray(details.getFailedIDs()))
				.put("migrated", migrated);
		if (!images.isEmpty()) {
			result.put("inline_images", new JSONArray(imageNames));
			File zip = zipImages(entityName, images, imageNames);
			result.put("images_zip", zip == null ? JSONObject.NULL : zip.getPath());
		}
		if (!failures.isEmpty()) {
			JSONArray reasons = new JSONArray();
			for (String[] f : failures) {
				reasons.put(new JSONObject().put("id", Long.valueOf(f[1])).put("reason", f[2]));
			}
			reported.addAll(failures);
			result.put("failures", reasons).put("prevalidation_report", writePreValidationReport(reported).getPath());
		}
		return result;
	}

	/** The record's key in a shaped payload (the first key other than the status), or null. */
	private static String recordKey(JSONObject data) {
		if (data == null) {
			return null;
		}
		for (String k : data.keySet()) {
			if (!"response_status".equals(k) && !"meta".equals(k) && data.optJSONObject(k) != null) {
				return k;
			}
		}
		return null;
	}

	/** Writes the failures (entity, id, reason) as a sheet of the pre-validation XLS file. */
	static File writePreValidationReport(List<String[]> failures) throws Exception {
		File file = OPtoODMigrationUtil.getPreValXLSFile();
		file.getParentFile().mkdirs();
		WritableWorkbook workbook = Workbook.createWorkbook(file);
		try {
			WritableSheet sheet = workbook.createSheet("PreValidationFailures", 0);
			String[] head = {"Entity", "ID", "Reason"};
			for (int c = 0; c < head.length; c++) {
				sheet.addCell(new Label(c, 0, head[c]));
			}
			for (int r = 0; r < failures.size(); r++) {
				for (int c = 0; c < head.length; c++) {
					sheet.addCell(new Label(c, r + 1, failures.get(r)[c]));
				}
			}
			workbook.write();
		} finally {
			workbook.close();
		}
		return file;
	}

	/**
	 * Bundles the image files under their zip names next to the pre-validation folder. A source is
	 * read as given, else under the setting optood.files.dir; a missing file is logged and left out.
	 * Null when no file was found.
	 */
	private static File zipImages(String entityName, List<String> sources, List<String> names) throws Exception {
		String base = com.calvodex.servicedesk.server.ServerSettings.get("optood.files.dir", ".");
		List<File> files = new ArrayList<>();
		for (String source : sources) {
			File f = new File(source);
			f = f.isFile() ? f : new File(base, source);
			if (!f.isFile()) {
				logger.log(Level.INFO, "Inline image {0} not found; left out of the zip", source);
			}
			files.add(f.isFile() ? f : null);
		}
		if (files.stream().allMatch(f -> f == null)) {
			return null;
		}
		File zip = new File(new File(OPtoODMigrationUtil.getPreValXLSLocation()).getParentFile(), entityName + "_inlineimages.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < files.size(); i++) {
				if (files.get(i) != null) {
					out.putNextEntry(new ZipEntry(names.get(i)));
					try (InputStream in = new FileInputStream(files.get(i))) {
						in.transferTo(out);
					}
					out.closeEntry();
				}
			}
		}
		return zip;
	}
}
