/*
 * Before an update is saved, removes display_name from the current input bean. Other event types
 * pass unchanged.
 */
package com.calvodex.sdpod.v3api.listener;

public class ClosureRuleListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if(EventType.UPDATE.equals(event.getType())){
            event.request.inputData.getCurrentBeanObject().remove("display_name");
        }
        
    }
    
}
