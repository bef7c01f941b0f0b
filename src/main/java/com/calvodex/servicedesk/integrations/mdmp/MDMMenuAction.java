/*
 * Serves the mobile device management menu list as JSON for the fetchMDMMenus action.
 * fetchMDMMenus runs its checks in order: server running, API key valid, build compatible,
 * protocols agree. The first check that fails writes a failure status with a localized message
 * through setFailureMsg, which closes the writer. When all checks pass, the menus are fetched; an
 * error yields a failure message linking to the MDM page, and a result with items yields a success
 * status plus the items. execute returns the success forward whatever was written.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MDMMenuAction {
	
	private static final Logger LOGGER = Logger.getLogger(MDMMenuAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String actionToCall = request.getParameter("actionToCall");
		response.setCharacterEncoding("UTF-8");
		// Only fetchMDMMenus writes output; any other action value goes straight to the success
		// forward.
		if (actionToCall.equalsIgnoreCase("fetchMDMMenus")) {
			fetchMDMMenus(request, response);
		}
		return (mapping.findForward("success"));
	}

	private ActionForward fetchMDMMenus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		PrintWriter out = response.getWriter();
		JSONObject result = new JSONObject();
		int apiType = 0;
		String mdmIdentifier = "menus";
		// Both flags are read up front and checked again in the final combined condition.
		boolean isMDMServerRunning = MDMSDPUtil.getInstance().isMDMServerRunning();
		boolean isMDMKeyValid = MDMSDPUtil.getInstance().isMDMKeyValid();
		if (!isMDMServerRunning) {
			setFailureMsg(result, bnd.getString("mdm.mdmp_connection_error_desc", new Object[]{"/app#/admin/mobiledevicemanagerplus"}), out, response);
			return null;
		}
		if (!isMDMKeyValid) {
			setFailureMsg(result, bnd.getString("mdm.api_invalid", new Object[]{"<a class=\"bluetxt\" href=\"\\\" data-id=\"mdmAPIInvalid\">", bnd.getString("sdp.common.readmore"), "</a>"}), out, response);
			return null;
		}
		// Build compatibility is read only after the server and key checks pass.
		boolean isMDMPBuildCompatible = MDMSDPUtil.getInstance().isMDMPBuildCompatible();
		String mdmpCompatibleBuildNo = MDMSDPUtil.getInstance().getMDMPCompatibleBuildNo();
		if (!isMDMPBuildCompatible) {
			setFailureMsg(result, bnd.getString("mdm.check_mdmp_compatible_failure_msg", new Object[]{mdmpCompatibleBuildNo, "<a style=\"text-decoration:underline;\" href=\"\\\" data-id=\"mdmpcomatibleFail\" class=\"text-primary\">", bnd.getString("sdp.about.vendorinfo.website"), "</a>", bnd.getString("sdp.admin.common.or"), "<a target=\"_blank\" style=\"text-decoration:underline;\" href=\"mailto:support@vendor.example?subject=Need%20Compatible%20DC%20Version({0}%20and%20above)%20to%20Integrate%20with%20SDP\" class=\"text-primary\">", bnd.getString("sdp.common.contactsupport"), "</a>"}), out, response);
			return null;
		}
		boolean isMDMProtocolMatch = true;
		JSONObject configObject = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("Mobile Device Manager Plus");
		String mdmpProtocol = configObject.optString("protocol");
		String sdpProtocol = request.getScheme();
		JSONObject protocolStatus = MDMSDPUtil.getInstance().getMDMPSDPProtocolStatus(mdmpProtocol, sdpProtocol);
		// A mismatch with neither HTTPS flag set does not return: isMDMProtocolMatch is false, the
		// fetch block is skipped, and an empty {} is printed.
		if (protocolStatus.optBoolean("isProtocolMismatch", false)) {
			isMDMProtocolMatch = false;
			JSONObject protocolMismatch = new JSONObject();
			if (protocolStatus.optBoolean("isMDMPHTTPS")) {
				setFailureMsg(result, bnd.getString("mdm.protocol_mismatch_mdmp_ssl", new Object[]{"https://help.vendor.example/introduction/install-pfx.html"}), out, response);
				return null;
			}
			if (protocolStatus.optBoolean("isSDPHTTPS")) {
				setFailureMsg(result, bnd.getString("mdm.protocol_mismatch_sdp_ssl"), out, response);
				return null;
			}
		}
		// By this point the first three flags are already known to be true, so only the protocol
		// flag can skip the fetch.
		if (isMDMServerRunning && isMDMKeyValid && isMDMPBuildCompatible && isMDMProtocolMatch) {
			JSONObject response_status = new JSONObject();
			response_status.put("status", "success");
			JSONObject responseJSON = MDMPMenuHandler.getInstance().getMenusFromMDM();
			boolean isError = responseJSON.optBoolean("error", false);
			if (isError) {
				// Only the boolean flag is logged, not the error details.
				LOGGER.log(Level.INFO, "Error while handling the menus - {0}", isError);
				String mdmUrl = MDMSDPUtil.getInstance().getMDMUrl();
				StringBuffer mdmPageUrl = new StringBuffer(mdmUrl);
				// The MDM base URL is extended in place with request-specific parameters before it
				// is embedded in the link.
				MDMPMenuHandler.getInstance().setMDMPURLParams(request, response, mdmPageUrl);
				// The product name is HTML-encoded before it goes into the localized message.
				setFailureMsg(result, bnd.getString("sdp.admin.dcconfig.unablttoload", new Object[]{XSSEncoder.getInstance().encodeHTML(DCBundlingUtil.getInstance().getIntegProdName())}) + "<a href=" + mdmPageUrl + " target='_blank'>" + bnd.getString("sdp.common.clickhere") + "</a>", out, response);
			} else if (responseJSON.has("items")) {
				result.put("response_status", response_status);
				result.put("items", responseJSON.optJSONArray("items"));
			}
		}
		// The success path prints without closing the writer, unlike setFailureMsg.
		out.print(result);
		return null;
	}
	
	/**
	 * Marks result as a failure carrying the message, prints it as text/plain and closes the
	 * writer, so callers must return right after calling it.
	 */
	private void setFailureMsg(JSONObject result, String failureMsg, PrintWriter out, HttpServletResponse response) throws Exception {
		JSONObject response_status = new JSONObject();
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain");
		response_status.put("status", "failure");
		response_status.put("messages", failureMsg);
		result.put("response_status", response_status);
		out.print(result);
		out.close();
	}
}
