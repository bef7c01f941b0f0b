/*
 * Extends the generic downtime listener for change downtimes. After the parent's handling, it
 * sends a bell notification when the change bell notification setting is on and the event is an
 * update.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;

public class ChangeDowntimeListener extends DowntimeListener {

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        // The parent's after-save handling runs first, before any notification is sent.
        super.afterDBEvent(event);
        boolean isBellNotificationEnabled=NotificationUtil.getInstance().isNotificationEnabled("Change_Bell_Notification");
        if(isBellNotificationEnabled) {
            handleBellNotification(event);
        }
    }
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        super.beforeDBEvent(event);
    }


    private void handleBellNotification(EntityEvent event) throws Exception {
        // Only updates notify. The entity id is the parent id from navigation, i.e. the change
        // that owns the downtime, not the downtime itself.
        if(event != null && event.getType().equals(EventType.UPDATE)) {
            Long fromUserId=APIContext.getLoggedInUserId();
            Long entityId= event.request.navigationInfo.getParentId();
            ChangeAdminODAPIUtil.getInstance().fetchUsersAndSendBellNotification(fromUserId,entityId, "change-downtime-schedule-modified",event);

        }
    }
}
