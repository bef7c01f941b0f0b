/*
 * Specializes task templates whose parent is a request template. When a template is turned into
 * JSON, its request_properties are trimmed to the system and UDF fields that TemplateTaskReqUtils
 * reports for that template, and has_properties is set false when nothing remains. On edit it
 * drops the TaskTemplate_Fields row. It narrows the allowed request_udf_fields values to those of
 * the chosen request template, adding its resource questions for catalog templates, and it
 * rewrites inline image links in a new template's description.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RequestTaskTemplateHandler extends TaskTemplateHandler {
	private static final Logger LOGGER = Logger.getLogger(RequestTaskTemplateHandler.class.getName());

	public RequestTaskTemplateHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject taskjson = super.convertToJSON(apiRequest, dobj);
		taskjson.getId();
		JSONObject reqtmpljson = taskjson.optJSONObject("request_template");
		// The request_template id must parse as a long, or parseLong throws.
		Long templateId = Long.parseLong(reqtmpljson.optString("id"));
		JSONObject reqpropsjson = taskjson.optJSONObject("request_properties");
		// Without request_properties nothing is filtered, and has_properties keeps whatever value
		// the base set.
		if (reqpropsjson != null) {
			JSONArray systemfields = reqpropsjson.optJSONArray("system_fields");
			if (systemfields != null) {
				HashMap system_fields_map = new HashMap();	
				system_fields_map = TemplateTaskReqUtils.getInstance().getSystemFieldsMap(templateId);
				JSONArray output_jsonarr = new JSONArray();
				int size = systemfields.length();
				JSONObject tmp_jsonObj;
				String name;
				// Entries without a name are dropped, and so are those whose name the template
				// does not map. For example, names [priority, x] against a map holding only
				// priority keep just priority.
				for (int i = 0; i < size; i ++) {	
					tmp_jsonObj = systemfields.optJSONObject(i);
					if (tmp_jsonObj.has("name")) {
						name = tmp_jsonObj.optString("name");
						if (system_fields_map.containsKey(name)) {
							output_jsonarr.put(tmp_jsonObj);
						}
					}
				}
				reqpropsjson.put("system_fields", output_jsonarr);
			}
			JSONArray udffields = reqpropsjson.optJSONArray("request_udf_fields");
			if (udffields != null) {
				JSONArray udf_jsonarr = modifiedUdffieldsArray(udffields, templateId);
				reqpropsjson.put("request_udf_fields", udf_jsonarr);
			}
			// Checked after both filters, so an array that filtered down to empty counts the same
			// as a missing one.
			JSONArray def_fields = reqpropsjson.optJSONArray("system_fields");
			JSONArray udf_fields = reqpropsjson.optJSONArray("request_udf_fields");
		  if ((def_fields == null || def_fields.length() == 0) && (udf_fields == null || udf_fields.length() == 0)) {
		    taskjson.put("has_properties", false);
		  }
			taskjson.put("request_properties", reqpropsjson);
		}
		// Add and update responses never carry has_properties, whatever the filtering decided.
		if (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) {
			taskjson.remove("has_properties");
		}
		return taskjson;
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		// The table name is resolved through MDHSettings, and only the first row of that table is
		// removed from the object being saved.
		String tableName = MDHSettings.getInstance().getDynamicTableName("TaskTemplate_Fields");
		if (dobj != null && dobj.containsTable(tableName)) {
			dobj.deleteRow(dobj.getFirstRow(tableName));
		}
	}

	/**
	 * Keeps the UDF entries whose numeric id is a key of the template's UDF map, and writes the
	 * mapped field name into each kept entry, changing the input objects. An id of 12 mapped to
	 * udf_x keeps that entry with name udf_x; an entry without an id is dropped. A non-numeric id
	 * makes Long.valueOf throw.
	 */
	public JSONArray modifiedUdffieldsArray(JSONArray udffields_jsonarr, Long template_id) throws Exception {
		HashMap udf_fields_map = new HashMap<>();
		udf_fields_map = TemplateTaskReqUtils.getInstance().getUdfFieldsMap(template_id);
		JSONArray output_jsonarr = new JSONArray();
		int size = udffields_jsonarr.length();
		JSONObject tmp_jsonObj;
		Long value;
		for (int i = 0; i < size; i ++) {	
			tmp_jsonObj = udffields_jsonarr.optJSONObject(i);
			if (tmp_jsonObj.has("id")) {
				String id_str = tmp_jsonObj.optString("id");
				value = Long.valueOf(id_str);
			if (udf_fields_map.containsKey(value)) 
				{
					String field_name = (String) udf_fields_map.get(value);
					tmp_jsonObj.put("name", field_name);
					output_jsonarr.put(tmp_jsonObj);
				}
			}
		}
		return output_jsonarr;
	}
	/**
	 * Request task templates always hang from the request_template field.
	 */
	@Override
	public String getParentTemplateFieldName(EntityBeanObject bean) {
		return "request_template";
	}
	
	@Override
  protected String[] getAllowedTemplateModules(APIRequest apiRequest, Entity referringEntity) {
    return new String[] { "general", "request" };
  }
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri,Entity referEnt,Long id,Field referringField,Object referEntData,Object currentValueInDB,ArrayList<Join> joins, APIRequest apiRequest) throws Exception{
		cri= super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		String field=referringField.getName();
			// Applies only to request_udf_fields with supplied values; other fields keep the base
			// criteria.
			if("request_udf_fields".equals(field) && referEntData != null){				
				// The final filter keeps ColumnAliases rows whose id is both among the supplied
				// UDF ids and among the ids the template allows. The allowed ids are the template
				// form's udf_ fields plus, for catalog templates, the resource question ids.
				ArrayList<Integer> input_udfIDs=getIDforUDFFromAPIName((JSONArray)referEntData);
				// comparator 8: value in list
				Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), input_udfIDs.toArray(), 8);
				// Form rows are found by WorkOrder_ plus the template name from the input bean, so
				// request_template must carry a name.
				String workorderTemplateName = apiRequest.inputData.getCurrentBeanObject().getJSONObject("request_template").getString("name");
		    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Form_Customizer"));
		    sq.addSelectColumn(Column.getColumn("Form_Customizer", "FORM_NAME"));
		    sq.addSelectColumn(Column.getColumn("Form_Customizer", "CUSTOMIZER_ID"));
		    sq.addSelectColumn(Column.getColumn("Form_Customizer", "FIELD_NAME"));
		    // comparator 0: equal, comparator 10: contains
		    Criteria subQCriteria = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "WorkOrder_"+workorderTemplateName, 0);
		    subQCriteria = subQCriteria.and(new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "udf_", 10));
		    sq.setCriteria(subQCriteria);
		    DataObject subQObj = DataAccessUtil.getInstance().get(sq);
		    
		    //Add the predefined template udf IDs
		    ArrayList<Integer> template_udfIDs = getIDforUDFFromAPIName(subQObj);
		    
		    // The template id comes from the input when present and non-zero; otherwise it is
		    // resolved from the template name.
		    JSONObject requestTempJson = apiRequest.inputData.getCurrentBeanObject().getJSONObject("request_template");
	      Long templateId = null;
	      if(!JSONObject.NULL.equals(requestTempJson) && requestTempJson.has("id")) {
	      	templateId = requestTempJson.optLong("id");
	      }
	      if(templateId == null || templateId.equals(0L)){
	      	templateId = WOTemplateUtil.getInstance().getTemplateId(workorderTemplateName);
	      }
		    // Catalog templates also allow the questions of the resources mapped to the template,
		    // and each QUESTIONID is taken as a UDF id.
		    if(ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId)){
		    	sq = new SelectQueryImpl(Table.getTable("ResourceTemplateMapping"));
	    		sq.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"));
	    		sq.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "MAPPINGID"));
	    		sq.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"));
	    		// join type 2: inner join
	    		sq.addJoin(new Join("ResourceTemplateMapping", "Resource_Question", new String[]{"RESOURCEID"}, new String[]{"CatResID"}, 2));
	    		sq.addSelectColumn(Column.getColumn("Resource_Question", "QUESTIONID"));
	    		sq.addSelectColumn(Column.getColumn("Resource_Question", "UID"));
	    		sq.addSelectColumn(Column.getColumn("Resource_Question", "CatResID"));
	    		sq.setCriteria(new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, 0));
	    		DataObject resDO = DataAccessUtil.getInstance().get(sq);
	    		if(resDO.containsTable("Resource_Question")) {
	    			Iterator itr = resDO.getRows("Resource_Question");
	    			while(itr.hasNext()) {
	    				Row resRow = (Row)itr.next();
	    				 template_udfIDs.add(Integer.valueOf(resRow.getLong("QUESTIONID").intValue()));
	    			}
	    		}
		    }
		    criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), template_udfIDs.toArray(), 8));
		    // Joined to any criteria the base returned; a null base yields this criteria alone.
		    cri = cri==null ? criteria : cri.and(criteria);
			}
		return cri;
	}
	
	/**
	 * Takes the digits after the last underscore of each name as the id, so udf_long_301 gives
	 * 301. A name whose tail is not an integer throws NumberFormatException.
	 */
	private ArrayList<Integer> getIDforUDFFromAPIName(JSONArray udfNames) {
		ArrayList<Integer> udfIDs = new ArrayList<Integer>();
		for(int i=0;i<udfNames.length();i++) {
			String udfName = udfNames.getJSONObject(i).getString("name");
			udfIDs.add(new Integer(udfName.substring(udfName.lastIndexOf('_')+1)));
		}
		return udfIDs;
	}
	
	/**
	 * Parses the FIELD_NAME of every Form_Customizer row the same way; a null object gives an
	 * empty list.
	 */
	private ArrayList<Integer> getIDforUDFFromAPIName(DataObject dob) throws Exception {
		ArrayList<Integer> udfIDs = new ArrayList<Integer>();
		if(dob == null) return udfIDs;
		Iterator<Row> itr = dob.getRows("Form_Customizer");
		while (itr.hasNext()) {
			Row row = itr.next();
			String udfName = row.getString("FIELD_NAME");
			udfIDs.add(new Integer(udfName.substring(udfName.lastIndexOf('_') + 1)));
		}
		return udfIDs;
	}
	/**
	 * Does nothing, so no associated files are marked deleted for these templates.
	 */
	protected void markAssociatedFilesAsDeleted(Long id,Entity entity) throws Exception {
		return;
	}
	
	@Override
	public String getParentColumnName(Field identifierField,String parentTable,String childTable)
	{
		 // Inline images of a RequestTaskTemplate link to it through TEMPLATEID; every other table
		 // pair uses the base lookup.
		 if(parentTable.equals("RequestTaskTemplate") && childTable.equals("TaskTemplateDetailImages"))
		 {
			 return "TEMPLATEID";
		 }
		 else
			return super.getParentColumnName(identifierField, parentTable, childTable);
	}
	
	
	@Override
	protected void processInlineMediaFiles(EntityBeanObject entityJSON, Long entityId, DataObject dobj, APIRequest apiRequest,
			Map<String, FieldDiff> fieldDiff) throws Exception {
		// Runs only when a description is given and the operation is not an update. The base first
		// processes the media using the new template's id, read from the RequestTaskTemplate row.
		if(entityJSON.has("description"))
		{	
		 if(apiRequest.operation !=EntityOperation.UPDATE)
			{
			 entityId = new Long(String.valueOf(dobj.getFirstValue("RequestTaskTemplate", "TEMPLATEID")));
			super.processInlineMediaFiles(entityJSON, entityId, dobj, apiRequest, fieldDiff);
			}
		 else
			 return;
		}
		else
			return;
		// Every img src under /api/v3 that contains /task_templates is cut back to /api/v3
		// followed by the part from /task_templates on. For example,
		// /api/v3/requests/5/task_templates/9/x.png becomes /api/v3/task_templates/9/x.png.
		String desc = entityJSON.optString("description");
		if("".equals(desc))
		{
			return;
		}
		Document htmlDoc = Jsoup.parse(desc);
		Elements imageElements = htmlDoc.getElementsByTag("img");
		if(imageElements.isEmpty()) return;
		for(Element image : imageElements) {
			
			String imageSrc = image.attr("src");
			// Only sources starting with /api/v3 and containing /task_templates are rewritten.
			if(!imageSrc.startsWith("/api/v3") || imageSrc.indexOf("/task_templates") < 0)
			{
				continue;
			}
			String correctedSrc = "/api/v3"+imageSrc.substring(imageSrc.indexOf("/task_templates"));
			// String.replace changes every occurrence of that source in the description, not just
			// the one in this tag.
			desc = desc.replace(imageSrc, correctedSrc);
		}
		
		// The rewritten description goes into both the JSON and the TaskTemplateDetails row, which
		// is then saved through ResourcesUtil.
		entityJSON.put("description",desc);
		Row row = dobj.getRow("TaskTemplateDetails");
		row.set("DESCRIPTION",desc);
		dobj.updateRow(row);
		ResourcesUtil.getInstance().update(dobj);
	}

}
