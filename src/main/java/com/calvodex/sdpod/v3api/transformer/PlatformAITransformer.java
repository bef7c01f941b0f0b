/*
 * Post-processes platform AI entity JSON after the base EntityTransformer has run, using the
 * APIRequest bound to APIContext. Vendor configurations going to non-internal callers get their
 * api_key masked. On GET, use case and usage statistics payloads have use case names resolved to
 * display values through the logged-in user's resource bundle. When no APIRequest is bound, only
 * the base transformation applies.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;

import java.util.Map;

import org.json.JSONObject;

public class PlatformAITransformer extends EntityTransformer{


    public PlatformAITransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null) {
            EntityOperation operation = apiRequest.operation;
            String entityName = entityJSON.getEntityOrRelationName();
            // Masking runs for every operation, not just GET, and only when
            // platform_ai_configuration is present and not JSON null; getString throws if the
            // configuration has no api_key.
            if(!apiRequest.isInternalReq && entityName.equals("platform_ai_vendor") && entityJSON.has("platform_ai_configuration") && !entityJSON.get("platform_ai_configuration").equals(JSONObject.NULL)){
                entityJSON.getJSONObject("platform_ai_configuration").put("api_key",StringUtil.maskString(entityJSON.getJSONObject("platform_ai_configuration").getString("api_key")));
            }
            if(entityName.equals("platform_ai_usecase") && operation.equals(EntityOperation.GET)){
                entityJSON.put("display_name",PlatformAIUtil.getUseCaseDisplayValue(entityJSON.getString("name"),new SDResourceBundle(APIContext.getLoggedInUserId())));
            }
            if(entityName.equals("platform_ai_usage_statistics") && operation.equals(EntityOperation.GET)){
                // Here the use case is a nested object under usecase_id, and its name is
                // overwritten in place rather than added as display_name.
                JSONObject useCaseObject = entityJSON.getJSONObject("usecase_id");
                useCaseObject.put("name",PlatformAIUtil.getUseCaseDisplayValue(useCaseObject.getString("name"),new SDResourceBundle(APIContext.getLoggedInUserId())));
            }
        }
    }
}
