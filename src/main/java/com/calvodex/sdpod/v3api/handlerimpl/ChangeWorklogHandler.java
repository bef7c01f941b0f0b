/*
 * Serves worklogs recorded under a change and limits them by the change's stage permissions.
 * isAuthorized grants view or edit from the permission block AccessTheChange returns for the
 * parent change, and defers to the inherited check when the parent isn't a change. The base query
 * gains a join to ChangeToTaskDetails so applyScopingRulesForSelectQuery can filter on its
 * STAGEID, keeping rows whose stage the user may view or that have no stage. Both paths read the
 * parent change through ChangeODAPIUtil and permissions through the static AccessTheChange
 * instance.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeWorklogHandler extends WorklogHandler {

    /**
     * Filled once by the static block; if getInstance fails there, the error is only logged and
     * the fields stay null for the life of the class.
     */
    private static ChangeODAPIUtil chgODUtil;
	private static AccessTheChange acChange;
	private static final Logger logger = Logger.getLogger(ChangeWorklogHandler.class.getName());

	static {
		try {
			 chgODUtil = ChangeODAPIUtil.getInstance();
			 acChange=AccessTheChange.getInstance();
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Error getting instance of utils{0}", ex.getMessage());
		}
	}


    public ChangeWorklogHandler (Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (apiRequest.requestPolicy.skipAuthorization || "metainfo".equals(apiRequest.convenienceOperationName)) {
            return true;
        }
		Boolean isAuth=Boolean.FALSE;
		EntityOperation operation=apiRequest.operation;
		JSONObject changeBean=chgODUtil.getParentChangeJSON(apiRequest,null,Boolean.TRUE);
		// Permissions come back keyed by stage id; only the entry under "-1" is used here, and it
		// is fetched even when the parent turns out not to be a change.
		JSONObject stagePerm=acChange.getUIPermissionsForAllStages(changeBean.getLong("id"),apiRequest.userId,null,(EntityBeanObject)changeBean).getJSONObject("-1");
        // GET needs the view flag and every other operation the edit flag; optBoolean yields false
        // when the flag is absent.
        isAuth=stagePerm.optBoolean(EntityOperation.GET.equals(operation)?"view":"edit");
		if(info.parentInfo.getParentEntity().getName().equals("change")){
			return isAuth;
		}
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }


    @Override
	public String getColumnNameForHistoryDiff(Field field) {
		String columnName = field.getColumnName();
		String entityName = field.getEntity().getName();
		if("worklog".equals(entityName))
		{
			// Worklog columns are turned into initial-capital form, e.g. TIMESPENT becomes
			// Timespent; an empty column name would make substring throw.
			return (columnName.substring(0,1).toUpperCase())+(columnName.substring(1).toLowerCase());
		}
		else
		{
			return super.getColumnNameForHistoryDiff(field);
		}
	}

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // Scoping applies only under a change parent; for other parents the query is left
        // unchanged.
        if (!apiRequest.authInfo.parentInfo.getParentEntity().getName().equals("change")) {
            return;
        }
		JSONObject parentChangeJson = ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest,null,Boolean.TRUE);
		Long changeId = parentChangeJson.getLong("id");
		JSONArray stages = ChangeAdminODAPIUtil.getInstance().getAllStages();
		EntityBeanObject obj=(EntityBeanObject)parentChangeJson;
		obj.merge(parentChangeJson);

		ArrayList<Long> viewableStages = new ArrayList<>();
		for (int i = 0; i < stages.length(); i++) {
			JSONObject stageJSON = stages.getJSONObject(i);
			Boolean viewPermission = false;
			// A nonLogin transient map replaces the request's user with its "user" entry and
			// supplies its "key" as the auth key for the permission lookup.
			HashMap nonLogin = (HashMap) apiRequest.getTransientValue("nonLogin");
				try {
					Long userId=apiRequest.userId;
					String authKey=null;
					if (nonLogin != null) {
						userId = (Long) nonLogin.get("user");
						authKey=(String) nonLogin.get("key");
					}
					JSONObject perms = acChange.getUIPermissionsForAllStages(changeId, userId,authKey,(EntityBeanObject)parentChangeJson);
					// With inactive values included, the permissions are instead taken from the
					// transient value stored under this change id and the request's own userId,
					// not the nonLogin user.
					if(apiRequest.inputData.isIncludeInactiveValueEnabled()){
						 perms=(JSONObject)apiRequest.getTransientValue("StagePermissionsBeforeApplyingWFSetting_"+changeId+"_"+apiRequest.userId);
					}
					viewPermission = perms.getJSONObject(stageJSON.getString("id")).optBoolean("view");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			if (viewPermission) {viewableStages.add(stageJSON.getLong("id")); }
		}

        // Worklogs of viewable stages, or not tied to any stage
        Criteria stageCriteria = new Criteria(Column.getColumn("ChangeToTaskDetails", "STAGEID"), viewableStages.toArray(), 8);
        stageCriteria = stageCriteria.or(new Criteria(Column.getColumn("ChangeToTaskDetails","STAGEID"),null,0));
        // The stage filter is ANDed onto any existing criteria, so earlier restrictions still
        // hold.
        Criteria criteria = query.getCriteria();
        criteria = criteria != null ? criteria.and(stageCriteria) : stageCriteria;
        query.setCriteria(criteria);
    }

    @Override
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        SelectQuery query = super.getSelectQueryWithoutSelectColumns();
        // This join on TASKID is what makes the ChangeToTaskDetails STAGEID column available to
        // the scoping criteria.
        query.addJoin(new Join("TaskToCharge","ChangeToTaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},1));
        return query;
    }


}
