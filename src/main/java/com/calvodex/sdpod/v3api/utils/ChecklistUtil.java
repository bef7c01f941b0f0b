/*
 * Copies the checklist groups of a request template onto a request as RequestChecklistGroup rows,
 * each marked not completed. The method can first clear the request's groups, then reads the
 * template rows and the request's current rows, and adds only groups that pass the filter and
 * aren't already present. Everything is written in one DataAccess.add call.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Checklist groups of requests. A request template lists its checklist groups
 * (TemplateChecklistGroup: TEMPLATEID, GROUPID); a request gets copies of them
 * (RequestChecklistGroup: WORKORDERID, GROUPID, ISCOMPLETED).
 */
public class ChecklistUtil
{
	private static final Logger LOGGER = Logger.getLogger(ChecklistUtil.class.getName());

	/**
	 * Copies the template's checklist groups (all, or only those in groupIds) to the request.
	 * With replaceExisting the request's current groups are removed first; else groups it
	 * already has are kept and not added twice.
	 */
	public static void copyChecklistGroupDetails(Long workOrderId, Long templateId, List<Long> groupIds, boolean replaceExisting)
			throws Exception
	{
		// With either id missing, the method does nothing, not even the delete.
		if (workOrderId == null || templateId == null)
		{
			return;
		}
		Criteria reqCrit = new Criteria(Column.getColumn("RequestChecklistGroup", "WORKORDERID"), workOrderId, 0);
		if (replaceExisting)
		{
			// The delete runs before the template is read, so if the template has no groups the
			// request ends up with none.
			DataAccess.delete(reqCrit);
		}
		DataObject template = DataAccess.get("TemplateChecklistGroup",
				new Criteria(Column.getColumn("TemplateChecklistGroup", "TEMPLATEID"), templateId, 0));
		if (template == null || !template.containsTable("TemplateChecklistGroup"))
		{
			return;
		}
		// The request's groups are read after any delete, so with replaceExisting set this is
		// empty and nothing is skipped as already present.
		DataObject existing = DataAccess.get("RequestChecklistGroup", reqCrit);
		DataObject toAdd = DataAccess.constructDataObject();
		Iterator<Row> rows = template.getRows("TemplateChecklistGroup");
		while (rows.hasNext())
		{
			Object groupId = rows.next().get("GROUPID");
			// A null groupIds copies every group, while an empty list copies none.
			if (groupIds != null && !groupIds.contains(groupId))
			{
				continue;
			}
			if (existing != null && existing.containsTable("RequestChecklistGroup") && existing.getRow("RequestChecklistGroup",
					new Criteria(Column.getColumn("RequestChecklistGroup", "GROUPID"), groupId, 0)) != null)
			{
				continue;
			}
			Row row = new Row("RequestChecklistGroup");
			row.set("WORKORDERID", workOrderId);
			row.set("GROUPID", groupId);
			// New copies always start as not completed, whatever state the request had before.
			row.set("ISCOMPLETED", Boolean.FALSE);
			toAdd.addRow(row);
		}
		// The add is skipped when every group was filtered out or already present.
		if (!toAdd.isEmpty())
		{
			DataAccess.add(toAdd);
			LOGGER.fine("Checklist groups of template " + templateId + " copied to request " + workOrderId);
		}
	}
}
