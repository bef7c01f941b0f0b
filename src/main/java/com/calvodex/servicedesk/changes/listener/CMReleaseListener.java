/*
 * Sends bell notifications after a release's scheduled or actual dates are saved. afterDBEvent
 * acts only when the Change_Bell_Notification setting is on. It then calls handleBellNotification,
 * which checks the event's changed fields and picks a notification type. It passes the logged-in
 * user, the entity id and the event to ChangeAdminODAPIUtil, which finds the recipients. The
 * before-save and pre-conversion hooks do nothing.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;

import java.util.Map;

public class CMReleaseListener implements CMBaseListener {
    private static CMReleaseListener cmReleaseListener  = null;
    private CMReleaseListener(){

    }

    /**
     * Lazily creates the single shared listener on the first call and returns that same instance
     * on every later call.
     */
    public static CMBaseListener getInstance() {
        if (cmReleaseListener == null) {
            cmReleaseListener = new CMReleaseListener();
        }
        return cmReleaseListener;
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {

    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        if(NotificationUtil.getInstance().isNotificationEnabled("Change_Bell_Notification")){
            handleBellNotification(event);
        }
    }

    @Override
    public void preConvertToDO(DataObject dobject, APIRequest request) throws Exception {

    }

    private  void  handleBellNotification(EntityEvent event) throws  Exception{
        //notify only when the release scheduled or actual start/end times were edited
        if ((event != null && event.differingValues != null && (event.differingValues.containsKey("release_scheduled_start") || event.differingValues.containsKey("release_scheduled_end") || event.differingValues.containsKey("release_actual_start") || event.differingValues.containsKey("release_actual_end")))) {
            Map diffVal = event.differingValues;
            Long fromUserId = APIContext.getLoggedInUserId();
            // The event's own request supplies the id of the entity being notified about, while
            // the sender is whoever is logged in for the current API call.
            Long entityId = event.request.entityId;
            String notifType="";
            // Schedule edits take priority: if either scheduled field changed, the type is
            // schedule-modified even when actual dates changed too. For example, a diff holding
            // release_scheduled_end and release_actual_start gives
            // change-release-schedule-modified, while a diff holding only release_actual_end gives
            // change-release-actual-modified.
            if(!diffVal.containsKey("release_scheduled_start") && !diffVal.containsKey("release_scheduled_end")){
                notifType = "change-release-actual-modified";
            }else{
                notifType = "change-release-schedule-modified";
            }
            ChangeAdminODAPIUtil.getInstance().fetchUsersAndSendBellNotification(fromUserId, entityId, notifType, event);
        }
    }
}
