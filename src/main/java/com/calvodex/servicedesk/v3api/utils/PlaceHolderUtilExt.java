/*
 * Resolves dynamic values for API fields (status, approval-status, group, department, site,
 * change-ID, stage and time values) from the entity that owns the field and the entity the field
 * references. Each method reads the owning module from field.getEntity().getName() and, for most
 * lookups, a handler for field.getRefEntity(), then picks a branch by module name. Results take
 * one of three shapes: a JSONArray of {"id": ...} objects or beans, a single JSONObject holding
 * "id", or an EntityBeanObject. The methods share no state beyond the static logger. Most catch
 * any exception, log it, print the stack trace and return null, so callers must accept null.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides getCompletedStatuses and getOpenStatus from PlaceHolderUtil and adds further value
 * resolvers, all taking the Field being resolved.
 */
public class PlaceHolderUtilExt extends PlaceHolderUtil {
    private static final Logger LOGGER = Logger.getLogger(PlaceHolderUtilExt.class.getName());

    /**
     * Project and milestone count as pending when their "completed" flag is false; other modules
     * use statuses whose "in_progress" flag is true. For example, module "request" returns the
     * in-progress statuses and "milestone" returns the not-completed ones.
     */
    public Object getPendingStatuses(Field field) {
        String module = field.getEntity()
                .getName();
        DefaultEntityHandler handler = null;
        JSONArray returnArr = null;
        try {
            handler = (DefaultEntityHandler) field.getRefEntity()
                    .getHandlerInstance();
            if (!"project".equals(module) && !"milestone".equals(module)) {
                // Any module name ending in "task" takes this branch only while the task closing
                // rules status is "closed"; TaskUtil then supplies the statuses instead of the
                // in_progress flag.
                if (module.endsWith("task") && "closed".equals(TaskClosingRulesUtil.getInstance().getTaskClosingRulesStatus())) {
                    returnArr = TaskUtil.getInstance().getPendingStatuses(field);
                } else {
                    returnArr = handler.getPartialData(new Boolean[]{Boolean.TRUE}, "in_progress");
                }
            } else {
                returnArr = handler.getPartialData(new Boolean[]{Boolean.FALSE}, "completed");
            }
        } catch (Exception e) {
        	LOGGER.severe("Error while fetching Pending statuses");
            e.printStackTrace();
        }
        return returnArr;
    }
    
    
    /**
     * Acts only for the "request" module when the referenced entity is "status" and an APIRequest
     * is bound to the current context; any other case returns null without calling the API.
     */
    public Object getAllTimerRunningStatuses(Field field){
    	APIRequest apiRequest = APIContext.getAPIRequest();
    	String module = field.getEntity()
    	       .getName();
    	JSONArray returnArr = null;
    	try {
			// apiRequest is tested last, but it is only dereferenced inside this block, so a
			// missing request context safely yields null.
			if("request".equals(module) && field.getRefEntity().getName().equals("status") && apiRequest != null){
				JSONObject listInfo = new JSONObject();
				JSONObject inprogressCriteria = new JSONObject();
				JSONObject stopTimerCriteria = new JSONObject();
				JSONArray searchCriteriaArr = new JSONArray();

				// Both criteria use logical_operator "and", so a status must be in progress and
				// must not stop the timer; a status with in_progress true and stop_timer true is
				// excluded.
				inprogressCriteria.put("field", "in_progress");
				inprogressCriteria.put("condition", "is");
				inprogressCriteria.put("value", true);
				inprogressCriteria.put("logical_operator", "and");
				searchCriteriaArr.put(inprogressCriteria);

				stopTimerCriteria.put("field", "stop_timer");
				stopTimerCriteria.put("condition", "is");
				stopTimerCriteria.put("value", false);
				stopTimerCriteria.put("logical_operator", "and");
				searchCriteriaArr.put(stopTimerCriteria);

				listInfo.put("search_criteria", searchCriteriaArr);

				// The body sent is {"list_info": {"search_criteria": [...]}}, and the list call
				// runs as the user of the current API request.
				APIRequest apiStatusRequest = SDPAPIUtil.invokeListAPICall("status", new JSONObject().put("list_info", listInfo), null, null, null, apiRequest.userId, Boolean.FALSE, Boolean.FALSE, null, null, null, Boolean.valueOf(true));
				// The result is read only when the call succeeded; otherwise returnArr stays null.
				JSONObject apiResultJson = SDPAPIUtil.isAPICallSuccessfull(apiStatusRequest) ? apiStatusRequest.result.getResultJSON(EntityOperation.GET) : null;
				if (apiResultJson != null) {
					returnArr = apiResultJson.getJSONArray("statuses");
				}
			}
		} catch (Exception e) {
			LOGGER.severe("Error while fetching Pending statuses");
            e.printStackTrace();
		}
    	return returnArr;
    }

