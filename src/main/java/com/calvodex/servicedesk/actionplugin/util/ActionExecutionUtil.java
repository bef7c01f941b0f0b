/*
 * Finds the enabled triggers of a module and queues one ActionExecutionQueue row per trigger for a
 * record, writing all rows at once. The input JSON is built once from the record and the extra
 * values, and each row stores its text. The returned executor data lists what was queued, in
 * trigger order. RequestActionExecutionUtil uses the trigger lookup to ask whether a module has
 * any triggers.
 */
package com.calvodex.servicedesk.actionplugin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Automatic actions (custom triggers) of a module. A trigger is a row of ActionTrigger (ID, MODULE,
 * OPERATION "Add"/"Edit", SCRIPTNAME, ISENABLED). Each matching trigger gets its executor data
 * built and is queued in ActionExecutionQueue (ID, TRIGGERID, MODULE, ENTITYID, OPERATION,
 * SCRIPTNAME, INPUT, QUEUEDTIME) for the action executor.
 */
public class ActionExecutionUtil {
	private static final Logger LOGGER = Logger.getLogger(ActionExecutionUtil.class.getName());
	public static final String TRIGGER_TABLE = "ActionTrigger";
	public static final String QUEUE_TABLE = "ActionExecutionQueue";
	/**
	 * Created lazily under the class lock by getInstance, so every caller shares one instance.
	 */
	private static ActionExecutionUtil instance = null;

	public static synchronized ActionExecutionUtil getInstance() {
		if (instance == null) {
			instance = new ActionExecutionUtil();
		}
		return instance;
	}

	/** Enabled triggers of the module, for one operation or (operation null) any. */
	public DataObject getEnabledTriggers(String module, String operation) throws Exception {
		// Module and the enabled flag always filter. The operation filters only when given, so
		// null matches every operation.
		Criteria crit = new Criteria(Column.getColumn(TRIGGER_TABLE, "MODULE"), module, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(TRIGGER_TABLE, "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
		if (operation != null) {
			crit = crit.and(new Criteria(Column.getColumn(TRIGGER_TABLE, "OPERATION"), operation, QueryConstants.EQUAL));
		}
		return DataAccessUtil.getInstance().get(TRIGGER_TABLE, crit);
	}

	/**
	 * Queues every enabled trigger of the module and operation for the record. The data is the
	 * record's DataObject as JSON, the old JSON the previous DataObject, extra values are merged
	 * in. Returns the executor data of the queued actions.
	 */
	public List<ExternalActionExecutorData> invokeAutoActionExecutor(DataObject newDO, DataObject oldDO, Long entityId, String operation, String module, JSONObject extraInput) throws Exception {
		List<ExternalActionExecutorData> queued = new ArrayList<>();
		DataObject triggers = getEnabledTriggers(module, operation);
		// With no enabled trigger, nothing is built or written and the returned list is empty.
		if (triggers.isEmpty()) {
			return queued;
		}
		// Extra input is merged after these keys, so an extra key of the same name replaces them.
		// For example, {"operation":"Close"} makes the stored input say Close while the row's
		// OPERATION column keeps the argument.
		JSONObject data = new JSONObject().put("id", entityId).put("module", module).put("operation", operation);
		if (newDO != null) {
			data.put("record", newDO.toString());
		}
		if (extraInput != null) {
			for (String key : extraInput.keySet()) {
				data.put(key, extraInput.get(key));
			}
		}
		DataObject queue = DataAccessUtil.getInstance().constructDataObject();
		for (Iterator<Row> rows = triggers.getRows(TRIGGER_TABLE); rows.hasNext(); ) {
			Row trigger = rows.next();
			// Every executor data gets the same data object, and each queue row stores that
			// object's text as INPUT.
			ExternalActionExecutorData executorData = new ExternalActionExecutorData(module, entityId, data);
			executorData.scriptName = (String) trigger.get("SCRIPTNAME");
			if (oldDO != null) {
				// The old record is wrapped under "record", the same key the new record uses in
				// the data.
				executorData.setOldJSON(new JSONObject().put("record", oldDO.toString()));
			}
			Row row = new Row(QUEUE_TABLE);
			row.set("TRIGGERID", trigger.get("ID"));
			row.set("MODULE", module);
			row.set("ENTITYID", entityId);
			row.set("OPERATION", operation);
			row.set("SCRIPTNAME", executorData.scriptName);
			row.set("INPUT", data.toString());
			row.set("QUEUEDTIME", System.currentTimeMillis());
			queue.addRow(row);
			queued.add(executorData);
		}
		// Rows are written together only after the loop, so a failure while building any row
		// writes none of them.
		DataAccessUtil.getInstance().add(queue);
		LOGGER.log(Level.INFO, "{0} automatic actions queued for {1} {2} ({3})", new Object[]{queued.size(), module, entityId, operation});
		return queued;
	}
}
