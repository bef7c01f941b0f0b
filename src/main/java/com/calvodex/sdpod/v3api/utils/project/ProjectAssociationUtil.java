/*
 * Writes one history row for a project association operation, then one diff row per changed field
 * that points at it. The history row is stored first because its generated HISTORYID, read back
 * from the added data object, becomes the HISTORYID of every diff row. Both table names come from
 * the caller.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.List;

import org.json.JSONObject;

/**
 * History of project associations: one history row (OPERATION, OPERATIONOWNERID, OPERATIONTIME
 * and the additional columns given, e.g. PROJECTID) and one diff row per changed value
 * (HISTORYID, COLUMNNAME, PREV_VALUE, CURRENT_VALUE, the names the v3 history view reads).
 */
public class ProjectAssociationUtil
{
	private static final ProjectAssociationUtil INSTANCE = new ProjectAssociationUtil();

	public static ProjectAssociationUtil getInstance()
	{
		return INSTANCE;
	}

	public void addHistoryAndDiffInDB(APIRequest apiRequest, List<FieldDiff> diffs, String operation,
			JSONObject additionalInfo, String historyTable, String historyDiffTable) throws Exception
	{
		Row history = new Row(historyTable);
		history.set("OPERATION", operation);
		// Without a request, no owner is recorded.
		history.set("OPERATIONOWNERID", apiRequest == null ? null : apiRequest.userId);
		history.set("OPERATIONTIME", System.currentTimeMillis());
		if (additionalInfo != null)
		{
			// Each key of additionalInfo is used as a column name. These are set after the fixed
			// columns, so a key such as OPERATION overrides them.
			for (String col : additionalInfo.keySet())
			{
				history.set(col, additionalInfo.get(col));
			}
		}
		DataObject historyDO = DataAccess.constructDataObject();
		historyDO.addRow(history);
		historyDO = DataAccess.add(historyDO);
		Object historyId = historyDO.getFirstValue(historyTable, "HISTORYID");
		// The history row is kept even when nothing changed.
		if (diffs == null || diffs.isEmpty())
		{
			return;
		}
		DataObject diffDO = DataAccess.constructDataObject();
		for (FieldDiff diff : diffs)
		{
			Row row = new Row(historyDiffTable);
			row.set("HISTORYID", historyId);
			row.set("COLUMNNAME", diff.getFieldOrColName());
			// Old and new values are stored as strings, and null stays null rather than becoming
			// "null".
			row.set("PREV_VALUE", diff.getOldValue() == null ? null : String.valueOf(diff.getOldValue()));
			row.set("CURRENT_VALUE", diff.getNewValue() == null ? null : String.valueOf(diff.getNewValue()));
			diffDO.addRow(row);
		}
		DataAccess.add(diffDO);
	}
}
