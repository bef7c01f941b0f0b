/*
 * Reads and saves chat settings, splitting them between parameter rows handled by the inherited
 * settings handler and include/exclude lists kept through ChatUtil. saveSettings validates and
 * rewrites the chat_settings array in place, moves list entries out of it, lets the parent save
 * what remains, then hands the lists to ChatUtil. getSettings starts from the parent's rows and,
 * when the helpdesk status is Retired, pads them with fixed defaults. Otherwise it has ChatUtil
 * handle short row sets, reads again and appends the stored lists plus the external chat snippet
 * and the embedded Zia flag.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatSettingHandler extends SettingsDefaultHandler {

	private static Logger logger = Logger.getLogger(ChatSettingHandler.class.getName());
        public ChatSettingHandler (SettingsEntity entity) {
            super(entity);
        }

    @Override
    protected void transformJSON(JSONObject obj, DataObject dobj) throws Exception{
        super.transformJSON(obj, dobj);
    }

    @Override
    public void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException {
    	// org.json returns the contained array itself, so every edit and removal below is seen by
    	// super.saveSettings, which reads the same inputData.
    	JSONArray data = inputData.getInputJSON().getJSONArray("chat_settings");
    	JSONArray otherData = new JSONArray();
    	String is_default_site_added = "false";
    	int default_site_index = -1;
    	for(int i=0; i < data.length(); i++) {
    		String paramName = data.getJSONObject(i).getString("parameter");
    		// List parameters never reach the parent save: with a value they are queued in
    		// otherData for ChatUtil, without one they are dropped. EXCLUDE_INCLUDE_ACCOUNTS
    		// counts as a list only on MSP or SCP installs; elsewhere it stays in data.
    		if("EXCLUDE_INCLUDE_GROUPS".equals(paramName) || "EXCLUDE_INCLUDE_SITES".equals(paramName) || "EXCLUDE_INCLUDE_USER_GROUPS".equals(paramName) || "EXCLUDE_INCLUDE_TECHNICIANS".equals(paramName) || (ServiceDeskUtil.isMSPOrSCP() && "EXCLUDE_INCLUDE_ACCOUNTS".equals(paramName))) {
    			if(data.getJSONObject(i).has("value")) {
    				if("EXCLUDE_INCLUDE_SITES".equals(paramName)) {
    					// The site list arrives as a JSON string; an entry with id -1 is taken out
    					// of it and recorded in is_default_site_added instead, and the rest is
    					// written back as a string.
    					JSONArray siteArray = new JSONArray(data.getJSONObject(i).getString("value"));
    					for(int j=0;j<siteArray.length();j++) {
    						if(siteArray.getJSONObject(j).getLong("id") == -1) {
    							is_default_site_added = "true";
    							siteArray.remove(j);
    						}
    					}
    					data.getJSONObject(i).put("value", siteArray.toString());
    				}
    				otherData.put(data.get(i));
    			}
    			// Stepping i back after the removal keeps the next element from being skipped; the
    			// checks below compare paramName, a list name here, so none of them read data at
    			// the stepped-back index.
    			data.remove(i--);
    		}
    		else if("IS_DEFAULT_SITE_ADDED".equals(paramName)) {
    			default_site_index = i;
    		}
    		// A wait time above 300 is clamped, e.g. 450 is stored as 300, while a value that
    		// doesn't parse as a long is rejected with 4001.
    		if("CHAT_WAIT_TIME".equals(paramName) && data.getJSONObject(i).has("value")){
    			try{
        			long chatWaitTime = Long.parseLong(data.getJSONObject(i).getString("value"));
        			if(chatWaitTime>300)
        			{
        				data.getJSONObject(i).put("value", "300"); 
        			}}catch(Exception e) {
        				throw new SDPAPIException(4001, paramName);
        			}
    		}
    		
    		List<String> paramList = Arrays.asList("IS_CHAT_ENABLED","IS_REQUESTER_CHAT_ENABLED","AUTO_TECH_ASSIGN","ALLOW_NEW_REQ_CHAT","ALLOW_CLOSED_REQ_CHAT","ALLOW_CHAT_DURING_OP_HOURS","IS_TECH_CHAT_ENABLED","IS_EXT_CHAT_ENABLED","IS_DEFAULT_SITE_ADDED","AUTO_REQUEST_CREATION","MANDATE_SUPPORT_GROUP","IS_COLLABORATORS_CHAT_ENABLED");
    		// IS_DEFAULT_SITE_ADDED is in this list, so its client value must still be true or
    		// false even though it is overwritten after the loop.
    		if(paramList.contains(paramName)) {
    			String value = data.getJSONObject(i).getString("value");
    			if(!"true".equals(value) && !"false".equals(value)) {	//Only Boolean values is allowed to other than chat card message
    				throw new SDPAPIException(4001, paramName);
    			}
    		}
    		if("WELCOME_CHAT_MESSAGE".equals(paramName) || "MISSED_CHAT_MESSAGE".equals(paramName) || "TRANSFER_CHAT_MESSAGE".equals(paramName)) {	//1000 characters max
    			String value = data.getJSONObject(i).getString("value");
    			if(value.length() > 1000) {
    				throw new SDPAPIException(4001, paramName);
    			}
    		}
    		if("CHAT_INC_EXC_CRIT".equals(paramName)){	//INCLUDE or EXCLUDE check
    			String value = data.getJSONObject(i).getString("value");
    			// On MSP or SCP the criterion is also queued for ChatUtil while staying in data
    			// for the parent save; an invalid value still aborts the whole save.
    			if(ServiceDeskUtil.isMSPOrSCP()) {
    				otherData.put(data.get(i));
    			}
    			if(!"EXCLUDE".equals(value) && !"INCLUDE".equals(value)) {
    				throw new SDPAPIException(4001, paramName);
    			}
    		}
    	}
    	
    	// The input must contain IS_DEFAULT_SITE_ADDED, else it is refused as missing. The client's
    	// value is replaced by whether the site list held id -1, or "false" if no site list came in.
    	if(default_site_index == -1) {
    		throw new SDPAPIException(4012, "IS_DEFAULT_SITE_ADDED");
    	}
    	data.getJSONObject(default_site_index).put("value", is_default_site_added);
    	// The parent saves only what is left in data; the lists follow, and a failure there is
    	// printed without undoing the parent save or reaching the caller.
    	super.saveSettings(inputData, er);
    	try {
        	ChatUtil.getInstance().addChatSettings(otherData,ServiceDeskUtil.getInstance().getUserId());
        }catch(Exception e) {e.printStackTrace();}
    }
    @Override
    public void getSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException {
    	// The parent fills er with the stored parameter rows; everything below reworks that array.
    	super.getSettings(inputData, er);
        JSONObject[] data = ((JSONObject[]) er.getData());
        // Any failure from here on is printed and not rethrown, leaving er with whatever data it
        // held at that point.
        try {
        	String portalStatus = MDHSettings.getInstance().getHelpdeskStatus();
        	// A Retired helpdesk gets no list rows and no call that adds settings: the stored rows
        	// are copied into an array one slot larger than ChatUtil's total count and each
        	// missing parameter is appended with a fixed default.
        	if("Retired".equals(portalStatus)){
        		JSONObject[] settings_data = new JSONObject[ChatUtil.getInstance().getChatSettingTotalCount()+1];
        		JSONObject[] returnData = ((JSONObject[]) er.getData());
        		int size = returnData.length;
        		for(int i=size-1;i>-1;i--) { settings_data[i] = returnData[i]; }
        		// count starts at the last stored index, so the first default lands right after
        		// the stored rows, e.g. at index 5 when 5 rows are stored.
        		int count = data.length - 1;
        		
        		ArrayList settings = new ArrayList();
        		for(int i=0;i<size;i++){
        			settings.add(data[i].getString("parameter"));
        		}
        		if(!settings.contains("IS_REQUESTER_CHAT_ENABLED")){
        			JSONObject temp = new JSONObject();
        			temp.put("parameter","IS_REQUESTER_CHAT_ENABLED");
        			temp.put("value","false");
        			temp.put("description","Whether requester chat is enabled or not");
        			count++;
        			settings_data[count] = temp;
        		}
        		if(!settings.contains("AUTO_REQUEST_CREATION")){
        			JSONObject temp = new JSONObject();
        			temp.put("parameter","AUTO_REQUEST_CREATION");
        			temp.put("value","false");
        			temp.put("description","Allowed auto request creation or not");
        			count++;
        			settings_data[count] = temp;
        		}
        		if(!settings.contains("AUTO_TECH_ASSIGN")){
        			JSONObject temp = new JSONObject();
        			temp.put("parameter","AUTO_TECH_ASSIGN");
        			temp.put("value","false");
        			temp.put("description","Allowed auto tech assign or not");
        			count++;
        			settings_data[count] = temp;
        		}
        		if(!settings.contains("ALLOW_NEW_REQ_CHAT")){
        			JSONObject temp = new JSONObject();
        			temp.put("parameter","ALLOW_NEW_REQ_CHAT");
        			// New request chat is the only flag here that defaults to true.
        			temp.put("value","true");
        			temp.put("description","Whether new request chat is enabled or not");
        			count++;
        			settings_data[count] = temp;
        		}
        		if(!settings.contains("ALLOW_CLOSED_REQ_CHAT")){
        			JSONObject temp = new JSONObject();
        			temp.put("parameter","ALLOW_CLOSED_REQ_CHAT");
        			temp.put("value","false");
        			temp.put("description","Whether closed request chat is enabled or not");
        			count++;
        			settings_data[count] = temp;
        		}
				if(!settings.contains("ALLOW_CHAT_DURING_OP_HOURS")){
					JSONObject temp = new JSONObject();
					temp.put("parameter","ALLOW_CHAT_DURING_OP_HOURS");
					temp.put("value","false");
					temp.put("description","To enable or disable the new chat request after schedule hours");
					count++;
					settings_data[count] = temp;
				}
        		if(!settings.contains("MANDATE_SUPPORT_GROUP")){
        			JSONObject temp = new JSONObject();
        			temp.put("parameter","MANDATE_SUPPORT_GROUP");
        			temp.put("value","false");
        			temp.put("description","Mandate support group while intiating a new chat");
        			count++;
        			settings_data[count] = temp;
        		}
        		if(!settings.contains("IS_TECH_CHAT_ENABLED")){
        			JSONObject temp = new JSONObject();
        			temp.put("parameter","IS_TECH_CHAT_ENABLED");
        			temp.put("value","false");
        			temp.put("description","Whether technician chat is enabled or not");
        			count++;
        			settings_data[count] = temp;
        		}
        		if(!settings.contains("IS_COLLABORATORS_CHAT_ENABLED")){
        			JSONObject temp = new JSONObject();
        			temp.put("parameter","IS_COLLABORATORS_CHAT_ENABLED");
        			temp.put("value","false");
        			temp.put("description","Whether collaborators chat is enabled or not");
        			count++;
        			settings_data[count] = temp;
        		}
        		if(!settings.contains("CHAT_INC_EXC_CRIT")){
        			JSONObject temp = new JSONObject();
        			temp.put("parameter","CHAT_INC_EXC_CRIT");
        			temp.put("value","EXCLUDE");
        			temp.put("description","Whether to include or exclude chat");
        			count++;
        			settings_data[count] = temp;
        		}
        		if(!settings.contains("IS_EXT_CHAT_ENABLED")){
        			JSONObject temp = new JSONObject();
        			temp.put("parameter","IS_EXT_CHAT_ENABLED");
        			temp.put("value","false");
        			temp.put("description","Whether to load SDP chat as an external widget or not");
        			count++;
        			settings_data[count] = temp;
        		}
        		if(!settings.contains("IS_DEFAULT_SITE_ADDED")){
        			JSONObject temp = new JSONObject();
        			temp.put("parameter","IS_DEFAULT_SITE_ADDED");
        			temp.put("value","false");
        			temp.put("description","Whether default site is selected or not");
        			count++;
        			settings_data[count] = temp;
        		}
        		if(!settings.contains("MISSED_CHAT_NOTIFICATION")){
        			JSONObject temp = new JSONObject();
        			temp.put("parameter","MISSED_CHAT_NOTIFICATION");
        			temp.put("value","false");
        			temp.put("description","Whether missed chat notification has to be sent or not");
        			count++;
        			settings_data[count] = temp;
        		}
				if(!settings.contains("EXTERNAL_CHAT")){
					JSONObject temp = new JSONObject();
					temp.put("parameter","EXTERNAL_CHAT");
					// EXTERNAL_CHAT takes its value from ChatUtil and, unlike the other defaults,
					// carries no description.
					temp.put("value",ChatUtil.getInstance().getExternalChatSnippet());
					count++;
					settings_data[count] = temp;
				}
        		er.setData(settings_data);
        	}
        	else {
        	// With fewer rows than ChatUtil's total count, ChatUtil is handed the current rows,
        	// then the response is emptied and the parent read is repeated so returnData below
        	// reflects that call.
        	if(data.length<ChatUtil.getInstance().getChatSettingTotalCount()){
        		ChatUtil.getInstance().addChatSettingsMissingFields(data);
        		er.setData(new JSONObject[0]);
        		super.getSettings(inputData, er);
        	}
        	JSONObject[] returnData = ((JSONObject[]) er.getData());
        	int size = returnData.length;
        	// The stored default-site flag, "false" when the row is absent, is passed on to decide
        	// how ChatUtil builds the site list.
        	String is_default_site_added = "false";
        	for(int i=0;i<size;i++) {
        		if(returnData[i].getString("parameter").equals("IS_DEFAULT_SITE_ADDED")) {
        			is_default_site_added = returnData[i].getString("value");
        			break;
        		}
        	}
        	JSONArray groups = ChatUtil.getInstance().getChatSettingsGroups();
        	JSONArray userGroups = ChatUtil.getInstance().getChatSettingsUserGroups();
        	JSONArray techs = ChatUtil.getInstance().getChatSettingsTechs();
        	JSONArray sites = ChatUtil.getInstance().getChatSettingsSites(is_default_site_added);
        	// Only non-empty lists get a row, so only those are counted toward the array size.
        	int missedSettingCount = 0;
        	if(groups.length() > 0) missedSettingCount++;
        	if(userGroups.length() > 0) missedSettingCount++;
        	if(techs.length() > 0) missedSettingCount++;
        	if(sites.length() > 0) missedSettingCount++;
        	JSONArray accounts = null;
        	if(ServiceDeskUtil.getInstance().isMSPOrSCP()) {
        		accounts = ChatUtil.getInstance().getChatSettingsAccounts();
        		if(accounts != null && accounts.length() > 0) missedSettingCount++;
        	}
        	// The extra 2 slots hold EXTERNAL_CHAT and EMBED_ZIA_ENABLED; e.g. 14 rows with groups
        	// and sites non-empty give 18 slots, the lists at 14 and 15, EXTERNAL_CHAT at 16 and
        	// EMBED_ZIA_ENABLED at 17.
        	JSONObject[] dataclone = new JSONObject[size + missedSettingCount + 2];
        	for(int i=size-1;i>-1;i--) dataclone[i] = returnData[i];
        	
        	// Each appended row advances size, so rows fill consecutive slots in this order
        	// whatever the counting order; list values go out as arrays, though saveSettings reads
        	// the site list back as a string.
        	if(groups.length() > 0) {
        		dataclone[size] = new JSONObject();
            	dataclone[size].put("parameter", "EXCLUDE_INCLUDE_GROUPS");
            	dataclone[size++].put("value", groups);
        	}
        	if(sites.length() > 0) {
        		dataclone[size] = new JSONObject();
            	dataclone[size].put("parameter", "EXCLUDE_INCLUDE_SITES");
            	dataclone[size++].put("value", sites);
        	}
        	if(userGroups.length() > 0) {
        		dataclone[size] = new JSONObject();
            	dataclone[size].put("parameter", "EXCLUDE_INCLUDE_USER_GROUPS");
            	dataclone[size++].put("value", userGroups);
        	}
        	if(techs.length() > 0) {
        		dataclone[size] = new JSONObject();
            	dataclone[size].put("parameter", "EXCLUDE_INCLUDE_TECHNICIANS");
            	dataclone[size++].put("value", techs);
        	}
        	// Accounts are only fetched on MSP or SCP, so the null check covers the other
        	// installs.
        	if(ServiceDeskUtil.getInstance().isMSPOrSCP() && accounts != null && accounts.length() > 0) 
        	{
        		dataclone[size] = new JSONObject();
            	dataclone[size].put("parameter", "EXCLUDE_INCLUDE_ACCOUNTS");
            	dataclone[size++].put("value", accounts);
        	}
            dataclone[size] = new JSONObject();
            dataclone[size].put("parameter", "EXTERNAL_CHAT");
            dataclone[size++].put("value", ChatUtil.getInstance().getExternalChatSnippet());
			dataclone[size] = new JSONObject();
			dataclone[size].put("parameter", "EMBED_ZIA_ENABLED");
			dataclone[size++].put("value", ZiaBotUtil.isEmbedZiaAllowed());
        	er.setData(dataclone);
        	}
        }catch(Exception e) {e.printStackTrace();}
    }

}