    @Override
    public Object getCompletedStatuses(Field field) {
        String module = field.getEntity()
                .getName();
        JSONArray returnArr = null;
        try {
            DefaultEntityHandler handler = (DefaultEntityHandler) field.getRefEntity()
                    .getHandlerInstance();
            if (!"project".equals(module) && !"milestone".equals(module)) {
                if ("request".equals(module)) {
                    returnArr = handler.getPartialData(new Boolean[]{Boolean.FALSE}, "in_progress");
                } else if ("change".equals(module)) {
                    // Two lookups: the inner call finds the "Close" stage id, and the outer one
                    // finds the "Completed" status inside that stage. The id is wrapped in a
                    // one-element array so the result has the same shape as the other branches.
                    Long compID = ChangeAdminUtil.getInstance()
                            .getStatusId(ChangeAdminUtil.getInstance()
                                    .getStageId("Close"), "Completed");
                    JSONObject tempObj = new JSONObject();
                    tempObj.put("id", compID);
                    returnArr = (new JSONArray().put(tempObj));
                } else if (module.endsWith("task") && "closed".equals(TaskClosingRulesUtil.getInstance().getTaskClosingRulesStatus())) {
                    // The "$(closed_status)" value is resolved through the API interface for an
                    // UPDATE operation. Only its "id" is kept, so a result that is not a
                    // JSONObject raises an exception and the method returns null.
                    Object id = ((JSONObject) ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue("$(closed_status)", field, EntityOperation.UPDATE)).get("id");
                    returnArr = new JSONArray().put(new JSONObject().put("id", id));
                } else {
                    returnArr = handler.getPartialData(new Boolean[]{Boolean.FALSE}, "in_progress");
                }
            } else {
                returnArr = handler.getPartialData(new Boolean[]{Boolean.TRUE}, "completed");
            }
        } catch (Exception e) {
            LOGGER.severe("Error while fetching Completed statuses");
            e.printStackTrace();
        }
        return returnArr;
    }

    /**
     * Returns a single JSONObject rather than an array. Changes use the "Canceled" status of the
     * "Close" stage; other modules use the referenced entity row whose internal_name is
     * "Canceled".
     */
    public Object getCancelledStatus(Field field) {
        String module = field.getEntity()
                .getName();
        JSONObject returnObj = null;
        try {
            DefaultEntityHandler handler = (DefaultEntityHandler) field.getRefEntity()
                    .getHandlerInstance();
            if ("change".equals(module)) {
                Long temp = ChangeAdminUtil.getInstance()
                        .getStatusId(ChangeAdminUtil.getInstance()
                                .getStageId("Close"), "Canceled");
                returnObj = new JSONObject();
                returnObj.put("id", temp);
            } else {
                // The String-valued getPartialData overload is assigned to a JSONObject here,
                // unlike the array-valued calls elsewhere in this class, which return a JSONArray.
                returnObj = handler.getPartialData("Canceled", "internal_name");
            }
        } catch (Exception e) {
            LOGGER.severe("Error while fetching cancelled statuses");
            e.printStackTrace();
        }
        return returnObj;
    }

    /**
     * The field argument is not read; the id is looked up by approval status name alone and
     * returned as {"id": id}.
     */
    public Object getApprovedStatus(Field field) {
        JSONObject tempObj = null;
        try {
            Long val = ApprovalUtil.getApprStatusId("Approved");
            // The object is built only after the lookup returns, so a failed lookup gives null
            // rather than an object without an id.
            tempObj = new JSONObject();
            tempObj.put("id", val);
        } catch (Exception e) {
        	LOGGER.severe("Error while fetching Approved status");
            e.printStackTrace();
        }
        return tempObj;
    }

    public Object getPendingApprovalStatus(Field field) {
        JSONObject tempObj = null;
        try {
            // Same pattern as getApprovedStatus, with the approval status name "Pending Approval".
            Long val = ApprovalUtil.getApprStatusId("Pending Approval");
            tempObj = new JSONObject();
            tempObj.put("id", val);
        } catch (Exception e) {
        	LOGGER.severe("Error while fetching Pending Approval status");
            e.printStackTrace();
        }
        return tempObj;
    }

    public Object getPendingClarificationStatus(Field field) {
        JSONObject tempObj = null;
        try {
            // Same pattern, with the approval status name "Pending Clarification".
            Long val = ApprovalUtil.getApprStatusId("Pending Clarification");
            tempObj = new JSONObject();
            tempObj.put("id", val);
        } catch (Exception e) {
        	LOGGER.severe("Error while fetching Pending Clarification status");
            e.printStackTrace();
        }
        return tempObj;
    }

