/*
 * Removes the inline images of a request's notes. It reads every note of the work order from the
 * given notes table. For each note it deletes the files listed in the matching "_Images" table,
 * then those image rows.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Request notes helpers. Inline images of notes are files named in the notes' image table
 * ("<notes table>_Images": NOTESID, FILEPATH); deleting a request's notes removes those files
 * and rows.
 */
public class RequestNotesAPIUtil
{
	private static final Logger LOGGER = Logger.getLogger(RequestNotesAPIUtil.class.getName());
	private static final RequestNotesAPIUtil INSTANCE = new RequestNotesAPIUtil();

	public static RequestNotesAPIUtil getInstance()
	{
		return INSTANCE;
	}

	/** Deletes the inline image files and rows of the notes of a request kept in the given notes table. */
	public void deleteWoNotesInlineImages(Long workOrderId, String notesTable) throws Exception
	{
		// Nothing is deleted when the request has no notes in this table.
		DataObject notes = DataAccess.get(notesTable, new Criteria(Column.getColumn(notesTable, "WORKORDERID"), workOrderId, 0));
		if (notes == null || !notes.containsTable(notesTable))
		{
			return;
		}
		// The image table name is derived from the notes table, so every notes table passed here
		// needs its "_Images" table with NOTESID and FILEPATH columns.
		String imageTable = notesTable + "_Images";
		Iterator<Row> rows = notes.getRows(notesTable);
		while (rows.hasNext())
		{
			Object notesId = rows.next().get("NOTESID");
			Criteria imgCrit = new Criteria(Column.getColumn(imageTable, "NOTESID"), notesId, 0);
			DataObject images = DataAccess.get(imageTable, imgCrit);
			if (images == null || !images.containsTable(imageTable))
			{
				continue;
			}
			Iterator<Row> imgRows = images.getRows(imageTable);
			while (imgRows.hasNext())
			{
				Object path = imgRows.next().get("FILEPATH");
				// Only paths that are existing regular files are deleted. A file that can't be
				// deleted is logged, and its row is still removed.
				if (path != null && new File(path.toString()).isFile() && !new File(path.toString()).delete())
				{
					LOGGER.log(Level.WARNING, "Could not delete inline image {0}", path);
				}
			}
			// Rows are deleted after their files because the file paths come only from these rows.
			DataAccess.delete(imgCrit);
		}
	}
}
