/*
 * Checks bot commands after the base entity checks. A command tied to a service_id must belong to
 * the "msTeams" integration, stay within the command limit on add, carry an acceptable
 * configuration or global custom function, and have a name without an apostrophe. A command with
 * no service_id must, when added or renamed, not reuse a command name already listed for the
 * requesting user.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.utils.SDPBotUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BotCommandValidator extends DefaultEntityValidator{
    public BotCommandValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // The base validation runs first, and a false result is passed on at once without running
        // any of the bot-specific checks.
        boolean flag = super.validate(diff, currentBean, apiRequest);
        if (!flag) return false;
        if (currentBean.has("service_id") && currentBean.get("service_id") != JSONObject.NULL) {
            Long serviceID = currentBean.getLong("service_id");

            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
            if (!"msTeams".equals(serviceName)) throw new SDPAPIException(4001, "service_id");

            String operation = apiRequest.operation.name();
            HashMap<String, JSONObject> botCommands = SDPBotUtil.getInstance().getBotCommands(serviceID);

            // On ADD the request fails with 4018 once the service already has more than 100
            // commands. For example, 101 existing commands reject the add, while 100 still allow
            // it.
            if (operation.equals("ADD") && botCommands.size() > 100) {
                throw new SDPAPIException(4018);
            }

            // This is the field named by the catch-all handler below. It changes to
            // "custom_function" once a custom function is found, so errors from parsing or looking
            // up that function are reported against it.
            String verifyField = "configuration";

            try {
                // The configuration is checked on every non-UPDATE operation. On UPDATE it is
                // checked only when internal_name contains "_custom", so other updates skip these
                // configuration rules.
                if(currentBean.has("configuration") && (!operation.equals("UPDATE") || currentBean.getString("internal_name").contains("_custom"))) {
                    JSONObject configuration = currentBean.optJSONObject("configuration");
                    if (configuration.has("custom_function")) {

                        verifyField = "custom_function";

                        JSONObject customFunction = configuration.getJSONObject("custom_function");
                        // The id is stored as a string and parsed to a long. A value that is not
                        // numeric reaches the generic catch and becomes 4001 on custom_function.
                        JSONObject customFunctionDetailsObj = CustomFunctionUtil.getCustomFunctionByID(Long.parseLong(customFunction.getString("id")));

                        // The referenced function must be of type "global", and the name sent must
                        // equal its stored name exactly.
                        if (!customFunctionDetailsObj.getString("function_type").equals("global") || !customFunctionDetailsObj.getString("name").equals(customFunction.getString("name"))) {
                            throw new SDPAPIException(4001 ,"custom_function");
                        }
                    }
                    else {
                        // A client request that has a configuration but no custom function is
                        // refused on ADD, and on UPDATE of a "_custom" command.
                        if((apiRequest.requestPolicy.fromClient && operation.equals("ADD")) ||
                                (apiRequest.requestPolicy.fromClient && operation.equals("UPDATE") && currentBean.getString("internal_name").contains("_custom"))) {
                            throw new SDPAPIException(4001 ,verifyField);
                        }
                    }
                }
                else {
                    // A client ADD with no configuration at all fails with 4012 on
                    // "configuration".
                    if(apiRequest.requestPolicy.fromClient && operation.equals("ADD")) {
                        throw new SDPAPIException(4012 ,verifyField);
                    }
                }
            }
            catch (SDPAPIException sdpapiException) {
                throw sdpapiException;
            }
            catch (Exception ex) {
                throw new SDPAPIException(4001, verifyField);
            }

            if (currentBean.getString("name").contains("'")) {
                throw new SDPAPIException(4001, "name");
            }
        } else if(apiRequest.operation.equals(EntityOperation.UPDATE) && diff.containsKey("name") || apiRequest.operation.equals(EntityOperation.ADD)) {
            String commandName = currentBean.getString("name");

            JSONArray jsonArray = SDPBotUtil.getInstance().getBotCommandsArray(null, apiRequest.userId);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject botCommand = jsonArray.getJSONObject(i);
                if(botCommand.get("command").equals(commandName)) {
                    throw new SDPAPIException(4008, "name");
                }
            }
        }
        return true;
    }
}
