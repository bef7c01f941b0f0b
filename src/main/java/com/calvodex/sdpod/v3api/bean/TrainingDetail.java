/*
 * Reads and writes a training record's status as a string.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Bean of one training run of a Zia module (its history entry) and its status.
 */
public class TrainingDetail extends EntityBeanObject {

	public TrainingDetail() {
	}

	public TrainingDetail(Entity entity) {
		super(entity);
	}

	public String getStatus() {
		Object status = opt("status");
		return status == null || JSONObject.NULL.equals(status) ? null : status.toString();
	}

	public void setStatus(String status) {
		// A null status is stored as JSON null, which keeps the key present, and getStatus reads
		// it back as null.
		put("status", status == null ? JSONObject.NULL : status);
	}
}
