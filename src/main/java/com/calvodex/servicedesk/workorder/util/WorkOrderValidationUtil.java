/*
 * Trims a request bean to what the current template and licence allow. validateTemplateFields
 * removes additional fields whose keys are missing from the template's field set for a mode and
 * user type. It caches that set on the running API request so that a list of beans fetches it
 * once. The list entry point fixes the mode to view and the user type to Technician. The module
 * check turns the licence state into top-level field names, which removeFieldsBasedOnModule
 * deletes from the bean.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Keeps a request (work order) bean to what its template and the licensed modules allow: additional
 * fields not on the template's layout for the view and user type are dropped, and fields of
 * modules the licence does not cover are removed.
 */
public class WorkOrderValidationUtil {
	private static final Logger LOGGER = Logger.getLogger(WorkOrderValidationUtil.class.getName());
	/** Request fields that belong to another module, by the module's licence name. */
	private static final Map<String, List<String>> MODULE_FIELDS = new LinkedHashMap<>();
	static {
		// A LinkedHashMap keeps this insertion order, so invalid field names come out grouped by
		// module in the order listed here.
		MODULE_FIELDS.put("ProblemModule", Arrays.asList("problem", "linked_problem"));
		MODULE_FIELDS.put("ChangeModule", Arrays.asList("change", "caused_by_change", "initiated_change"));
		MODULE_FIELDS.put("Projects", Arrays.asList("project", "milestone"));
		MODULE_FIELDS.put("Assets", Arrays.asList("assets", "configuration_items"));
		MODULE_FIELDS.put("Purchase", Arrays.asList("purchase_orders"));
	}
	private static WorkOrderValidationUtil instance = null;

	public static synchronized WorkOrderValidationUtil getInstance() {
		if (instance == null) {
			instance = new WorkOrderValidationUtil();
		}
		return instance;
	}

	/**
	 * Drops the bean's additional fields (udf_fields) that the template's layout for the mode and
	 * user type does not hold. templateFields, when given, is that layout's field set; templateId,
	 * when given, names the template, else the bean's own or the default template is used.
	 */
	public void validateTemplateFields(WorkOrder bean, JSONObject templateFields, String mode, String userType, Long templateId) throws Exception {
		JSONObject udf = bean.optJSONObject("udf_fields");
		// A bean without additional fields needs no template lookup at all.
		if (udf == null || udf.isEmpty()) {
			return;
		}
		JSONObject fields = templateFields;
		if (fields == null) {
			// An explicit templateId wins over the bean's own template, which wins over the
			// default template.
			Long id = templateId != null ? templateId : bean.getTemplateID();
			if (id == null) {
				id = WOTemplateUtil.getInstance().getDefaultTemplateID();
			}
			// read once per API call for a template, mode and user type (a list checks each of its rows)
			APIRequest apiRequest = APIContext.getAPIRequest();
			String key = "templateFields_" + id + "_" + mode + "_" + userType;
			// Outside an API request nothing is cached, so each call reads the template fields
			// again.
			fields = apiRequest == null ? null : (JSONObject) apiRequest.getTransientValue(key);
			if (fields == null) {
				fields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(id, mode, userType);
				if (apiRequest != null) {
					apiRequest.setTransientValue(key, fields);
				}
			}
		}
		// Iterates over a copy of the keys so that removing from udf inside the loop does not
		// disturb the iteration. Example: udf {udf_a, udf_b} with a field set holding only udf_a
		// leaves {udf_a}.
		for (Iterator<String> keys = new ArrayList<>(udf.keySet()).iterator(); keys.hasNext(); ) {
			String key = keys.next();
			if (!fields.has(key)) {
				udf.remove(key);
			}
		}
	}

	/** The same check for each bean of a list, in the technician's view. */
	public void validateTemplateFieldsForGetAll(WorkOrder bean) throws Exception {
		validateTemplateFields(bean, null, "view", "Technician", null);
	}

	/** Request fields of the modules the licence does not cover. */
	public ArrayList getInvalidFieldsBasedOnModule() {
		ArrayList<String> invalid = new ArrayList<>();
		for (Map.Entry<String, List<String>> entry : MODULE_FIELDS.entrySet()) {
			// The licence is checked on every call. Example: with Projects and Purchase disabled
			// the result is project, milestone, purchase_orders.
			if (!ServiceDeskUtil.getInstance().isModuleEnabled(entry.getKey())) {
				invalid.addAll(entry.getValue());
			}
		}
		return invalid;
	}

	/** Removes the fields of unlicensed modules from the bean. */
	public void removeFieldsBasedOnModule(WorkOrder bean) {
		for (Object field : getInvalidFieldsBasedOnModule()) {
			// Only top-level keys of the bean are removed, not keys inside udf_fields.
			bean.remove((String) field);
		}
		LOGGER.log(Level.FINEST, "Module fields removed from request {0}", bean.opt("id"));
	}
}
