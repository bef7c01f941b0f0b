/*
 * Migrates request UDF values portal by portal from the old tables in TABLES to their new tables,
 * and keeps failures per portal in the shared singleton. migrateRequestUDF copies the rows missing
 * from the new tables, and alterExistingTableAndColumns compares row counts. dropOldUDFTables
 * clears the old tables that are not in the failed list, and notifySystemErrorIfPresent writes the
 * failures to the system log. Passing the failed list from the count check into the drop keeps the
 * old rows of an incomplete table. Per-portal IS_COMPLETED_FOR_PORTAL flags under
 * "RequestUDFMigration" in GlobalConfig tell whether every portal is done.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.helpdesk.task.RequestConversationMigrationTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves request UDF values from the old per-request tables to the new ones (same columns, keyed
 * by WORKORDERID), portal by portal; tracks failures per portal, checks and drops the old
 * tables' rows, and reads the GlobalConfig flags of the migration.
 */
public class RequestUDFScheduleTaskUtil
{
	private static final Logger LOGGER = Logger.getLogger(RequestUDFScheduleTaskUtil.class.getName());
	private static final RequestUDFScheduleTaskUtil INSTANCE = new RequestUDFScheduleTaskUtil();
	/** Old table to new table. */
	static final Map<String, String> TABLES = new LinkedHashMap<String, String>();
	static
	{
		// Insertion order fixes the order in which tables are migrated, checked and cleared.
		TABLES.put("WorkOrder_Fields", "WorkOrderUDFValues");
		TABLES.put("SWorkOrder_Fields", "SWorkOrderUDFValues");
		TABLES.put("Arc_WorkOrder_Fields", "Arc_WorkOrderUDFValues");
	}
	/**
	 * Failed table names by helpdesk id, with -1 when no portal is set. Each migration run
	 * replaces its portal's list, and the map is held only in memory.
	 */
	private final Map<Long, List<String>> errors = new ConcurrentHashMap<Long, List<String>>();

	public static RequestUDFScheduleTaskUtil getInstance()
	{
		return INSTANCE;
	}

