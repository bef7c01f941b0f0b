/*
 * Validates task template associations before they are saved. For request_task_template, validate
 * resolves the parent request template and requires it to be active, and for a catalog template
 * the service catalog module must also be enabled. It then rewrites request_properties so the
 * system and UDF field lists hold only fields that template knows, each listed once.
 * doFieldValidation checks top-level adds against the task template's entity type and against
 * existing project rows, and it hands nested requests to the task_template validator. Both methods
 * end by calling the default validator.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskTemplateAssociationValidator extends DefaultEntityValidator {
	public TaskTemplateAssociationValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String,FieldDiff> diff,EntityBeanObject currentBean,APIRequest apiRequest) throws Exception {
		
		NavigationInfo navigationInfo=apiRequest.navigationInfo;
		if(entity.getName().equals("request_task_template")) {
			// Under a parent path the parent id is used; otherwise the id comes from the
			// request_template object in the body.
			Long requestTemplateId=navigationInfo==null? currentBean.getEntityBeanObject("request_template").getId() : navigationInfo.getParentId();
			// A missing id or an inactive template raises 4001 before any property is touched.
			if (requestTemplateId == null || !TemplateTaskReqUtils.getInstance().CheckActiveRequestTemplate(requestTemplateId)) {
				throw new SDPAPIException(4001);
			}
			if(ServiceCatalogUtil.getInstance().isCatalogTemplate(requestTemplateId) && !ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
				throw new SDPAPIException(7001); 
			}
			/*Properties*/ 
			validateRequestProperties(currentBean,requestTemplateId, currentBean.optJSONObject("request_properties"));
		}
		// The default validation runs after request_properties has been rewritten, so it sees the
		// filtered lists.
		return super.validate(diff,currentBean, apiRequest);
	}
	
	@Override
	public boolean doFieldValidation(Map<String,FieldDiff> diff,APIRequest apiRequest,EntityBeanObject currentBean) throws Exception {
		
		// Both conditions matter: an add under a parent path skips these checks and is validated
		// by the task_template validator below instead.
		if(apiRequest.operation.equals(EntityOperation.ADD) && apiRequest.navigationInfo==null) {	//top-level add
			// JSONObject.NULL.equals also returns true for the null that opt gives for a missing
			// key, so an absent task_template and an explicit null both raise 4012.
			if (JSONObject.NULL.equals(currentBean.opt("task_template")) ) {
				throw new SDPAPIException(4012, "task_template");
			}
			Long taskTemplateId=currentBean.getEntityBeanObject("task_template").getId();
			TaskTemplateBean taskTemplateBean = (TaskTemplateBean) SDPAPIUtil.getEntityBeanObject("task_template", taskTemplateId);
			String associationEntity=getAssociationEntity(currentBean);
			// The task template passes if its entity is general or matches the association entity,
			// plus one extra case: a project task template may be linked to a milestone. Example:
			// keys task_template and milestone_template give milestone, so a task template with
			// entity project is accepted and one with entity change is rejected with 4001.
			if( !(taskTemplateBean.getEntity().equals("general") || taskTemplateBean.getEntity().equals(associationEntity)) && !(("milestone".equals(associationEntity)) && (taskTemplateBean.getEntity().equals("project"))) ) {
				throw new SDPAPIException(4001, "task_template");
			}
			
			if(entity.getName().equals("project_task_template")) {
				if(currentBean.has("project_template") && currentBean.has("milestone_template")) { //only one
					throw new SDPAPIException(4001);
				}
				if(currentBean.has("project_template")) {
					// Any ProjectTaskTemplate row found by these criteria on the project template,
					// the task template and a null milestone template raises 4008.
					Criteria criteria = new Criteria(Column.getColumn("ProjectTaskTemplate", "PROJECTTEMPLATEID"), currentBean.getEntityBeanObject("project_template").getId(), 0);
					criteria=criteria.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "TEMPLATEID"), taskTemplateId, 0));
					criteria=criteria.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"), null, 0));
					if (!DataAccessUtil.getInstance().get("ProjectTaskTemplate", criteria).isEmpty()) {
						throw new SDPAPIException(4008);
					}
				}
				if(currentBean.has("milestone_template")) {
					// The milestone lookup uses only the milestone template and task template
					// columns; any row found raises 4008.
					Criteria criteria = new Criteria(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"), currentBean.getEntityBeanObject("milestone_template").getId(), 0);
					criteria=criteria.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "TEMPLATEID"), taskTemplateId, 0));
					if (!DataAccessUtil.getInstance().get("ProjectTaskTemplate", criteria).isEmpty()) {
						throw new SDPAPIException(4008);
					}
				}
			}
		}
		if(apiRequest.navigationInfo != null) {	//nested under a parent
			// Nested requests reuse the task_template validator's field checks and preprocessing
			// on this same bean, so any changes it makes to currentBean are visible to the default
			// check below.
			TaskTemplateValidator validator = (TaskTemplateValidator) EntityValidatorUtil.getEntityValidatorInstance(Entity.getByName("task_template"));
			validator.doFieldValidation(diff,apiRequest, currentBean);
			validator.preProcess(diff,currentBean);
		}
		return super.doFieldValidation(diff,apiRequest,currentBean);
	}
	
	/**
	 * Replaces system_fields and udf_fields inside request_properties with the filtered arrays and
	 * stores the object back on the bean. A list absent from the input stays absent, and a null
	 * request_properties leaves the bean unchanged.
	 */
	private void validateRequestProperties(EntityBeanObject bean , Long requestTemplateId, JSONObject request_properties) throws Exception
	{
		if(request_properties == null) {
			return;
		}
		JSONArray sys_fields_objarr = request_properties.optJSONArray("system_fields");
		if(sys_fields_objarr!= null)
		{
			sys_fields_objarr = getValidatedSystemFieldsArr(sys_fields_objarr, requestTemplateId);
			request_properties.put("system_fields",sys_fields_objarr);
		}
		
		JSONArray udf_fields_objarr = request_properties.optJSONArray("udf_fields");
		if(udf_fields_objarr != null)
		{
			udf_fields_objarr = getValidatedUdfFieldsArr(udf_fields_objarr, requestTemplateId);
			request_properties.put("udf_fields", udf_fields_objarr);
		}
		
		bean.put("request_properties", request_properties);
	}
	
	/**
	 * Besides request_properties, the bean must track exactly two keys. Returns the one that is not task_template, without
	 * "_template", and null if no key differs.
	 */
	private String getAssociationEntity(EntityBeanObject currentBean) throws SDPAPIException {
		List<String> params = new ArrayList<>(currentBean.getTrackedJSONKeys());
		params.remove("request_properties");
		if(params.size()!=2) {	//task_template & other_template
			throw new SDPAPIException(4001);
		}
		// Example: tracked keys task_template and release_template return release.
		for(String param : params) {
			if(!param.equals("task_template")) {	//others_template
				return param.replace("_template", "");
			}
		}
		return null;
	}
	
	/**
	 * Builds a new array of beans that hold only an id, in input order. An entry is kept if its id
	 * is among the template's system field ids, or if its lowercased name is a key of the
	 * template's system field map. tmp_arr records the ids already emitted, so an id given twice,
	 * or once by id and once by name, appears once. Unknown fields and entries with neither id nor
	 * name are dropped without error. A non-numeric id makes Long.valueOf throw
	 * NumberFormatException.
	 */
	public JSONArray getValidatedSystemFieldsArr(JSONArray input_systemfieldsArr, Long tempalteid) throws Exception{
		
		JSONArray new_sys_fields_objarr = new JSONArray();
		HashMap<String, Long> system_fields_map = new HashMap<>();
		system_fields_map = TemplateTaskReqUtils.getInstance().getSystemFieldsMap(tempalteid);
		EntityBeanObject  sys_field_ebo;
		ArrayList<Long> tmp_arr = new ArrayList<>();
		int size = input_systemfieldsArr.length();
		for (int i = 0; i < size; i++) {
			JSONObject tmp_jsonObj = input_systemfieldsArr.optJSONObject(i); 
			if(tmp_jsonObj.has("id")){
				String id_str = tmp_jsonObj.optString("id");
				Long key_value = Long.valueOf(id_str);
				// containsValue scans the name-to-id map, so ids are matched against its values.
				if(system_fields_map.containsValue(key_value)) {
					if(tmp_arr.isEmpty() || !tmp_arr.contains(key_value)) {
						 sys_field_ebo = EntityBeanObject.getNewBeanObject(entity);
						sys_field_ebo.setId(key_value);
						tmp_arr.add(key_value);
						new_sys_fields_objarr.put(sys_field_ebo);
					}
				}
			}
			else if(tmp_jsonObj.has("name")){
				String name = tmp_jsonObj.optString("name");
				if(name != null && system_fields_map.containsKey(name.toLowerCase())) {
					Long id_value = system_fields_map.get(name.toLowerCase());
					if(tmp_arr.isEmpty() || !tmp_arr.contains(id_value)) {
						 sys_field_ebo = EntityBeanObject.getNewBeanObject(entity);
						sys_field_ebo.setId(id_value);
						tmp_arr.add(id_value);
						new_sys_fields_objarr.put(sys_field_ebo);
					}
				}
			}
		}
		return new_sys_fields_objarr;
	}
	/**
	 * Applies the same filtering to UDF fields, but here the template map goes from field id to
	 * field name, so ids are checked as keys. A name entry must encode its id: the first four
	 * characters are dropped and the text after the next underscore is parsed as the id. The
	 * template's stored name for that id must then equal the given name, ignoring case. Example:
	 * abc_def_301 becomes def_301 and then id 301, and is kept only if the template maps 301 to a
	 * name equal to abc_def_301.
	 */
	public JSONArray getValidatedUdfFieldsArr(JSONArray input_udffieldsArr, Long tempalteid) throws Exception{
		
		JSONArray new_udf_fields_objarr = new JSONArray();
		HashMap<Long, String> udf_fields_map = new HashMap<>();
		udf_fields_map = TemplateTaskReqUtils.getInstance().getUdfFieldsMap(tempalteid);
		ArrayList<Long> tmp_arr1 = new ArrayList<>();
		int size = input_udffieldsArr.length();
		for (int i = 0; i < size; i++) {
			JSONObject tmp_jsonObj = input_udffieldsArr.optJSONObject(i); 
			if(tmp_jsonObj.has("id")){
				String id_str = tmp_jsonObj.optString("id");
				Long value=Long.valueOf(id_str);
				if(udf_fields_map.containsKey(value)){
					if(tmp_arr1.isEmpty() || !tmp_arr1.contains(value)) {
						EntityBeanObject udf_field_ebo = EntityBeanObject.getNewBeanObject(entity);
						udf_field_ebo.setId(value);
						tmp_arr1.add(value);
						new_udf_fields_objarr.put(udf_field_ebo);
					}
				} 
			}
			else if(tmp_jsonObj.has("name")){
				String name = tmp_jsonObj.optString("name");
			
				int len = name.length();
				// A name shorter than four characters makes substring throw
				// StringIndexOutOfBoundsException.
				String udf_field_name = name.substring(4, len);
				int type_index = udf_field_name.indexOf("_");
				// fails for names without a type separator
				udf_field_name.substring(0, type_index);
				String field_id = udf_field_name.substring(type_index+1);
				Long value = Long.valueOf(field_id);
				if(udf_fields_map.containsKey(value)){
					if(tmp_arr1.isEmpty() || !tmp_arr1.contains(value)) {
						String field_name = udf_fields_map.get(value);
						if(name.equalsIgnoreCase(field_name)) {
							EntityBeanObject udf_field_ebo = EntityBeanObject.getNewBeanObject(entity);
							udf_field_ebo.setId(value);
							tmp_arr1.add(value);
							new_udf_fields_objarr.put(udf_field_ebo);
						}
					}
				} 
			}
		}
		return new_udf_fields_objarr;
	}
	
}
