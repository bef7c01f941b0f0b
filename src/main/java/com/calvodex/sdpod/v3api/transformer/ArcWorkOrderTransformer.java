/*
 * Shapes archived work order fields for API output. Multi-select values become JSON arrays and the
 * two cost doubles become formatted strings. Responses built without list info also gain email_to
 * and email_cc arrays taken from the archived recipient details.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArcWorkOrderTransformer extends EntityTransformer
{

	public ArcWorkOrderTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception
	{
		String fieldName = field.getName();
		//empty values become an empty array for multiselect fields
		if(field.getFieldType() == FieldType.MULTI_SELECT)
        {

            // Null, JSON null and empty strings all become an empty array and still go through the
            // base transform.
            if((value == null || value.equals(JSONObject.NULL) || value.toString().isEmpty()) )
            {
                value = new JSONArray();
            }
            else if(value instanceof JSONArray)
            {
                return super.getTransformedValue(field, value, listInfo);
            }
            else if (value instanceof String)
            {
                // A semicolon-separated string such as "a;b" becomes ["a","b"]; values of other
                // types pass through unchanged.
                String[] valueArr = ((String)value).split(";");
                value = new JSONArray(valueArr);
            }
        }
		if(field.getFieldType() == FieldType.DOUBLE && ( "service_cost".equals(fieldName) || "total_cost".equals(fieldName)))
		{
		    // Only service_cost and total_cost are formatted. A Double is used as is, and anything
		    // else is parsed from its string form, so "12.5" becomes 12.5, before the
		    // global-config formatting is applied.
		    return value == null ? JSONObject.NULL : CommonUtil.getDoubleAsStringBasedOnGlobalConfig(value instanceof Double ? (Double)value : new Double(value.toString()));
		}
        return super.getTransformedValue(field, value, listInfo);
	}
	
	@Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		// Recipients are added only when no list info is passed.
		if(null==listInfo)
		{
			APIRequest apiRequest = APIContext.getAPIRequest();
			// Recipients are looked up by the current request's entityId.
			Hashtable recipientsHash = SDArchiveWOUtil.getInstance().getArcRecipientDetails(new Hashtable(),apiRequest.entityId);
			
			 if (recipientsHash.containsKey("TOADDRESS") && recipientsHash.get("TOADDRESS") != null)
			 {
				 // Addresses are split on commas without trimming, so "a, b" yields "a" and " b".
				 // Missing or null entries leave the key unset.
				 entityJson.put("email_to",new JSONArray(((String)recipientsHash.get("TOADDRESS")).split(",")));
			 }
			 if (recipientsHash.containsKey("CCADDRESS") && recipientsHash.get("CCADDRESS") != null)
			 {
				 entityJson.put("email_cc",new JSONArray(((String)recipientsHash.get("CCADDRESS")).split(",")));
			 }
		}
		
	}
}
