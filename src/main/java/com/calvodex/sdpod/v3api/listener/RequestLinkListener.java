/*
 * Keeps each request's HASLINKEDREQUESTS flag in line with the link table after any link write.
 * Ids are taken from both the old and the new bean, so a request that a changed link no longer
 * names is checked again too.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.WorkOrderHandler;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Listener of request links: after a link is added, changed or removed, each request it names has
 * has_linked_requests set while a link still names it (on either side), so its worklogs reach them.
 */
public class RequestLinkListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// A set, so a request named on both sides or in both beans is updated only once.
		Set<Long> ids = new HashSet<>();
		for (EntityBeanObject bean : new EntityBeanObject[] { event.old_ro_beanobj, event.new_beanobj }) {
			for (String side : new String[] { "request", "linked_request" }) {
				JSONObject ref = bean == null ? null : bean.optJSONObject(side);
				if (ref != null && ref.has("id")) {
					ids.add(ref.getLong("id"));
				}
			}
		}
		for (Long id : ids) {
			// The check runs after the write, so the added or removed link is already reflected.
			// Example: a link A–B changed to A–C updates A, B and C, and B becomes false unless
			// another link still names it.
			boolean linked = DataAccessUtil.getInstance().getFirstRow(WorkOrderHandler.LINK_TABLE, WorkOrderHandler.linksOf(id)) != null;
			UpdateQuery query = new UpdateQueryImpl("WorkOrder");
			query.setUpdateColumn("HASLINKEDREQUESTS", linked);
			query.setCriteria(DataAccessUtil.eq("WorkOrder", "WORKORDERID", id));
			DataAccessUtil.getInstance().update(query);
		}
	}
}
