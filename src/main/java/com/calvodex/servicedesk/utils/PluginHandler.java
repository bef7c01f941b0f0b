/*
 * Connects custom plugin integrations to the service desk. Integration entries are read once from
 * an XML config, cached in the shared static JSON object, and looked up by name. Fixed-name
 * methods are then called by reflection on each entry's handler class. The remaining methods wrap
 * platform utilities: JSON config files under integration/conf, API calls for users, requests,
 * notes and approvals, and the calling thread's portal and user settings, which several methods
 * switch and then restore.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.integrations.AppIntegrationHandler;
import com.calvodex.servicedesk.integrations.WhatsAppHandler;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/* * * * * * * * * * ** * * * * * * * * * * * * * * * * * * * * * * *
*                                                                    *
*      The below methods are for the custom plugin integrations      *
*                                                                    *
** * * * * * * * * * ** * * * * * * * * * * * * * * * * * * * * * * */

public class PluginHandler {
	
	/**
	 * Eager singleton returned by getInstance. The class has no instance fields, so all shared
	 * state lives in the static JSON object below.
	 */
	private static final PluginHandler PLUGINHANDLER = new PluginHandler();
	/**
	 * Process-wide mutable store shared by every caller and thread. getAllHandlers caches the
	 * parsed integrations under "integrationsArray", and setPlugVariable writes other keys into
	 * the same object, so reusing that key replaces the cache.
	 */
	public static final JSONObject PLUGHANDLEROBJ = new JSONObject();
	private static Logger logger = Logger.getLogger(PluginHandler.class.getName());
	
	public static PluginHandler getInstance() throws Exception {
		return PLUGINHANDLER;
	}

	/**
	 * Form-style encoding: spaces become "+" and reserved characters become percent escapes, so "a
	 * b&c" gives "a+b%26c". Returns null if encoding throws.
	 */
	public String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	public void sendMail(String userMail, String title, String content) throws Exception {
		NotificationFactory.getInstance().sendMailNotification(userMail, title, content, null, null);
	}
	
	/**
	 * Merges saveObj into the existing JSON config file and rewrites the whole file. Returns false
	 * when the resolved path leaves integration/conf.
	 */
	public boolean writeFile(JSONObject saveObj, String fileName) throws Exception {
		
		String integrationFolderPath = SDDataManager.getInstance().getRootDir() + File.separator + "integration" + File.separator + "conf" + File.separator;
		String filePath = integrationFolderPath + fileName;
		File integrationFolder = new File(integrationFolderPath);
		File fileToWrite = new File(filePath);

		try {
			String canonicalFilePath = fileToWrite.getCanonicalPath();
			String canonicalIntegrationFolderPath = integrationFolder.getCanonicalPath();
			// Comparing canonical paths resolves "..", so "../x.json" lands outside and is
			// rejected. The trailing separator stops a sibling folder such as "conf2" from passing
			// the prefix test.
			if (!canonicalFilePath.startsWith(canonicalIntegrationFolderPath + File.separator)) {
				return false;
			}
		} catch (Exception e1) {
			logger.log(Level.SEVERE,"AppIntegrations_Handler_Custom.xml not found");
		}

		// Keys absent from saveObj keep their old values, and keys present in both take saveObj's
		// value.
		JSONObject existingConfig = readFile(fileName);

		for (String key : saveObj.keySet()) {
			existingConfig.put(key,saveObj.get(key));
		}
		
		CommonUtil.getInstance().writeFile(filePath, String.valueOf(existingConfig),integrationFolderPath);
		
		return true;
	}
	
	/**
	 * Returns 0 unless the user already has an integration chat for serviceName and the named
	 * handler's getPortalForPluginUser answers.
	 */
	public long portalForPluginUserChat(String serviceName, Long userID) throws Exception {
		
		if (SDPBotUtil.getInstance().getIntegrationChatID(userID, serviceName) != null) {
			
			try {

				JSONObject integrationObject = getInstance().getHandler(serviceName);

				if (integrationObject == null) {
					return 0L;
				}

				String className = integrationObject.getString("handler");
				String methodName = "getPortalForPluginUser"; // No I18N
				Class<?>[] portalParams = {Long.class};
				// A null result from a handler class that is not an AppIntegrationHandler fails
				// the unboxing here. The catch below handles it, and 0 is returned.
				return (long) invokeMethodByClassName(className, methodName, portalParams, userID);

			} catch (Exception e) {
				logger.log(Level.SEVERE,"AppIntegrations_Handler_Custom.xml not found");
			}
		}
		
		return 0L;
		
	}
	
