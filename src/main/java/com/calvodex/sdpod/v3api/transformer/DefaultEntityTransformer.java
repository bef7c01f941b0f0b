/*
 * Renders entity fields through the EntityTransformer base, dropping fields that were not
 * requested. When list_info names required fields, every other field except id is skipped before
 * the base class sees it. With no list info, or no required list, every field passes through.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

import java.util.List;

/**
 * The transformer of entities that name none: it renders values as EntityTransformer does (leaving out
 * an unset "absent_when_unset" field) and, for requests naming fields_required in list_info, keeps only
 * those fields (and the id).
 */
public class DefaultEntityTransformer extends EntityTransformer {
	public DefaultEntityTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		List<String> required = listInfo == null ? null : listInfo.getRequiredFields();
		// Matching is by exact field name, and "id" is always kept so the record stays
		// identifiable.
		if (required != null && !required.contains(field.getName()) && !"id".equals(field.getName())) {
			return;
		}
		super.putInJSONObject(entityJSON, field, value, listInfo);
	}
}
