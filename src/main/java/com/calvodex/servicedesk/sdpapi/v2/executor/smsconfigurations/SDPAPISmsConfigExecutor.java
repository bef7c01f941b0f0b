/*
 * Handles the SMS configuration API module, which either sends SMS by mail or routes it through an
 * integration gateway service. performOperation passes the inherited form to smsConfigHandler,
 * which branches on the operation name. For add and update it blocks demo builds and non-admins,
 * then reads the "sms_configurations" object. In mail mode it records mail mode; otherwise it
 * carries a stored credential into the new actions, checks the send_sms URL, replaces the old
 * gateway service and records the new send_sms action. GET_ALL reads the stored settings back, and
 * deleteExistingSmsService removes the current gateway service.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.smsconfigurations;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.setup.SSConstants;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.SmsConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class that handles the operations to store the SMS Configuration details in SDPOD (such as Service, Action, Payload, Header, Authentication details).
 */
public class SDPAPISmsConfigExecutor extends SDPAPIV2ModuleExecutor {

    private static Logger logger = java.util.logging.Logger.getLogger(com.calvodex.servicedesk.sdpapi.v2.executor.smsconfigurations.SDPAPISmsConfigExecutor.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance();
    IntegrationUtil integUtil = null;

    /*** SDPAPISmsConfigExecutor Class Constructor
     * @param form SDPAPIForm*/
    public SDPAPISmsConfigExecutor(SDPAPIForm form) {
        super(form);
    }

    /**
     * Delegates all work to smsConfigHandler and returns null, so every result reaches the caller
     * through the outputs and operation statuses added to apiForm.
     */
    @Override
    public Object performOperation() throws SDPAPIException, Exception {

        smsConfigHandler(apiForm);
        return null;
    }

    /**
     * Builds a new empty array on each call, so this module has no default fields.
     */
    public String[] getDefaultFields(){
        String[] defaultFields = new String[]{};
        return defaultFields;
    }

    /**
     * Results go into apiForm as output and status entries rather than a return value; failures
     * inside the admin branches come back as thrown service-desk exceptions.
     */
    public void smsConfigHandler(SDPAPIForm apiForm) throws Exception {

        // Holds the localized module name, which is the parameter of the "api.saved.success" and
        // "api.fetched.success" messages.
        List paramlist = new ArrayList();
        Long userid=apiForm.getTechnicianID();
        SDResourceBundle bnd = new SDResourceBundle(userid);
        paramlist.add(bnd.getString("admin.sms_config"));
        logger.log(Level.FINE, "Inside smsConfigHandler function of SDPAPISmsConfigExecutor ");

        // Operation names are compared exactly and case-sensitively; an operation other than
        // "add", "update" or "GET_ALL" leaves no output and no status.
        if ("add".equals(apiForm.getOperationName()) || "update".equals(apiForm.getOperationName())){

            // Demo builds reject writes before the admin check and before any stored data is read.
            if(SDDataManager.getInstance().isDemoBuild()){
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", SSConstants.INVALID_DATA.toString(), new Object[]{"sdp.setup.orgdef.demoonline.jserror"}));
                return;
            }

            // A non-admin gets an error status rather than an exception.
            if (HdServiceDeskUtil.getInstance().isSDAdmin()) {
                try {

                    JSONObject inputJson = this.apiForm.getAPIInputData();
                    // The stored settings supply the current send_sms action id, whose full
                    // details hold the credential that may be carried forward below.
                    HashMap existingSmsDetails = SmsConfigUtil.getInstance().checkSmsConfigDetails();
                    Long existingActionId = (Long)existingSmsDetails.get("actionId");
                    JSONObject existingAction = null;
                    // Both null and 0 mean no gateway action is stored, so existingAction stays
                    // null and no credential is reused.
                    if(existingActionId != null && existingActionId !=0){
                        existingAction = IntegrationUtil.getInstance().getFullActionDetails(existingActionId);
                    }
                    // A missing "sms_configurations" key throws here, and the outer catch reports
                    // it as a server error.
                    JSONObject sms_configs = inputJson.getJSONObject("sms_configurations");
                    String unicode_type = null;

                    // The previous gateway service is removed in either branch, so saving in
                    // mail mode also drops it.
                    if (sms_configs.optBoolean("sms_mail")) {
                        deleteExistingSmsService();
                        // Mail mode is stored with no action id and no unicode type.
                        SmsConfigUtil.getInstance().updateSmsConfigDetails(true, null, null);
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.saved.success", paramlist));
                    } else {

                        // unicode_type stays null when the key is absent or holds JSON null, and
                        // null is what gets stored.
                        if(sms_configs.has("unicode_type") && !sms_configs.isNull("unicode_type")) {
                            unicode_type = sms_configs.getString("unicode_type");
                        }

                        // A missing "integrations" key throws rather than reaching the type-check
                        // error below.
                        if(sms_configs.get("integrations") instanceof JSONObject ) {
                            JSONObject service = sms_configs.getJSONObject("integrations");
                            // "actions" may arrive as a JSON string or an array; optString yields
                            // its JSON text in both cases, and the parsed array replaces it. An
                            // absent key gives an empty string, which the JSONArray parser
                            // rejects.
                            service.put("actions", new JSONArray(service.optString("actions")));
                            JSONArray actions = service.getJSONArray("actions");
                            String existingPassword = null;
                            // Reads the credential from the stored action in the place each
                            // service keeps it: BulkSMS in url_params, the Clickatell variants in
                            // the Authorization header, and every other service in auth_details.
                            if(existingAction != null){
                                JSONObject reqConfig = existingAction.optJSONObject("request_configs");
                                if(reqConfig != null){
                                    String serviceName = service.getString("name");
                                    if(serviceName.equalsIgnoreCase("BulkSMS")){
                                        JSONObject urlParams = reqConfig.optJSONObject("url_params");
                                        if( urlParams != null && urlParams.has("password") ){
                                            existingPassword = urlParams.getString("password");
                                        }
                                    }else if(serviceName.equalsIgnoreCase("Clickatell") || serviceName.equalsIgnoreCase("Clickatell_Platform") ){
                                        JSONObject headers = reqConfig.optJSONObject("request_headers");
                                        if( headers != null && headers.has("Authorization") ){
                                            String auth = headers.getString("Authorization");
                                            if(auth.startsWith("Bearer ")){
                                                // Drops the 7-character "Bearer " prefix, so a
                                                // header of "Bearer abc" yields "abc".
                                                existingPassword = auth.substring(7);
                                            }
                                        }
                                    }else{
                                        JSONObject authDetails = reqConfig.optJSONObject("auth_details");
                                        if( authDetails != null && authDetails.has("password") ){
                                            existingPassword = authDetails.getString("password");
                                        }
                                    }
                                    // Writes the stored credential only into send_sms and "Get
                                    // Available credits" actions that sent the field as null, or
                                    // an empty Authorization header. A client can therefore omit
                                    // the secret on update and keep the saved one. A value it does
                                    // send is left as is.
                                    if(existingPassword != null){
                                        for( int i=0;i<actions.length();i++ ){
                                            JSONObject action = actions.getJSONObject(i);
                                            String actionName = action.getString("name");
                                            if(actionName.equalsIgnoreCase("send_sms") || actionName.equalsIgnoreCase("Get Available credits")){
                                                // Unlike the lookup above, these getJSONObject calls
                                                // throw when the nested object is missing from an
                                                // incoming action.
                                                JSONObject requestConfigs = action.getJSONObject("request_configs");
                                                if(serviceName.equalsIgnoreCase("BulkSMS")){
                                                    JSONObject urlParams = requestConfigs.getJSONObject("url_params");
                                                    if( urlParams.has("password") && urlParams.isNull("password")){
                                                        urlParams.put("password", existingPassword);
                                                    }
                                                }else if(serviceName.equalsIgnoreCase("Clickatell") || serviceName.equalsIgnoreCase("Clickatell_Platform") ){
                                                    JSONObject headers = requestConfigs.getJSONObject("request_headers");
                                                    if( headers.has("Authorization") && headers.optString("Authorization").equals("")){
                                                        headers.put("Authorization", "Bearer "+existingPassword);
                                                    }
                                                }else{
                                                    JSONObject authDetails = requestConfigs.getJSONObject("auth_details");
                                                    if( authDetails.has("password") && authDetails.isNull("password")){
                                                        authDetails.put("password", existingPassword);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Stops at the first action named send_sms: it validates, replaces and
                            // saves, then returns. If no action has that name, the loop ends with
                            // nothing deleted or saved and no status set.
                            for( int i=0;i<actions.length();i++ ){
                                try{
                                    // Any failure inside this try, including a missing name, is
                                    // wrapped with error code 18009 unless it is the URL rejection
                                    // below.
                                    if((actions.getJSONObject(i).getString("name")).equalsIgnoreCase("send_sms")){
                                        String url=actions.getJSONObject(i).getJSONObject("request_configs").getJSONObject("request_params").getString("url");
                                        try
                                        {
                                            // The URL check runs before the old service is
                                            // deleted, so a rejected URL leaves the previous
                                            // configuration in place.
                                            CommonUtil.getInstance().checkIPBasedURL(url);
                                        }
                                        catch(Exception ex)
                                        {
                                            // Any failure of the URL check becomes this exception,
                                            // which the catch below tags with 18008 so that the
                                            // outer catch reports "api.common.invalid_url".
                                            throw  new com.calvodex.sdpod.v3api.SDPAPIException("api.common.invalid_url",4001);
                                        }
                                        // The old service is deleted while the stored settings
                                        // still point to its action id, and before the new service
                                        // is saved under its name.
                                        deleteExistingSmsService();
                                        IntegrationUtil.getInstance().saveServiceDetails(service, null);

                                        // The new service's id is found by name after saving, and
                                        // its send_sms action id is stored with the unicode type
                                        // as the active gateway.
                                        Long serviceId = IntegrationUtil.getInstance().getServiceID((service.getString("name")));
                                        SmsConfigUtil.getInstance().updateSmsConfigDetails(false, IntegrationUtil.getInstance().getActionID("send_sms", serviceId),unicode_type);
                                        // For Site24x7, runs the saved getRefreshToken action and
                                        // copies the returned refresh token into the
                                        // getAccessToken action's url_params. If the response
                                        // lacks data.refresh_token, this step is skipped without
                                        // an error.
                                        if(service.getString("name").equalsIgnoreCase("Site24x7")){
                                            Long getRefreshToken = IntegrationUtil.getInstance().getActionID("getRefreshToken", serviceId);
                                            JSONObject response =IntegrationUtil.getInstance().executeAction(getRefreshToken, null, null, null, ServiceDeskUtil.getInstance().getUserId());
                                            if(response.has("data") && response.getJSONObject("data").has("refresh_token")){
                                                String refreshToken = response.getJSONObject("data").getString("refresh_token");
                                                Long getAccessTokenID = IntegrationUtil.getInstance().getActionID("getAccessToken", serviceId);
                                                JSONObject actionDetails = IntegrationUtil.getInstance().getFullActionDetails(getAccessTokenID);
                                                JSONObject getAccessToken = actionDetails.getJSONObject("request_configs");
                                                JSONObject urlParams = getAccessToken.getJSONObject("url_params");
                                                urlParams.put("refresh_token", refreshToken);
                                                getAccessToken.put("url_params", urlParams);
                                                // Marks the refresh token, client id and client
                                                // secret URL parameters as values to be encrypted
                                                // when the request config is saved.
                                                getAccessToken.put("encrypt_me", new JSONArray().put("url_params.refresh_token").put("url_params.client_id").put("url_params.client_secret"));
                                                // Removes the other request sections, so the request
                                                // config saved back to getAccessToken carries its
                                                // url_params and encrypt_me list without them.
                                                getAccessToken.remove("request_headers");
                                                getAccessToken.remove("request_payload");
                                                getAccessToken.remove("request_fields");
                                                getAccessToken.remove("request_params");
                                                getAccessToken.remove("response_format");
                                                IntegrationUtil.getInstance().saveServiceActionReqConfigDetails(getAccessTokenID, getAccessToken);
                                            }
                                        }
                                        JSONObject output_json = new JSONObject();
                                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SMS Settings", "SMS Configurations has been saved successfully ", "", 2, 1);
                                        // The response echoes the input configuration, with
                                        // sms_mail forced to false and integrations replaced by
                                        // the service data read back from storage.
                                        sms_configs.put("sms_mail", false);
                                        sms_configs.put("integrations", IntegrationUtil.getInstance().getFullServiceData(serviceId, Boolean.TRUE));
                                        output_json.put("sms_configurations", sms_configs);
                                        apiForm.addOutput(output_json);
                                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.saved.success", paramlist));
                                        return;
                                    }
                                }catch (Exception e){
                                    // Splits failures into 18008 for the URL rejection and 18009
                                    // for everything else; only 18008 is told apart by the outer
                                    // catch.
                                    if(e instanceof com.calvodex.sdpod.v3api.SDPAPIException){
                                        ServiceDeskException sde = new ServiceDeskException("Exception while trying to save SMS Configurations", e);
                                        sde.setErrorCode(18008);
                                        throw sde;
                                    }else {
                                        ServiceDeskException sde = new ServiceDeskException("Exception while trying to save SMS Configurations", e);
                                        sde.setErrorCode(18009);
                                        throw sde;
                                    }
                                }
                            }
                        }else{
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "admin.sms_conf.service.typecheck.error"));
                        }
                    }
                } catch (Exception e) {
                    // 18008 marks a rejected send_sms URL
                    if(e instanceof ServiceDeskException && ((ServiceDeskException)e).getErrorCode() == 18008)
                        throw messageUtil.constructSDException("api.common.invalid_url");
                    else {
                        throw messageUtil.constructSDException("sdp.api.change.server.error");
                    }
                }
            } else {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
            }
        }else if ("GET_ALL".equals(apiForm.getOperationName())) {
            logger.log(Level.FINE, "Inside get all smsconfigurations");
            // Clears list info, since this module returns a single configuration object rather
            // than a list.
            apiForm.setListInfoJson(null);
            if (HdServiceDeskUtil.getInstance().isSDAdmin()) {
                try {

                    HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
                    JSONObject output_json = new JSONObject();
                    JSONObject sms_configs = new JSONObject();
                    // A configured gateway returns sms_mail false with the stored unicode type and
                    // the full service data; otherwise only sms_mail true is returned.
                    if (SmsConfigUtil.getInstance().isSMSGatewayConfigured()) {
                        try {

                            // The stored action id is converted through its string form to a Long,
                            // and the owning service is found from that action id rather than from
                            // a name.
                            Long serviceId = IntegrationUtil.getInstance().getServiceID(new Long(hmp.get("actionId").toString()));
                            sms_configs.put("sms_mail", false);
                            sms_configs.put("unicode_type",hmp.get("unicode_type") );
                            sms_configs.put("integrations", IntegrationUtil.getInstance().getFullServiceData(serviceId, Boolean.TRUE));
                            output_json.put("sms_configurations", sms_configs);
                            apiForm.addOutput(output_json);
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.fetched.success", paramlist));

                        } catch (Exception e) {
                            throw messageUtil.constructSDException("sdp.api.operation.error");
                        }
                    } else {
                        sms_configs.put("sms_mail", true);
                        output_json.put("sms_configurations", sms_configs);
                        apiForm.addOutput(output_json);
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.fetched.success", paramlist));
                    }
                } catch (Exception e) {

                    throw messageUtil.constructSDException("sdp.api.change.server.error");
                }
            } else {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
            }
        }

    }

    /**
     * Declares the types of the three attributes accepted inside "sms_configurations";
     * integrations is an object whose "actions" the handler parses separately.
     */
    @Override
    public Map getFieldTypeMap() throws Exception {

        Map attributeToType = new HashMap();
        attributeToType.put("sms_mail", "Boolean");
        attributeToType.put("integrations", SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put("unicode_type", "String");

        return attributeToType;
    }

    /**
     * Matches the key the handler reads from input and writes to output.
     */
    public String getSingularModuleName() throws Exception {
        return "sms_configurations";
    }

    @Override
    public List getMandatoryInputFields() throws Exception {

        List mandatoryFields = new ArrayList();
        // sms_mail is required only for "add". An update without it reads as false through
        // optBoolean and takes the gateway branch.
        if(this.apiForm.getOperationName().equals("add")) {

            mandatoryFields.add("sms_mail");
        }
        return mandatoryFields;
    }

    /**
     * Deletes the gateway service only when the stored settings show gateway mode, meaning smsMail
     * is "false", and hold an action id. In mail mode, with no action id, or when the action has
     * no service, it does nothing.
     */
    private void deleteExistingSmsService() throws Exception {
        HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
        if ((hmp.containsKey("smsMail")) && ("false".equals(hmp.get("smsMail").toString())) && (hmp.get("actionId") != null)) {
            // Both values are read through toString, so the check and the Long parse work whatever
            // object type the settings map holds.
            Long existingServiceID = IntegrationUtil.getInstance().getServiceID(new Long(hmp.get("actionId").toString()));
            if(existingServiceID != null){
                IntegrationUtil.getInstance().deleteService(existingServiceID);
            }
        }
    }

}
