/*
 * Builds the settings JSON for the GET_ALL operation and writes it, with a success status, to the
 * API form's output; any other operation name gets an error status instead. performOperation first
 * works out the target module. It reads list_info search fields from the raw input, then lets the
 * form's own list info override that value. The module decides the base object: the request
 * configuration (gated by role), or the request template UDF payload, which returns early.
 * Approval, chat, security, FAFR and change-module settings are then added to the base.
 * isValidationNeeded turns validation off only for GET_ALL.
 */
package com.calvodex.servicedesk.sdpapi.v3.executor.admin;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v3.util.admin.ConfigurationsUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.MobileAppConfigUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationsExecutor extends SDPAPIV2ModuleExecutor {

    /**
     * Static and shared by all instances; performOperation reassigns it on every call before any
     * status message is built.
     */
    private static MessageUtil messageUtil = null;
    public static final String REQUEST = "request";
    public static final String MODULE  = "module";
	private static Logger logger = Logger.getLogger(ConfigurationsExecutor.class.getName());

    public ConfigurationsExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    @Override
    public Object performOperation() throws SDPAPIException, Exception {
        String operationName = apiForm.getOperationName();
        messageUtil = MessageUtil.getInstance();
        apiForm.setListInfoRequired(false);
        JSONObject inputJson = apiForm.getAPIInputData();
        Iterator configIterator = null;
        JSONObject configurationsJson;
        Long userId = apiForm.getTechnicianID();
        String userType = ServiceDeskUtil.getInstance().getUserType(userId);
        // The match ignores case, so "get_all" is served here even though isValidationNeeded
        // treats it as another operation.
        if ("GET_ALL".equalsIgnoreCase(operationName)) {
            // The form's input is replaced, but the local inputJson still points to the object
            // read earlier, so fields_required and list_info below come from that object.
            apiForm.setAPIInputData(WorkOrderAPIUtil.getInstance().defaultListInfo(inputJson));
            // Default when neither list info source names a module.
            String module = REQUEST; //No I18N
            configurationsJson = new JSONObject();
            JSONArray fieldsRequired = inputJson.optJSONArray("fields_required"); //No I18N
            if (inputJson.has("list_info")) { //No I18N
                JSONObject listInfo =  inputJson.getJSONObject("list_info"); //No I18N
                if(listInfo.has("search_fields")) { //No I18N
                    JSONObject searchFields = listInfo.getJSONObject("search_fields"); //No I18N
                    if (searchFields.has(MODULE)) {
                    module = searchFields.get(MODULE).toString(); // No I18N
                    }
                }
            }
            // This second lookup runs after the first, so the form's list info wins. For example,
            // raw input saying request_template_udf and form list info saying request ends with
            // request.
            JSONObject listInfo =  apiForm.getListInfoJson();
            if (!JSONObject.NULL.equals(listInfo) && listInfo.has("search_fields")) { //No I18N
                JSONObject searchFields = listInfo.getJSONObject("search_fields"); //No I18N
                if (searchFields.has(MODULE)) {
                    module = searchFields.get(MODULE).toString(); // No I18N
                }
            }
            // A request caller without any of the three roles keeps the empty object, as does any
            // module other than the two named here. The shared settings below are still added to
            // it.
            if (REQUEST.equalsIgnoreCase(module) && (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestMaintenances"))) { // No I18N
                    configurationsJson = ConfigurationsUtil.getInstance().getRequestConfigJson(fieldsRequired);
            }
            // Returns before the shared settings, so this response holds only the UDF
            // configuration.
            if ("request_template_udf".equalsIgnoreCase(module)) {//No I18N
                configurationsJson = ConfigurationsUtil.getInstance().getRequestUDFConfig();
                apiForm.addOutput(apiForm.getEntity(), configurationsJson);
                apiForm.addOperationStatus("0",
                        messageUtil.constructMSGForm("success",
                        "sdp.admin.api.operation.fetched")); //No I18N
                return null;
            }
            // Boolean.valueOf gives true only for the text "true" in any case; null or any other
            // value gives false.
            configurationsJson.put("enable_resolve_for_clarification_reply", Boolean.valueOf(ApprovalConfigUtil.getInstance().getApprovalConfigValue("Enable_Resolved","Approval_Clarification"))); //No I18N
            JSONObject chatObj = ChatUtil.getInstance().getChatConfigJsonForMobileApp(userId, userType);
            configurationsJson.put("chat", chatObj); //No I18N
            configurationsJson.put("security_props",  MobileAppConfigUtil.getSecurityPropsForMobileApp()); //No I18N
            // On MSP or SCP setups the FAFR flag is sent only when the mobile FAFR API feature is
            // on.
            if(!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.IS_FAFR_API_FOR_MOBILE_ENABLED){
                configurationsJson.put("ffr_mobile_enabled",  Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("ISFAFRENABLED","FAFR"))); //No I18N
            }
            if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){ //No I18N
                configurationsJson.put("is_change_module_accessible", AccessTheChange.getInstance().toAccessChangeModule());
            } else {
                configurationsJson.put("is_change_module_accessible", false);
            }
            apiForm.addOutput(apiForm.getEntity(), configurationsJson);
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.admin.api.operation.fetched")); // No I18N
        } else {
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","sdp.api.errormessage.invalid.operation")); // No I18N
        }
        return null;
    }

    @Override
    public String[] getDefaultFields() throws Exception {
        // No default fields, so nothing is added to the requested fields.
        return new String[]{};
    }

    @Override
    public Boolean isValidationNeeded() throws Exception {
        // Unlike performOperation, this check is case-sensitive, so only the exact "GET_ALL" skips
        // validation.
        if ("GET_ALL".equals(apiForm.getOperationName())) {
            return false;
        }
        return true;
    }

}
