/*
 * Sends prompts to an external AI service through AIClientConnector and manages the vendor,
 * configuration, use case and property data behind it. askPlatformAI loads the vendor's
 * credentials, applies proxy settings and sends either a single query or a chat array. It returns
 * a status/response pair, records token usage on success and alerts service desk admins once when
 * the quota runs out. Lookups of vendors, configurations, use cases and properties each read their
 * whole table into a JSON map and cache it under a fixed key. setUseCaseDetails writes the vendor,
 * use case and model keys that askPlatformAI reads, and the admin-side methods change data through
 * the v3 API helpers.
 */
package com.calvodex.servicedesk.platformai;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;
import com.zoho.platformai.ai.connector.AIClientConnector;
import com.zoho.platformai.ai.constants.PlatformAIConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state: every method is static, and the only shared data lives in the CacheUtil
 * entries and the database tables they are loaded from.
 */
public class PlatformAIUtil {

    private static final Logger LOGGER = Logger.getLogger(PlatformAIUtil.class.getName());

    /**
     * Never throws: every failure is caught and ends with status "failure" plus a response text.
     * The input must carry platform_ai_vendor_id, platform_ai_usecase_id, platform_ai_model_name,
     * platform_ai_endpoint and user_id. If one is missing, the exception fires before the
     * localized error text is loaded, so the response is an empty string.
     */
    public static JSONObject askPlatformAI(JSONObject inputObject) {

        JSONObject responseObject = new JSONObject();
        // Failure is the default; only the success branch below replaces it, so any early exit
        // keeps it.
        responseObject.put("status", "failure");

        String responseText = "";
        SDResourceBundle bnd = null;

        try {

            Long platformAIVendorId = inputObject.getLong("platform_ai_vendor_id");
            Long platformAIUseCaseId = inputObject.getLong("platform_ai_usecase_id");
            String modelName = inputObject.getString("platform_ai_model_name");
            String endpoint = inputObject.getString("platform_ai_endpoint");
            Long userId = inputObject.getLong("user_id");

            // Captured before the configuration lookup and proxy setup, so the recorded
            // request-to-completion span includes that setup as well as the remote call.
            Long requestedTime = System.currentTimeMillis();
            bnd = new SDResourceBundle(userId);
            // Preset to the localized generic error so that any exception from here on returns
            // this text, possibly extended with the connectivity note in the catch block.
            responseText = bnd.getString("zia.gpt.error");

            // Uses the unmasked variant because the real key is sent as the access token; an
            // unknown vendor id makes getJSONObject throw, which ends in the generic error.
            JSONObject configuration = getAIVendorConfiguration(platformAIVendorId);
            // Re-reads the proxy details on each call and passes them to
            // AIClientConnector.initialize before the connector is built.
            setProxyAndInitialize();

            AIClientConnector clientConnector = new AIClientConnector("openai");

            JSONObject tokenObj = new JSONObject();
            tokenObj.put("access_token", configuration.getString("api_key"));
            tokenObj.put("organization_id", configuration.optString("organization_id"));

            JSONObject chatObj = new JSONObject();

            // optBoolean is false when the key is absent, so temperature is only set for
            // regenerations; a missing or non-numeric property value throws and ends in the
            // generic error.
            if(inputObject.optBoolean("isRegenerate")){
                Float temperature = Float.parseFloat(getPlatformAIProperties().getString("regenerate_temperature"));
                chatObj.put("temperature", temperature);
            }

            // Same pattern as the temperature: max_tokens is read from the properties table as a
            // string and parsed only when the caller asks for it.
            if(inputObject.optBoolean("isMaxTokensRequired")){
                chatObj.put("max_tokens", Integer.parseInt(getPlatformAIProperties().getString("max_tokens")));
            }

            chatObj.put("model", modelName);
            chatObj.put("category", endpoint);

            // Logged before the query or chat content is added, so this line holds only the model,
            // category and optional tuning values, not the prompt text.
            LOGGER.log(Level.INFO, "PlatformAI Request input: {0}", chatObj.toString());

            // A plain "query" takes precedence; when it is present, "chat" and "customPrompt" are
            // ignored. Otherwise "chat" is required.
            if (inputObject.has("query")) {
                chatObj.put("content", inputObject.getString("query"));
            } else {
                JSONArray chatArray = new JSONArray();
                if(inputObject.has("customPrompt")){
                    // The system message is put first so it comes before the user message in the
                    // array sent to the model.
                    chatArray.put(new JSONObject().put("role", "system").put("content", inputObject.getString("customPrompt")));
                }
                chatArray.put(new JSONObject().put("role", "user").put("content", inputObject.getString("chat")));
                chatObj.put("chat", chatArray);
            }

            JSONObject responseObj = clientConnector.generate(tokenObj, chatObj);
            Long completionTime = System.currentTimeMillis();
            String errorCode = "";

            // On the error path the remote message becomes the response text, the status stays
            // "failure" and no usage is recorded.
            if(responseObj.has("error")){
                JSONObject errorResponse = responseObj.getJSONObject("error").getJSONObject("api_error");
                responseText = errorResponse.getString("message");

                errorCode = errorResponse.optString("code");

                // Only this code triggers the admin alert; any other error code just returns its
                // message to the caller.
                if(errorCode.equals("insufficient_quota")){
                    notifySDAdminsForPlatformAIFailure(platformAIVendorId);
                }
            } else {
                JSONObject platformAIResponseData = responseObj.getJSONObject("data");
                JSONObject platformAIUsage = platformAIResponseData.getJSONObject("usage");

                Long promptTokens = platformAIUsage.getLong("prompt_tokens");
                Long completionTokens = platformAIUsage.getLong("completion_tokens");

                // Runs before the status is set to success. If the usage API fails, the exception
                // skips both the success status and the generated text, so the caller gets the
                // generic failure.
                recordUsageStats(userId, platformAIVendorId, platformAIUseCaseId, promptTokens, completionTokens, requestedTime, completionTime);

                // Only the first entry of the results array is returned.
                responseText = platformAIResponseData.getJSONArray("results").getString(0);
                responseObject.put("status", "success");

                // A successful call clears the notification marker, so a later quota failure
                // alerts the admins again.
                deleteSDAdminErrorNotificationProperty();
            }

        } catch (Exception e) {
            String exceptionMessage=e.getMessage();
            // Appends the localized connectivity hint to the preset error only when the exception
            // message contains one of these two phrases.
            if(exceptionMessage != null && (exceptionMessage.contains("unknown host exception") || exceptionMessage.contains("connectivity exception"))){
                responseText += " " + bnd.getString("security.internet.connectivity.msg");
            }
            LOGGER.log(Level.SEVERE, "Error in GPT Response", e);
        }
        responseObject.put("response", responseText);

        LOGGER.log(Level.FINE, "GPT Response output: "+responseText);
        return responseObject;
    }

