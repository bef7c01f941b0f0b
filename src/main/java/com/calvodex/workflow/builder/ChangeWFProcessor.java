/*
 * Gives the change module its workflow processor, which differs from the base processor only in
 * returning the members of a change's CAB as notification recipients.
 */
package com.calvodex.workflow.builder;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/** The workflow processor of changes: adds the change's CAB members as notification recipients. */
public class ChangeWFProcessor extends ModuleWFProcessor {

	/**
	 * Created eagerly; getModuleProcessorInstance returns this object for "change".
	 */
	private static final ChangeWFProcessor INSTANCE = new ChangeWFProcessor();

	private ChangeWFProcessor() {
		super("change");
	}

	public static ChangeWFProcessor getInstance() {
		return INSTANCE;
	}

	/** The members of the change's CAB: each {"id", "name", "email_id"}. */
	@Override
	public JSONArray getCABMembers(Long changeId) throws Exception {
		JSONArray members = new JSONArray();
		EntityBeanObject change = SDPAPIUtil.getEntityBeanObject("change", changeId);
		JSONObject cab = change.optJSONObject("cab");
		// A change without a CAB, or with a CAB that has no id, has no members. A member without
		// an email gets an empty email_id, the same shape evaluateXPath builds.
		if (cab == null || !cab.has("id")) {
			return members;
		}
		ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
		for (Long userId : ChangeAdminUtil.getInstance().getCABMembers(cab.getLong("id"))) {
			String email = sd.getUserEMailID(userId);
			members.put(new JSONObject().put("id", userId).put("name", sd.getUserName(userId)).put("email_id", email == null ? "" : email));
		}
		return members;
	}
}
