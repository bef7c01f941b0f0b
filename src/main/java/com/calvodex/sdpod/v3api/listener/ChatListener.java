/*
 * Sets a new chat's creator to the calling user before it is stored. After the add, it collects
 * the chat's members and records them with ChatUtil. Members are gathered from the request input,
 * because technician_list is not in the stored row. Other event types are ignored.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records who an added chat belongs to: its creator (Chat.CREATEDBY, the calling user) and its members
 * (ChatUsers): the creator, the technician, the technician_list and, for a chat with a request's
 * requester (tech_req_chat), that requester.
 */
public class ChatListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if (event.getType() == EventType.ADD) {
			// Any created_by given in the input is overwritten by the calling user.
			event.new_beanobj.put("created_by", event.request.userId);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if (event.getType() != EventType.ADD) {
			return;
		}
		// the input as the validator filled it (technician_list is not stored in the Chat row)
		EntityBeanObject input = event.request.inputData.getCurrentBeanObject();
		// A LinkedHashSet drops duplicates while keeping insertion order, so a creator who is also
		// the technician is added once.
		Set<Long> members = new LinkedHashSet<>();
		members.add(event.request.userId);
		JSONObject technician = input.optJSONObject("technician");
		if (technician != null && technician.has("id") && !technician.isNull("id")) {
			members.add(Long.valueOf(technician.get("id").toString()));
		}
		JSONArray list = input.optJSONArray("technician_list");
		for (int i = 0; list != null && i < list.length(); i++) {
			// Every list entry must be an object with an id; an entry without one throws and no
			// members are added.
			members.add(Long.valueOf(list.getJSONObject(i).get("id").toString()));
		}
		ChatUtil chatUtil = ChatUtil.getInstance();
		// optInt returns -1 when entity is missing, so the requester is only added for a
		// tech_req_chat that also has an entity_id.
		if (input.has("entity_id") && chatUtil.getChatEntityNumber("tech_req_chat").equals(input.optInt("entity", -1))) {
			members.add(WorkOrderUtil.getInstance().getWorkOrderRequesterID(input.getLong("entity_id")));
		}
		// The new chat's id comes from the stored bean after the add.
		chatUtil.addChatUsers(event.new_beanobj.getLong("id"), members);
	}
}
