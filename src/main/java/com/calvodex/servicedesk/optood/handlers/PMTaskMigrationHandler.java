/*
 * Exports request_maintenance records as pm_task entities on top of the default entity migration
 * handler. getTotalCount runs first: besides the base count, it records the highest TaskDetails id
 * plus 1000 and, when the ServiceCatalog module is enabled, loads org roles from the OD side.
 * getData fetches a record's JSON, and getTransformedEntityData cuts nested objects down to
 * identifying fields, adds status internal names and catalog approvers, then wraps the result
 * under pm_task for the base class. The other overrides give the base class the UDF tables, HTML
 * fields, safe-string fields and dependents for this entity.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PMTaskMigrationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(PMTaskMigrationHandler.class.getName());
    private WorkOrderUtil woUtil = null;
    /**
     * Set by getTotalCount to the highest TASKID plus 1000, e.g. 5230 gives 6230; stays 0 when
     * nothing is counted or no task row exists.
     */
    private Long keyValue = 0l;
    /**
     * Filled only by getTotalCount with ServiceCatalog enabled and read in getApproversJSON, so
     * getTotalCount must run before any catalog template is transformed.
     */
    private JSONObject orgRolesFromOD;
    private String serviceReqTable = "";

    public PMTaskMigrationHandler(){
        logger.log(Level.INFO,"PMTaskMigrationHandler instantiated");
    }

    @Override
    public Long getTotalCount() throws Exception {
        Long totalCount = super.getTotalCount();
        if (totalCount > 0l) {
            // A descending sort on TASKID with a one-row range fetches just the highest id.
            SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
            taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
            taskQuery.addSortColumn(new SortColumn(Column.getColumn("TaskDetails", "TASKID"), false));
            Range range = new Range(1, 1);
            taskQuery.setRange(range);
            DataObject dob = DataAccessUtil.getInstance().get(taskQuery);
            if (dob.containsTable("TaskDetails")) {
                Row row = dob.getFirstRow("TaskDetails");
                keyValue = (Long) row.get("TASKID") + 1000;
            }

            if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                orgRolesFromOD = OPtoODMigrationUtil.getInstance().getODOrgRolesJSON(odUrlMap);
            }
        }
        return totalCount;
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        // The parent form is not used; the record is fetched by this handler's own primary key.
        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON("request_maintenance", entityDetails.getPrimaryKeyValue(), null, null, null, null, "OD");
        return getTransformedEntityData(entityData);
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        boolean isCatalogTemplate = false;
        JSONObject newEntityData = new JSONObject();
        entityData = entityData.optJSONObject("request_maintenance");

        JSONObject template = entityData.optJSONObject("template");
        if(template !=null) {
            template.remove("is_service_template");
            template.remove("service_category");
            // A missing template id reads as 0 through optLong; the result decides whether
            // approvers are added below.
            isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(template.optLong("id"));
        }

        JSONObject requesterDetails = entityData.optJSONObject("requester");
        if (requesterDetails != null) {
            // The requester keeps only name, id and email; the technician below keeps only id and
            // email.
            entityData.put("requester",new JSONObject().put("name",requesterDetails.opt("name")).put("id",requesterDetails.opt("id")).put("email_id",requesterDetails.opt("email_id")));
        }

        JSONObject serviceCategory = entityData.optJSONObject("service_category");
        if(serviceCategory != null) {
            serviceCategory.remove("ciid");
        }

        JSONObject technicianJson = entityData.optJSONObject("technician");
        if (technicianJson != null) {
            entityData.put("technician", new JSONObject().put("id", technicianJson.opt("id")).put("email_id", technicianJson.opt("email_id")));
        }

        JSONObject priorityDetails = entityData.optJSONObject("priority");
        if(priorityDetails != null) {
            priorityDetails.remove("color");
        }

        JSONArray assetsDetails = entityData.optJSONArray("assets");
        // assets is always written, as an array of id-only objects, and empty when the record has
        // none.
        JSONArray newAssetJsonArray = new JSONArray();
        if(assetsDetails != null) {
            for(int i=0; i < assetsDetails.length(); i++) {
                JSONObject assetJson = assetsDetails.optJSONObject(i);
                newAssetJsonArray.put(new JSONObject().put("id",assetJson.opt("id")));
            }
        }
        entityData.put("assets",newAssetJsonArray);

        JSONObject groupDetails = entityData.optJSONObject("group");
        if(entityData.opt("site") != null && groupDetails != null) {
            groupDetails.put("site",entityData.optJSONObject("site"));
        }

        JSONObject statusDetails = entityData.optJSONObject("status");
        if(statusDetails != null) {
            // The status gains the INTERNALNAME stored for its STATUSID and loses its color.
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("StatusDefinition"));
            selectQuery.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
            selectQuery.addSelectColumn(Column.getColumn("StatusDefinition", "INTERNALNAME"));

            Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusDetails.optLong("id"), 0);
            selectQuery.setCriteria(criteria);
            DataObject dob = DataAccessUtil.getInstance().get(selectQuery);
            if(dob !=null) {
                statusDetails.put("internal_name",dob.getRow("StatusDefinition").get("INTERNALNAME"));
            }
            statusDetails.remove("color");
        }

        if(entityData.has("udf_fields")) {
            OPtoODMigrationUtil.getInstance().transformToOldUdfFormat(entityData);
        }
        if(isCatalogTemplate) {
            entityData.put("service_approvers", getApproversJSON(entityDetails.getPrimaryKeyValue()));
        }
        // The scheduler goes out empty, and attachments and created_time are not carried over.
        entityData.put("scheduler",new JSONObject());
        entityData.remove("attachments");
        entityData.remove("created_time");
        newEntityData.put("pm_task", entityData);
        return super.getTransformedEntityData(newEntityData);
    }

    @Override
    public List<Map<String, String>> getUdfModuleList() throws Exception {
        List<Map<String , String >> udfModuleMap = new ArrayList<>();
        Map<String, String> udfMap = new HashMap<>();
        // Only pm_task maps to the REQUEST UDF module; any other name yields an empty list.
        if (entityName.equals("pm_task")) {
            udfMap.put("module","REQUEST");
            udfModuleMap.add(udfMap);
        }
        return udfModuleMap;
    }

    @Override
    public Criteria getUDFCriteria() throws Exception {
        if (entityName.equals("pm_task")) {
            // The two TABLENAME conditions are OR-ed, then AND-ed with the OR of the two
            // FIELD_GROUP conditions; other entity names get no criteria.
            Criteria criteria = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"Request_Additional_Fields*",2);
            criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"Request_Multi_Fields*" , 2));
            Criteria criteria1 = new Criteria(Column.getColumn("ColumnAliases","FIELD_GROUP"), "resources", 1);
            criteria1 = criteria.and(criteria1.or(new Criteria(Column.getColumn("ColumnAliases","FIELD_GROUP"), null, 0)));
            return criteria1;
        } else {
            return null;
        }
    }

    @Override
    public Boolean appendCreatedTimeCriteria() {
        return false;
    }

    @Override
    public ArrayList<String> getHTMLFieldNames() {
        ArrayList<String> htmlFieldNames = new ArrayList<>();
        // InlineImageMigrationHandler reads a resolution field from its nested content key.
        htmlFieldNames.add("description");
        htmlFieldNames.add("resolution");
        return htmlFieldNames;
    }

    /**
     * Returns an object with org_roles xpaths and approver users for the given work order id; both
     * arrays stay empty when no approval rows match.
     */
    private JSONObject getApproversJSON(long woId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SApprovalDetails"));
        selectQuery.addSelectColumn(Column.getColumn("SApprovalDetails","*"));
        selectQuery.addSelectColumn(Column.getColumn("OrgRoles", "*"));
        selectQuery.addJoin(new Join("SApprovalDetails", "OrgRoles", new String[]{"ORGROLEID"}, new String[]{"ORGROLEID"},1));
        selectQuery.setCriteria(new Criteria(Column.getColumn("SApprovalDetails", "WOID"),woId , 0));
        DataObject dOb = DataAccessUtil.getInstance().get(selectQuery);
        JSONObject orgRolesJson = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONArray userDetailsArray = new JSONArray();
        if(!dOb.isEmpty())
        {
            Iterator it = dOb.getRows("OrgRoles");
            while (it.hasNext())
            {
                Row approverRow = (Row)it.next();
                String orgRoleName = OPtoODMigrationUtil.getInstance().getODOrgRoleNameForOP((String) approverRow.get("ORGROLENAME"));

                // isNull is also true for a missing key, so OP roles with no OD counterpart are
                // skipped.
                if(!orgRolesFromOD.isNull(orgRoleName)) {
                    String pathName = orgRolesFromOD.getJSONObject(orgRoleName).get("xpath").toString();
                    jsonArray.put(new JSONObject().put("xpath", new JSONObject().put("path", pathName)));
                }
            }
            it = dOb.getRows("SApprovalDetails");
            while(it.hasNext()){
                Row row = (Row)it.next();
                // Rows without a USERID add no user; the id is sent as a string.
                if(row.get("USERID") != null){
                    JSONObject userJsonObj = new JSONObject();
                    Long userID = (Long)row.get("USERID");
                    userJsonObj.put("id",userID.toString());
                    userJsonObj.put("name", ServiceDeskUtil.getInstance().getUserName(userID));
                    userJsonObj.put("email_id", ServiceDeskUtil.getInstance().getUserEMailID(userID));
                    userDetailsArray.put(userJsonObj);
                }
            }
        }
        orgRolesJson.put("org_roles",jsonArray);
        orgRolesJson.put("users",userDetailsArray);
        return orgRolesJson;
    }

    @Override
    public String getPluralName() throws Exception
    {
        // e.g. pm_task gives pm_tasks.
        return entityName + "s";
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        list.add("subject");
        list.add("impact_details");
        return list;
    }

    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception
    {
        if(!HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"))
        {
            // Without ServiceCatalog the rows are filtered on IS_CATALOG_TEMPLATE against false,
            // matching getTotalCount, which loads org roles only when that module is on.
            Criteria criteria = new Criteria(Column.getColumn(entityTableName, "IS_CATALOG_TEMPLATE"), false, 0);
            sql.setCriteria(criteria);
        }
        return sql;
    }

    @Override
    public List<String> getDependentsList() throws Exception {
        List<String> dependentsList = new ArrayList<String>();
        // pm_task lists request_udf_field as its dependent.
        if (entityName.equals("pm_task")) {
            dependentsList.add("request_udf_field");
        }
        return dependentsList;
    }
}
