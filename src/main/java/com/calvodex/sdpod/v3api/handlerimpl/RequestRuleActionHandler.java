/*
 * Rule action handler that, after the inherited delete, removes notification templates tied to the
 * deleted action. This happens only when the delete runs as a sub-request of a
 * request_business_rule request. Cleanup failures are logged and swallowed, so the action deletion
 * itself still stands.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestRuleActionHandler extends RuleActionHandler {
	public RequestRuleActionHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Shared by all instances; used only to record template cleanup failures.
	 */
	private static Logger logger = Logger.getLogger(RequestRuleActionHandler.class.getName());
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON)
    	        throws DataAccessException, Exception {
        super.handleDelete(entityDO, apiRequest, entityJSON);
        try {
        	// Top-level deletes have no parent request and skip the template cleanup.
        	if(apiRequest.isSubRequest()) {
        		APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
        		String entityName = parentRequest.entity.getName();
        		if("request_business_rule".equals(entityName) && entityJSON!=null) {
        			RequestWorkFlowRuleUtil.getInstance().deleteBRNotificationTemplates(entityJSON);
        		}
        	}
        }catch(Exception e) {
        	// The failure is logged at SEVERE and not rethrown.
        	logger.log(Level.SEVERE, "Exception occurred while deleting notification template configured in business rule: {0}", new Object[] {e});
        	e.printStackTrace();
        }
    }
}
