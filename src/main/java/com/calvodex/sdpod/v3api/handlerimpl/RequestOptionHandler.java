/*
 * Option handler for request entities that removes the "additional_attributes" key from every
 * result it passes on: single partial data, partial data by values, and validated allowed values.
 * It also turns on primary image marking.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestOptionHandler extends OptionHandler {
	
	public RequestOptionHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Always returns true, which switches on the inherited primary-image marking.
	 */
	protected boolean isPrimaryImageMarkingNeeded(){
		return true;
	}
	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception {
		// A null partial object is returned unchanged.
		EntityBeanObject partialObj = super.getPartialData(id);
		if(partialObj != null){
			partialObj.remove("additional_attributes");
		}
		return partialObj;
	}

	@Override
	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
		JSONArray partialDataArray =  super.getPartialData(valArr, fieldName);
		// Entries that are not JSON objects come back null from optJSONObject and are left alone.
		for(int i=0;i< partialDataArray.length();i++) {
			EntityBeanObject partialObj = (EntityBeanObject) partialDataArray.optJSONObject(i);
			if(partialObj != null){
				partialObj.remove("additional_attributes");
			}
		}
		return partialDataArray;
	}
	
	@Override
	public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField,
												 Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
		JSONArray resultArray = super.checkAllowedValuesAndGetIDs(referringEntity,referringField,referringEntityId,thisEntityJSONArray,currentValuesInDB);
		int length = resultArray.length();
		for(int index=0; index < length; index++)
		{
			// Only object entries that carry the key are changed; the length is read once because
			// removing a key does not resize the array.
			if(resultArray.opt(index) instanceof JSONObject && resultArray.getJSONObject(index).has("additional_attributes"))
			{
				resultArray.getJSONObject(index).remove("additional_attributes");
			}
		}
		return resultArray;
	}
}
