/*
 * Caches template, request UDF, service-category order, service user-group and template-SLA data
 * in CacheUtil and SDCacheUtil, so repeated reads skip the database. Each getter reads its entry
 * by a string key. On a miss it builds the value by query or through ServiceCatalogUtil and stores
 * it with the list of tables it depends on. Most getters read again inside a lock before building,
 * so concurrent misses build only once. getInstance hands out one shared object, and
 * getModifiedKey and getAllTemplatesDOCacheSyncKey are overridable points that change cache keys
 * and lock objects.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestTemplateCacheUtil {

    private static Logger logger = Logger.getLogger(RequestTemplateCacheUtil.class.getName());
    /**
     * Shared instance, set by the first getInstance call and never reset afterwards.
     */
    private static RequestTemplateCacheUtil requestTemplateCacheUtil = null;
    /**
     * Tables that every template-level entry is stored against. It ends up with three or four
     * names, because the 2 is only the starting capacity.
     */
    protected static ArrayList<String> templatesTable = new ArrayList<String>(2);
    /**
     * Raw list holding the template tables plus the user, group, queue and portal tables, used for
     * the per-user template JSON entries.
     */
    protected static ArrayList userTemplateTables = new ArrayList();

    static {
        templatesTable.add("RequestTemplate_List");
        templatesTable.add("ServiceDefinition");
        // TemplateUGMapping goes here only in MSP/SCP mode. Otherwise it is added to
        // userTemplateTables alone below, so that list holds it exactly once either way.
        if(ServiceDeskUtil.isMSPOrSCP()){
        	templatesTable.add("TemplateUGMapping");
        }
        templatesTable.add("ServiceDefinitionSort");
        

        // The copy must come after the template list is complete, or user entries would miss the
        // later template tables.
        userTemplateTables.addAll(templatesTable);
        userTemplateTables.add("TemplateToGroupMapping");
        if(!ServiceDeskUtil.isMSPOrSCP()){
        	userTemplateTables.add("TemplateUGMapping");
        }
        userTemplateTables.add("ServiceUserGroupMapping");
        userTemplateTables.add("Queue_Technician");
        userTemplateTables.add("UserGroups");
        userTemplateTables.add("UserDepartment");
        userTemplateTables.add("AaaUser");
        userTemplateTables.add("SDUser");
        userTemplateTables.add("PortalUsers");
        userTemplateTables.add("PortalTechnicians");
    }

    /**
     * Synchronized so concurrent first calls can't create two objects. The first call asks
     * ServiceDeskUtil for a registered utility instance and falls back to a plain one when that
     * lookup gives null.
     */
    public static synchronized RequestTemplateCacheUtil getInstance() throws Exception {
        if (requestTemplateCacheUtil == null) {

            requestTemplateCacheUtil = (RequestTemplateCacheUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("REQUESTTEMPLATECACHE_UTIL", null);

            if (requestTemplateCacheUtil == null) {
                requestTemplateCacheUtil = new RequestTemplateCacheUtil();
            }
        }
        return requestTemplateCacheUtil;
    }

    /**
     * Same as passing true, which reads the ALL_TEMPLATES_DO entry.
     */
    public DataObject getAllTemplatesDOFromCache() {
        return getAllTemplatesDOFromCache(true);
    }

    public DataObject getAllTemplatesDOFromCache(Boolean selectAll) {
        DataObject templatesDO = null;
        try {
            // true selects the all-templates entry and false the active-only one. Each has its own
            // key, so the two results never overwrite each other.
            String key = selectAll ? "ALL_TEMPLATES_DO": "ACTIVE_TEMPLATES_DO";
            // The key passes through getModifiedKey only under an MSP license, unlike the JSON
            // getter, which always does this.
            if (ServiceDeskUtil.isMSPLicense()) {
                key = getModifiedKey(key);
            }
            templatesDO = (DataObject) CacheUtil.getFromCache(key, RequestTemplateCacheUtil.templatesTable, false);
            if (templatesDO == null) {
                Object syncKey = getAllTemplatesDOCacheSyncKey(key);
                // Double-checked: the second read under the lock lets a thread that waited reuse
                // what the first thread built instead of querying again.
                synchronized (syncKey) {
                    templatesDO = (DataObject) CacheUtil.getFromCache(key, RequestTemplateCacheUtil.templatesTable, false);
                    if (templatesDO == null) {
                        SelectQuery sql = RequestTemplateQueryUtil.getInstance().getAllTemplatesDOSQL(selectAll);
                        templatesDO = DataAccessUtil.getInstance().get(sql);
                        CacheUtil.addToCache(key,templatesDO, RequestTemplateCacheUtil.templatesTable);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Returns a clone rather than the cached DataObject instance itself.
        return (DataObject) templatesDO.clone();
    }


    /**
     * Request UDF definitions: every ColumnAliases row for the request category, cached under one
     * fixed key against ColumnAliases and built without any lock.
     */
    public DataObject getAllRequestUDFDOFromCache(){
        DataObject udfDO = null;
        try{
            String key = "ALL_REQUEST_UDF_DO";
            ArrayList<String> udfTables = new ArrayList<String>();
            udfTables.add("ColumnAliases");
            udfDO = (DataObject) CacheUtil.getFromCache(key, udfTables, false);
            if(udfDO == null){
                Long categoryId = CustomModuleUtil.getCategoryId("request");
                SelectQuery udfSelectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                udfSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
                // Filters CATEGORY_ID against the id that CustomModuleUtil gives for "request".
                udfSelectQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, 0));
                udfDO = DataAccessUtil.getInstance().get(udfSelectQuery);
                CacheUtil.addToCache(key, udfDO, udfTables);
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return udfDO;
    }

    /**
     * Finds the cached ColumnAliases row whose COLUMNALIASESID is udfId and copies six of its
     * fields into JSON. If no row matches, it returns an empty object.
     */
    public JSONObject getUDFDetails(Long udfId) throws Exception{
        DataObject udfDO = getAllRequestUDFDOFromCache();
        Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfId, 0);
        JSONObject udfObj = new JSONObject();
        Row udfRow = udfDO.getRow("ColumnAliases", crit);
        if(udfRow != null){
            udfObj.put("table_name",(String)udfRow.get("TABLENAME"));
            udfObj.put("column_name",(String)udfRow.get("COLUMNNAME"));
            udfObj.put("alias_name",(String)udfRow.get("ALIASNAME"));
            udfObj.put("is_common",(Boolean)udfRow.get("IS_COMMON"));
            udfObj.put("field_type",(String)udfRow.get("FIELD_TYPE"));
            udfObj.put("default_value",(String)udfRow.get("DEFAULT_VALUE"));
        }
        return udfObj;
    }

    public JSONObject getAllTemplatesJSON() {
        JSONObject allTempJSON = new JSONObject();
        try {

            // Always routed through getModifiedKey, so an override applies here whatever the
            // license.
            String key = getModifiedKey("ALL_TEMPLATES_JSON");

            allTempJSON = (JSONObject) CacheUtil.getFromCache(key, RequestTemplateCacheUtil.templatesTable, false);

            if (allTempJSON == null) {
                Object syncKey = getAllTemplatesDOCacheSyncKey(key);
                synchronized (syncKey) {

                    allTempJSON = (JSONObject) CacheUtil.getFromCache(key, RequestTemplateCacheUtil.templatesTable, false);

                    if (allTempJSON == null) {
                        // The JSON is built by ServiceCatalogUtil, not by a query here.
                        allTempJSON = ServiceCatalogUtil.getInstance().constructTemplatesJSON();

                        CacheUtil.addToCache(key, allTempJSON,RequestTemplateCacheUtil.templatesTable);

                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Returns the cached JSONObject itself; no copy is made.
        return allTempJSON;
    }

    /**
     * Per-user template JSON, served only when one of four role checks passes. A user who passes
     * none gets an empty object, and nothing is cached for them.
     */
    public JSONObject getUserTemplatesJSON(Long userId) {
        JSONObject userTempJSON = new JSONObject();
        try {
            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestMaintenances", userId) || ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userId) || (ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")) || ( ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig"))){
                String key = getModifiedKey("TEMPLATES_FOR_USER");

                // The LRU cache is keyed by the modified key together with userId, so each user
                // has a separate entry. No lock guards the build.
                userTempJSON = (JSONObject) SDCacheUtil.getFromLRUCache(key, userId);

                if (userTempJSON == null) {

                    userTempJSON = ServiceCatalogUtil.getInstance().constructTemplatesJSON(userId);

                    // Stored against userTemplateTables, which covers user, group, queue and
                    // portal tables as well as the template ones.
                    SDCacheUtil.addToLRUCache(key, userId, userTempJSON,RequestTemplateCacheUtil.userTemplateTables);

                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return userTempJSON;
    }

    /**
     * Returns the key unchanged here; an override is where key variants are introduced.
     */
    public String getModifiedKey(String key) {
        return key;
    }

    /**
     * Lock object for the template DO and JSON builds. Returning this means every such build on
     * one instance waits on the same monitor, whatever the key.
     */
    protected Object getAllTemplatesDOCacheSyncKey(String key) {
        return this;
    }

    /**
     * Service-category order from ServiceDefinitionSort, ordered by SORTINDEX and cached against
     * the template tables. Unlike the other getters, the first read's result is thrown away,
     * because the lock is always taken and the cache is read again.
     */
    public DataObject getServiceCategoriesReorderDO() {
        DataObject sortRowsDO = null;
        try{
            String key = "SORTED_SERVICE_CATEGORY_DO";

			sortRowsDO = (DataObject) CacheUtil.getFromCache( key, RequestTemplateCacheUtil.templatesTable, false);

            synchronized (this) {

				sortRowsDO = (DataObject) CacheUtil.getFromCache( key, RequestTemplateCacheUtil.templatesTable, false);

                if (sortRowsDO == null) {

					SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceDefinitionSort"));
                    sql.addSelectColumn(Column.getColumn("ServiceDefinitionSort", "*"));
					sql.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"), true));
					// Read through ResourcesUtil rather than DataAccessUtil.
					sortRowsDO = ResourcesUtil.getInstance().get(sql); 

					CacheUtil.addToCache( key, sortRowsDO, RequestTemplateCacheUtil.templatesTable);
                }
            }         
        } catch(Exception ex){
            ex.printStackTrace();

        }
        return sortRowsDO;
    }
    
    /**
     * Caches the whole ServiceUserGroupMapping table against that single table. Exceptions
     * propagate to the caller instead of being printed.
     */
    public DataObject getServiceUserGroupsCache() throws Exception {
		
		List<String> cacheTables = new ArrayList<String>(1);
		cacheTables.add("ServiceUserGroupMapping");
		DataObject servUserGroupsDao = (DataObject) CacheUtil.getFromCache(
		    "SERVICE_USERGROUPS", cacheTables, true);
		if(servUserGroupsDao == null)
		{	
			// String literals are interned, so every call locks the same shared monitor. The
			// locked re-read uses the two-argument getFromCache instead of passing true.
			synchronized ("SERVICE_USERGROUPS") {
	    		servUserGroupsDao = (DataObject) CacheUtil.getFromCache(
	    		    "SERVICE_USERGROUPS", cacheTables);
			    if(servUserGroupsDao == null)
			    {
					SelectQuery query = new SelectQueryImpl(Table.getTable("ServiceUserGroupMapping"));
					query.addSelectColumn(Column.getColumn("ServiceUserGroupMapping", "*"));
					servUserGroupsDao = ResourcesUtil.getInstance().get(query);
					CacheUtil.addToCache("SERVICE_USERGROUPS", servUserGroupsDao, cacheTables);
				}
			}
		}
		return servUserGroupsDao;
	}
    
	/**
	 * All template-to-SLA associations from the query below, cached against the four tables it
	 * joins. Locking works the same way as in the user-group getter.
	 */
	public DataObject getServiceTemplateSLAAssociations() throws Exception{	
		
		List<String> cacheTables = new ArrayList<String>();
		cacheTables.add("RequestTemplate_List");
		cacheTables.add("SLADefinition");
		cacheTables.add("SC_TemplateSLAAssociation");
		cacheTables.add("SC_TemplateSLAAssn_UG");
		DataObject associationsDao = (DataObject) CacheUtil.getFromCache(
			"SERVICE_TEMPLATE_SLA_ASSN", cacheTables, true);
		if(associationsDao == null){
		    synchronized ("SERVICE_TEMPLATE_SLA_ASSN") {
		        associationsDao = (DataObject) CacheUtil.getFromCache(
		            "SERVICE_TEMPLATE_SLA_ASSN", cacheTables);
		        if(associationsDao == null){
		            SelectQuery query = getServiceTemplateSLAAssociationsSQL();		
		            associationsDao = ResourcesUtil.getInstance().get(query);
		            CacheUtil.addToCache(
		                "SERVICE_TEMPLATE_SLA_ASSN", associationsDao, cacheTables);
		        }
		    }
		}
		return associationsDao;
	}
	
	/**
	 * Joins SLADefinition, RequestTemplate_List and SC_TemplateSLAAssn_UG to each association on
	 * SLA, TEMPLATE and ID. It selects full association, SLA and user-group rows, but only
	 * TEMPLATEID and ISDELETED from the template table.
	 */
	public SelectQuery getServiceTemplateSLAAssociationsSQL()throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable("SC_TemplateSLAAssociation"));
        query.addJoin(new Join("SC_TemplateSLAAssociation",
                               "SLADefinition",
                               new String[] {"SLA"}, new String[] { "SLAID" },
                               1));
        query.addJoin(new Join("SC_TemplateSLAAssociation",
                               "RequestTemplate_List",
                               new String[] {"TEMPLATE"}, new String[] { "TEMPLATEID" },
                               1));
        query.addJoin(new Join("SC_TemplateSLAAssociation",
                               "SC_TemplateSLAAssn_UG",
                               new String[] {"ID"}, new String[] { "ASSOCIATION" },
                               1));
        query.addSelectColumn(Column.getColumn("SC_TemplateSLAAssociation",
                                               "*"));
        query.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        query.addSelectColumn(Column.getColumn("RequestTemplate_List",
                                               "TEMPLATEID"));
        query.addSelectColumn(Column.getColumn("RequestTemplate_List",
                                               "ISDELETED"));
        query.addSelectColumn(Column.getColumn("SC_TemplateSLAAssn_UG",
                                               "*"));
        // Ordered by DUEBYDAYS, DUEBYHOURS and DUEBYMINUTES, each with the sort flag false, then
        // by SLANAME with the flag true, so the due-by keys sort the opposite way to the name.
        query.addSortColumn(new SortColumn(Column.getColumn("SLADefinition",
                                                            "DUEBYDAYS"), false));
        query.addSortColumn(new SortColumn(Column.getColumn("SLADefinition",
                                                            "DUEBYHOURS"), false));
        query.addSortColumn(new SortColumn(Column.getColumn("SLADefinition",
                                                            "DUEBYMINUTES"), false));
        query.addSortColumn(new SortColumn(Column.getColumn("SLADefinition",
                                                            "SLANAME"), true));
        return query;
    }

}
