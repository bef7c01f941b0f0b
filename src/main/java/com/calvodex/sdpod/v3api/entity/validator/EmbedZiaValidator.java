/*
 * Gates the embedded Zia entity on a single switch: validation passes only when the Zia bot is
 * enabled, and the parent validator's default checks are never run.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

import java.util.Map;

public class EmbedZiaValidator extends DefaultEntityValidator {
	public EmbedZiaValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		return ZiaBotUtil.isZiaBotEnabled();
	}
}