	/**
	 * Only classes assignable to AppIntegrationHandler are used; any other class yields null. A
	 * new instance is built through the no-argument constructor on every call. getDeclaredMethod
	 * finds only methods declared on that class itself, with exactly these parameter types.
	 */
	public Object invokeMethodByClassName(String className, String methodName, Class<?>[] methodParamTypes, Object... methodArgs) throws Exception {
		
		Class<?> integrationClass = Class.forName(className);

		if (AppIntegrationHandler.class.isAssignableFrom(integrationClass)) {

			Object integrationInstance = integrationClass.getDeclaredConstructor().newInstance();

			return integrationClass.getDeclaredMethod(methodName, methodParamTypes).invoke(integrationInstance, methodArgs);

		}

		return null;
	}
	
	/**
	 * The handler receives a postObj preset to userVerified=true and may change it. Its returned
	 * object decides the answer. A missing handler or any exception gives false.
	 */
	public boolean handlePluginUserAuthentication(HttpServletRequest request, Long userID, String pluginName) {

		try {

			JSONObject integrationObject = getInstance().getHandler(pluginName);

			if (integrationObject == null) {
				return false;
			}

			String className = integrationObject.getString("handler");
			String methodName = "handleUserAuthentication"; // No I18N
			Class<?>[] authParams = {Long.class, HttpServletRequest.class, JSONObject.class};
			JSONObject postObj = new JSONObject().put("userVerified", true);

			Object result = invokeMethodByClassName(className, methodName, authParams, userID, request, postObj);
			// optBoolean yields false when the handler's result has no "userVerified" key.
			return ((JSONObject)result).optBoolean("userVerified");

		} catch (Exception e) {
			logger.log(Level.SEVERE,"AppIntegrations_Handler_Custom.xml not found");
		}

		return false;
	}
	
	/**
	 * Uses the same containment check as writeFile. Returns null when the path leaves the folder
	 * or cannot be canonicalized; otherwise returns the parsed file.
	 */
	public JSONObject readFile(String fileName) throws Exception {
		
		String integrationFolderPath = SDDataManager.getInstance().getRootDir() + File.separator + "integration" + File.separator + "conf" + File.separator;	
		String filePath = integrationFolderPath + fileName;
		File integrationFolder = new File(integrationFolderPath);
		File fileToRead = new File(filePath);

		try {
			String canonicalFilePath = fileToRead.getCanonicalPath();
			String canonicalIntegrationFolderPath = integrationFolder.getCanonicalPath();
			if (!canonicalFilePath.startsWith(canonicalIntegrationFolderPath + File.separator)) {
				return null;
			}
		} catch (Exception e1) {
			logger.log(Level.SEVERE,"AppIntegrations_Handler_Custom.xml not found");
			return null;
		}

		return CommonUtil.getInstance().readJSONFile(filePath);
	}
	
	/**
	 * The response text must be a JSON object, or the JSONObject constructor throws.
	 */
	public JSONObject executeAPICall(HashMap<String, Object> hmpConnectionDetails) throws Exception {
		String response = (String) CommonUtil.getInstance().getResponseObject(hmpConnectionDetails);
		return new JSONObject(response);
	}
	
	public JSONObject getPlugVariable() {
		return PLUGHANDLEROBJ;
	}
	
	/**
	 * Overwrites any existing value under key. Because the object is static, every thread sees the
	 * change.
	 */
	public void setPlugVariable(String key, JSONObject setObj) {
		if(PLUGHANDLEROBJ == null) {
			PLUGHANDLEROBJ.put(key, setObj);
		}
		PLUGHANDLEROBJ.put(key, setObj);
	}
	
	/**
	 * Lists users that match searchCriteria and asks for the total count as well.
	 */
	public JSONObject getSDPUserDetails(JSONObject searchCriteria) throws Exception {
		JSONObject list_info = new JSONObject();
		list_info.put("get_total_count", true);
		list_info.put("search_criteria", searchCriteria);
		APIResult userDetails = SDPAPIUtil.invokeListAPICall("user", list_info, null, null, false, false).result;
		return userDetails.getResultJSON(EntityOperation.GET);
	}
	
