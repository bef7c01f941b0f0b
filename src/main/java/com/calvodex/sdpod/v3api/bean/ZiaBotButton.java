package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Bean of a Zia bot button. A button given without a next node (as on add) has none: its next_node
 * reads as JSON null, as in a stored button.
 */
public class ZiaBotButton extends EntityBeanObject {

	public ZiaBotButton() {
	}

	public ZiaBotButton(Entity entity) {
		super(entity);
	}

	@Override
	public Object opt(String key) {
		Object value = super.opt(key);
		return value == null && "next_node".equals(key) ? JSONObject.NULL : value;
	}
}
