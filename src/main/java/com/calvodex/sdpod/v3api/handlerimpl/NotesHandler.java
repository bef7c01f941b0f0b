/*
 * Fills in the author and time of a new note before its row is built, and adds the note's text to
 * what the parent's history records about it. convertToDO edits the request's current bean in
 * place, so the defaults reach the row that the superclass builds from that same bean.
 * getPartialFieldsForParentHistory extends the partial fields the superclass returns, or starts
 * from an empty bean when there are none.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Handler of the notes of a parent record (request, change, release ...). A new note is recorded
 * as added by the user of the request at the time it is added, and the parent's history shows the
 * note's text.
 */
public class NotesHandler extends DefaultEntityHandler {

	public NotesHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// A request without input data gets no defaults and goes to the superclass unchanged.
		EntityBeanObject note = apiRequest.inputData == null ? null : apiRequest.inputData.getCurrentBeanObject();
		if (note != null && EntityOperation.ADD.equals(apiRequest.operation)) {
			// added_by is filled only when the entity has the field, the input leaves it out or
			// sets it to JSON null, and a user id is known; a value the client gave is kept.
			if (entity.getFieldByName("added_by") != null && (!note.has("added_by") || note.isNull("added_by")) && apiRequest.userId != null) {
				note.put("added_by", new JSONObject().put("id", apiRequest.userId));
			}
			if (entity.getFieldByName("added_time") != null && (!note.has("added_time") || note.isNull("added_time"))) {
				// The time is the current epoch milliseconds as text inside {"value": ...}, the
				// same object shape that toColumnValue unwraps for a date field.
				note.put("added_time", new JSONObject().put("value", String.valueOf(System.currentTimeMillis())));
			}
		}
		return super.convertToDO(apiRequest);
	}

	/** The note in the parent's history: its partial fields and its text. */
	@Override
	protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newDO) throws Exception {
		EntityBeanObject partial = super.getPartialFieldsForParentHistory(newDO);
		// The superclass returns null when the data object has no row of the entity table; an
		// empty bean still lets the text be carried.
		if (partial == null) {
			partial = new EntityBeanObject(entity);
		}
		// The text is added only when the partial fields lack it, the entity has a real
		// description column, and the data object holds that column's table; a null stored text
		// adds nothing.
		if (!partial.has("description") && entity.getFieldByName("description") != null && entity.getFieldByName("description").getColumnName() != null
				&& newDO.containsTable(entity.getFieldByName("description").getTableName())) {
			Object text = newDO.getFirstValue(entity.getFieldByName("description").getTableName(), entity.getFieldByName("description").getColumnName());
			if (text != null) {
				partial.put("description", text);
			}
		}
		return partial;
	}
}
