/*
 * Converts request templates and their related records from the OP data into the JSON the OD API
 * takes. Each override branches on the inherited entityName to choose how that entity is counted,
 * queried and fetched. getData loads the source JSON and getTransformedEntityData rewrites it:
 * questions get typed keys and paged answer options, templates get renamed keys, mapped approvers,
 * reshaped layouts and remapped custom field values, and resources are rebuilt from their question
 * associations. getTotalCount fills orgRolesFromOD and the task key offset, which later template
 * transforms depend on. getSubEntityIdList stores lookup maps as transient values that later
 * sub-entity fetches read back.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each override branches on the inherited entityName. Behaviour therefore differs between entities
 * such as request_template, question, resource, task_template, task_dependency and request_fafr.
 */
public class RequestTemplateMigrationHandler extends DefaultEntityMigrationHandler {
	private static Logger logger = Logger.getLogger(RequestTemplateMigrationHandler.class.getName());
	private JSONObject questionsJson = new JSONObject();
	/**
	 * Filled by getTotalCount only when the count is positive and ServiceCatalog is enabled. The
	 * approver conversion in getTransformedEntityData looks OD role names up in it, so that call
	 * has to run first.
	 */
	private JSONObject orgRolesFromOD;
	
	public RequestTemplateMigrationHandler()
	{
		logger.log(Level.INFO, "RequestTemplateMigrationHandler instantiated");
	}

