/*
 * Before a bot button is saved, checks the default-button rules and copies the usertype value into
 * other.scope inside the properties JSON string. When the scope changes and a platform AI use case
 * is linked, the change is passed on to it.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;

import java.util.Map;

import org.json.JSONObject;

public class ZiaBotButtonValidator extends DefaultEntityValidator {
	

	public ZiaBotButtonValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void preProcess(Map<String,FieldDiff> diff, EntityBeanObject currentBean)throws Exception {
		super.preProcess(diff, currentBean);
		JSONObject properties = new JSONObject();
		JSONObject other = new JSONObject();
		String propertyStr = "";
		// properties is stored as a string and parsed here, and its other object must exist, since
		// getJSONObject throws when it is missing.
		if(currentBean.has("properties") && currentBean.get("properties")!=JSONObject.NULL) {
			propertyStr = currentBean.getString("properties");
			properties = new JSONObject(propertyStr);
			other = properties.getJSONObject("other");
		}
		// A default button with a JSON null next_node may not receive a bot_command_id change, nor
		// a usertype unless other already has platformai_scope; either case raises 4009.
		if(currentBean.optBoolean("is_default") && currentBean.opt("next_node").equals(JSONObject.NULL) ) {
			if(diff.containsKey("bot_command_id")) {
				throw new SDPAPIException(4009, "bot_command_id");
			}
			else if(currentBean.has("usertype") && !other.has("platformai_scope")) {
				throw new SDPAPIException(4009, "usertype");
			}
		}
		if(currentBean.has("usertype")) {
			String usertype = currentBean.getString("usertype");
			if(!properties.isEmpty() && !other.isEmpty()) {
				boolean isScopeModified = false;
				if(other.has("scope")) {
					// Only a scope that differs from usertype triggers the platform AI update, and
					// only when platformai_scope is present.
					if(!other.getString("scope").equals(usertype)) {
						isScopeModified = true;
						if(other.has("platformai_scope")) {
							PlatformAIUtil.updateUsecaseScope(other.getString("platformai_scope"),usertype,APIContext.getAPIRequest().userId);
						}
					}
				}
				else {
					isScopeModified = true;
				}
				// The serialized properties are written back only when scope was changed or added;
				// otherwise the bean is left as it was.
				if(isScopeModified) {
					other.put("scope",usertype);
					propertyStr = properties.toString();
					currentBean.put("properties",propertyStr);
				}
			}
			else {
				// With no properties, or an empty other object, properties is replaced by a fresh
				// string holding only other.scope, which drops any keys the old properties held.
				JSONObject otherObj = new JSONObject();
				otherObj.put("other", new JSONObject().put("scope", usertype));
				currentBean.put("properties", otherObj.toString());
			}
		}
	}
}
