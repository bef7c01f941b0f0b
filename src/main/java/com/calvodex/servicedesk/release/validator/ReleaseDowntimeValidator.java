/*
 * Adds the release module's downtime rules to the generic field checks of a downtime. The generic
 * checks run first, and their failure is the only false result. After them the rules get the
 * downtime as it will be stored, along with the changed fields. The rules' own result is not read,
 * so only an exception from them stops the request.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.servicedesk.release.utils.ReleaseDowntimesUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Validator of release downtimes: after the field checks, the release module's downtime rules
 * check the downtime (as it will be stored) against the release's schedule and the fields that may
 * be changed in the release's current stage.
 */
public class ReleaseDowntimeValidator extends DefaultEntityValidator {

	public ReleaseDowntimeValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		if (!super.validate(diff, currentBean, apiRequest)) {
			return false;
		}
		// A request without context, or one set to skip basic validation, passes once the generic
		// checks have passed.
		if (apiRequest == null || apiRequest.requestPolicy.skipBasicValidation) {
			return true;
		}
		boolean add = apiRequest.operation == EntityOperation.ADD;
		EntityBeanObject old = apiRequest.authInfo == null ? null : apiRequest.authInfo.oldBean;
		// On update the rules get the stored bean with the request's fields merged over it, so
		// unchanged fields keep their stored values. On a create, or when there is no stored bean,
		// they get the request's bean alone, and a create passes no diff.
		EntityBeanObject downtime = add || old == null ? currentBean : old.clone().merge(currentBean);
		// The rules take the changed fields out of the map they get: they get a copy.
		ReleaseDowntimesUtil.getInstance().validate(add || diff == null ? null : new HashMap<>(diff), downtime, apiRequest);
		return true;
	}
}