    public Object getRejectedStatus(Field field) {
        JSONObject tempObj = null;
        try {
            // The rejected state is looked up under the approval status name "Denied".
            Long val = ApprovalUtil.getApprStatusId("Denied");
            tempObj = new JSONObject();
            tempObj.put("id", val);
        } catch (Exception e) {
        	LOGGER.severe("Error while fetching Denied/Rejected status");
            e.printStackTrace();
        }
        return tempObj;
    }

    /**
     * Lists the groups of the logged-in technician, each turned into a temporary bean of the
     * referenced entity. A null group list returns null, and an empty list returns an empty array.
     */
    public Object getGroupsForUser(Field field) {
        JSONArray returnObj = null;
        try {
            Long userId = SDPAPIUtil.getLoggedInUser();
            ArrayList<Long> groupsList = ServiceDeskUtil.getInstance()
                    .getGroupsForTechnician(userId);
            if (groupsList!= null){
                returnObj = new JSONArray();
                for (Long id : groupsList) {
                    // Each bean is built from the group id and the referenced entity, so its type
                    // follows the field's reference.
                    EntityBeanObject bean = EntityBeanUtil.getTempObject(field.getRefEntity(), id);
                    returnObj.put(bean);
                }
            }
        } catch (Exception e) {
        	LOGGER.severe("Error while fetching groups for the user");
            e.printStackTrace();
        }
        return returnObj;
    }

    @Override
    public Object getOpenStatus(Field field) {
        EntityBeanObject beanObject = null;
        String module = field.getEntity().getName();
        String fieldName = "";
        if((module.equals("project")) || (module.equals("milestone")) || (module.equals("project_template"))|| (module.equals("milestone_template"))) {
            fieldName = "internal_name";
        } else {
            fieldName = "internalname";
        }
        try {
            DefaultEntityHandler handler = (DefaultEntityHandler)   field.getRefEntity().getHandlerInstance();
            // Asks the referenced entity's handler for rows whose internal_name is "Open". Only
            // the first match is returned, and no match gives null.
            JSONArray entityJSONArr = handler.getPartialData(new String[]{"Open"}, "internal_name");
            if (entityJSONArr.length() > 0) {
                beanObject = (EntityBeanObject) entityJSONArr.get(0);
            }
        } catch (Exception e) {
        	LOGGER.severe("Error while fetching Open status");
            e.printStackTrace();
        }
        return beanObject;
    }

    public Object getClosedStatus(Field field) {
        EntityBeanObject beanObject = null;
        try {
            DefaultEntityHandler handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
            // Same lookup as getOpenStatus, with the internal_name "Closed".
            JSONArray entityJSONArr = handler.getPartialData(new String[]{"Closed"}, "internal_name");
            if (entityJSONArr.length() > 0) {
                beanObject = (EntityBeanObject) entityJSONArr.get(0);
            }
        } catch (Exception e) {
            LOGGER.severe("Error while fetching Closed status");
            e.printStackTrace();
        }
        return beanObject;
    }

