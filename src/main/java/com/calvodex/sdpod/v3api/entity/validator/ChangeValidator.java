/*
 * Validates changes and their sub-entities against the change template. validate resolves the
 * template from the change itself or, for sub-entities, from the parent change. It rejects fields
 * the template does not allow, directly or through an allowed field group, and on add refuses
 * fields of workflow stages that do not take part. It then runs the validator of each stage the
 * user gave. doFieldValidation runs every stage validator's field checks and normalises empty
 * udf_pick values before the base checks. checkAndFillRefEntityIDs runs the common reference
 * preprocessing and keeps assets away from the base resolution when a change is being copied.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.validator.CMBaseValidator;
import com.calvodex.servicedesk.changes.validator.CMCommonValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class ChangeValidator extends DefaultEntityValidator{
    /**
     * Stage validators keyed by stage name are fetched once per validator instance. A stage with
     * no entry falls back to CMCommonValidator in validate.
     */
    private final HashMap<String,CMBaseValidator> stageValidatorMap = ChangeODAPIUtil.getInstance().getStageValidators();
    private static final Logger LOGGER = Logger.getLogger(ChangeValidator.class.getName());
    private static AccessTheChange cmAcc;

    static {
        // The instance is obtained once when the class loads. A failure is only logged, so loading
        // continues with cmAcc left null.
        try {
            cmAcc = AccessTheChange.getInstance();
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils {0}", new Object[]{ex.getMessage()});
        }
    }

    public ChangeValidator(Entity entity) throws Exception{
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // A request marked to skip basic validation passes straight away, and the base validation
        // is not run either.
        if (apiRequest.requestPolicy.skipBasicValidation) return true;
        Boolean isValidated = super.validate(diff, currentBean, apiRequest);
        if (!isValidated) return false;
        // Template checks run on ADD, or on UPDATE with at least one changed field. An update with
        // an empty diff returns the base result.
        if (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && diff.size() > 0)) {
            ChangeODAPIUtil chgODUtil = ChangeODAPIUtil.getInstance();
            Long templateId = null;
            String entityName = apiRequest.entity.getName();
            // For sub-entities, a sub-request is accepted without template checks. Otherwise the
            // template id is taken from the parent change.
            if (!entityName.equals("change")) {
                if(apiRequest.isSubRequest()){
                    return true;
                }
                JSONObject changeJson = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
                templateId = changeJson.optJSONObject("template").getLong("id");
            } else {
                templateId = (currentBean.optJSONObject("template")).optLong("id");
            }
            HashMap templateProperties = ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateId);
            validateFields(diff, currentBean, apiRequest, templateProperties);
            // The stages the user gave are read from the request's transient values. Checking
            // stops at the first stage validator that returns false, and that false becomes the
            // result.
            ArrayList stageList = (ArrayList) apiRequest.getTransientValue("USER_GIVEN_STAGES");
            if (stageList != null) {
                Iterator stageListItr = stageList.iterator();
                while (stageListItr.hasNext()) {
                    String stageName = (String) stageListItr.next();
                    CMBaseValidator stageInstance = stageValidatorMap.getOrDefault(stageName, CMCommonValidator.getInstance());
                    isValidated = stageInstance.validateUserGivenData(diff, currentBean, apiRequest);
                    if (!isValidated) break;
                }
            }
        }
        return isValidated;
    }

    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        // The stage validator map is fetched again here, so every stage's field validation runs on
        // each call, not only the stages the user gave.
        HashMap<String,CMBaseValidator> stageValidatorMap = ChangeODAPIUtil.getInstance().getStageValidators();
        Set diffSet = null;
        if(diff != null) {
            Iterator validatorItr = stageValidatorMap.keySet().iterator();
            while(validatorItr.hasNext()) {
                String stageName = (String) validatorItr.next();
                CMBaseValidator validatorInstance = stageValidatorMap.get(stageName);
                validatorInstance.doFieldsValidation(diff, apiRequest, currentBean);
            }
            //Drop udf_pick entries whose new value is empty
            diffSet = diff.keySet().stream().filter(s -> s.startsWith("udf_pick")).collect(Collectors.toSet());
            if(!diffSet.isEmpty()) {
                validateAndRemoveUDfPickFromDiff(diff, diffSet);
            }
        }
        JSONObject udfFieldsObj = null;
        if(currentBean!=null){
            if(!currentBean.isNull("udf_fields")){
                udfFieldsObj = currentBean.getJSONObject("udf_fields");
            }
        }
        if(udfFieldsObj != null){
            // In the bean's udf_fields, an empty udf_pick value is replaced with JSONObject.NULL,
            // which turns "" into an explicit null before the base validation.
            diffSet = udfFieldsObj.keySet().stream().filter(s -> s.startsWith("udf_pick")).collect(Collectors.toSet());
            if(!diffSet.isEmpty()) {
                modifyUDfPickFromCurrentBean(udfFieldsObj,diffSet);
            }
        }
        return super.doFieldValidation(diff, apiRequest, currentBean);
    }

    private void modifyUDfPickFromCurrentBean(JSONObject diff, Set diffSet) throws Exception {
        Iterator itr = diffSet.iterator();
        while(itr.hasNext()) {
            String pickField = (String) itr.next();
            if(diff.get(pickField).equals("")) {
                diff.put(pickField,JSONObject.NULL);
            }
        }
    }

    private void validateAndRemoveUDfPickFromDiff(Map<String, FieldDiff> diff, Set diffSet) throws Exception {
        Iterator itr = diffSet.iterator();
        while (itr.hasNext()) {
            Object field = itr.next();
            // Only entries whose new value equals "" are removed. Any other value, including null,
            // stays in the diff.
            if(diff.get(field).getNewValue().equals("")) {
                diff.remove(field);
            }
        }
    }

    private void validateFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws Exception {
        // The template's FIELDS set is the allow-list for userFields. On update only the changed
        // keys count, and on add every key of the bean counts. Sub-entities are checked by the
        // single field they map to, "roles" or "downtimes".
        Set fieldsList = (Set) templateProperties.get("FIELDS");
        Set rolesList = (Set) templateProperties.get("ROLES");
        String entityName = apiRequest.entity.getName();
        Set userFields = new HashSet();
        if (entityName.equals("change")) {
            if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
                userFields.addAll(diff.keySet());
            }else {
                userFields.addAll(currentBean.keySet());
            }
            userFields.remove("images");
        } else if (entityName.equals("change_to_change_role")) {
            userFields.add("roles");
        } else if (entityName.equals("downtime")) {
            userFields.add("downtimes");
        }
        // udf_fields is replaced by its own keys, so each custom field is checked against the
        // template on its own.
        if(userFields.contains("udf_fields")) {
            JSONObject udfValue = currentBean.optJSONObject("udf_fields");
            userFields.remove("udf_fields");
            userFields.addAll(udfValue.keySet());
        }
        if (entityName.equals("change") && apiRequest.operation.equals(EntityOperation.ADD)) {
            // On add, with workflow-driven stages enabled, a field of a non-"common" stage that is
            // not taking part fails with 4002, naming the first such field found. The release
            // scheduling fields are exempt for the "Release" stage.
            if (!userFields.isEmpty() && ChangeWorkflowUtil.getInstance().isWFDrivenStageEnabled(currentBean)) {
                HashMap stageMap = ((HashMap) templateProperties.get("STAGE_DEFINITION"));
                HashMap stageWiseList = ((HashMap) templateProperties.get("STAGE_WISE_FIELDS"));
                for (Object key : stageMap.keySet()){
                    String stageName = (String) key;
                    if (!(stageName.equals("common"))) {
                        ArrayList stageF = (ArrayList) stageWiseList.get(stageName);
                        ArrayList stageFields = new ArrayList(stageF);
                        if(stageName.equals("Release")){
                            stageFields.removeAll(Arrays.asList("release_scheduled_start", "release_scheduled_end"));
                        }
                        if (Collections.disjoint(stageFields, userFields) || ChangeWorkflowUtil.getInstance().isStageParticipating(null, stageName, currentBean)) {
                            continue;
                        }
                        String errorField = null;
                        for (Object element : stageFields) {
                            if (userFields.contains(element)) {
                                errorField = (String) element;
                                break;
                            }
                        }
                        throw new SDPAPIException(SDPAPIUtil.getI18NString("change.invalid.field.msg"),4002,errorField);
                    }
                }
            }
        }
        // Fields outside FIELDS are still allowed if their change field belongs to a group that
        // the template lists. With an MSP license, "account" is also allowed. Anything left over
        // fails with 4011 and lists those fields.
        if (!(fieldsList.containsAll(userFields))) {
            userFields.removeAll(fieldsList);
            Iterator remanin = userFields.iterator();
            Map<String, ArrayList<Field>> groupFields = EntityFields.getGroupFieldsWithGroupName(Entity.getByName("change"));
            while (remanin.hasNext()) {
                String s = (String) remanin.next();
                Field changeField = EntityFields.getFieldByName(Entity.getByName("change"), s);
                if (changeField != null) {
                    String groupName = changeField.getGroup();
                    ArrayList grList = (ArrayList) groupFields.get(groupName);
                    if (grList == null || ! grList.contains(changeField) || ! fieldsList.contains(groupName)) continue;
                    remanin.remove();
                }
            }
            if (ServiceDeskUtil.isMSPLicense()) {
                userFields.remove("account");
            }
            if (userFields.size() > 0) {
                throw new SDPAPIException(4011, "Fields not in template"+userFields);
            }
        }
    }

    /**
     * This override is deliberately empty, so the base class fills no default values for
     * user-defined fields on changes.
     */
    @Override
    public void fillUdfDefaultValues(EntityBeanObject bean) {

    }

    @Override
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        CMCommonValidator.getInstance().preProcessBeanForRefEntityID(oldBean, newBean, apiRequest);
        // When a change is being copied, assets are removed before the base reference-id
        // resolution and put back afterwards, so the base step never processes them.
        Object assets = apiRequest.getTransientValue("COPY_CHANGE") != null ? newBean.remove("assets") : null;
        super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
        if (assets != null) {
            newBean.put("assets",assets);
        }
    }
}
