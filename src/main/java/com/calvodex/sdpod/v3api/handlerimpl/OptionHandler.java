/*
 * Renders pick-list options through the cached handler, then lets a subclass flag the images of
 * each rendered option. convertToJSON edits the bean the superclass returned, after the
 * conversion, and only when isPrimaryImageMarkingNeeded answers true.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A handler of the options of pick-list fields (e.g. request options). Options are cached like other small
 * lists; where options carry images, the first image of an option can be marked as its primary one.
 */
public class OptionHandler extends CachedEntityHandler {
	public OptionHandler(Entity entity) {
		super(entity);
	}

	/** Whether the first image of each option is marked primary in the option's JSON. */
	protected boolean isPrimaryImageMarkingNeeded() {
		// Off here, so options are returned exactly as rendered unless a subclass overrides this.
		return false;
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		if (bean != null && isPrimaryImageMarkingNeeded()) {
			markPrimaryImage(bean);
		}
		return bean;
	}

	/** Marks the first entry of the option's "images" as primary and the others as not. */
	protected void markPrimaryImage(JSONObject option) {
		JSONArray images = option.optJSONArray("images");
		// Only index 0 becomes primary: three images get true, false, false. A missing array or an
		// entry that is not an object is skipped.
		for (int i = 0; images != null && i < images.length(); i++) {
			JSONObject img = images.optJSONObject(i);
			if (img != null) {
				img.put("is_primary", i == 0);
			}
		}
	}
}
