/*
 * Adds a position object, built from the rendered order and column values, after the base
 * transformation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

/** A question of a resource section also shows its place in the section's grid as "position": {"row": order, "column": column}. */
public class ResourceQuestionTransformer extends DefaultEntityTransformer {

	public ResourceQuestionTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// Runs after super, so order and column hold their rendered values. An absent one leaves
		// its key out, because org.json's put removes a key given a null value.
		entityJSON.put("position", new JSONObject().put("row", entityJSON.opt("order")).put("column", entityJSON.opt("column")));
	}
}
