/*
 * Adds a derived has_attachments flag to every record this handler reads, computed from the
 * record's attachments after the default row conversion.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

/**
 * Handler of the attachment fields of a change: each record tells whether it holds files
 * (has_attachments), which the copy of a change reads to carry the files over.
 */
public class ChangeAttachmentFieldHandler extends DefaultEntityHandler {

	public ChangeAttachmentFieldHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected EntityBeanObject rowToBean(Row row, ListInfo listInfo, NavigationInfo navInfo, DataObject read) throws Exception {
		EntityBeanObject bean = super.rowToBean(row, listInfo, navInfo, read);
		JSONArray files = bean.optJSONArray("attachments");
		// A missing, non-array or empty attachments value gives false; one or more entries give
		// true.
		bean.put("has_attachments", files != null && !files.isEmpty());
		return bean;
	}
}