    /**
     * Notifies at most once per marker. The marker property is written before the notifications
     * are sent, so a failure while sending is logged and not retried. The check itself sits
     * outside the try, so its exceptions reach askPlatformAI's catch.
     */
    private static void notifySDAdminsForPlatformAIFailure(Long platformAIVendorID) throws Exception {
        if (!isSDAdminAlreadyNotified()) {
            try {
                addPlatformAIProperty("sd_admin_error_notification", "insufficient_quota", "This property is used to notify the SD Admins when the Platform AI API has insufficient quota");

                JSONObject notificationObject = new JSONObject().put("id", platformAIVendorID);

                // Every service desk admin id is used as both lists passed to
                // addDynamicNotifEntries.
                ArrayList<Long> sdAdminsList = new ArrayList<>(MDHUtil.getInstance().getSDAdminList().keySet());

                TechnicianSpaceUtil.addDynamicNotifEntries(sdAdminsList, sdAdminsList, notificationObject, HdServiceDeskUtil.getInstance().getSystemUser(), "platformai-insufficient-quota", "PlatformAI");

                LOGGER.log(Level.INFO, "Successfully notified the SDAdmins");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while notifying SDAdmins", e);
            }
        }
    }

    /**
     * Only the presence of the property name counts; its stored value is not checked.
     */
    private static boolean isSDAdminAlreadyNotified() throws Exception {
        JSONObject platformAIProperties = PlatformAIUtil.getPlatformAIProperties();
        return platformAIProperties.has("sd_admin_error_notification");
    }

    /**
     * Inserts a new row without checking for an existing name; notifySDAdminsForPlatformAIFailure
     * checks isSDAdminAlreadyNotified before calling it.
     */
    private static void addPlatformAIProperty(String propName, String propValue, String propDesc) throws Exception {
        Row row = new Row("PlatformAI_Properties");
        row.set("NAME",propName);
        row.set("VALUE", propValue);
        row.set("DESCRIPTION", propDesc);
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        ResourcesUtil.getInstance().add(dobj);
    }

