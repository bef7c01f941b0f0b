/*
 * Customises the generic spreadsheet import for requests. As each cell is mapped, description and
 * content text has its line breaks turned into HTML and is cleaned, and a Cancelled status is
 * imported as Open. The assembled row JSON is then post-processed. The description is stripped of
 * MS HTML comments, a short description is derived from it, and completed and resolved times are
 * chosen by status and reconciled with the created time. After each created row a history entry is
 * added, and the field predicate is narrowed using generic fields, UDF holders and the default
 * template's fields.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.write.WritableSheet;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONObject;

public class RequestImportAgent extends DefaultImportAgent
{
	/**
	 * The logger takes ProcessMappedFields' name, so messages from this class appear under that
	 * logger.
	 */
	protected Logger logger = Logger.getLogger(ProcessMappedFields.class.getName());
	public RequestImportAgent(String module)
	{
		super(module);
	}
    @Override
    public void constructInputJsonFromMappings(JSONObject inputJSON , String cellValue , Field field , String reqPath) throws Exception
    {
        String fieldName = field.getName();
        // Null or empty cells and fields without a name skip the rewrites and reach the superclass
        // unchanged.
        if(cellValue != null && !"".equals(cellValue) && fieldName != null)
        {   
            if(fieldName.equalsIgnoreCase("description") || fieldName.equalsIgnoreCase("content"))
            {
                // Newlines become <br> before carriage returns become spaces, so "a\r\nb" ends up
                // as "a <br>b" before the HTML cleanup.
                cellValue = RegExUtils.replaceAll(cellValue , "\n" , "<br>");
                cellValue = RegExUtils.replaceAll(cellValue , "\r" , " ");
                cellValue = StringUtil.getInstance().getCleanHTML(cellValue);
            }
            if(fieldName.equalsIgnoreCase("status") && cellValue.equalsIgnoreCase("Cancelled"))
            {
            	cellValue = "Open";
            }
        }
        super.constructInputJsonFromMappings(inputJSON , cellValue , field, reqPath);
    }

    @Override
    public JSONObject getInputData(String parentEntityName , Long parentEntityId , Entity entity , Properties mappings , Vector headers , Vector rowData , String reqPath) throws Exception
    {
        JSONObject input_data = super.getInputData(parentEntityName, parentEntityId, entity, mappings, headers, rowData, reqPath);
        
        // A missing object or value yields 0, so 0 means "not supplied" throughout the date logic
        // below.
        Long resolvedDateFromInput = input_data.optJSONObject("resolved_time", new JSONObject()).optLong("value");
        Long completedDateFromInput = input_data.optJSONObject("completed_time", new JSONObject()).optLong("value");
        Long createdDateFromInput = input_data.optJSONObject("created_time", new JSONObject()).optLong("value");
        
        // Both stay 0 unless a status branch assigns them. Rows with no status, a non-positive id
        // or a pending status therefore import with no completed or resolved time.
        Long resolvedDate = 0L;
        Long completedDate = 0L;

        // Removing MS generated HTML comments and extra images from the description
        String description = input_data.optString("description", "");
        description = StringUtil.getInstance().removeMSHtmlComment(description);
        description = ProblemAndChangeUtil.getInstance().getModifiedDescription(description);
        input_data.put("description", description);
        // Derived from the already-cleaned description with a limit of 500.
        String short_description = StringUtil.getInstance().getUnHTMLTrimmedString(description, 500);
		input_data.put("short_description", short_description);
        
        if(input_data.has("status"))
        {
        	Long statusID = input_data.optJSONObject("status", new JSONObject()).optLong("id");
        	
            // For Closed, the input resolved time is used if present, and the completed time only
            // if it is also given. With no resolved time, both take the completed time; for
            // example, resolved 0 and completed 1000 give 1000 for both.
            if(statusID > 0L && statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")))
            {
            	if(resolvedDateFromInput > 0)
            	{
            		resolvedDate = resolvedDateFromInput;
            		
            		if(completedDateFromInput > 0)
            		{
            			completedDate = completedDateFromInput;
            		}
            	}
            	else
            	{
            		resolvedDate = completedDateFromInput;
            		completedDate = completedDateFromInput;
            	}
            }
            
            else if(statusID > 0L && (statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))))
            {
            	resolvedDate = resolvedDateFromInput;
            }
            
            else if(statusID > 0L && !HdServiceDeskUtil.getInstance().getIsPending(statusID))
            {
            	if(resolvedDateFromInput > 0)
            	{
            		resolvedDate = resolvedDateFromInput;
            		
            		if(completedDateFromInput > 0)
            		{
            			completedDate = completedDateFromInput;
            		}
            	}
            	else
            	{
            		resolvedDate = completedDateFromInput;
            		completedDate = completedDateFromInput;
            	}
            }
        }
        
		// Keep completed and resolved dates no earlier than the created date, and resolved date no later than completed date
		if(createdDateFromInput > 0L && completedDate > 0L && createdDateFromInput > completedDate)
		{
			completedDate = createdDateFromInput;
		}
		
		if(createdDateFromInput > 0L && resolvedDate > 0L )
		{
			// Lowering resolved to completed takes priority. Resolved is raised to the created
			// time only when it is not above completed.
			if(completedDate > 0L && resolvedDate > completedDate)
			{
				resolvedDate = completedDate;
			}
			else if(createdDateFromInput > resolvedDate)
			{
				resolvedDate = createdDateFromInput;
			}
		}
		
		
		else if(completedDate > 0L && resolvedDate > 0L)
		{
			if(resolvedDate > completedDate)
			{
				resolvedDate = completedDate;
			}
		}
		
		// Both are always written back, replacing the input values with the reconciled ones,
		// including 0.
		input_data.put("completed_time",new JSONObject().put("value", completedDate));
		input_data.put("resolved_time",new JSONObject().put("value", resolvedDate));
		
		// Reset responded time
		input_data.put("responded_time",new JSONObject().put("value", new Long(0)));
		
        return input_data;
    }
    
    @Override
    public void insertResults(Vector headers , Vector rowData , JSONObject responseJSON , WritableSheet resultSheet)
    {
		try
		{
			// The history entry uses the entityID from the creation response. A failure is only
			// logged, and the superclass still writes the row result.
			WorkOrderUtil.getInstance().addWOHistory(APIContext.getLoggedInUserId(),Long.valueOf(responseJSON.getLong("entityID")),"IMPORT_CREATE");
		}
		catch(Exception e)
		{
            logger.log(Level.INFO, "Exception while adding history entry in Request Import Operation::"+e);
		}
    	super.insertResults(headers,rowData,responseJSON,resultSheet);
    	
    }
    
	@Override
 	protected boolean removeInvalidRefEntityVal(Field field)
	{
		// requester is never removed by invalid-reference cleanup; every other field uses the
		// superclass rule.
		if(field.getName().equals("requester"))
		{
			return false;
		}
		return super.removeInvalidRefEntityVal(field);
	}
	
	@Override
	public Predicate<Field> getFieldPredicate(String entityName) {
		// Fields always counted for requests; account is added only when
		// ServiceDeskUtil.isMSPOrSCP is true.
		List<String> genericFields = new ArrayList<String>();
        genericFields.add("requester");
        genericFields.add("created_time");
        genericFields.add("completed_time");
        genericFields.add("resolved_time");
        genericFields.add("content");
        if (ServiceDeskUtil.isMSPOrSCP()) {
			genericFields.add("account");
		}
        JSONObject templateFieldsJSON = new JSONObject();
        ArrayList<String> templateFields = new ArrayList<String>();
        try {
        	// Field names come from the default template's Technician view. If fetching them
        	// fails, the list stays empty and only generic fields and UDF holders pass.
        	templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(WOTemplateUtil.getInstance().getDefaultTemplateID(), "view", "Technician");
        	Iterator<String> keysIterator = templateFieldsJSON.keys();
        	keysIterator.forEachRemaining(templateFields::add);
        }
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception occurred on fetching default template specific fields for import", e);
			e.printStackTrace();
		}

        Predicate<Field> defaultTemplateField = f-> f.isUDFFieldHolder() || genericFields.contains(f.getName()) || templateFields.contains(f.getName()); 
        // A dynamic selectable field passes only when it references request_option.
        Predicate<Field> nonReferAdditionalField = f -> !f.isDynamicField() || !f.isSelectable() || f.getRefEntityName().equals("request_option");
		Predicate<Field> requestModuleCheck = defaultTemplateField.and(nonReferAdditionalField);
		// The result is true for any field that fails the request check. For fields that pass it,
		// the result is true only where the superclass predicate is true.
		return super.getFieldPredicate(entityName).or(requestModuleCheck.negate());
		
	}
}
