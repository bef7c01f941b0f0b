/*
 * Rewrites workflow statement JSON after the base transform. Unless the thread-local
 * "change_skip_statement_attributes" value is set, each statement attribute field present on the
 * bean is replaced by a transformed value for the statement's module, taken from the "name" of its
 * module object. If any attribute changed, the whole statement is transformed once more. Failures
 * are printed and rethrown as an SDPAPIException with code 4004. putInJSONObject turns untyped
 * fields whose security attributes say JSONObject or JSONArray into those JSON types.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatementTransformer extends EntityTransformer {

	public StatementTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		try {
			String module = ((StatementBean) entityJSON).getModule().getString("name");
			boolean statementAttrValueModified = false;

			// Any non-null value under this key skips all attribute rewriting.
			if (MDHThreadLocal.getAdditionalInfo("change_skip_statement_attributes") == null) {
				Iterator<Field> attributeFields = WorkflowUtil.getStatementAttributeFields().iterator();
				while (attributeFields.hasNext()) {
					Field attr = attributeFields.next();
					if (entityJSON.has(attr)) {
						Object value = WorkflowUtil.getInstance(module).getTransformedStatementAttributeValue(attr.getName(), (StatementBean) entityJSON);
						entityJSON.put(attr, value);
						statementAttrValueModified = true;
					}
				}
				// The whole-statement pass runs at most once, after every attribute has been
				// rewritten.
				if (statementAttrValueModified) {
					WorkflowUtil.getInstance(module).getTransformedStatement((StatementBean) entityJSON);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(), 4004);
		}
	}

	@Override
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		// Fields that have a type, or lack security attributes, go straight to the parent; an
		// untyped field whose security type is neither JSONObject nor JSONArray is not stored at
		// all.
		if (field != null && (field.getType() == null && field.getSecurityAttr() != null)) {
			String type = field.getSecurityAttr().optString("type");
			if ("JSONObject".equals(type)) {
				JSONObject valueObj = new JSONObject();
				// approval_rule wraps the raw value as {"id": value} and approval_rule_value as
				// {"value": value}; any other field must hold a JSON text String, e.g. "{\"a\":1}"
				// is parsed into an object, and a non-String value fails the cast.
				if ("approval_rule".equals(field.getName())) {
					valueObj.put("id", value);
				}
				else if ("approval_rule_value".equals(field.getName())) {
					valueObj.put("value", value);
				}
				else {
					valueObj = new JSONObject((String) value);
				}
				super.putInJSONObject(entityJSON, field, valueObj, listInfo);
			}
			else if ("JSONArray".equals(type)) {
				super.putInJSONObject(entityJSON, field, new JSONArray((String) value), listInfo);
			}
		}
		else {
			super.putInJSONObject(entityJSON, field, value, listInfo);
		}
	}

}