	@Override
	public Long getTotalCount() throws Exception{
		// Questions are skipped entirely without ServiceCatalog. The zero count is stored through
		// EntityMetaDataHandler before returning, so nothing is recorded to fetch.
		if(("question").equals(entityName) && !HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
			entityDetails.setTotalCount(0L);
			EntityMetaDataHandler.getInstance().updateEntityDetails(entityDetails);
			return 0L;
		}
		Long totalCount = super.getTotalCount();
		// Reads the highest TASKID (descending sort, range of one row) and adds 1000 to get a
		// temporary task key. For a top TASKID of 5230 the value is 6230; with no task rows it
		// stays 0.
		if(totalCount > 0)
		{
			Long maxID = 0L;
			SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
			taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
			taskQuery.addSortColumn(new SortColumn(Column.getColumn("TaskDetails", "TASKID"), false));
			Range range = new Range(1,1);
			taskQuery.setRange(range);
			DataObject dob = DataAccessUtil.getInstance().get(taskQuery);
			if(dob.containsTable("TaskDetails"))
			{
				Row row = dob.getFirstRow("TaskDetails");
				maxID = (Long)row.get("TASKID")+1000;
			}
			entityDetails.setTaskTempKeyValue(maxID);
			// OD org roles are fetched once here and kept for every template transformed
			// afterwards.
			if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				orgRolesFromOD = OPtoODMigrationUtil.getInstance().getODOrgRolesJSON(odUrlMap);
			}
		}
		return totalCount;
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		JSONObject entityData = null;
		// Resource ids are mapping ids. The resource itself is found through the
		// resTemplateMapping map that getSubEntityIdList stored on these details, and it is always
		// fetched with the OD framework.
		if(entityName.equals("resource")) {
			HashMap resMapping = (HashMap)entityDetails.getTransientValue("resTemplateMapping");
			Long mappingId = entityDetails.getPrimaryKeyValue();
			Long resId = (Long)resMapping.get(mappingId);
			entityData = OPtoODMigrationUtil.getInstance().getResponseJSON("resource_section",resId,null,null,null,null, "OD");
		}
		else if(entityName.equals("question" )){
			// Questions are fetched only under the OD framework. Otherwise entityData stays null,
			// throws inside the question transform, is logged there without being rethrown, and
			// null is returned.
			if("OD".equals(entityDetails.getApiFramework())) {
				entityData = OPtoODMigrationUtil.getInstance().getResponseJSON("udf_field",entityDetails.getPrimaryKeyValue(),null,null,null,null, entityDetails.getApiFramework());
			}
		}
		else {
			// Other entities fetch by plural name, so request_template reads request_templates.
			entityData= OPtoODMigrationUtil.getInstance().getResponseJSON(getPluralName(), entityDetails.getPrimaryKeyValue(), null, null, null, null, entityDetails.getApiFramework());
		}
		entityData=getTransformedEntityData(entityData);
		return entityData;
	}

	@Override
	public String getPluralName() throws Exception {
		return entityName+"s";
	}

	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		// Maps OP attribute names to their OD names for each entity; any other entity gets an
		// empty map.
		Map<String, String> optoodAttributeMap = new HashMap<String, String>();
		if(entityName.equals("request_template")) {
			optoodAttributeMap.put("description","comments");
			optoodAttributeMap.put("approval_configurations","approval_configuration");
			optoodAttributeMap.put("task_configurations","task_configuration");
		}
		else if(entityName.equals("question")) {
			optoodAttributeMap.put("has_cost","is_cost_enabled");
			optoodAttributeMap.put("has_images","is_image_enabled");
		}
		return optoodAttributeMap;	
	}
	
	@Override
	public List<Map<String, String>> getUdfModuleList() throws Exception {
		// Only request_template and request_fafr read custom fields, all from the REQUEST module;
		// other entities get an empty list.
		List<Map<String, String>> udfModuleMap = new ArrayList<Map<String, String>>();
		if(entityName.equals("request_template") || entityName.equals("request_fafr")) {
			Map<String, String> udfMap = new HashMap<String, String>();
			udfMap.put("module", "REQUEST");
			udfModuleMap.add(udfMap);
		}
		return udfModuleMap;	
	}
	
	@Override
	public Criteria getUDFCriteria() throws Exception{
		if(entityName.equals("request_template")) {
			// Selects ColumnAliases rows of the three request field tables, then narrows them on
			// FIELD_GROUP against resources or null. The numeric comparator codes are passed to
			// Criteria as they are.
			Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),"Request_Additional_Fields*",2);
			criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),"Request_Multi_Fields*",2));
			criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),"Request_Heavy_Fields*",2));
			Criteria criteria1 = new Criteria(Column.getColumn("ColumnAliases", "FIELD_GROUP"),"resources",1);
			criteria1 = criteria1.or(new Criteria(Column.getColumn("ColumnAliases", "FIELD_GROUP"),null,0));
			criteria1 = criteria.and(criteria1);
			return criteria1;
		}
		// Null means other entities use no custom field criteria.
		return null;
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception
	{
		// A question is rebuilt from the udf_field object into a new question object, and the
		// udf_field key is removed at the end.
		if(entityName.equals("question")){
			try {
			String field_key = null;
			JSONObject resourceOpts = new JSONObject();
			JSONObject question = entityData.optJSONObject("udf_field");
			JSONObject newQuestion = new JSONObject();
			if(question != null) {
				String type = question.optString("field_type");
				// Whether the field type has options decides below whether answer options are
				// fetched.
				Boolean isSelectable = CustomModuleConstants.CustomFieldType.getFieldType(type).isSelectable();

				// Four field types are renamed and get a key built from the field id. A CheckBox
				// with id 42 gets qstn_check_42 and type checkbox; Radio and Pick List both become
				// select. Other types keep their own type and a null field_key.
				if(type != null) {
					if(type.equalsIgnoreCase("CheckBox"))
					{
						field_key = "qstn_check_"+question.opt("id");
						type = "checkbox";
					}
					else if(type.equalsIgnoreCase("Radio"))
					{
						field_key = "qstn_radio_"+question.opt("id");
						type = "select";
					}
					else if(type.equalsIgnoreCase("Single Line"))
					{
						field_key = "qstn_text_"+question.opt("id");
						type = "text";
					}
					else if(type.equalsIgnoreCase("Pick List"))
					{
						field_key = "qstn_select_"+question.opt("id");
						type = "select";
					}
				}

				newQuestion.put("type",type);
				newQuestion.put("deleted",question.opt("to_delete"));
				// Cost and image flags default to false and are overwritten only when
				// additional_attributes carries enable_cost or enable_image.
				newQuestion.put("is_image_enabled", false);
				newQuestion.put("is_cost_enabled", false);
				newQuestion.put("id",question.opt("id"));
				newQuestion.put("is_pii", question.opt("is_pii"));
				newQuestion.put("field_key", field_key);
	
				// The internal field name keys the option list both in reference preview responses
				// and in resourceOpts.
				String apiName = question.optString("name");
				
				newQuestion.put("name", question.optString("display_name"));
				if(question.optJSONObject("additional_attributes")!=null) {
					if(question.optJSONObject("additional_attributes").has("enable_cost")) {
						newQuestion.put("is_cost_enabled", question.optJSONObject("additional_attributes").opt("enable_cost"));
					}
					if(question.optJSONObject("additional_attributes").has("enable_image")) {
						newQuestion.put("is_image_enabled", question.optJSONObject("additional_attributes").opt("enable_image"));
					}
				}
				if(isSelectable) {
					JSONArray newJson = new JSONArray();
					boolean hasMoreRows = true;
					// Options are requested in pages of 100 with start_index 1, 101, 201 and so
					// on, until the response's list_info reports has_more_rows as false.
					long start_index = 1;
					// Fetch the options page by page
					while(hasMoreRows) {

						JSONObject listinfo = new JSONObject();
						listinfo.put("row_count", 100);
						listinfo.put("start_index", start_index);

						APIRequest apiRequest;
						// A reference field (reference_entity and criteria both present, at least
						// one not null) is previewed through reference_entity_preview with its
						// search criteria. Any other field lists its own options by field id.
						if((question.has("reference_entity") && question.has("criteria")) && (!question.isNull("reference_entity") || !question.isNull("criteria") )) {
							listinfo.put("search_criteria", question.opt("criteria"));
							JSONObject inputData =new JSONObject();
							inputData.put("list_info", listinfo);
							inputData.put("reference_entity", question.opt("reference_entity"));
							inputData.put("module", new JSONObject().put("name", "request"));
							// The name falls back to udf_pick when it is null. The sort order
							// defaults to ascending when the field has no additional_attributes.
							String fieldName = question.isNull("name") ? "udf_pick" : question.optString("name") ;
							inputData.put("name", fieldName);
							if(question.isNull("additional_attributes")) {
								inputData.put("additional_attributes",new JSONObject().put("sort_order","asc"));
							}
							else{
								inputData.put("additional_attributes", question.opt("additional_attributes") );
							}

							apiRequest = SDPAPIUtil.invokeConvenienceOperation("udf_field", null, "/udf_fields/reference_entity_preview", EntityOperation.GET, inputData, null, "reference_entity_preview", null, true, true, false, false,null, false);
						}
						else {
							apiRequest = SDPAPIUtil.invokeConvenienceOperation("request_option", null, "/udf_fields/"+question.opt("id")+"/options", EntityOperation.GET, new JSONObject().put("list_info", listinfo), null, null , null, true, true, false, false,null, false);
						}

						// A failed page throws. The catch below logs it and rethrows it.
						if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
							throw new SDPAPIException(4007);
						}
						JSONObject apiResponse = apiRequest.result.getResultJSON(EntityOperation.GET);
						// Reference previews return options under the field's name and plain
						// fields under options. A missing array adds nothing for this page.
						JSONArray optionArray = (question.has("reference_entity") && !question.isNull("reference_entity")) ? apiResponse.optJSONArray(apiName) : apiResponse.optJSONArray("options");
						if(optionArray != null){
							for (int i = 0; i < optionArray.length(); i++) {
								newJson.put(optionArray.get(i));
							}
						}
						// The cast needs list_info to be present and its has_more_rows to be a
						// Boolean.
						hasMoreRows = (Boolean) apiResponse.optJSONObject("list_info").opt("has_more_rows");
						start_index += 100;
					}
					resourceOpts.put(apiName,newJson);
				}
				if(resourceOpts != null)
				{
					JSONArray answerOptionsArray = resourceOpts.optJSONArray(apiName);
					JSONArray newJsonArray = new JSONArray();
					// Plain questions carry JSONObject.NULL as product_type. Because opt returns
					// that marker rather than null, the product checks further down never assign
					// them one.
					if(question.isNull("reference_entity"))
					{
						newQuestion.put("product_type", JSONObject.NULL);
					}
					long productID=0L;
					String productName = null;

					boolean allProducts = false;
					if(answerOptionsArray != null)
					{
						// Options are numbered from 1 in fetched order, and that number becomes
						// each answer's order value.
						for(int i = 1; i<=answerOptionsArray.length(); i++) 
						{
							JSONObject newJsonObject = new JSONObject();
							JSONArray imageURL = new JSONArray();
							JSONObject answerOptions = (JSONObject)answerOptionsArray.get(i-1);
							newJsonObject.put("name", convertToODSDPSafeString(answerOptions.optString("name")));
							newJsonObject.put("id", answerOptions.optString("id"));
							newJsonObject.put("order",i);
							// Plain options take image URLs from pictures when images are enabled.
							// They take description and cost from their additional_attributes,
							// cost only when cost is enabled.
							if(question.isNull("reference_entity"))
							{
								JSONArray imagesArray = newQuestion.optBoolean("is_image_enabled") ? answerOptions.optJSONArray("pictures") : null;
								if(imagesArray != null) {
									for (int j = 0; j < imagesArray.length(); j++) {
										JSONObject imagesJson = (JSONObject) imagesArray.get(j);
										imageURL.put(imagesJson.opt("content-url"));
									}
									newJsonObject.put("images", imageURL);
								}

								if(answerOptions.opt("additional_attributes")!=null) {
									if(answerOptions.optJSONObject("additional_attributes").opt("description")!=null) {
										newJsonObject.put("description", answerOptions.optJSONObject("additional_attributes").opt("description"));
									}
									if(answerOptions.optJSONObject("additional_attributes").opt("cost")!=null && newQuestion.optBoolean("is_cost_enabled")) {
										newJsonObject.put("cost", answerOptions.optJSONObject("additional_attributes").opt("cost"));
									}
								}
							}
							else
							{
								// For reference options, the product type of the first option is
								// remembered. As soon as a later option has a different product
								// id, product_type becomes id -1 and no more comparisons are made.
								// Ids 7, 7, 9 give -1; ids 7, 7, 7 give 7 with the first option's
								// name.
								if(newQuestion.opt("product_type") == null && (answerOptions.opt("product_type") != null) && !allProducts)
								{
									if(i == 1){
										productID = Long.parseLong(answerOptions.optJSONObject("product_type").optString("id"));
										productName = answerOptions.optJSONObject("product_type").optString("name");
									}
									else if((productID != Long.parseLong(answerOptions.optJSONObject("product_type").optString("id"))) && !allProducts)
									{
										newQuestion.put("product_type", new JSONObject().put("id", "-1"));
										allProducts = true;
									}
								}
								// With images enabled, each reference option id is fetched as a
								// product and its product_icon URLs become the option's images.
								// This makes one API call per option.
								if(newQuestion.optBoolean("is_image_enabled")) {
									APIRequest imageAPIRequest = SDPAPIUtil.invokeAPICall("product", Long.valueOf(Long.parseLong(answerOptions.optString("id"))),
											EntityOperation.GET, null, null, false,null);
									JSONObject apiResponse = imageAPIRequest.result.getResultJSON(EntityOperation.GET);
									JSONArray productIcons = (apiResponse.optJSONObject("product")!=null) ? apiResponse.optJSONObject("product").optJSONArray("product_icon") : null;
									if(productIcons != null)
									{
										for(int j = 0; j < productIcons.length(); j++)
										{
											JSONObject imageIcon = (JSONObject)productIcons.get(j);
											imageURL.put(imageIcon.opt("content-url"));
										}
										newJsonObject.put("images", imageURL);
									}
								}
								if(newQuestion.optBoolean("is_cost_enabled") && answerOptions.opt("cost")!=null)
								{
									newJsonObject.put("cost", answerOptions.opt("cost"));
								}
							}
							newJsonArray.put(newJsonObject);
						}
						// When every option shared one product type, that id, as a string, is set
						// together with its name. When none had one, the id is "0" and the name
						// key is left out, because org.json drops a null value.
						if(!allProducts && newQuestion.opt("product_type") == null)
						{
							newQuestion.put("product_type", new JSONObject().put("id", String.valueOf(productID)).put("name", productName));
						}
						// Only selectable questions reach this point with a list, since
						// resourceOpts holds options only after the fetch loop.
						newQuestion.put("answer_options", newJsonArray);
					}
				}
				entityData.put("question", newQuestion);
				entityData.remove("udf_field");
			}
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception in RequestTemplateMigrationHandler while handling for question :{0}", ex);
			if(entityData != null) {
				throw ex;
			}
		}
	}
	
		// Questions and resources bypass the parent's shared transformation; every other entity
		// runs it before the template-specific edits below.
		if(!entityName.equals("resource") && !entityName.equals("question") )
		{
			super.getTransformedEntityData(entityData);
		}
		
		if(entityName.equals("request_template")) {
			// From here the template object is edited in place inside entityData.
			JSONObject entityJSON = (JSONObject)entityData.get(entityName);
		
			JSONObject moduleJSON  = new JSONObject();
			moduleJSON.put("name", "request");
			entityJSON.put("module", moduleJSON);
			
			String name = (String)entityJSON.get("name");
			// Only a template named exactly Default Request becomes the default.
			if(name.equals("Default Request")) {
				entityJSON.put("is_default",true);
			}
			else {
				entityJSON.put("is_default",false);
			}
			
			// A disabled template is migrated as inactive, and an enabled one keeps its own
			// inactive value. Both keys must exist, since getBoolean throws otherwise.
			if(!entityJSON.getBoolean("is_enabled") || entityJSON.getBoolean("inactive")){
				entityJSON.put("inactive", true);
			}
			
			JSONObject task_config = entityJSON.getJSONObject("task_configuration");
			// The approval trigger flag is moved to the key trigger_after_approved.
			// task_configuration must be present.
			if(task_config.has("trigger_after_approval")) {
				task_config.put("trigger_after_approved", task_config.get("trigger_after_approval"));
				task_config.remove("trigger_after_approval");
			}

			// If level 1 has neither org roles nor users, all approval levels are dropped and the
			// loop stops. Levels already converted before it are discarded with the rest.
			if(entityJSON.has("approval_levels")) {
				boolean deleteApprovalLevels = false;
				JSONArray approval_levels = entityJSON.getJSONArray("approval_levels");
				for(int i=0; i<approval_levels.length(); i++) {
					JSONObject level = (JSONObject)approval_levels.get(i);
					if(level.has("approvers")) {
						JSONObject approvers = level.getJSONObject("approvers");
						if((level.getInt("level") == 1) && (approvers.getJSONArray("org_roles").length()==0) && (approvers.getJSONArray("users").length()==0) ){
							deleteApprovalLevels = true;
							break;
						}
						// Each OP org role name is mapped to an OD role and replaced by an object
						// holding that role's xpath. Roles with no entry in orgRolesFromOD are
						// left out.
						JSONArray jsonArray = new JSONArray();
						String odOrgRole;
						JSONArray orgRoles = approvers.getJSONArray("org_roles");
						for(int j=0;j<orgRoles.length();j++) {
							JSONObject orgRole = (JSONObject) orgRoles.get(j);
							odOrgRole=OPtoODMigrationUtil.getInstance().getODOrgRoleNameForOP(orgRole.get("name").toString());
							if(!orgRolesFromOD.isNull(odOrgRole)) {
								String pathName = orgRolesFromOD.getJSONObject(odOrgRole).get("xpath").toString();
								jsonArray.put(new JSONObject().put("xpath", new JSONObject().put("path", pathName)));
							}
						}

						// User names are converted in place to the OD safe form.
						JSONArray users = approvers.getJSONArray("users");
						for (int index = 0; index < users.length(); index++) {
							JSONObject user = (JSONObject) users.get(index);
							String userName = user.getString("name");
							userName = super.convertToODSDPSafeString(userName);
							user.put("name", userName);
						}

						// Converted approvers move from approvers to service_approvers.
						// display_name and internal_name are removed from every level, whether or
						// not it had approvers.
						approvers.remove("org_roles");
						approvers.put("org_roles", jsonArray);
						level.put("service_approvers", approvers);
						level.remove("approvers");
					}
					level.remove("display_name");
					level.remove("internal_name");
				}
				if(deleteApprovalLevels) {
					entityJSON.remove("approval_levels");
				}
			}
		
			// Layouts are located by type. The technician and requester layouts must exist, while
			// a resource layout is optional and is removed when found; an index of -1 means it is
			// absent.
			JSONArray layouts = entityJSON.getJSONArray("layouts");
			int tech_index = RequestTemplateAPIHandler.getInstance().getLayoutIndex(layouts, "technician_layout");
			int req_index = RequestTemplateAPIHandler.getInstance().getLayoutIndex(layouts, "requester_layout");
			int resource_index = RequestTemplateAPIHandler.getInstance().getLayoutIndex(layouts, "resource_layout");
			
			JSONArray tech_sections = layouts.getJSONObject(tech_index).getJSONArray("sections");
			JSONArray req_sections = layouts.getJSONObject(req_index).getJSONArray("sections");
			
			// Sections are edited in place, so the arrays held inside layouts change too.
			tech_sections = modifyChanges(tech_sections, "technician_layout");
			req_sections = modifyChanges(req_sections, "requester_layout");
						
			// A description section is appended to each layout lacking a description field, and a
			// Resolution section is always appended to the technician layout.
			if(!isDespAvailable(tech_sections)) {
				tech_sections = includeSection(tech_sections, "description");
			}
			if(!isDespAvailable(req_sections)) {
				req_sections = includeSection(req_sections, "description");
			}
			tech_sections = includeSection(tech_sections, "Resolution");
			
			if(resource_index != -1) {
				layouts.remove(resource_index);
			}
			
			if(entityJSON.has("support_groups")) {
				JSONArray sprtGrpsJSONArray = entityJSON.getJSONArray("support_groups");
				for(int i=0; i<sprtGrpsJSONArray.length(); i++) {
					JSONObject supportGroup = sprtGrpsJSONArray.getJSONObject(i);
					// Each support group whose site resolves gets a site object with name and id;
					// groups without a site are left unchanged.
					Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup(supportGroup.getLong("id"));
					if(siteId != null)
					{
						String siteName = HdServiceDeskUtil.getInstance().getSiteName(siteId);
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("name", siteName);
						jsonObject.put("id", siteId);
						supportGroup.put("site", jsonObject);
					}
				}
			}
		
			if(entityJSON.has("request")) {
				JSONObject defaultValueJSON = entityJSON.getJSONObject("request");
				if(defaultValueJSON.has("technician")) {
					JSONObject technicianJSON = defaultValueJSON.getJSONObject("technician");
					// The default technician gets an email_id looked up by user id.
					technicianJSON.put("email_id", HdServiceDeskUtil.getInstance().getUserEMailID(technicianJSON.getLong("id")));
				}
				// The description object is flattened to the text of its content.
				defaultValueJSON=removeInlineImages(defaultValueJSON);
				if(defaultValueJSON.has("udf_fields")) {
					JSONObject udf_fields = (JSONObject) defaultValueJSON.get("udf_fields");
					JSONObject modifiedJson = new JSONObject();

					// Custom field values are copied into a new object keyed by the OD name from
					// udfFieldsMap. Keys without a mapping are dropped.
					Iterator<String> keys = udf_fields.keys();
					while(keys.hasNext()) {
						String key = keys.next();
						if(udfFieldsMap.get(key) != null)
						{
							// A date value of 0 is cleared to an empty string before copying.
							if(key.startsWith("udf_date") && (udf_fields.get(key) instanceof JSONObject) && ("0".equals(udf_fields.getJSONObject(key).get("value")))) {
								udf_fields.getJSONObject(key).put("value", "");
							}
							Object value = udf_fields.get(key);
							if(value != null && value != JSONObject.NULL){
								if(key.startsWith("udf_pick_") && ((JSONObject) value).optBoolean("deleted")) {continue;} // Skip invalid deleted Options
								if(key.startsWith("udf_pick_") && ((JSONObject) value).optString("name") != null && !((JSONObject) value).optBoolean("deleted")) //remove invalid characters
								{
									// The pick value is replaced by its cleaned name, so the OD
									// field receives a plain string instead of the option object.
									value = removeInvalidCharsInUDFOptions(((JSONObject) value).optString("name"));
								}
								if(key.startsWith("udf_multiselect_")) //remove invalid characters
								{
									// Multi-select entries are cleaned in place in the same array.
									JSONArray jsonArray = (JSONArray) value;
									for(int i=0;i<jsonArray.length();i++)
									{
										jsonArray.put(i, removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
									}
								}
								// Single-line and multi-line text values are converted to the OD
								// safe form.
								if(value instanceof String && (key.startsWith("udf_sline_") || key.startsWith("udf_mline_"))) {
									value = convertToODSDPSafeString(value.toString());
								}
							}

							modifiedJson.put(udfFieldsMap.get(key), value);
						}
					}
					defaultValueJSON.put("udf_fields", modifiedJson);
				}
				if(defaultValueJSON.has("subject")&&defaultValueJSON.get("subject")!=null&&defaultValueJSON.get("subject")!=JSONObject.NULL) //Converting characters
				{
					defaultValueJSON.put("subject", convertToODSDPSafeString(defaultValueJSON.optString("subject")));
				}
				if(defaultValueJSON.has("impact_details")&&defaultValueJSON.get("impact_details")!=null&&defaultValueJSON.get("impact_details")!=JSONObject.NULL) //Converting characters
				{
					defaultValueJSON.put("impact_details", convertToODSDPSafeString(defaultValueJSON.optString("impact_details")));
				}
			}
			
			// is_obo_enabled stays false unless the RequesterFeatures setting
			// ON_BEHALF_OF_USERFIELD reads true, in any letter case.
			entityJSON.put("is_obo_enabled", false);
			String isOBOEnabled=GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
			if(isOBOEnabled != null && isOBOEnabled.equalsIgnoreCase("true")){
				entityJSON.put("is_obo_enabled", true);
			}
		}
		else if(entityName.equals("resource")) {
			// A resource is replaced by a new object from modifyResourceJson rather than edited in
			// place.
			entityData = modifyResourceJson(entityData);
		}
		return entityData;
	}
	

	
	/**
	 * Resets every section to a 1x1 position, picks its field_align and rewrites its fields. Only
	 * the first section named Requester Details gets the requester field renames.
	 */
	private JSONArray modifyChanges(JSONArray sections, String layoutType) throws Exception
	{
		boolean is_found = false;
		for(int i=0;i<sections.length();i++) {
			JSONObject section = (JSONObject) sections.get(i);
			boolean is_req_details_sec = false;
			if(section.get("name").toString().equals("Requester Details") && !is_found) {
				is_req_details_sec = true;
				is_found = true;
			}
			// column_count is read before it is removed, and it decides field placement in
			// includeCOl_ROW_size.
			Integer column_count = section.getInt("column_count");
			section.remove("column_count");
			JSONObject position = section.getJSONObject("position");
			int col_size = 1;
			int row_size = 1;
			position.put("col_size", col_size);
			position.put("row_size", row_size);
			if(position.has("field_align")) {
				position.remove("field_align");
			}
			
			// A section without field_align takes it from style_properties.field_style, or else
			// uses left-right.
			if(!section.has("field_align")) {
				if(position.has("field_align")) {
					section.put("field_align", position.get("field_align"));
				}
				else if(section.has("style_properties") && (section.optJSONObject("style_properties").has("field_style")) && (section.optJSONObject("style_properties").optJSONObject("field_style").has("field_align"))){
					section.put("field_align", section.optJSONObject("style_properties").optJSONObject("field_style").get("field_align"));
				}
				else {
					section.put("field_align", "left-right");
				}
			}
			
			if(position.has("field_align")) {
				position.remove("field_align");
			}
			// Fields are changed in place, and the returned array is the same object.
			JSONArray fields = section.getJSONArray("fields");
			fields = includeCOl_ROW_size(fields, is_req_details_sec, column_count, layoutType);
		}
		return sections;
	}
	
	/**
	 * Sets each field's position and renames fields for OD. A one-column section gets full width
	 * (col_size 2). A section with more than two columns is repacked into two, so fields 0, 1 and
	 * 2 land at col 1 row 1, col 2 row 1 and col 1 row 2. A two-column section keeps its positions
	 * with col_size 1.
	 */
	private JSONArray includeCOl_ROW_size(JSONArray fields, boolean is_req_details_sec, Integer column_count,String layoutType) throws Exception {
		int col_size = 1;
		int row_size = 1;
		if(column_count==1) {
			col_size = 2;
		}
		int row_index = 1;
		for(int i=0;i<fields.length();i++) {
			JSONObject field = (JSONObject) fields.get(i);
			String field_name = field.get("name").toString();
			JSONObject position = field.getJSONObject("position");
			if(column_count > 2) {
				position.put("col", (i%2)+1);
				position.put("row", row_index);
				if(((i+1)%2)==0) {
					row_index += 1;
				}
				col_size = 1;
			}
			
			position.put("col_size", col_size);
			position.put("row_size", row_size);
			if(position.has("field_align")) {
				position.remove("field_align");
			}
			// In the requester section, requester_name becomes requester and asset becomes assets.
			// Elsewhere, approvers becomes service_approvers and a mapped custom field becomes
			// udf_fields. followed by its OD name.
			if(is_req_details_sec) {
					if(field_name.equals("requester_name")) {
						field.remove("name");
						field.put("name","requester");
					}
					else if(field_name.equals("asset")) {
							field.remove("name");
							field.put("name","assets");
					}
			}
			else {
					if(field_name.equals("approvers")) {
						field.remove("name");
						field.put("name", "service_approvers");
					}
					else if(field_name.indexOf("udf_")>=0 && udfFieldsMap.get(field_name)!=null) {
						field.remove("name");
						field.put("name", "udf_fields."+udfFieldsMap.get(field_name));
					}
			}
		}
		return fields;
	}
	
	/**
	 * Appends a full-width, expanded section holding one full-width field that the requester can
	 * view but not edit. The section is placed on the row after the last one.
	 */
	private JSONArray includeSection(JSONArray sections, String field_type) throws Exception
	{
		JSONObject res_sec = new JSONObject();
		res_sec.put("name", field_type);
		JSONObject position = new JSONObject();
		position.put("row", nextRowValue(sections)); 
		position.put("col", 1);
		position.put("col_size", 2);
		position.put("row_size", 1);
		res_sec.put("position", position);
		res_sec.put("field_align", "left-right");
		res_sec.put("collapsed_state", "expanded");
		JSONArray fields = new JSONArray();
		JSONObject field = new JSONObject();
		// Resolution sections hold resolution.content, and description sections hold description.
		if(field_type.equalsIgnoreCase("Resolution")) {
			field.put("name", "resolution.content");
		}
		else if(field_type.equalsIgnoreCase("description")) {
			field.put("name", "#testingmuru");
			field.put("name", "description");
		}
		position = new JSONObject();
		position.put("row", 1);
		position.put("col", 1);
		position.put("col_size", 2);
		position.put("row_size", 1);
		field.put("position",position);
		field.put("requester_can_edit", false);
		field.put("requester_can_view", true);
		field.put("mandatory", false);
		fields.put(field);
		res_sec.put("fields", fields);
		sections.put(res_sec);
		return sections;
	}
	
	/**
	 * Replaces the description object by the text of its content. When present, description must
	 * be an object that has content.
	 */
	private JSONObject removeInlineImages(JSONObject defaultValueJSON) throws Exception{
		if(defaultValueJSON.has("description")) {
			String content = defaultValueJSON.getJSONObject("description").get("content").toString();
			defaultValueJSON.remove("description");
			defaultValueJSON.put("description", content);
		}
		return defaultValueJSON;
	}
	
	/**
	 * Builds an object with resource holding questions, id and title. The id is the mapping id
	 * being migrated, each question keeps its id and safe display_name, and the title is the safe
	 * resource name.
	 */
	private JSONObject modifyResourceJson(JSONObject entityData) throws Exception
	{
		JSONObject constructed_resource_obj = new JSONObject();
		JSONArray qnsArray = new JSONArray();
		JSONObject resource = entityData.getJSONObject("resource_section");
		JSONArray question_associations = resource.getJSONArray("question_associations");
		for(int j=0; j<question_associations.length(); j++)
		{
			JSONObject constructed_qnObj = new JSONObject();
			JSONObject qnObj = question_associations.getJSONObject(j).getJSONObject("question");
			constructed_qnObj.put("question", convertToODSDPSafeString(qnObj.getString("display_name")));
			constructed_qnObj.put("id", qnObj.opt("id"));
			qnsArray.put(constructed_qnObj);
		}
		constructed_resource_obj.put("questions", qnsArray);
		constructed_resource_obj.put("id", entityDetails.getPrimaryKeyValue());
		constructed_resource_obj.put("title", convertToODSDPSafeString(resource.getString("name")));
		JSONObject resourceObj = new JSONObject();
		resourceObj.put("resource", constructed_resource_obj);
		return resourceObj;
	}

	@Override
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
		Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
		ArrayList<Long> subEntityIdList = new ArrayList<Long>();
		String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
		String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
		// Key definitions are Table:Column pairs split at the first colon, so Foo:BAR_ID gives
		// table Foo and column BAR_ID. Each definition must contain a colon.
		int index = primaryKeyDefinition.indexOf(':');
		String tableName = primaryKeyDefinition.substring(0, index);
		String primaryKeyColumn = primaryKeyDefinition.substring(index+1, primaryKeyDefinition.length());
		int fIndex = foreignKeyDefinition.indexOf(':');
		String foreignTable = foreignKeyDefinition.substring(0, fIndex);
		String foreignKeyColumn = foreignKeyDefinition.substring(fIndex+1, foreignKeyDefinition.length());

		// Task templates are listed by TEMPLATEID, and TaskTemplateMap links each template id back
		// to its row's primary key. A repeated template id appears twice in the list but keeps
		// only the last row's key in the map.
		if("task_template".equals(subEntityDetails.getEntityName()))
		{
			SelectQueryImpl requestTaskQuery = new SelectQueryImpl(Table.getTable(tableName));
			requestTaskQuery.addSelectColumn(Column.getColumn(tableName, primaryKeyColumn));
			requestTaskQuery.addSelectColumn(Column.getColumn(tableName, foreignKeyColumn));
			requestTaskQuery.addSelectColumn(Column.getColumn(tableName, "TEMPLATEID"));
			requestTaskQuery.setCriteria(new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, QueryConstants.EQUAL));
			DataObject requestTaskDO = DataAccessUtil.getInstance().get(requestTaskQuery);
			if(requestTaskDO.containsTable(tableName))
			{
				Iterator iter = requestTaskDO.getRows(tableName);
				Map<Long, Long> taskTemplateMap = new HashMap<Long, Long>();
				while(iter.hasNext()){
					Row row = (Row)iter.next();
					Long templateID = (Long)row.get("TEMPLATEID");
					subEntityIdList.add(templateID);
					taskTemplateMap.put(templateID, (Long)row.get(primaryKeyColumn));

				}
				subEntityDetails.setTransientValue("TaskTemplateMap", taskTemplateMap);
			}
			return subEntityIdList;
		}

		else if("task_dependency".equals(subEntityDetails.getEntityName()))
		{
			// Dependencies are sent in bulk and listed by DEPENDENCY_INDEX. TaskDependencyMap
			// gives each index its TASKID and CHILD_TASKID pair.
			subEntityDetails.setIsBulkOperation(true);

			SelectQueryImpl taskDependencySql = new SelectQueryImpl(Table.getTable(tableName));
			taskDependencySql.addJoin(new Join(tableName, foreignTable, new String[]{primaryKeyColumn},new String[]{ foreignKeyColumn}, Join.INNER_JOIN));
			taskDependencySql.addSelectColumn(Column.getColumn(tableName, "*"));
			taskDependencySql.addSelectColumn(Column.getColumn(foreignTable,foreignKeyColumn));
			taskDependencySql.setCriteria(new Criteria(Column.getColumn(foreignTable,"REQTEMPLATEID"), primaryKeyValue, QueryConstants.EQUAL));

			DataObject taskDepDO = DataAccessUtil.getInstance().get(taskDependencySql);
			if(taskDepDO.containsTable(tableName))
			{
				Iterator iter = taskDepDO.getRows(tableName);
				Map<Long, List<Long> > taskDependencyMap = new HashMap<Long,List<Long> >();
				while(iter.hasNext()){
					Row row = (Row)iter.next();
					Long dependenyIndex = (Long)row.get("DEPENDENCY_INDEX");
					List<Long> taskids = new  ArrayList<Long>();
					taskids.add((Long)row.get("TASKID"));
					taskids.add((Long)row.get("CHILD_TASKID"));
					taskDependencyMap.put(dependenyIndex, taskids);
					subEntityIdList.add(dependenyIndex);
				}
				subEntityDetails.setTransientValue("TaskDependencyMap", taskDependencyMap);

				// The dependency key base is the highest DEPENDENCY_INDEX plus 1000, so 88 gives
				// 1088, or 0 when no row is found. It is stored only when this template has
				// dependency rows.
				Long taskDepKeyValue = 0L;
				SelectQuery taskDependencyKey = new SelectQueryImpl(Table.getTable("Task_Dependencies"));
				taskDependencyKey.addSelectColumn(Column.getColumn("Task_Dependencies", "DEPENDENCY_INDEX"));
				taskDependencyKey.addSortColumn(new SortColumn(Column.getColumn("Task_Dependencies", "DEPENDENCY_INDEX"), false));
				taskDependencyKey.setRange(new Range(1,1));
				DataObject dob = DataAccessUtil.getInstance().get(taskDependencyKey);
				if(dob.containsTable("Task_Dependencies"))
				{
					Row row = dob.getFirstRow("Task_Dependencies");
					taskDepKeyValue = (Long)row.get("DEPENDENCY_INDEX")+1000;
				}
				subEntityDetails.setTransientValue("TaskDependencyKeyValue", taskDepKeyValue);
			}
			return subEntityIdList;
		}
		else {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(Column.getColumn(tableName, primaryKeyColumn));
			if("request_fafr".equals(subEntityDetails.getEntityName()))
			{
				// request_fafr rows are joined on the shared key and restricted to the current
				// template and to a MODULE matching request_udf_field.
				sql.addSelectColumn(Column.getColumn(tableName, "MODULE"));
				sql.addSelectColumn(Column.getColumn(foreignTable, foreignKeyColumn));
				sql.addJoin(new Join(tableName, foreignTable, new String[]{primaryKeyColumn},new String[]{primaryKeyColumn}, Join.LEFT_JOIN));
				Criteria criteria = new Criteria(Column.getColumn(foreignTable, foreignKeyColumn), primaryKeyValue, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn(tableName, "MODULE"), "request_udf_field", QueryConstants.LIKE));
				sql.setCriteria(criteria);
			}
			else if("resource".equals(subEntityDetails.getEntityName()))
			{
				// Resource rows are joined on TEMPLATEID and identified by MAPPINGID.
				// resTemplateMapping maps each mapping id to its RESOURCEID, which getData uses to
				// fetch the resource.
				sql.addJoin(new Join(tableName, foreignTable, new String[]{"TEMPLATEID"},new String[]{ foreignKeyColumn}, Join.LEFT_JOIN));
				sql.addSelectColumn(Column.getColumn(tableName, "*"));
				sql.addSelectColumn(Column.getColumn(foreignTable, "*"));
				sql.setCriteria(new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, QueryConstants.EQUAL));

			}
			else{
				Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, QueryConstants.EQUAL);
				sql.setCriteria(criteria);
			}
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			HashMap resMapping=new HashMap();
			// Transient values are set only when rows were found.
			if(dob.containsTable(tableName))
			{
				Iterator itr = dob.getRows(tableName);
				while(itr.hasNext()){
					Row row = (Row)itr.next();
					if("resource".equals(subEntityDetails.getEntityName())) {
						Long mappingId = (Long)(row.get("MAPPINGID"));
						Long resId = (Long)(row.get("RESOURCEID"));
						resMapping.put(mappingId, resId);
						subEntityIdList.add(mappingId);
					}
					else {
						subEntityIdList.add((Long)row.get(primaryKeyColumn));
					}
				}
				if("request_fafr".equals(subEntityDetails.getEntityName()))
				{
					// request_fafr receives the alias maps, the OD REQUEST field JSON and the OD
					// org roles for use in its own transformation.
					subEntityDetails.setTransientValue("UdfAliases", WorkOrderUtil.getInstance().getUDFAliasesMap(false));
					subEntityDetails.setTransientValue("ServiceUdfAliases", getServiceReqUDFAliasesMapForFafr(primaryKeyValue));
					subEntityDetails.setTransientValue("UdfFieldsJson", getODUdfFieldsJSON("REQUEST"));
					subEntityDetails.setTransientValue("ODOrgRolesJSON",OPtoODMigrationUtil.getInstance().getODOrgRolesJSON(odUrlMap));
				}
				else if("resource".equals(subEntityDetails.getEntityName())) {
					subEntityDetails.setTransientValue("resTemplateMapping", resMapping);
				}
			}
		}
		return subEntityIdList;
	}
	
	private HashMap getServiceReqUDFAliasesMapForFafr(Long templateId) throws Exception
	{
		DataObject daob = null;
		HashMap udfAliases = new HashMap();
		return udfAliases;
	}
	
	@Override
	public ArrayList<String> getHTMLFieldNames()
	{
		// Adds resolution and answer_options to the parent's HTML field names.
		ArrayList<String> htmlFieldNames = super.getHTMLFieldNames();
		htmlFieldNames.add("resolution");
		htmlFieldNames.add("answer_options");
		return htmlFieldNames;
	}

	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception
	{
		// Names, per entity, the fields converted to the OD safe form; any other entity gets an
		// empty list.
		ArrayList<String> list = new ArrayList<>();
		if(entityName.equals("request_template"))
		{
			list.add("name");
			list.add("comments");
		}
		else if(entityName.equals("question")){
			list.add("name");
		}
		else if(entityName.equals("resource")){
			list.add("title");
		}
		return list;
	}
	
	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception
	{
		// Templates exclude Default Service Item, and also catalog templates when ServiceCatalog
		// is disabled. Questions are limited to FIELD_GROUP resources. These criteria replace any
		// already set on sql before the query goes to the parent.
		if("request_template".equals(entityName))
		{
			Criteria criteria = new Criteria(Column.getColumn(entityTableName, "TEMPLATENAME"), "Default Service Item", QueryConstants.NOT_EQUAL);
			if(!HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				criteria=criteria.and(new Criteria(Column.getColumn(entityTableName, "IS_CATALOG_TEMPLATE"), false, QueryConstants.EQUAL));
			}
			sql.setCriteria(criteria);
		}
		else if("question".equals(entityName))
		{
			Criteria criteria = new Criteria(Column.getColumn(entityTableName, "FIELD_GROUP"), "resources", QueryConstants.EQUAL);
			sql.setCriteria(criteria);
		}
		return super.getEntitySelectQuery(sql);
	}
	
	/**
	 * Searches every section, ignoring case, for a field named description.
	 */
	private Boolean isDespAvailable(JSONArray sections)
	{
		for(int section_index=0; section_index<sections.length(); section_index++) {
			JSONObject section = (JSONObject)sections.get(section_index);
			JSONArray fields=section.getJSONArray("fields");
			for(int field_index=0; field_index<fields.length(); field_index++) {
				JSONObject field = (JSONObject)fields.get(field_index);
				String field_name =field.get("name").toString();
				if(field_name.equalsIgnoreCase("description")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the row after the last section, and never less than the section count plus one. With
	 * 3 sections and a last row of 2 the result is 4; with a last row of 5 it is 6. The array must
	 * not be empty, since the last index is read.
	 */
	private Integer nextRowValue(JSONArray section)
	{
		int nextRowValue = section.length()+1;
		JSONObject finalSection_position = section.getJSONObject(section.length()-1).getJSONObject("position");
		if(finalSection_position!=null)
		{
			nextRowValue = new Integer(finalSection_position.get("row").toString()) + 1;
			if(nextRowValue<=section.length())
			{
				nextRowValue=section.length()+1;
			}
		}
		return nextRowValue;
	}

	@Override
	public List<String> getDependentsList() throws Exception {
		List<String> dependentsList = new ArrayList<>();
		// Templates depend on request_udf_field; other entities depend on nothing.
		if(entityName.equals("request_template"))
		{
			dependentsList.add("request_udf_field");
		}
		return dependentsList;
	}
}