	public JSONObject handleCreateRequest(JSONObject requestObj) throws Exception {
		
		JSONObject inputData = new JSONObject();
		// The requester is parsed from text; org.json accepts the single quotes. userID 5 gives
		// {'id':5}, and a missing userID becomes 0.
		inputData.put("requester", new JSONObject("{'id':"+requestObj.optLong("userID")+"}"));
		inputData.put("subject",requestObj.optString("subject"));
		
		if(requestObj.has("description")) {
			inputData.put("description",requestObj.optString("description"));
		}
		
		if(requestObj.has("template")) {
			inputData.put("template",new JSONObject().put("name",requestObj.optString("template")));
		}
		
		// The same userID is passed as the user the add runs as.
		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request", null, inputData, requestObj.optLong("userID"), false, false, true, false, null, false, Boolean.TRUE);
		return apiRequest.er.getResultJSON(EntityOperation.ADD);
		
	}
	
	public String getUsernameForID(long userID) throws Exception {
		return ServiceDeskUtil.getInstance().getUserName(userID);
	}
	
	public boolean isTechnician(long userID) throws Exception {
		return ServiceDeskUtil.getInstance().isTechnicianCheck(userID);
	}
	
	public void loadSDPBotCredential(long userID) throws Exception {
		SDPBotUtil.getInstance().loadCredential(userID);
	}
	
	/**
	 * Returns true when the user has no integration chat for serviceName. The lookup runs under
	 * the default helpdesk, and the thread's previous portal is put back in finally. Exceptions
	 * give false.
	 */
	public boolean getPluginIntegrationChatID(long userID, String serviceName) throws Exception {

		Long selectedPortalID = getMDHThreadHelpDesk();

		try {

			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			return SDPBotUtil.getInstance().getIntegrationChatID(userID, serviceName) == null;

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting chat ID");
		} finally {
			MDHThreadLocal.setHelpdeskId(selectedPortalID);
		}

		return false;
	}
	
	/**
	 * Whatever the chat code does to the thread's portal, finally puts back the portal the thread
	 * had on entry.
	 */
	public void endPluginIntegrationChat(long userID, String serviceName) throws Exception {
		
		Long selectedPortalID = getMDHThreadHelpDesk();

		try {
			
			SDPBotUtil.getInstance().endIntegrationChat(userID, serviceName);

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while ending chat");
		} finally {
			MDHThreadLocal.setHelpdeskId(selectedPortalID);
		}
		
	}
	
	public Map<Long, String> getPluginUserPortals(long userId) throws Exception {
		return MDHSettings.getInstance().getAccessiblePortals(userId);
	}
	
	public Map<Long, String> getPluginUserProductionPortals() {
		return MDHSettings.getInstance().getProductionPortals();
	}
	
	public long getPluginDefaultHelpdesk() {
		return MDHSettings.getInstance().getDefaultHelpdeskId();
	}

	public long getMDHThreadHelpDesk() {
		return MDHThreadLocal.getHelpdesk();
	}
	
	/**
	 * Changes only the calling thread's portal. Callers that switch it should switch it back, as
	 * the chat methods above do.
	 */
	public void setMDHThreadHelpDesk(long portalID) {
		MDHThreadLocal.setHelpdeskId(portalID);
	}
	
	public void setMDHThreadUser(long userID) {
		MDHThreadLocal.setUserId(userID);
	}
	
	public JSONObject handlePluginIntegrationChat(long userID, JSONObject replyObj, String serviceName) throws Exception {
		return SDPBotUtil.getInstance().handleIntegrationChat(userID, replyObj, serviceName);
	}
	
	/**
	 * Keeps at most the first 10 pending approvals: 25 gives 10, and 3 gives all 3.
	 */
	public JSONArray pendingApprovalsForPlugin(long userID) throws Exception {

		JSONArray allPendingApprovals = SDPBotUtil.getInstance().getPendingApprovals(userID);

		JSONArray limitedPendingApprovals = new JSONArray();

		int limit = 10;
		int endIndex = Math.min(limit, allPendingApprovals.length());

		for (int i = 0; i < endIndex; i++) {
			limitedPendingApprovals.put(allPendingApprovals.getJSONObject(i));
		}

		return limitedPendingApprovals;
	}
	
	public JSONObject openRequestsForPlugin(long userID) throws Exception {
		return SDPBotUtil.getInstance().getOpenRequests(userID);
	}
	
