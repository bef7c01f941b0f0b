/*
 * Reads and checks how service catalog resource sections, their questions and request templates
 * relate, using cached DataObjects. getCataLogResourcesQuestionsDO builds one joined result per
 * template from CatalogResource, Resource_Question, ColumnAliases and ResourceTemplateMapping. It
 * caches that result in an LRU cache keyed by template id, in an all-rows and an active-only
 * variant, and the association lookup and conflict checks read from it. getResourceQuestionDO and
 * getServiceResourcesDO cache whole tables instead. The two validate methods put the duplicate
 * question names and a message key in the form's transient map and then throw SDPAPIException
 * 4004, while the check method returns an HTML error string.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.resources;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateForm;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ResourceQuestionUtil {
	
	/**
	 * Lazily created by getInstance; the class holds no instance fields, so every instance behaves
	 * the same.
	 */
	private static ResourceQuestionUtil resQuestionUtil;
	private static Logger logger = Logger.getLogger(ResourceQuestionUtil.class.getName());
	public static final String SOFTWARE_PRODUCT_TYPE = "Software";
	public static final String OPTIONS = "options";
	public static final String OPTION_ID = "id";
	public static final String OPTION_NAME = "name";
	public static final String OPTION_COST = "cost";
 
	
	public static ResourceQuestionUtil getInstance() throws Exception {
		if (resQuestionUtil == null) {
			resQuestionUtil = new ResourceQuestionUtil();
		}
		return resQuestionUtil;
	}
	
	/**
	 * Returns every CatalogResource row, from the cache when present. Any failure is printed and
	 * ends in null, so callers must handle a null result.
	 */
	public DataObject getServiceResourcesDO() {
		DataObject resDO = null;
		try {
			Object qObj = SDCacheUtil.getFromCache("SERVICE_CATALOG_RESOURCE_ALL");
			if (qObj != null) {
				resDO = (DataObject) qObj;
			} else {
				ArrayList resTablesList = new ArrayList();
				resTablesList.add("CatalogResource");
				SelectQuery resSql =  new SelectQueryImpl(Table.getTable("CatalogResource"));
				resSql.addSelectColumn(Column.getColumn("CatalogResource", "*"));
				resDO = DataAccessUtil.getInstance().get(resSql);
				// The table list passed with the entry names the tables the cached data depends
				// on.
				SDCacheUtil.addToCache("SERVICE_CATALOG_RESOURCE_ALL", resDO, resTablesList); // No I18N
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return resDO;
	}
	
	/**
	 * A field counts as a resource question only when its field group is "resources". The request
	 * dynamic field is checked first, and the temporary udf_field object is checked only when no
	 * dynamic field exists. A null id gives FALSE.
	 */
	public Boolean isValidResourceQuestion(Long columnAliasesId) throws Exception {
		
		if (columnAliasesId != null) {
			DynamicField dynamicField = RequestUDFUtil.getInstance().getRequestDynamicFieldObject(columnAliasesId);
			if (dynamicField != null) {
				return "resources".equals(dynamicField.getFieldGroup());
			} else {
				EntityBeanObject fieldObject = EntityBeanUtil.getTempObject("udf_field", columnAliasesId);
				return fieldObject != null && "resources".equals(fieldObject.optString("field_group"));
			}
		}
		
		return Boolean.FALSE;
	}
	
	/**
	 * Queries the database directly, without caching, for all template mappings of one resource.
	 */
	public DataObject getAssociatedTemplatesDO(Long resId) throws Exception
	{
        SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceTemplateMapping"));
        query.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "*"));
        
        Criteria crit = new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"), resId, QueryConstants.EQUAL);
        query.setCriteria(crit);      
        DataObject dobj = DataAccessUtil.getInstance().get(query);

        return dobj;
    }
	
	/**
	 * Collects the TEMPLATEID of each mapping row in the order the DataObject yields them. The
	 * list is empty when the resource has no mappings.
	 */
	public ArrayList<Long> getAssociatedTemplates(Long resId) throws Exception
	{
		ArrayList<Long> resTemplates = new ArrayList<Long>();
		DataObject resDO = getAssociatedTemplatesDO(resId);

		Iterator tempRows = resDO.getRows("ResourceTemplateMapping");
		while (tempRows.hasNext()) {
			Row tempRow = (Row) tempRows.next();
			Long tempId = tempRow.getLong("TEMPLATEID");
			resTemplates.add(tempId);
		}
	
        return resTemplates;
    }
	
	 /**
	  * Reads the mapping from the template's all-rows variant, so deleted or hidden mappings are
	  * still found. Any failure, including no row for this resource, is printed and gives null.
	  */
	 public Long getAssociationForResource(Long resourceId,Long templateId ) {
	        Long asscnId=null;
	    	try {
	    		DataObject assnDao = getCataLogResourcesQuestionsDO(templateId, true);
	    		Criteria crit = new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
	    		Row resTempRow = assnDao.getRow("ResourceTemplateMapping", crit);
	    		asscnId = (Long)resTempRow.get("MAPPINGID");
	    	}
	    	catch(Exception e) {
				e.printStackTrace();
			}
	    	return asscnId;
	    }
	
	/**
	 * showInactiveResources is unboxed in the next line, so it must not be null. Each variant has
	 * its own cache name, which keeps a filtered result from being served for an unfiltered
	 * request.
	 */
	public DataObject getCataLogResourcesQuestionsDO(Long templateId, Boolean showInactiveResources) throws Exception
	{
		DataObject tempResDO = null;
		String cacheName = showInactiveResources ? "CATALOG_RESOURCE_QUESTIONS_TEMPID" : "CATALOG_ACTIVE_RESOURCE_QUESTIONS_TEMPID";
		Object obj = SDCacheUtil.getFromLRUCache(cacheName, templateId);
		if (obj != null) {
			tempResDO = (DataObject) obj;
		}
		if (tempResDO == null) {
			ArrayList tablesList = new ArrayList(4);
			tablesList.add("CatalogResource"); // No I18N
			tablesList.add("Resource_Question"); // No I18N
			tablesList.add("ColumnAliases"); // No I18N
			tablesList.add("ResourceTemplateMapping");
			SelectQuery sql = new SelectQueryImpl(Table.getTable("CatalogResource"));
			// The WHERE clause on TEMPLATEID and FIELD_GROUP discards rows whose left-joined
			// columns are null. Only resources mapped to this template that have at least one
			// question in the "resources" group come back.
			Join resQuestion = new Join("CatalogResource", "Resource_Question", new String[] { "UID" }, new String[] { "CatResID" }, Join.LEFT_JOIN);
			Join question = new Join("Resource_Question", "ColumnAliases", new String[] { "QUESTIONID" }, new String[] { "COLUMNALIASESID" }, Join.INNER_JOIN);
			Join resTemplate = new Join("CatalogResource", "ResourceTemplateMapping", new String[] { "UID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN);
			sql.addJoin(resQuestion);
			sql.addJoin(resTemplate);
			sql.addJoin(question);
			sql.addSelectColumn(Column.getColumn("Resource_Question", "*"));
			sql.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "*"));
			sql.addSelectColumn(Column.getColumn("CatalogResource", "*"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "STATUS"));
			Criteria crit = new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_GROUP"), "resources", QueryConstants.EQUAL));

			// The active-only variant drops deleted mappings, resources and questions, entries
			// whose order is -1, and questions whose field status is not the published status id.
			if (!showInactiveResources) {
				crit = crit.and(new Criteria(Column.getColumn("ResourceTemplateMapping", "ISDELETED"), false, QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("CatalogResource", "ISDELETED"), false, QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), false, QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCE_ORDER"), -1, QueryConstants.NOT_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("Resource_Question", "QUESTION_ORDER"), -1, QueryConstants.NOT_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "STATUS"), Long.valueOf(AdditionalFieldUtil.getFieldStatusId("published")), QueryConstants.EQUAL));
			}

			sql.setCriteria(crit);
			List list = new ArrayList(2);

			// In the all-rows variant the deletion flags lead the sort, so deleted and live
			// resources are grouped before the column and order sorting.
			if (showInactiveResources) {
				list.add(new SortColumn(Column.getColumn("CatalogResource", "ISDELETED"), true));
				list.add(new SortColumn(Column.getColumn("ResourceTemplateMapping", "ISDELETED"), true));
			}

			// Resources sort by column and then by position within the column, and questions sort
			// the same way within each resource.
			list.add(new SortColumn(Column.getColumn("ResourceTemplateMapping", "RESOURCE_COLUMN"), true));
			list.add(new SortColumn(Column.getColumn("ResourceTemplateMapping", "RESOURCE_ORDER"), true));

			if (showInactiveResources) {
				list.add(new SortColumn(Column.getColumn("Resource_Question", "IS_DELETED"), true));
				list.add(new SortColumn(Column.getColumn("ColumnAliases", "STATUS"), true));
			}

			list.add(new SortColumn(Column.getColumn("Resource_Question", "QUESTION_COLUMN"), true));
			list.add(new SortColumn(Column.getColumn("Resource_Question", "QUESTION_ORDER"), true));
			sql.addSortColumns(list);
			logger.log(Level.FINE, "getCataLogResourceQuestionSQL sql : \n{0}", sql);
			tempResDO = DataAccessUtil.getInstance().get(sql);
			// Cached under the template id, registered against all four joined tables.
			SDCacheUtil.addToLRUCache(cacheName, templateId, tempResDO, tablesList);
		}
		return tempResDO;
	}
	/**
	 * Counts the Resource_Question rows that the service catalog lookup returns for this single
	 * question. An empty DataObject gives 0.
	 */
	public Integer getResourceQuestionCount(Long questionId) throws Exception {
		Long[] questionIds = new Long[1];
		questionIds[0] = questionId;
		DataObject dobj = ServiceCatalogUtil.getInstance().getResourceQuestionDOForQuestion(questionIds, false);
		if(dobj.isEmpty()){
			return 0;
		}else{
			return dobj.size("Resource_Question");
		}
	}
	

	
	/**
	 * On a cache miss the fetched DataObject is stored and a clone is returned. On a hit the
	 * object that came from the cache is returned as is.
	 */
	public DataObject getResourceQuestionDO() throws Exception{
    	DataObject qDO = null;
    	Object qObj = SDCacheUtil.getFromCache("RESOURCE_QUESTION_ALL");
    	if (qObj != null){
    		qDO = (DataObject)qObj;
    	}else{
    		ArrayList tablesList = new ArrayList();   		
    		tablesList.add("Resource_Question");    		
    		SelectQuery query = new SelectQueryImpl(Table.getTable("Resource_Question"));
    		query.addSelectColumn(Column.getColumn("Resource_Question", "*"));
    		qDO =  DataAccessUtil.getInstance().get(query);    		
    		SDCacheUtil.addToCache("RESOURCE_QUESTION_ALL", qDO, tablesList);
    		qDO = (DataObject)qDO.clone();
    	}
    	return qDO;
    }
	
		
	/**
	 * For each question mapped to section sectionId, the method looks for the same QUESTIONID
	 * anywhere in the template's all-rows data, skipping sections listed in sectionToNotConsider.
	 * For example, if section 5 holds question 9 and the template already has question 9 in
	 * section 7, the name of question 9 is collected unless 7 is in the list. Any hit ends in a
	 * thrown exception.
	 */
	public void validateQuestionConflictInAssociatedTemplates(Long sectionId, Long templateId, RequestTemplateForm reqTempForm, List<Long> sectionToNotConsider) throws Exception
    {
		DataObject templateDO = getCataLogResourcesQuestionsDO(templateId, Boolean.TRUE);
		DataObject columnAliasesDO = null;
		ArrayList<String> duplicateQuestionNames = new ArrayList<>();
		
		Iterator resourceQuestionMappingIterator = getResourceQuestionDO().getRows("Resource_Question", new Criteria(Column.getColumn("Resource_Question", "CatResID"), sectionId, QueryConstants.EQUAL));
		
		// The ColumnAliases data is loaded only when the section has questions. It is only read
		// inside the loop, which runs only in that case.
		if (resourceQuestionMappingIterator.hasNext()) {
			columnAliasesDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();
		}
		
		while(resourceQuestionMappingIterator.hasNext()) {
			Row resourceSectionMappingRow = (Row) resourceQuestionMappingIterator.next();
			Long questionId = resourceSectionMappingRow.getLong("QUESTIONID");
			
			Criteria duplicationCriteria = new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"), questionId, QueryConstants.EQUAL);
			// With a null or empty exclusion list, every section in the template counts, including
			// sectionId itself if it is already mapped there.
			if(sectionToNotConsider != null && !sectionToNotConsider.isEmpty()) {
				duplicationCriteria =  duplicationCriteria.and(new Criteria(Column.getColumn("Resource_Question", "CatResID"), sectionToNotConsider.toArray(), QueryConstants.NOT_IN));
			}
			
			Row duplicateQuestionRow = templateDO.getRow("Resource_Question", duplicationCriteria);
			
			if ( duplicateQuestionRow != null) {
				
				Row conflictQuestionRow = columnAliasesDO.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), questionId, QueryConstants.EQUAL));
				
				// A question with no ColumnAliases row adds no name, but the conflict is still
				// ignored only if no other question is found.
				if (conflictQuestionRow != null) {
				
					duplicateQuestionNames.add(conflictQuestionRow.getString("ALIASNAME"));
				}
			}
		}
		
		// The caller reads the names and the message key from the form's transient map after
		// catching the 4004 exception.
		if (! duplicateQuestionNames.isEmpty()) {
			
			HashMap<Object, Object> transientMap = new HashMap<>();
			
			transientMap.put("duplicateQuestionNames", duplicateQuestionNames);
			transientMap.put("I18NKey", "sdp.admin.resource.skip.dublicate.question");
			
			reqTempForm.setTransientMap(transientMap);
			
			throw new SDPAPIException(4004);
		}
    }
	
	/**
	 * Finds questions that appear in more than one of the given sections, using the cached
	 * Resource_Question table. A null or empty list checks nothing.
	 */
	public void validateQuestionConflictBetweenSections(List<Long> sectionIds, RequestTemplateForm reqTempForm) throws Exception {
		
		if (sectionIds != null && ! sectionIds.isEmpty()) {
			
			DataObject questionSectionMappingDO = getResourceQuestionDO();
			
			if (questionSectionMappingDO.containsTable("Resource_Question")) {
				
				ArrayList<Long> uniqueQuestionList = new ArrayList<>();
				ArrayList<Long> duplicateQuestionList = new ArrayList<>();
				
				Iterator questionSectionMappingIterator = questionSectionMappingDO.getRows("Resource_Question", new Criteria(Column.getColumn("Resource_Question", "CatResID"), sectionIds.toArray(), QueryConstants.IN));
				
				while(questionSectionMappingIterator.hasNext()) {
					Row questionSectionMappingRow = (Row) questionSectionMappingIterator.next();
					Long questionId = questionSectionMappingRow.getLong("QUESTIONID");
					
					// The first time a question is seen it goes to the unique list, and each later
					// sighting marks it as a duplicate, which is recorded once. For example,
					// sections A with {1,2} and B with {2,3} give duplicates [2].
					if (! uniqueQuestionList.contains(questionId)) {
						
						uniqueQuestionList.add(questionId);
					}
					else {
						
						if (! duplicateQuestionList.contains(questionId)) {
							duplicateQuestionList.add(questionId);
						}
					}
				}
				
				if (! duplicateQuestionList.isEmpty()) {
					
					ArrayList<String> duplicateQuestionNames = new ArrayList<>();
					DataObject columnAliasesDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();

					// A duplicate with no ColumnAliases row adds no name, yet the exception is
					// still thrown, so the name list may be empty.
					for (Long columnAliasesId : duplicateQuestionList) {
						
						Row conflictQuestionRow = columnAliasesDO.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasesId, QueryConstants.EQUAL));
						
						if (conflictQuestionRow != null) {
						
							duplicateQuestionNames.add(conflictQuestionRow.getString("ALIASNAME"));
						}
					}
					
					HashMap<Object, Object> transientMap = new HashMap<>();
					
					transientMap.put("duplicateQuestionNames", duplicateQuestionNames);
					transientMap.put("I18NKey", "res.questions.added.multiple.times.in.template");
					
					reqTempForm.setTransientMap(transientMap);
					
					throw new SDPAPIException(4004);
				}
			}
		}
	}
	
	/**
	 * Builds an HTML message listing, per template, the questions in qnList that are already
	 * mapped to another section of that template. It returns an empty string when nothing
	 * conflicts.
	 */
	public String checkQuestionConflictInAssociatedTemplates(ArrayList<Long> qnList, Long resSectionId, ArrayList<Long> templates, Boolean fromTemplateAssnEnable) throws Exception{
		ApiInterface apiImpl = ApiInterfaceUtil.getApiInterfaceImpl();
		String errorMessage = "";
		String qnI18nKey = apiImpl.getI18nMsg("common.question");
		String templateI18nKey = apiImpl.getI18nMsg("sdp.admin.requesttemplate.template");
		Boolean isUnique = Boolean.TRUE;
		
		for(int i=0;i<templates.size();i++){
			ArrayList<Long> conflictingQns = new ArrayList<>();
			Long templateId = templates.get(i);
			String templateName = ServiceCatalogUtil.getInstance().getServiceTemplateName(templateId);
			DataObject resQnDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(templateId, true);
			// When enabling template associations, the section's own questions in this template
			// are appended to the caller's qnList. The list is shared across loop passes, so it
			// keeps growing from template to template.
			if(fromTemplateAssnEnable){
				Iterator resQn = resQnDO.getRows("Resource_Question",new Criteria(Column.getColumn("Resource_Question", "CatResID"), resSectionId, QueryConstants.EQUAL));
				while(resQn.hasNext()){
					Row qnRow = (Row) resQn.next();
					Long qnId = (Long) qnRow.get("QUESTIONID");
					qnList.add(qnId);
				}
			}
			// Rows of the section itself are excluded, so only copies of a question in other
			// sections count as conflicts.
			Criteria crit = new Criteria(Column.getColumn("Resource_Question", "CatResID"), resSectionId, QueryConstants.NOT_EQUAL);
			Criteria crit2 = new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"), qnList.toArray(), QueryConstants.IN);
			Iterator qnRows = resQnDO.getRows("Resource_Question",crit.and(crit2));
			String qnsList = "";
			while(qnRows.hasNext()){
				Row qnRow = (Row)qnRows.next();
				Long qnId = (Long) qnRow.get("QUESTIONID");
				// conflictingQns is reset for each template, so a question is named at most once
				// per template even when it appears in several other sections.
				if(!conflictingQns.contains(qnId)){
					if(!qnsList.isEmpty()){
						qnsList = qnsList+ ", ";
					}
					JSONObject qnDetails = ServiceCatalogUtil.getInstance().getQuestionDetails(qnId);
					String qnName = qnDetails.getString("question");
					qnsList =  qnsList + qnName; 
					conflictingQns.add(qnId);
					isUnique = Boolean.FALSE;
				}
			}
			if(qnsList.length() > 0){
				// Only the question names and the template name are HTML-encoded. The i18n labels
				// and the line breaks are inserted as markup.
				errorMessage = errorMessage + qnI18nKey+'-'+ XSSEncoder.getInstance().encodeHTML(qnsList) + "</br>";
				errorMessage = errorMessage + templateI18nKey+'-'+ XSSEncoder.getInstance().encodeHTML(templateName) + "</br></br>";
			}
		}
		// The header depends on the caller. Enabling associations gets an "activated, associations
		// not enabled" preface, and otherwise the message is wrapped with a conflict header and a
		// trailing instruction to delete the questions from the other templates.
		if(!isUnique){
			if(fromTemplateAssnEnable){
				errorMessage = apiImpl.getI18nMsg("resource.section.activated") + "</br>" + apiImpl.getI18nMsg("resource.template.associations.not.enabled") + "</br></br>" + errorMessage ;
			}else{
				errorMessage = apiImpl.getI18nMsg("questions.associated.in.template.error.msg") + "</br></br>" + errorMessage ;
				errorMessage = errorMessage + apiImpl.getI18nMsg("delete.questions.from.other.templates.msg");
			}
		}
		return errorMessage;
	}
}