    private static void deleteSDAdminErrorNotificationProperty() throws Exception{
        JSONObject platformAIProperties = PlatformAIUtil.getPlatformAIProperties();
        if(platformAIProperties.has("sd_admin_error_notification")){
            deletePlatformAIProperty("sd_admin_error_notification");
        }
    }

    private static void deletePlatformAIProperty(String propName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PlatformAI_Properties", "NAME"), propName, 0);
        ResourcesUtil.getInstance().delete(criteria);
    }

    /**
     * On a cache miss, every PlatformAI_Properties row is loaded into a NAME-to-VALUE object; if
     * two rows share a name, the later row in iteration order wins. An empty table caches an empty
     * object.
     */
    public static JSONObject getPlatformAIProperties() throws Exception{
        // The table list is handed to addToCache with the cached object, tying the entry to
        // PlatformAI_Properties.
        List tableNames = new ArrayList();
        tableNames.add("PlatformAI_Properties");

        JSONObject platformAIProperties = (JSONObject) CacheUtil.getFromCache("PLATFORM_AI_PROPERTIES");

        if(platformAIProperties == null){
            platformAIProperties = new JSONObject();

            DataObject ziaBotPropsDO = DataAccessUtil.getInstance().get("PlatformAI_Properties", (Criteria) null);
            Iterator itr = ziaBotPropsDO.getRows("PlatformAI_Properties");
            while(itr.hasNext()){
                Row propRow = (Row) itr.next();
                platformAIProperties.put(propRow.getString("NAME"), propRow.getString("VALUE"));
            }

            CacheUtil.addToCache("PLATFORM_AI_PROPERTIES", platformAIProperties, tableNames);
        }

        return platformAIProperties;
    }