	/**
	 * Calls the no-argument initAction on every configured handler. The result is true if at least
	 * one returns an ActionForward. A missing class or method only skips that entry. Any other
	 * exception, including a null handler list, returns false.
	 */
	public boolean initPlugin() throws Exception{
		boolean initialized = false;
		
		try {

			JSONArray integrationArray = getAllHandlers();

			int arrayLen = integrationArray.length();

			for (int i = 0; i < arrayLen; i++) {

				// get integration from integrationArray
				JSONObject integrationObject = integrationArray.getJSONObject(i);

				try {
					String className = integrationObject.getString("handler");
					String methodName = "initAction"; //No I18N
					Object result = invokeMethodByClassName(className, methodName, new Class[]{});
					initialized = (result instanceof ActionForward ? true : initialized);
				}
				catch(ClassNotFoundException | NoSuchMethodException e){
					logger.log(Level.SEVERE,"AppIntegrations_Handler_Custom.xml not found");
				}
			}

		} catch (Exception e) {
			return false;
		}

		return initialized;
	}
	
	public String generateOTP(Long userID) throws Exception {
		// The first 8 characters of an uppercased random UUID, hex digits 0-9 and A-F such as
		// "3F2A9C1B". userID does not affect the result.
		return UUID.randomUUID().toString().toUpperCase().substring(0, 8);
	}
	
