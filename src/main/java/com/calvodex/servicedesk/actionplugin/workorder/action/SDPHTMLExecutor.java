/*
 * Renders an integration menu's HTML page, either for a specific request or for a menu tied to one
 * integration service, and forwards to "default". execute loads the menu details and stores the
 * CSP nonce in that menu JSON, which getHTMLContent later reads to stamp the page's scripts. With
 * a requestId, it also fetches the request through the v3 API and writes a history row. Any
 * exception, or a missing menuId, ends in the "AuthError" forward.
 */
package com.calvodex.servicedesk.actionplugin.workorder.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SDPHTMLExecutor {
    
	private static Logger logger = Logger.getLogger(SDPHTMLExecutor.class.getName());
	
	public ActionForward execute(
					final ActionMapping mapping, 
					final ActionForm form, 
					final HttpServletRequest request, 
					final HttpServletResponse response)  throws Exception  {
	
		// A non-numeric menuId or requestId throws NumberFormatException. The catch below prints
		// it, and control falls through to the AuthError forward.
		try {
			
			String menuId = request.getParameter("menuId");
			
			if(menuId != null) {
				
				menuId = menuId.trim();
			
				String itemId = request.getParameter("requestId");
				
				JSONObject requestMenuJson = new JSONObject();
				
				Object logObj[] = new Object[2];
				
				logObj[0] = menuId;
				logObj[1] = itemId;
				
				logger.log(Level.FINE, "Menu Invoked, menu Id: {0} and request Id: {1}", logObj);
				
				requestMenuJson = RequestActionExecutionUtil.getInstance().getMenuDetails(new Long(menuId));
				
				String cspNonce = SecurityUtil.getInstance().getCSPNonce(request);
				
				// The nonce must be put here, before getHTMLContent runs, because that method
				// reads "sdpNonce" from this same JSON. If the key is absent, it passes an empty
				// string.
				requestMenuJson.put("sdpNonce", cspNonce);
				
				if(itemId != null) {
					
					itemId = itemId.trim();
					
					// Both WorkOrderUtil checks must return true, or the user is sent to
					// AuthError. When both pass but isAllowedMenu is false, no attributes are set,
					// yet the method still forwards to "default".
					if(WorkOrderUtil.getInstance().checkTrash(Long.parseLong(itemId)) && WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.parseLong(itemId))) {
						
						if(RequestActionExecutionUtil.getInstance().isAllowedMenu(requestMenuJson, itemId)) {
							
							request.setAttribute("htmldata", getHTMLContent(requestMenuJson));
							
							request.setAttribute("menuID", menuId);
							
							JSONObject	entityJSONObject = fetchV3EntityAsJSON(new Long(itemId));
							
							request.setAttribute("SDPJson", entityJSONObject);
							
							// The menu name is HTML-encoded because it is placed inside <b> markup
							// that is stored as the history description.
							String invokeMsg= "Menu Invoked is  :<b>"+XSSEncoder.getInstance().encodeHTML(requestMenuJson.get("NAME").toString())+"</b>";
							
							Long technicianID =ServiceDeskUtil.getInstance().getUserId();
							
							// The history row records the invocation with the request id, the
							// current user, the operation "ACTION RESULT" and the time in
							// milliseconds.
							Row historyRow = new Row("WorkOrderHistory");
							
							historyRow.set("WORKORDERID", new  Long(itemId));
							historyRow.set("OPERATIONOWNERID", technicianID);
							historyRow.set("OPERATION",	"ACTION RESULT");
							historyRow.set("DESCRIPTION",invokeMsg);
							historyRow.set("OPERATIONTIME",new  Long(System.currentTimeMillis()));
							
							DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
							
							historyDO.addRow(historyRow);
							
							// This runs after the request attributes are set. If the add throws,
							// the catch still sends the user to AuthError.
							ResourcesUtil.getInstance().add(historyDO);
						}
					}
					else {
						return mapping.findForward("AuthError");
					}
				}
				else if(requestMenuJson.has("SERVICEID")) {
					Long menuServiceID = requestMenuJson.getLong("SERVICEID");
					Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID("ADManager Plus");
					if(menuServiceID.equals(serviceID)) {
						request.setAttribute("htmldata", getHTMLContent(requestMenuJson));
						request.setAttribute("SDPJson", new JSONObject());
						request.setAttribute("menuID", menuId);
					}
				}
				return mapping.findForward("default");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("AuthError");
	}
	
	
	 protected String getHTMLContent(JSONObject requestMenuJson) {
         try {
            String htmlFilePath = SDDataManager.getInstance().getRootDir() + File.separator + "integration";
             if(requestMenuJson.has("SERVICEID"))
             {
                 Long menuServiceID = requestMenuJson.getLong("SERVICEID");
                 Long admpServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("ADManager Plus");
                 Long dcserviceID = IntegrationUtil.getInstance().getIntegrationServiceID("UEM Products");
                 Long pmpServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("Password Manager Pro");
                 Long pam360ServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("PAM360");
                 Long mdmServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("Mobile Device Manager Plus");
                 Long site24x7ServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("Site24x7 Integration");
                 Long kmpServiceId = IntegrationUtil.getInstance().getIntegrationServiceID("Key Manager Plus");
                 if(menuServiceID.equals(admpServiceID))
                    htmlFilePath = htmlFilePath + File.separator + "resources" + File.separator + "admp" + File.separator + requestMenuJson.get("HTML_LOAD").toString();
                 else if(menuServiceID.equals(dcserviceID))
                 {
                     // For this service, a "DC_TOOLS" value takes precedence over "HTML_LOAD" as
                     // the file name.
                     if(requestMenuJson.has("DC_TOOLS"))
                     {
                         htmlFilePath = htmlFilePath + File.separator + "resources" + File.separator + "dc" + File.separator + requestMenuJson.get("DC_TOOLS").toString();
                     }
                     else
                         htmlFilePath = htmlFilePath + File.separator + "resources" + File.separator + "dc" + File.separator + requestMenuJson.get("HTML_LOAD").toString();
                 }
                 else if(menuServiceID.equals(pmpServiceID))
                    htmlFilePath = htmlFilePath + File.separator + "resources" + File.separator + "pmp" + File.separator + requestMenuJson.get("HTML_LOAD").toString();
                 else if (menuServiceID.equals(pam360ServiceID))
                    htmlFilePath = new StringBuilder(htmlFilePath).append(File.separator).append("resources").append(File.separator).append("pam360").append(File.separator).append(requestMenuJson.get("HTML_LOAD").toString()).toString();
                 else if(menuServiceID.equals(mdmServiceID))
                    htmlFilePath = htmlFilePath + File.separator + "resources" + File.separator + "mdmp" + File.separator + requestMenuJson.get("HTML_LOAD").toString();
                 else if(menuServiceID.equals(site24x7ServiceID))
                     htmlFilePath = htmlFilePath + File.separator + "resources" + File.separator + "site24x7" + File.separator + requestMenuJson.getString("HTML_LOAD");
                 else if(menuServiceID.equals(kmpServiceId)) {
                	 htmlFilePath = htmlFilePath + File.separator + "resources" + File.separator + "kmp" + File.separator + requestMenuJson.getString("HTML_LOAD");
                 }
             }
             else {
                // A menu without a service id loads its file directly from the resources folder.
                htmlFilePath = htmlFilePath + File.separator + "resources" + File.separator + requestMenuJson.get("HTML_LOAD").toString();	  		
             }
             
                 logger.log(Level.FINE, "Html file path is: {0}", htmlFilePath);
		  		
             // FileReader decodes the file with the platform default charset, and the
             // try-with-resources closes the reader.
             try (BufferedReader reader = new BufferedReader(new FileReader(htmlFilePath))) {
		  		
		  	String         line = null;
		  	StringBuilder  stringBuilder = new StringBuilder();
		  	String         ls = System.getProperty("line.separator");
		  	
            // readLine strips line terminators, so each line is re-appended with the platform
            // separator. As a result, the output always ends with a separator.
            while((line = reader.readLine()) != null ) {
		  		stringBuilder.append(line);
		  		stringBuilder.append(ls);
		  	}
		  	String html = stringBuilder.toString();
                String mod_html = SecurityUtil.addNonceToScripts(html, requestMenuJson.optString("sdpNonce", ""));
                return mod_html;
             }
         }
		catch (Exception e) {
		  	e.printStackTrace();
		 }
		// Any failure, such as a missing file or a missing HTML_LOAD key, returns an empty string,
		// so the page renders with no content.
		return "";
	}
	 
		/**
		 * Calls the v3 GET API for the "request" entity and returns its "request" object. On any
		 * failure it prints the exception and returns null, and execute stores that null as the
		 * SDPJson attribute.
		 */
		protected JSONObject fetchV3EntityAsJSON(Long entityId) {
			JSONObject request_json = null;
			try {
				request_json = SDPAPIUtil.invokeGetAPI("request", entityId, null, null, true, true, false, null).result.getResultJSON(EntityOperation.GET).getJSONObject("request");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return request_json;
		}
	}
