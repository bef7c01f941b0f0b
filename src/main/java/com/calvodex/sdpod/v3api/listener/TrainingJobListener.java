/*
 * After an add or update, schedules a training job when the request supplied a scheduler.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;

import org.json.JSONObject;

/** A Zia training job added or updated with a scheduler is put on that schedule (AIConfigUtil.addTrainingJob). */
public class TrainingJobListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// Read from the request's input bean rather than the stored bean, so only a scheduler sent
		// in this request counts; JSONObject.NULL is treated as absent.
		Object scheduler = event.request.inputData.getCurrentBeanObject().opt("scheduler");
		if ((event.getType() == EventType.ADD || event.getType() == EventType.UPDATE) && scheduler != null && scheduler != JSONObject.NULL) {
			AIConfigUtil.addTrainingJob(event.new_beanobj.getId(), new JSONObject(scheduler.toString()));
		}
	}
}