	/**
	 * content, requestID and userID are read with getString/getLong outside the try, so a missing
	 * key throws JSONException to the caller. Failures in the API call instead return null. The
	 * note is shown to the requester.
	 */
	public JSONObject handleAddNote(JSONObject noteObj) {

		String noteContent = noteObj.getString("content");
		// HTML is escaped before newlines become <br>. In the other order the inserted tags would
		// be escaped too. Example: "a<b\nc" becomes "a&lt;b<br>c".
		noteContent = StringEscapeUtils.escapeHtml(noteContent);
		noteContent = noteContent.replace("\n", "<br>");
		
		Long requestID = noteObj.getLong("requestID");
		Long userID = noteObj.getLong("userID");

		JSONObject inputData = new JSONObject();
		new StringUtil();

		try {
			inputData.put("description", noteContent);
			inputData.put("show_to_requester", true);
			// requestID 42 gives "/requests/42/notes", the path the API navigation info is
			// resolved from.
			String urlPath = "/requests/" + requestID + "/notes";
			
			NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD, inputData, navInfo, null, null, false, false, false,  userID,  false, null,  false);

			return apiRequest.er.getResultJSON(EntityOperation.ADD);
		
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public JSONObject getRequestDetails(Long requestID) throws Exception {
		// Unwraps the "request" object from the GET result.
		return SDPAPIUtil.invokeGetAPI("request", requestID, null, null, false, false, false, null).result.getResultJSON(EntityOperation.GET).getJSONObject("request");
	}
	
	public JSONObject handleApprovalAction(JSONObject appObject) throws Exception {

		Long appID = appObject.getLong("appID");
		Long appLevelID = appObject.getLong("appLevelID");
		Long entityID = appObject.getLong("entityID");
		Long approverID = appObject.getLong("userID");
		// A missing "action" reads as false, which means reject.
		boolean action = appObject.optBoolean("action");
		
		Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(entityID);
		// The thread is switched to the portal that owns entityID before either branch, so the
		// approval runs in that portal.
		MDHThreadLocal.setHelpdeskId(rangePortalId);

		try {
			
			// Only the entity "request" goes through ApprovalUtil; any other value is handled as a
			// change through the approval URL below.
			if(appObject.getString("entity").equals("request")) {
				return ApprovalUtil.getInstance().requestApprovalAction(action,appObject.getString("comment"),entityID,appLevelID,appID,approverID);
			}
			else {

				// entityID 7, appLevelID 2, appID 9 and action true build
				// "/api/v3/changes/7/approval_levels/2/approvals/9/_approve".
				String url = "/api/v3/changes/" + entityID + "/" + "approval_levels" + "/" + appLevelID + "/" + "approvals" + "/" + appID + "/";
				String actionName = "_reject";
				if (action) {
					actionName = "_approve";
				}
				url += actionName;
				JSONObject inputData = new JSONObject().put("approval", new JSONObject().put("comments", appObject.getString("comment")));

				APIRequest approvalActionApiRequest = SDPAPIUtil.invokeConvenienceOperation("approval", appID, url, EntityOperation.UPDATE, inputData, approverID, String.valueOf(action), null, false, false, false, false, null, Boolean.FALSE);

				return approvalActionApiRequest.er.getResultJSON(EntityOperation.UPDATE);
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception while taking action on approval" + e.getMessage());
		}

		return null;
	}
	
	public boolean isLoginEnabled(Long userID) throws Exception {
		// Login is treated as enabled exactly when a login row exists for the user.
		Row loginRow = HdSDAuthorizationUtil.getInstance().hasLogin(userID);
		if (loginRow == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Handlers flagged "notification" that have a "handler" class are tried in config order. The
	 * first JSONObject result is returned at once, skipping later handlers and WhatsApp. Otherwise
	 * WhatsApp is tried and null is returned. Only a missing class or method is swallowed; other
	 * exceptions propagate.
	 */
	public JSONObject sendNotification(JSONObject desktopObj, Long userID) throws Exception {

		JSONArray integrationArray = getAllHandlers();

		if (integrationArray != null) {

			for (int i = 0; i < integrationArray.length(); i++) {

				JSONObject integrationObject = integrationArray.getJSONObject(i);

				boolean isNotificationEnabled = integrationObject.optBoolean("notification", false);

				if (isNotificationEnabled && integrationObject.has("handler")) {

					try {

						String className = integrationObject.getString("handler");
						String methodName = "sendNotification"; // No I18N
						Class<?>[] notifParams = {JSONObject.class, Long.class};
						Object result = invokeMethodByClassName(className, methodName, notifParams, desktopObj, userID);

						if (result != null && result instanceof JSONObject) {
							return (JSONObject) result;
						}

					} catch (ClassNotFoundException | NoSuchMethodException e) {
						logger.log(Level.SEVERE, "AppIntegrations_Handler_Custom.xml not found");
					}
				}
			}
		}
		
		//WhatsApp Notification
		try {
			WhatsAppHandler.getInstance().sendNotification(desktopObj, userID);
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to push WhatsApp notifications");
		}

		return null;
	}

	/**
	 * The result is cached in PLUGHANDLEROBJ only after a successful read. When the XML cannot be
	 * read, readConfigurationXML returns null and the dereference fails inside the try. null is
	 * then returned and nothing is cached, so the next call reads the file again.
	 */
	public JSONArray getAllHandlers() throws Exception {

		// Initialize the integrations array
		JSONArray integrationsArray = new JSONArray();
		
		//integrations are initialized for the first time only
		if(PLUGHANDLEROBJ.has("integrationsArray")) {
			integrationsArray = PLUGHANDLEROBJ.optJSONArray("integrationsArray");
			return integrationsArray;
		}

		try {

			JSONObject plugins = readConfigurationXML("AppIntegrations_Handler_Custom.xml");

			// Check if there are multiple integrations
			if (plugins.optJSONArray("integration") != null) {
				integrationsArray = plugins.getJSONArray("integration");
			} else {
				// Handle single integration
				JSONObject integrationObject = plugins.getJSONObject("integration");
				integrationsArray.put(integrationObject);
			}
			
			PLUGHANDLEROBJ.put("integrationsArray", integrationsArray);

			return integrationsArray;
		} catch (Exception e) {
			logger.log(Level.INFO, "File not found");
		}

		return null;
	}

	/**
	 * Returns the first entry whose "name" equals serviceName, or null if none match or
	 * serviceName is null. A null handler list makes length() throw.
	 */
	public JSONObject getHandler(String serviceName) throws Exception {

		JSONArray integrationArray = getAllHandlers();

		JSONObject handlerObject = null;

		int arrayLen = integrationArray.length();

		for (int i = 0; i < arrayLen; i++) {

			JSONObject integrationObject = integrationArray.getJSONObject(i);
			String integrationName = integrationObject.optString("name");

			if (integrationName.equals(serviceName)) {
				handlerObject = integrationObject;
				break;
			}
		}

		return handlerObject;
	}
	
	/**
	 * @param fileName - The file to parse eg: AppIntegrations_Handler_Custom.xml
	 * @return JSONObject of the "integrations" element, or null if it cannot be read
	 * @throws Exception
	 */
	private JSONObject readConfigurationXML(String fileName) throws Exception {

		try {

			// This path is built from the working directory's parent, not the SDDataManager root
			// that readFile and writeFile use.
			String xmlPath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "integration" + File.separator + "conf" + File.separator + fileName;
			Document xmlFile = CommonUtil.getInstance().getXmlDocument(xmlPath);
			String query = "integrations";
			Node node = CommonUtil.getInstance().findElement(xmlFile, query);

			// Returns the object stored under "integrations" inside the converted node.
			return CommonUtil.getInstance().convertXmlNodeToJsonObject(node).getJSONObject("integrations");

		} catch (Exception e) {
			logger.log(Level.INFO, "{0} not found", new Object[] {fileName});
		}

		return null;
	}
	
	public String encryptValue(String value) throws Exception {
		return IntegrationUtil.getInstance().getEncryptedValue(value);
	}
	
	public String decryptValue(String value) throws Exception {
		return IntegrationUtil.getInstance().getDecryptedValue(value);
	}
}