    public Object getOLATimer(Field field) {
        // Stays 0 if reading or parsing the setting fails, so the method then returns the current
        // time instead of a past one.
        Integer time_period = 0;
        try {
            // Reads TIME_PERIOD under OLA_VIOLATED_REQUESTS, defaulting to "12" months. With the
            // default, the result is the epoch millisecond value of one year before now.
            time_period = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
        } catch (Exception ex) {
        	LOGGER.severe("Error while fetching OLA Timer");
            ex.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        // Calendar.add clamps the day of month. For example, March 31 minus one month gives the
        // last day of February.
        calendar.add(Calendar.MONTH, -(time_period));
        return calendar.getTimeInMillis();
    }

    public Object getOLAStatusID(Field field) {
        Long OLAStatusId = null;
        try {
            // Looks up the id of the OLA status named "Violated". It returns directly from the try
            // block; the final return null is reached only after an exception.
            OLAStatusId = HdServiceDeskUtil.getInstance().getOLAStatusId("Violated");
            return OLAStatusId;
        } catch (Exception e) {
        	LOGGER.severe("Error while fetching OLA statusId");
            e.printStackTrace();
        }
        return null;
    }

    public Object getOnholdStatus(Field field) {
        EntityBeanObject beanObject = null;
        String module = field.getEntity().getName();
        // Requests match on "internal_name" and other modules on "internalname"; the handler is
        // obtained through EntityLocator instead of getHandlerInstance.
        String fieldName = module.equals("request") ? "internal_name" : "internalname";
        try {
            com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(field.getRefEntity());
            // Searches for the value "Onhold"; the first match is returned, and no match gives
            // null.
            JSONArray entityJSONArr = handler.getPartialData(new String[]{"Onhold"}, fieldName);
            if (entityJSONArr.length() > 0) {
                beanObject = (EntityBeanObject) entityJSONArr.get(0);
            }
        } catch (Exception e) {
            LOGGER.severe("Error while fetching Onhold status");
            e.printStackTrace();
        }
        return beanObject;
    }

    /**
     * Only the "request" module is handled: the logged-in user's department id is returned as
     * [{"id": deptID}]. Other modules get null.
     */
    public Object getRequesterDepartment(Field field) {
        String module = field.getEntity()
                .getName();
        JSONArray returnArr = null;
        try {
            if ("request".equals(module)) {
                Long userId = SDPAPIUtil.getLoggedInUser();
                Long deptID = DBUtilities.getInstance()
                        .getDepartmentOfRequester(userId);
                JSONObject tempObj = new JSONObject();
                tempObj.put("id", deptID);
                returnArr = (new JSONArray().put(tempObj));
            }
        } catch (Exception e) {
        	LOGGER.severe("Error while fetching requester departmentid");
            e.printStackTrace();
        }
        return returnArr;
    }

    public Object getRequesterSite(Field field) {
        String module = field.getEntity()
                .getName();
        JSONArray returnArr = null;
        try {
            if ("request".equals(module)) {
                Long userId = SDPAPIUtil.getLoggedInUser();
                // The site is found in two steps, user to department and then department to site,
                // so a failure in either step makes the method return null.
                Long deptID = DBUtilities.getInstance()
                        .getDepartmentOfRequester(userId);
                Long siteID = DBUtilities.getInstance()
                        .getSiteOfDepartment(deptID);
                JSONObject tempObj = new JSONObject();
                tempObj.put("id", siteID);
                returnArr = (new JSONArray().put(tempObj));
            }
        } catch (Exception e) {
        	LOGGER.severe("Error while fetching requester siteid");
            e.printStackTrace();
        }
        return returnArr;
    }

    /**
     * Collects the ids of changes associated with the current user, each as {"id": CHANGEID}. The
     * array starts empty, so no matches give [], and an exception during iteration keeps the rows
     * already added.
     */
    public Object getMyChanges(Field field) {
        JSONArray returnObj = new JSONArray();
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
            // The criteria come from CMQueryUtil with null for the first three arguments and false
            // for the fourth. Their meaning is defined there, and this method applies them to
            // ChangeDetails unchanged.
            Criteria roleCrit = CMQueryUtil.getInstance()
                    .getCritieriaForChangeIdsAssociatedWithUser(null, null, null, Boolean.valueOf(false));
            sql.setCriteria(roleCrit);
            // Only CHANGEID is selected, which is the single column each row is read for below.
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            for (Iterator<Row> itr = dObj.getRows("ChangeDetails") ; itr.hasNext();) {
                JSONObject obj = new JSONObject();
                obj.put("id", itr.next().get("CHANGEID"));
                returnObj.put(obj);
            }
        } catch (Exception e) {
        	LOGGER.severe("Error while fetching My Changes");
            e.printStackTrace();
        }
        return returnObj;
    }
    
    /**
     * Chooses the default stage source by entity: change and release each have their own admin
     * utility, and any other entity gets null.
     */
    public JSONObject getDefaultStage(Field field) {
        String entityName = field.getEntity().getName();
        JSONObject stageObj = null;
        if(entityName.equals("change")) {
            // The change branch sits outside any try block here, so an unchecked exception from it
            // reaches the caller, while release failures are logged and return null.
            stageObj = (JSONObject) ChangeAdminODAPIUtil.getInstance().getDefaultStage(field);
        }
        else if(entityName.equals("release")) {
            try {
                stageObj = ReleaseAdminUtil.getInstance().getDefaultStage();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while fetching Release Stage", e.getMessage());
                e.printStackTrace();
            }
        }
        return stageObj;
    }

    /**
     * Same dispatch as getDefaultStage, returning the default status for change or release and
     * null for any other entity.
     */
    public JSONObject getDefaultStatus(Field field) {
        String entityName = field.getEntity().getName();
        JSONObject statusObj = null;
        if(entityName.equals("change")) {
            // As in getDefaultStage, only the release branch is wrapped, so an unchecked exception
            // in the change lookup propagates to the caller.
            statusObj = (JSONObject) ChangeAdminODAPIUtil.getInstance().getDefaultStatus(field);
        }
        else if(entityName.equals("release")) {
            try {
                statusObj = ReleaseAdminUtil.getInstance().getDefaultStatus();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while fetching Release Status", e.getMessage());
                e.printStackTrace();
            }
        }
        return statusObj;
    }
}
