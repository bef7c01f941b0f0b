/*
 * Adds checks for two platform AI entities, but only after default validation passes, and returns
 * false when it does not. For platform_ai_vendor, a new or key-changing configuration is checked
 * with the vendor service, and the decrypted api key is written back into the bean. For
 * platform_ai_usecase updates, the linked vendor must be enabled, and the scope of the approval
 * and reopen prediction use cases cannot change.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.Map;

import org.json.JSONObject;

public class PlatformAIValidator extends DefaultEntityValidator{
    public PlatformAIValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        if(super.validate(diff,currentBean,apiRequest)){
            if(apiRequest.entity.getName().equals("platform_ai_vendor")){
                if(diff.containsKey("platform_ai_configuration")){
                    FieldDiff platformAIConfigurationDiff = diff.get("platform_ai_configuration");
                    EntityBeanObject newValue = (EntityBeanObject) platformAIConfigurationDiff.getNewValue();
                    // An old value of JSONObject.NULL means there was no earlier configuration, so
                    // oldValue becomes null.
                    EntityBeanObject oldValue = !platformAIConfigurationDiff.getOldValue().equals(JSONObject.NULL) ? (EntityBeanObject)platformAIConfigurationDiff.getOldValue() : null;
                    // The configuration is checked again when it is new (it has no id) or when
                    // api_key or organization_id is sent. For example, an update that sends only
                    // an id and other fields skips this check.
                    if(!newValue.has("id") || newValue.has("api_key") || newValue.has("organization_id")){
                        // A sent key is RSA-decrypted, and otherwise the stored key is used; the
                        // organization id falls back to the stored one, or to null when there is
                        // no earlier configuration.
                        String apiKey = newValue.has("api_key") ? SecurityUtil.getInstance().decryptDataWithRSA(newValue.getString("api_key")) : oldValue.getString("api_key");
                        String organizationId = newValue.has("organization_id") ? newValue.getString("organization_id") : oldValue == null ? null : oldValue.optString("organization_id", null);
                        JSONObject validationResult = PlatformAIUtil.validateAIVendorConfiguration(apiKey, organizationId);
                        if(!validationResult.getBoolean("is_valid")){
                            throw new SDPAPIException(validationResult.getString("error_message"),4001,validationResult.getString("error_field"));
                        }
                        // The decrypted key replaces the encrypted key that was sent in the bean's
                        // configuration.
                        currentBean.getJSONObject("platform_ai_configuration").put("api_key", apiKey);
                    }
                }
            }else if(apiRequest.entity.getName().equals("platform_ai_usecase")){
                // The use-case checks only apply to updates that change at least one field.
                if(apiRequest.operation.equals(EntityOperation.UPDATE) && diff.size()>0){
                    // A vendor_id of JSONObject.NULL means no vendor is linked, so the enabled
                    // check is skipped.
                    if(!currentBean.get("vendor_id").equals(JSONObject.NULL)){
                        Long vendorId = currentBean.getJSONObject("vendor_id").getLong("id");
                        JSONObject aiVendor = PlatformAIUtil.getAIVendor(vendorId);
                        if(!aiVendor.optBoolean("is_enabled")){
                            throw new SDPAPIException("Vendor is not enabled",4001,"vendor_id");
                        }
                    }
                    // The scope field cannot be changed for the use cases named
                    // approval_prediction and reopen_prediction.
                    if(diff.containsKey("scope") && ("approval_prediction".equals(currentBean.get("name")) || "reopen_prediction".equals(currentBean.get("name")))){
                        throw new SDPAPIException(4009,"scope");
                    }
                }
            }
            return true;
        }else{
            return false;
        }
    }
}
