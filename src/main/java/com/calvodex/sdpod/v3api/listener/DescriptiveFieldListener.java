/*
 * Reacts to updates of a release's descriptive field by reloading the owning release, running its
 * post-database custom-trigger workflows against a before-image holding the old field value, then
 * executing workflow statements on the reloaded release.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

public class DescriptiveFieldListener implements EntityListener {

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EntityListener.super.afterDBEvent(event);
        // Only UPDATE events on release_descriptive_field are handled; every other event passes
        // through unchanged.
        if(event.new_beanobj.getEntityOrRelationName().equals("release_descriptive_field") && event.getType()
                .equals(EventType.UPDATE)){
            EntityBeanObject newBean = ReleaseUtil.getInstance()
                    .getReleaseDetails(event.new_beanobj.optJSONObject("release").optLong("id"), false);
            // The before-image copies the current release and swaps in the pre-update field under
            // its internal name, so comparisons see only that field changed.
            EntityBeanObject oldBean = newBean.clone();
            EntityBeanObject descFieldObj = event.old_ro_beanobj.clone();
            descFieldObj.markreadonly(false);
            oldBean.putOpt(event.old_ro_beanobj.optString("internal_name"), descFieldObj);

            WorkFlowRuleUtil.getInstance("release").get().invokeWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, newBean, oldBean, EntityOperation.UPDATE, null);
            WorkflowProcessor.getInstance().exectuteStatements(newBean, false, false, false);
        }
    }
}
