/*
 * Dispatches an integration sign-in or callback request by its serviceName, state and id_token
 * parameters, trying each integration in a fixed order: the Microsoft calendar, a registered
 * plugin, WhatsApp, then Microsoft Teams and Outlook Office ID tokens. Each branch either writes
 * its own response and returns null, or returns a named forward such as authSuccess, authFailure
 * or outlookOffice-authSuccess. A request that matches no branch gets authError. The
 * account-mapping branches take the current user's ID from ServiceDeskUtil.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.MSUtil;
import com.calvodex.servicedesk.utils.PluginHandler;

import java.io.PrintWriter;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ExternalIntegrationAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String reqString = request.getQueryString();
		if(request.getParameter("serviceName") != null && "msCalendar".equals(request.getParameter("serviceName"))){
            JSONObject result = CalendarIntegrationUtil.getInstance().msCalendar(request, null);
			// When the calendar helper returns null nothing is written, but null is still
			// returned, so no forward is rendered.
			if (result != null) {
                PrintWriter pw = response.getWriter();
				response.setContentType("text/plain");
				// Only the "content" field of the helper's result reaches the client, as plain
				// text.
				pw.println(result.optString("content"));
				pw.close();
			}
			return null;
		}
		//Handling Plugin Integration
		try {
			// Any exception in the plugin lookup or authentication is printed and swallowed, so
			// control falls through to the WhatsApp and ID-token checks.
			JSONObject integrationObject = PluginHandler.getInstance().getHandler(request.getParameter("serviceName"));
			if (integrationObject.has("handler")) {
				String pluginName = integrationObject.optString("name");
				// A plugin answers only when its registered name equals serviceName exactly.
				if (request.getParameter("serviceName") != null && pluginName.equals(request.getParameter("serviceName"))) {
					if(PluginHandler.getInstance().handlePluginUserAuthentication(request, ServiceDeskUtil.getInstance().getUserId(), pluginName)) {
						return  mapping.findForward("authSuccess");
					}
					return mapping.findForward("authFailure");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if("whatsapp".equals(request.getParameter("serviceName"))){
			JSONObject serviceObject = IntegrationUtil.getInstance().getIntegrationService("whatsapp");
			if(serviceObject != null && serviceObject.optBoolean("isEnabled",false)){
				String number = request.getParameter("number");
				// Sending a message needs both a WhatsApp user object for the current user and the
				// SDAdmin role; otherwise the request falls through to the OTP check.
				if(request.getParameter("action") != null && request.getParameter("action").equalsIgnoreCase("sendMessage")) {
					if(WhatsAppHandler.getInstance().getUserObject(ServiceDeskUtil.getInstance().getUserId()) != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
						WhatsAppHandler.getInstance().sendMessageToUser(number,request.getParameter("message"));
						return null;
					}
				}
				// The number's OTP record must belong to the current user before any mapping is
				// tried.
				Long userIDOfNumber = WhatsAppHandler.getInstance().getOTPUserID(number);
				if (!Objects.equals(ServiceDeskUtil.getInstance().getUserId(), userIDOfNumber)) {
					return mapping.findForward("authFailure");
				}
				if (number != null && WhatsAppHandler.getInstance().mapSDPUser(ServiceDeskUtil.getInstance().getUserId(), request)) {
					return mapping.findForward("authSuccess");
				} else {
					return mapping.findForward("authFailure");
				}
			}
		
		}
		//Handling Microsoft Teams Integration
		if (request.getParameter("id_token") != null && "MSwLogin".equals(request.getParameter("state"))) {
			String idToken = request.getParameter("id_token");
			String objectID = MicrosoftTeamsHandler.getInstance().validateIDToken(idToken);
			if (objectID != null && MicrosoftTeamsHandler.getInstance().mapSDPUser(objectID, ServiceDeskUtil.getInstance().getUserId())) {
				return  mapping.findForward("authSuccess");
			}
			return  mapping.findForward("authFailure");
		}

		//Handling Outlook Office Integration
		if (request.getParameter("id_token") != null && "OutLookLogin".equals(request.getParameter("state"))) {
			String idToken = request.getParameter("id_token");
			String objectID = MSUtil.getInstance().validateIDToken("outlookOffice", idToken);
			if (objectID != null && MSUtil.getInstance().mapSDPUser("outlookOffice", objectID, ServiceDeskUtil.getInstance().getUserId())) {
				return  mapping.findForward("outlookOffice-authSuccess");
			}
			return  mapping.findForward("authFailure");
		}

		return mapping.findForward("authError");
	}

}