    /**
     * Vendor and use case go in as {"id": ...} objects, and the times as {"value": millis}. The
     * total is the plain sum: for example, 120 prompt plus 30 completion tokens is stored as 150.
     * Throws when the add API reports FAILED.
     */
    private static void recordUsageStats(Long userId, Long vendorId, Long useCaseId, Long promptTokens, Long completionTokens, Long requestedTime, Long completionTime) throws Exception {

        JSONObject usageStatsInput = new JSONObject();
        usageStatsInput.put("vendor_id", new JSONObject().put("id", vendorId));
        usageStatsInput.put("usecase_id", new JSONObject().put("id", useCaseId));
        usageStatsInput.put("prompt_tokens", promptTokens);
        usageStatsInput.put("completion_tokens", completionTokens);
        usageStatsInput.put("total_tokens", promptTokens + completionTokens);
        usageStatsInput.put("requested_time", new JSONObject().put("value", requestedTime));
        usageStatsInput.put("completed_time", new JSONObject().put("value", completionTime));

        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("platform_ai_usage_statistics", null, usageStatsInput, userId, false, false, false, false, null, false, false);
        if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
            throw new Exception("Exception while adding the Platform AI Usage Statistics");
        }
    }


    /**
     * Builds a map from vendor id to {id, organization_id, organization_name, api_key}. If two
     * configuration rows share a vendor, the later one replaces the earlier.
     */
    private static JSONObject getAIVendorConfigurationDetails() throws Exception{
        JSONObject configurationDetails = (JSONObject) CacheUtil.getFromCache("PLATFORM_AI_CONFIGURATIONS");

        if(configurationDetails == null){
            configurationDetails = new JSONObject();

            DataObject dataObject = DataAccessUtil.getInstance().get("PlatformAI_Configuration", (Criteria) null);
            Iterator iterator = dataObject.getRows("PlatformAI_Configuration");

            while(iterator.hasNext()){
                Row configurationRow = (Row) iterator.next();

                JSONObject configuration = new JSONObject();
                configuration.put("id", configurationRow.getLong("ID"));
                configuration.put("organization_id", configurationRow.getString("ORGANIZATION_ID"));
                configuration.put("organization_name", configurationRow.getString("ORGANIZATION_NAME"));
                configuration.put("api_key", configurationRow.getString("API_KEY"));

                // The key is the string form of VENDOR_ID so that getAIVendorConfiguration's
                // vendorID.toString() finds it; vendor 3 is stored under "3".
                String vendorId = configurationRow.get("VENDOR_ID").toString();
                configurationDetails.put(vendorId, configuration);
            }

            List tables = new ArrayList();
            tables.add("PlatformAI_Configuration");
            CacheUtil.addToCache("PLATFORM_AI_CONFIGURATIONS", configurationDetails, tables);
        }

        return configurationDetails;
    }

    public static JSONObject getAIVendorConfiguration(Long vendorID) throws Exception{
        return getAIVendorConfiguration(vendorID, false);
    }

    /**
     * When masking, the configuration is first copied through toMap into a new object, so the
     * cached entry keeps the real key that askPlatformAI needs.
     */
    public static JSONObject getAIVendorConfiguration(Long vendorID, boolean isMaskAPIKey) throws Exception{
        JSONObject configuration = getAIVendorConfigurationDetails().getJSONObject(vendorID.toString());
        if(isMaskAPIKey){
            configuration = new JSONObject(configuration.toMap());
            configuration.put("api_key", StringUtil.maskString(configuration.getString("api_key")));
        }

        return configuration;
    }

    /**
     * Caches every vendor row as {id, name, is_enabled}, keyed by the id's string form, the same
     * way getAIVendor(Long) looks it up.
     */
    private static JSONObject getPlatformAIVendorDetails() throws Exception{
        JSONObject vendorDetails = (JSONObject) CacheUtil.getFromCache("PLATFORM_AI_VENDORS");

        if(vendorDetails == null){
            vendorDetails = new JSONObject();

            DataObject dataObject = DataAccessUtil.getInstance().get("PlatformAI_Vendor", (Criteria) null);
            Iterator iterator = dataObject.getRows("PlatformAI_Vendor");

            while(iterator.hasNext()){
                Row vendorRow = (Row) iterator.next();
                Long vendorId = vendorRow.getLong("ID");

                JSONObject vendor = new JSONObject();
                vendor.put("id", vendorId);
                vendor.put("name", vendorRow.getString("NAME"));
                vendor.put("is_enabled", vendorRow.getBoolean("IS_ENABLED"));

                vendorDetails.put(vendorId.toString(), vendor);
            }

            List tables = new ArrayList();
            tables.add("PlatformAI_Vendor");
            CacheUtil.addToCache("PLATFORM_AI_VENDORS", vendorDetails, tables);
        }

        return vendorDetails;
    }

    public static JSONObject getAIVendor(Long vendorId) throws Exception{
        return getPlatformAIVendorDetails().getJSONObject(vendorId.toString());
    }

    /**
     * Scans the cached vendors for an exact, case-sensitive name match. With no match it returns
     * an empty object rather than null, so a caller's getString on it throws.
     */
    public static JSONObject getAIVendor(String vendorName) throws Exception{
        JSONObject vendorDetails = getPlatformAIVendorDetails();
        for(String vendorId : vendorDetails.keySet()){
            JSONObject vendor = vendorDetails.getJSONObject(vendorId);
            if(vendor.getString("name").equals(vendorName)){
                return vendor;
            }
        }

        return new JSONObject();
    }

    /**
     * Joins use cases to their model through the mapping table and caches one entry per
     * INTERNAL_NAME, holding the use case id, scope, vendor id and model name.
     */
    public static JSONObject getAIUseCaseDetails() throws Exception{
        JSONObject useCaseDetails = (JSONObject) CacheUtil.getFromCache("PLATFORM_AI_USECASES");

        if(useCaseDetails == null){
            useCaseDetails = new JSONObject();

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PlatformAI_Usecases"));
            selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Usecases", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Usecases", "VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Usecases", "SCOPE"));
            selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Usecases", "INTERNAL_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Model_Usecase_Mapping", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Model_Usecase_Mapping", "USECASE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Model_Usecase_Mapping", "MODEL_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Models", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Models", "MODEL_NAME"));
            selectQuery.addJoin(new Join("PlatformAI_Usecases", "PlatformAI_Model_Usecase_Mapping", new String[]{"ID"}, new String[]{"USECASE_ID"}, 2));
            selectQuery.addJoin(new Join("PlatformAI_Model_Usecase_Mapping", "PlatformAI_Models", new String[]{"MODEL_ID"}, new String[]{"ID"}, 2));

            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            Iterator iterator = dataObject.getRows("PlatformAI_Usecases");
            while(iterator.hasNext()){
                Row useCaseRow = (Row) iterator.next();
                Long useCaseId = useCaseRow.getLong("ID");
                // When VENDOR_ID is null, org.json's put drops the key rather than storing a
                // value, so a use case without a vendor has no platform_ai_vendor_id at all. That
                // is why isUseCaseEnabled and getAIUseCases test for it with has.
                Long vendorId = useCaseRow.getLong("VENDOR_ID");
                String scope = useCaseRow.getString("SCOPE");
                String internalname = useCaseRow.getString("INTERNAL_NAME");

                JSONObject useCase = new JSONObject();
                useCase.put("platform_ai_usecase_id", useCaseId);
                useCase.put("platform_ai_usecase_scope", scope);
                useCase.put("platform_ai_vendor_id", vendorId);

                // The model name is found in two steps inside the same fetched DataObject: first
                // the mapping row for this use case id, then the model row for that mapping's
                // MODEL_ID.
                Long modelId = dataObject.getRow("PlatformAI_Model_Usecase_Mapping", new Criteria(Column.getColumn("PlatformAI_Model_Usecase_Mapping", "USECASE_ID"), useCaseId, 0)).getLong("MODEL_ID");
                String modelName = dataObject.getRow("PlatformAI_Models", new Criteria(Column.getColumn("PlatformAI_Models", "ID"), modelId, 0)).getString("MODEL_NAME");
                useCase.put("platform_ai_model_name", modelName);

                useCaseDetails.put(internalname, useCase);
            }

            List tables = new ArrayList();
            tables.add("PlatformAI_Usecases");
            CacheUtil.addToCache("PLATFORM_AI_USECASES", useCaseDetails, tables);
        }

        return useCaseDetails;
    }

    /**
     * Throws a JSONException for an internal name that is not cached.
     */
    public static JSONObject getAIUseCaseDetails(String internalName) throws Exception{
        return getAIUseCaseDetails().getJSONObject(internalName);
    }

    /**
     * Returns one summary per cached use case, with a localized display name; vendor_id is JSON
     * null when no vendor is assigned.
     */
    public static JSONArray getAIUseCases(Long userId) throws Exception{
        JSONObject useCaseDetails = getAIUseCaseDetails();

        JSONArray usecases = new JSONArray();
        SDResourceBundle bnd = new SDResourceBundle(userId);

        for(String internalName : useCaseDetails.keySet()){
            JSONObject useCaseDetail = useCaseDetails.getJSONObject(internalName);

            JSONObject usecase = new JSONObject();
            usecase.put("name", internalName);
            usecase.put("id", useCaseDetail.getLong("platform_ai_usecase_id"));
            usecase.put("display_name", getUseCaseDisplayValue(internalName, bnd));
            usecase.put("scope", useCaseDetail.getString("platform_ai_usecase_scope"));
            usecase.put("vendor_id", useCaseDetail.has("platform_ai_vendor_id") ? useCaseDetail.getLong("platform_ai_vendor_id") : JSONObject.NULL);

            usecases.put(usecase);
        }
        return usecases;
    }

    /**
     * Returns false when no vendor is set. Otherwise "All" allows everyone, while "Requester"
     * scope blocks technicians and "Technician" scope blocks requesters, all compared ignoring
     * case. Any other combination returns true, for example "Technician" scope with a technician
     * user, or an unrecognized scope.
     */
    public static boolean isUseCaseEnabled(String internalName) throws Exception{

        JSONObject useCaseObject = getAIUseCaseDetails(internalName);

        if(!useCaseObject.has("platform_ai_vendor_id")){
            return false;
        }

        String scope = useCaseObject.getString("platform_ai_usecase_scope");
        if(scope.equalsIgnoreCase("All")){
            return true;
        } else {
            String userType = ServiceDeskUtil.getInstance().getUserType();
            if((scope.equalsIgnoreCase("Requester") && userType.equalsIgnoreCase("Technician")) || (scope.equalsIgnoreCase("Technician") && userType.equalsIgnoreCase("Requester"))){
                return false;
            }
        }

        return true;
    }

    /**
     * Copies the three keys askPlatformAI needs into the caller's input; a use case with no vendor
     * makes getLong throw here.
     */
    public static void setUseCaseDetails(String internalName, JSONObject platformAIInputObject) throws Exception {
        JSONObject useCaseDetails = getAIUseCaseDetails(internalName);
        platformAIInputObject.put("platform_ai_usecase_id", useCaseDetails.getLong("platform_ai_usecase_id"));
        platformAIInputObject.put("platform_ai_vendor_id", useCaseDetails.getLong( "platform_ai_vendor_id"));
        platformAIInputObject.put("platform_ai_model_name", useCaseDetails.getString( "platform_ai_model_name"));
    }

    /**
     * Names not listed here get an empty display name.
     */
    public static String getUseCaseDisplayValue(String internalName, SDResourceBundle bnd){
        switch(internalName){
            case "approval_prediction" : return bnd.getString("zia.bot.platformai.usecase1");
            case "reopen_prediction" : return bnd.getString("zia.bot.platformai.usecase2");
            case "solution_suggestion" : return bnd.getString("zia.bot.platformai.usecase3");
            case "search_solution" : return bnd.getString("zia.bot.platformai.usecase4");
            case "ask_ai" : return bnd.getString("zia.bot.platformai.usecase5");
            case "reply_assistance" : return bnd.getString("zia.bot.platformai.usecase6");
            case "request_summarization" : return bnd.getString("zia.bot.platformai.usecase7");
            default : return "";
        }
    }

    /**
     * Returns {is_valid, error_message, error_field}. If an exception escapes, it returns whatever
     * validationResult held at that point: an empty object at first, or the raw connector reply
     * after validateToken, neither of which has is_valid.
     */
    public static JSONObject validateAIVendorConfiguration(String apiKey, String organizationID) {

        JSONObject validationResult = new JSONObject();
        try{

            JSONObject tokenObj = new JSONObject();
            tokenObj.put("access_token", apiKey);
            tokenObj.put("organization_id", organizationID);

            setProxyAndInitialize();

            AIClientConnector clientConnector = new AIClientConnector("openai");
            validationResult = clientConnector.validateToken(tokenObj);

            if(validationResult.has("error")){

                JSONObject errorResponse = validationResult.getJSONObject("error").getJSONObject("api_error");
                String errorCode = errorResponse.optString("code");
                String errorField = "";
                String errorMessage = errorResponse.getString("message");

                // Organization errors point at the organization_id field and swap in a localized
                // message. invalid_api_key keeps the remote message and points at api_key, and any
                // other code leaves the field empty.
                if(errorCode.equals("invalid_organization") || errorCode.equals("mismatched_organization")){
                    errorField = "organization_id";
                    errorMessage = SDPAPIUtil.getI18NString("platformai.orgid.invalid");
                } else if(errorCode.equals("invalid_api_key")){
                    errorField = "api_key";
                }

                validationResult = new JSONObject().put("is_valid", false).put("error_message", errorMessage).put("error_field", errorField);
            } else {
                // The token was accepted, so a real generation request is sent next to detect an
                // exhausted quota, which token validation alone does not report.
                validationResult = validateInsufficientQuota(apiKey, organizationID);
                if (validationResult.has("error")) {
                    JSONObject errorResponse = validationResult.getJSONObject("error").getJSONObject("api_error");

                    // In this branch error_field carries the remote error code rather than a form
                    // field name.
                    validationResult = new JSONObject().put("is_valid", false)
                            .put("error_message", errorResponse.getString("message"))
                            .put("error_field", errorResponse.optString("code"));

                } else {
                    validationResult = new JSONObject().put("is_valid", true);
                    // Credentials that pass both checks clear the quota marker, so admins are
                    // alerted again on the next quota failure.
                    deleteSDAdminErrorNotificationProperty();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while validating the configurations", e);
        }
        return validationResult;
    }

    // Sends a one-token chat request to detect an exhausted quota on the given credentials
    private static JSONObject validateInsufficientQuota(String apiKey, String organizationID) throws Exception {
        // Does not initialize the connector itself; its only caller here,
        // validateAIVendorConfiguration, calls setProxyAndInitialize just before.
        AIClientConnector clientConnector = new AIClientConnector("openai");

        JSONObject tokenObj = new JSONObject();
        tokenObj.put("access_token", apiKey);
        tokenObj.put("organization_id", organizationID);

        JSONObject chatObj = new JSONObject();

        JSONArray chatArray = new JSONArray();

        chatArray.put(new JSONObject().put("role", "user").put("content", "Hi"));
        chatObj.put("chat", chatArray);
        chatObj.put("max_tokens", 1);
        // The model and the chat endpoint are fixed here, independent of any use case
        // configuration, and max_tokens of 1 keeps the generated reply to a single token.
        chatObj.put("model", "gpt-3.5-turbo");
        chatObj.put("category", PlatformAIConstants.Endpoint.CHAT.toString().toLowerCase());

        JSONObject responseObj = clientConnector.generate(tokenObj, chatObj);
        return responseObj;
    }

    /**
     * Proxy settings are passed only when both host and port are non-empty, and credentials only
     * when both username and password are non-empty. Otherwise extraConfig stays null and
     * initialize gets no proxy. The connector's directory is the server root plus "ZIA".
     */
    private static void setProxyAndInitialize(){
        HashMap<String, String> extraConfig = null;
        HashMap<String, String> httpProxy = HttpClientUtil.fetchProxyDetails();

        if(httpProxy != null && !httpProxy.get("proxyHost").isEmpty() && !httpProxy.get("proxyPort").isEmpty()){
            extraConfig = new HashMap<>();
            extraConfig.put("http.proxy.domain", httpProxy.get("proxyHost"));
            extraConfig.put("http.proxy.port", httpProxy.get("proxyPort"));
            if(!httpProxy.get("proxyUsername").isEmpty() && !httpProxy.get("proxyPassword").isEmpty()){
                extraConfig.put("http.proxy.username", httpProxy.get("proxyUsername"));
                extraConfig.put("http.proxy.password", httpProxy.get("proxyPassword"));
            }
        }

        AIClientConnector.initialize(SDDataManager.getInstance().getRootDir() + File.separator + "ZIA", extraConfig);
    }

    /**
     * Finds the vendor's configuration through a list call filtered on vendor_id and deletes the
     * first match through its nested vendor path. If the list call does not succeed, nothing is
     * deleted and no exception is thrown.
     */
    public static void deleteAIVendorConfiguration(Long aiVendorID, Long userId) throws Exception {

        JSONObject search_criteria = new JSONObject().put("value", aiVendorID).put("condition", "is").put("field", "vendor_id");
        JSONObject list_info = new JSONObject().put("search_criteria", search_criteria);

        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("platform_ai_configuration", list_info, null, userId, false, false);
        if(apiRequest.er.getFinalStatus() == MessageType.SUCCESS){

            JSONObject[] configurationObjects = (JSONObject[]) apiRequest.er.getData();
            Long platformAIConfigurationID = configurationObjects[0].getLong("id");

            String requestPath = "platform_ai_vendors/"+aiVendorID+"/platform_ai_configuration/"+platformAIConfigurationID;

            apiRequest = SDPAPIUtil.invokeDeleteAPI("platform_ai_configuration", platformAIConfigurationID, requestPath, userId, false, false, false, null);
            if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
                throw new Exception("Exception while deleting the Platform AI Configuration");
            }
        }
    }

    /**
     * Calls the update API only when the scope differs (case-sensitive) from the cached value; an
     * equal scope is a no-op.
     */
    public static void updateUsecaseScope(String internalName, String scope, Long userId) throws Exception {
        JSONObject useCaseDetails = getAIUseCaseDetails(internalName);
        if(!useCaseDetails.getString("platform_ai_usecase_scope").equals(scope)){
            Long useCaseId = useCaseDetails.getLong("platform_ai_usecase_id");

            JSONObject inputData = new JSONObject().put("scope", scope);

            APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("platform_ai_usecase", useCaseId, null, inputData, userId, false, false, false, false, null, false, false);
            if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
                throw new Exception("Exception while updating the scope in Platform AI usecase");
            }
        }
    }

    /**
     * Only default bot buttons are examined. A button is updated when its PROPERTIES JSON has
     * other.platformai_scope equal to the use case's internal name, and it gets the new scope as
     * usertype. Empty or blank PROPERTIES values are skipped before parsing. The update results
     * are not checked here.
     */
    public static void updateButtonScope(String internalName, String scope, Long userId) throws Exception {
        DataObject dobj = ZiaBotUtil.getButtonDO().getDataObject("ZiaBot_ButtonDetails", new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "IS_DEFAULT"), true, 0));
        Iterator rows = dobj.getRows("ZiaBot_ButtonDetails");
        while(rows.hasNext()){
            Row row = (Row) rows.next();
            String properties = (String) row.get("PROPERTIES");
            if (properties != null && !properties.trim().isEmpty()) {
                JSONObject propertiesObj = new JSONObject(properties);
                if (propertiesObj.has("other")) {
                    JSONObject otherProperties = propertiesObj.getJSONObject("other");
                    if (otherProperties.has("platformai_scope")
                            && otherProperties.getString("platformai_scope").equals(internalName)) {
                        JSONObject inputData = new JSONObject().put("usertype", scope);
                        SDPAPIUtil.invokeUpdateAPI("zia_bot_button", row.getLong("ID"), null, inputData, userId, false, false, false, false, null, false, false);
                    }
                }
            }
        }
    }

    /**
     * Lists all use cases through the API, keeps those whose cached vendor equals aiVendorID, and
     * clears their vendor in one vendor update call. It returns early when none match.
     */
    public static void removeAIVendorInUsecases(Long aiVendorID, Long userId) throws Exception {
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("platform_ai_usecase", null, null, userId, false, false);
        if(apiRequest.er.getFinalStatus() == MessageType.SUCCESS){

            JSONObject[] usecases = (JSONObject[]) apiRequest.er.getData();

            if (usecases.length > 0) {
                JSONArray inputDatas = new JSONArray();
                JSONObject useCaseDetails = getAIUseCaseDetails();
                for (int i = 0; i < usecases.length; i++) {
                    JSONObject usecase = usecases[i];

                    // Only use cases pointing at aiVendorID lose their vendor.
                    JSONObject useCaseDetail = useCaseDetails.optJSONObject(usecase.getString("name"));
                    // optLong returns a primitive, so this != compares numeric values against the
                    // unboxed aiVendorID; a use case with no vendor gets -1 and is skipped.
                    if (useCaseDetail == null || useCaseDetail.optLong("platform_ai_vendor_id", -1L) != aiVendorID) {
                        continue;
                    }
                    JSONObject inputData = new JSONObject()
                            .put("id", usecase.getLong("id"))
                            .put("vendor_id", JSONObject.NULL);

                    String internalName = usecase.getString("name");
                    // Every cleared use case except the two prediction ones also has its scope
                    // reset to "All"; the prediction use cases keep their current scope.
                    if (!internalName.equals("approval_prediction") && !internalName.equals("reopen_prediction")) {
                        inputData.put("scope", "All");
                    }

                    inputDatas.put(inputData);
                }

                if (inputDatas.length() == 0) {
                    return;
                }
                JSONObject inputDataObject = new JSONObject().put("platform_ai_usecases", inputDatas);
                apiRequest = SDPAPIUtil.invokeUpdateAPI("platform_ai_vendor", aiVendorID, null, inputDataObject, userId, false, false, false, false, null, false, false);
                if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
                    throw new Exception("Exception while removing the vendor for the usecase");
                }
            }
        }
    }

    /**
     * Throws only when the update API reports FAILED.
     */
    public static void enableAIVendor(Long vendorId, Long userId) throws Exception{
        JSONObject inputData = new JSONObject().put("is_enabled", true);
        APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("platform_ai_vendor", vendorId, null, inputData, userId, false, false, false, false, null, false, false);
        if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
            throw new Exception("Exception while enabling the Platform AI Vendor");
        }
    }

    /**
     * Maps UI categories to lower-cased connector endpoint names, for example "generate" to the
     * SHORTNOTE endpoint. Any other category falls back to the chat endpoint.
     */
    public static String getEndPoint(String category){
        switch (category) {
            case "rephrase":
                return PlatformAIConstants.Endpoint.REPHRASE.toString().toLowerCase();
            case "grammar":
                return PlatformAIConstants.Endpoint.GRAMMAR.toString().toLowerCase();
            case "generate":
                return PlatformAIConstants.Endpoint.SHORTNOTE.toString().toLowerCase();
            case "reply":
                return PlatformAIConstants.Endpoint.EMAIL_REPLY.toString().toLowerCase();
        }

        return PlatformAIConstants.Endpoint.CHAT.toString().toLowerCase();
    }

    /**
     * Resolves the use case's vendor through both caches. The vendor name "Chat GPT" yields "gpt"
     * and every other name yields "platform_ai"; a use case without a vendor throws.
     */
    private static String getVendorSuffixNameForHistory(String useCaseName) throws Exception {
        String vendorName = PlatformAIUtil.getAIVendor(PlatformAIUtil.getAIUseCaseDetails(useCaseName).getLong("platform_ai_vendor_id")).getString("name");
        switch (vendorName) {
            case "Chat GPT":
                return "gpt";
            default:
                return "platform_ai";
        }
    }

    /**
     * Joins the prefix and the vendor suffix: a Zia fallback on a "Chat GPT" vendor gives
     * "zia_fallback_gpt", and a direct call to another vendor gives "platform_ai_platform_ai".
     */
    public static String getModeNameForHistory(String useCaseName, boolean isZiaFallback) throws Exception {
        String vendorSuffix = PlatformAIUtil.getVendorSuffixNameForHistory(useCaseName);
        String historyPrefix = isZiaFallback ? "zia_fallback" : "platform_ai";
        return historyPrefix + "_" + vendorSuffix;
    }

}
