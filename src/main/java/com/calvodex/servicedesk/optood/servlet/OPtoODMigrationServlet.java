package com.calvodex.servicedesk.optood.servlet;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationRunner;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the OP-to-OD migration: POST entity=&lt;name&gt; migrates that entity (and its dependents)
 * from where the last run stopped, with rerun=true only its failed records again, and answers with
 * the run's result; GET entity=&lt;name&gt; answers with the stored progress.
 */
public class OPtoODMigrationServlet extends HttpServlet {

	private static final Logger logger = Logger.getLogger(OPtoODMigrationServlet.class.getName());

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String entity = req.getParameter("entity");
		if (entity == null || entity.isBlank()) {
			send(resp, 400, new JSONObject().put("error", "The parameter entity is missing"));
			return;
		}
		try {
			EntityMetaDataHandler.setMigrationStatus("true".equals(req.getParameter("rerun"))
					? OPtoODConstants.MigrationStatus.RE_RUNNING : OPtoODConstants.MigrationStatus.RUNNING);
			send(resp, 200, OPtoODMigrationRunner.migrate(entity.trim()));
		} catch (IllegalArgumentException e) {
			send(resp, 400, new JSONObject().put("error", e.getMessage()));
		} catch (Exception e) {
			logger.log(Level.WARNING, "OP to OD migration of " + entity + " failed", e);
			send(resp, 500, new JSONObject().put("error", String.valueOf(e.getMessage())));
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String entity = req.getParameter("entity");
		try {
			EntityDetailsForm d = entity == null ? null : EntityMetaDataHandler.getInstance().getEntityDetails(entity);
			if (d == null) {
				send(resp, 404, new JSONObject().put("error", "No migration is defined for the entity " + entity));
				return;
			}
			send(resp, 200, new JSONObject().put("entity", entity).put("total_count", d.getTotalCount()).put("success_count", d.getSuccessCount())
					.put("failure_count", d.getFailureCount()).put("failed_ids", new JSONArray(d.getFailedIDs()))
					.put("last_processed_id", d.getLastProcessedID() == null ? JSONObject.NULL : d.getLastProcessedID())
					.put("migration_status", EntityMetaDataHandler.getCoreConfig().getMigrationStatus()));
		} catch (Exception e) {
			send(resp, 500, new JSONObject().put("error", String.valueOf(e.getMessage())));
		}
	}

	private static void send(HttpServletResponse resp, int status, JSONObject body) throws IOException {
		resp.setStatus(status);
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().write(body.toString());
	}
}
