/*
 * Applies side effects after platform AI records are saved: a new configuration enables its
 * vendor, disabling a vendor removes its configuration and usecase assignments, and usecase edits
 * sent as a sub-request of a vendor update may turn off approval acknowledgement notifications or
 * push a changed button scope.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformAIListener implements EntityListener {
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        if(event.getType().equals(EventType.ADD) && event.getEntity().getName().equals("platform_ai_configuration")){
            Long vendorID = event.new_beanobj.getJSONObject("vendor_id").getLong("id");
            PlatformAIUtil.enableAIVendor(vendorID, event.request.userId);
        }
        else if(event.getType().equals(EventType.UPDATE) && event.getEntity().getName().equals("platform_ai_vendor")){
            // No sub-request means the vendor row itself changed; is_enabled must be present,
            // since getBoolean throws when it is missing, and only false triggers cleanup.
            if(event.request.subRequest == null){
                if(!event.new_beanobj.getBoolean("is_enabled")){
                    Long vendorId = event.new_beanobj.getLong("id");
                    PlatformAIUtil.deleteAIVendorConfiguration(vendorId, event.request.userId);
                    PlatformAIUtil.removeAIVendorInUsecases(vendorId, event.request.userId);
                }
            }
            else{
                // Only the first sub-request is examined, and only when it targets usecases.
                if(event.request.subRequest.get(0).entity.getName().equals("platform_ai_usecase")){
                    EntityBeanObject[] entityBeanObjects = event.request.subRequest.get(0).inputData.getBeanObjectArrayInInput();
                    // A vendor with no stored usecases yields an empty list, so the scope
                    // comparison below finds no match and changes nothing.
                    JSONArray oldUsecasesArray = event.old_ro_beanobj.has("platform_ai_usecases")?event.old_ro_beanobj.getJSONArray("platform_ai_usecases"):new JSONArray();
                    for(EntityBeanObject entityBeanObject : entityBeanObjects){
                        String usecaseInternalName = entityBeanObject.getString("name");
                        if(usecaseInternalName.equals("approval_prediction")){
                            // A JSON null vendor marks the usecase as unassigned; the notification
                            // is turned off only if the separate approval prediction action is
                            // also disabled.
                            if(entityBeanObject.get("vendor_id").equals(JSONObject.NULL)){
                                boolean ziaApprovalPredictionEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction");
                                if(!ziaApprovalPredictionEnabled){
                                    AIUtil.disableApprovalAcknowledgementNotification();
                                }
                            }
                        }
                        else if(usecaseInternalName.equals("ask_ai") || usecaseInternalName.equals("search_solution") || usecaseInternalName.equals("solution_suggestion")){
                            for(Object object : oldUsecasesArray){
                                JSONObject oldUsecaseObject = (JSONObject) object;
                                // Scope is pushed only on change: old ask_ai scope A with new
                                // scope B calls updateButtonScope with B; equal scopes or no old
                                // entry do nothing, and the first match ends the search.
                                if(oldUsecaseObject.getString("name").equals(usecaseInternalName) && !oldUsecaseObject.getString("scope").equals(entityBeanObject.getString("scope"))){
                                    PlatformAIUtil.updateButtonScope(usecaseInternalName, entityBeanObject.getString("scope"), event.request.userId);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
