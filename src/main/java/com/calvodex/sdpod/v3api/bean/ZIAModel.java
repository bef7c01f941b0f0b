/*
 * Gives the stored model id of a trained model as text.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Bean of a trained Zia model: the module it serves and the id of the stored model.
 */
public class ZIAModel extends EntityBeanObject {

	public ZIAModel() {
	}

	public ZIAModel(Entity entity) {
		super(entity);
	}

	public String getModelId() {
		Object modelId = opt("model_id");
		// A numeric id becomes its text, so 123 gives "123". An absent id or JSON null gives null.
		return modelId == null || JSONObject.NULL.equals(modelId) ? null : modelId.toString();
	}
}
