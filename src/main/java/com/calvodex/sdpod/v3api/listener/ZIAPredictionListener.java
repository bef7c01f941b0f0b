/*
 * Adds cache entries for approval predictions when a new, unverified prediction record is stored,
 * taking the id of the record it belongs to from a key chosen by its module.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.ZIAApprovalPrediction;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZIAPredictionListener implements EntityListener {
    private static final Logger LOGGER = Logger.getLogger(ZIAPredictionListener.class.getName());
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        try {
            String entity = event.getEntity().getName();
            if (entity.equals("zia_approval_prediction")){
                ZIAApprovalPrediction bean = (ZIAApprovalPrediction)event.new_beanobj;
                // A verifier id of 0 marks an unverified prediction; verified predictions are
                // ignored.
                boolean isNotVerified = bean.getVerifiedBy().equals(0L);
                if (isNotVerified){
                    long zapId = bean.getId();
                    String module = bean.getModule();
                    long actionDate = bean.getActionDate();
                    long entityId;
                    // The module is matched in lower case, and each module reads its own key; for
                    // example, PurchaseOrder reads purchase_order.id. Unknown modules fall back to
                    // -1.
                    switch (module.toLowerCase()) {
                        case "request":
                            entityId = bean.getJSONObject("request").getLong("id");
                            break;
                        case "change":
                            entityId = bean.getJSONObject("change").getLong("id");
                            break;
                        case "release":
                            entityId = bean.getJSONObject("release").getLong("id");
                            break;
                        case "purchaseorder":
                            entityId = bean.getJSONObject("purchase_order").getLong("id");
                            break;
                        case "purchaserequest":
                            entityId = bean.getJSONObject("purchase_request").getLong("id");
                            break;
                        default:
                            entityId = -1L;
                            break;
                    }
                    // Only adds touch the caches. The parent entry also gets the action date; the
                    // child entry does not.
                    if (event.getType().equals(EventType.ADD)){
                        AIUtil.addApprovalNotificationToParentCache(module,entityId,zapId,actionDate);
                        AIUtil.addApprovalNotificationToChildCache(module,entityId,zapId);
                    }
                }
            }
        }catch (Exception e){
            LOGGER.log(Level.INFO,e.getMessage(),e);
        }
    }
}