	/** True when the GlobalConfig parameter is "true" (for the portal when a helpdesk id is given). */
	public boolean getGlobalConfigParam(String category, String parameter, Long helpdeskId) throws Exception
	{
		// Matches on category and parameter. Without a helpdesk id any portal's row can match, and
		// only the first row's PARAMVALUE is read. No row, or any value other than "true" in any
		// case, gives false.
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0));
		if (helpdeskId != null)
		{
			crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), helpdeskId, 0));
		}
		DataObject dobj = DataAccess.get("GlobalConfig", crit);
		return dobj != null && dobj.containsTable("GlobalConfig")
				&& "true".equalsIgnoreCase(String.valueOf(dobj.getFirstValue("GlobalConfig", "PARAMVALUE")));
	}

	private static Long helpdesk()
	{
		Long id = MDHThreadLocal.getHelpdesk();
		// -1 stands for "no portal in this thread", the same key the other methods use for a null
		// helpdesk id.
		return id == null ? Long.valueOf(-1) : id;
	}

	/** Copies the current portal's old UDF rows not yet in the new tables. Failures are recorded per table. */
	public void migrateRequestUDF(RequestConversationMigrationTask task) throws Exception
	{
		Long helpdeskId = helpdesk();
		List<String> failed = new ArrayList<String>();
		for (Map.Entry<String, String> e : TABLES.entrySet())
		{
			try
			{
				DataObject oldDO = DataAccess.get(e.getKey(), new Criteria(Column.getColumn(e.getKey(), "WORKORDERID"), null, 1));
				if (oldDO == null || !oldDO.containsTable(e.getKey()))
				{
					continue;
				}
				DataObject toAdd = DataAccess.constructDataObject();
				Iterator<Row> rows = oldDO.getRows(e.getKey());
				while (rows.hasNext())
				{
					Row old = rows.next();
					// A work order that already has a row in the new table is skipped, so a rerun
					// after a partial failure copies only what is missing.
					DataObject existing = DataAccess.get(e.getValue(), new Criteria(Column.getColumn(e.getValue(), "WORKORDERID"), old.get("WORKORDERID"), 0));
					if (existing != null && existing.containsTable(e.getValue()))
					{
						continue;
					}
					Row row = new Row(e.getValue());
					// Every column is copied by name, so the new table must have the old table's
					// column names.
					for (String col : old.getColumns())
					{
						row.set(col, old.get(col));
					}
					toAdd.addRow(row);
				}
				// All rows of a table are added in one call, and an empty batch is not written.
				if (!toAdd.isEmpty())
				{
					DataAccess.add(toAdd);
				}
			}
			catch (Exception ex)
			{
				// A failure in one table is logged and recorded while the other tables are still
				// migrated. A failure while reading rows skips that table's whole batch.
				LOGGER.log(Level.SEVERE, "UDF migration of " + e.getKey() + " failed", ex);
				failed.add(e.getKey());
			}
		}
		// The list is stored even when empty, so isAnyErrorOccurred reports false after a clean
		// run.
		errors.put(helpdeskId, failed);
	}

	public boolean isAnyErrorOccurred(Long helpdeskId)
	{
		List<String> failed = errors.get(helpdeskId == null ? Long.valueOf(-1) : helpdeskId);
		return failed != null && !failed.isEmpty();
	}

	/** Checks that every old row now has its row in the new table; tables where one is missing are added to the list. */
	public void alterExistingTableAndColumns(ArrayList<String> exceptionOccurredTables) throws Exception
	{
		for (Map.Entry<String, String> e : TABLES.entrySet())
		{
			DataObject oldDO = DataAccess.get(e.getKey(), new Criteria(Column.getColumn(e.getKey(), "WORKORDERID"), null, 1));
			// Counts are taken over the whole old and new tables. For example, 120 old rows
			// against 118 new rows adds the table, while equal counts or more new rows pass.
			int oldCount = oldDO == null ? 0 : oldDO.size(e.getKey());
			DataObject newDO = DataAccess.get(e.getValue(), new Criteria(Column.getColumn(e.getValue(), "WORKORDERID"), null, 1));
			int newCount = newDO == null ? 0 : newDO.size(e.getValue());
			// The contains check keeps the list free of duplicates when the table has already
			// failed.
			if (newCount < oldCount && !exceptionOccurredTables.contains(e.getKey()))
			{
				exceptionOccurredTables.add(e.getKey());
			}
		}
	}

	/** Deletes the old tables' rows (skipping tables already failed); failed tables are added and the list returned. */
	public ArrayList<String> dropOldUDFTables(Long helpdeskId, ArrayList<String> exceptionOccurredTables)
	{
		for (String table : TABLES.keySet())
		{
			// Tables that failed migration or the count check are left untouched, so their old
			// rows survive.
			if (exceptionOccurredTables.contains(table))
			{
				continue;
			}
			try
			{
				// A failed clear is logged and added to the list, which is returned so it can be
				// passed to notifySystemErrorIfPresent.
				DataAccess.delete(new Criteria(Column.getColumn(table, "WORKORDERID"), null, 1));
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Could not clear old UDF table " + table, e);
				exceptionOccurredTables.add(table);
			}
		}
		return exceptionOccurredTables;
	}

	/** Writes a system log entry naming the failed tables (or the portal's recorded failures). */
	public void notifySystemErrorIfPresent(ArrayList<String> tables, String portalName, Long helpdeskId) throws Exception
	{
		// An explicit list wins; otherwise this portal's recorded failures are used, with -1 for a
		// null id. When there are no failures, no log entry is written.
		List<String> failed = tables != null ? tables : errors.get(helpdeskId == null ? Long.valueOf(-1) : helpdeskId);
		if (failed == null || failed.isEmpty())
		{
			return;
		}
		String text = "Request UDF migration failed" + (portalName == null ? "" : " for portal " + portalName) + " in tables " + failed;
		LOGGER.log(Level.SEVERE, text);
		// The same text goes to both the server log and the system log.
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request UDF Migration", text, "", 2, 1);
	}

	/** True when every portal's IS_COMPLETED_FOR_PORTAL flag is "true" (and there is at least one). */
	public boolean isMigrationCompletedForAllportals() throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestUDFMigration", 0)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_COMPLETED_FOR_PORTAL", 0));
		DataObject dobj = DataAccess.get("GlobalConfig", crit);
		// No flag rows at all means the migration is not completed.
		if (dobj == null || !dobj.containsTable("GlobalConfig"))
		{
			return false;
		}
		Iterator<Row> rows = dobj.getRows("GlobalConfig");
		while (rows.hasNext())
		{
			// Every flag must read "true" in any case; a null value reads as "null" and fails.
			if (!"true".equalsIgnoreCase(String.valueOf(rows.next().get("PARAMVALUE"))))
			{
				return false;
			}
		}
		return true;
	}
}
