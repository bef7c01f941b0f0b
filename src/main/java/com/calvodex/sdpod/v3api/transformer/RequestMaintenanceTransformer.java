/*
 * Shapes request maintenance records for API output and input, and attaches calendar events for
 * the requests each maintenance has generated. For a list, initListRendering queries events for
 * all listed ids once and keeps the map on the APIRequest as a transient value.
 * transformEntityJSON then runs per row and copies that row's array into request_events, so the
 * list hook must run first or every row gets an empty array. A single GET computes events for its
 * one record directly. getTransformedValue and getValueToStore convert multi-select fields between
 * ';'-joined strings and JSON arrays.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMaintenanceTransformer extends MaintenanceTransformer {

    public RequestMaintenanceTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(final EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        // Rows of a group-by listing leave after the base transformation, skipping events,
        // approvers and the department removal.
        if (listInfo != null && listInfo.getGroupByFields() != null) {
            return;
        }
        APIRequest request = APIContext.getAPIRequest();
        RequestMaintenance pmtBean = (RequestMaintenance) entityJson;
        // A single-record GET computes its own events. request_events is set to an empty array
        // first, so the key is present even when the user lacks the ViewRequests role.
        if (request.entityId != null && EntityOperation.GET.equals(request.operation)) {
            JSONArray emptyArray = new JSONArray();
            pmtBean.put("request_events", emptyArray);
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                appendCalendarRequestEvents(pmtBean, listInfo, request,null);
            }
            appendApproversDetails(pmtBean);
        } else {
            if (listInfo != null) {
                // This map is filled by initListRendering. A maintenance with no events in the
                // window, or a list where events were not requested, gets an empty array.
                HashMap<Long, JSONArray> maintEvents = (HashMap) request.getTransientValue("MAINTENANCE_REQUEST_EVENTS");
                if (maintEvents != null && maintEvents.containsKey(pmtBean.getId())) {
                    pmtBean.put("request_events", maintEvents.get(pmtBean.getId()));
                } else {
                    pmtBean.put("request_events", new JSONArray());
                }
                // The maintenance is viewed as a request bean so that list-time template field
                // validation can run on it, and the outcome is merged back into the maintenance.
                WorkOrder workOrderBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"), pmtBean);
                WorkOrderValidationUtil.getInstance().validateTemplateFieldsForGetAll(workOrderBean);
                pmtBean.merge(workOrderBean);
            }
        }
        // List GETs keep department; single GETs and all other operations drop it.
        if (EntityOperation.GET.equals(request.operation) && request.entityId == null) {
            return;
        }
        pmtBean.remove("department");
    }

    /**
     * Only service maintenances carry approvers. Entries containing the _orgRoleId marker are org
     * role ids and the rest are user ids, so '15_orgRoleId' becomes org role 15 and '7' becomes
     * user 7; a non-numeric remainder makes new Long throw. Empty groups are left out, and
     * service_approvers is omitted when both groups are empty.
     */
    private void appendApproversDetails(RequestMaintenance pmtBean) throws Exception {
        if (pmtBean.getIsService()) {
            List approverList = WorkOrderUtil.getInstance().getApproversForScheduleRequest(pmtBean.getId());
            if (approverList != null) {
                JSONArray orgRolesArray = new JSONArray();
                JSONArray usersArray = new JSONArray();
                JSONObject serviceApprovers = new JSONObject();
                for (int i = 0; i < approverList.size(); i++) {
                    String approver = approverList.get(i).toString();
                    if (approver.contains("_orgRoleId")) {
                        approver = approver.replace("_orgRoleId", "");
                        orgRolesArray.put(APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("org_role"), new Long(approver)));
                    } else {
                        usersArray.put(APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("user"), new Long(approver)));
                    }
                }
                if (orgRolesArray.length() > 0) {
                    serviceApprovers.put("org_roles", orgRolesArray);
                }
                if (usersArray.length() > 0) {
                    serviceApprovers.put("users", usersArray);
                }
                if(serviceApprovers.length()>0) {
                    pmtBean.put("service_approvers", serviceApprovers);
                }
            }
        }
    }

    @Override
    public Object getTransformedValue(final Field field, Object value, final ListInfo listInfo) throws Exception {
        final APIRequest apiRequest = APIContext.getAPIRequest();
        String fieldName = field.getName();
        // In the history convenience operation, dynamic selectable fields are returned raw,
        // skipping every conversion including the base class's.
        if ("history".equals(apiRequest.convenienceOperationName) && field.isDynamicField() && field.isSelectable()) {
            return value;
        }
        else if (field.getFieldType() == FieldType.MULTI_SELECT && !"history".equals(apiRequest.convenienceOperationName)) {
            // Null, JSON null or an empty string all become an empty array before the base
            // conversion.
            if (value == null || value.equals(JSONObject.NULL) || value.toString().isEmpty()) {
                value = new JSONArray();
            }
            else if (value instanceof JSONArray) {
                return super.getTransformedValue(field, value, listInfo);
            }
            else if (value instanceof String) {
                // A stored string such as "a;b" becomes ["a","b"]; values of any other type reach
                // the base conversion unchanged.
                String[] valueArr = ((String) value).split(";");
                value = new JSONArray(valueArr);
            }
        }
        else if (field.getFieldType() == FieldType.DOUBLE && ("service_cost".equals(fieldName) || "total_cost".equals(fieldName))) {
            // The two cost fields are returned as strings formatted by the global number
            // configuration, not as numbers. A missing value becomes JSON null, and a non-Double
            // value is parsed from its text, which throws on non-numeric input.
            return (value == null) ? JSONObject.NULL : CommonUtil.getDoubleAsStringBasedOnGlobalConfig((value instanceof Double) ? (Double) value : new Double(value.toString()));
        }
        return super.getTransformedValue(field, value, listInfo);
    }

    /**
     * Reverses the multi-select handling of getTransformedValue for dynamic fields: blank input is
     * stored as null, and an array is joined with ';' through WorkOrderAPIUtil and then trimmed.
     * Any other value, including a non-blank string, goes to FieldTypes.valueOf.
     */
    public Object getValueToStore(final Field field, Object jsonValue) throws Exception {
        if (field.isDynamicField() && field.getFieldType() == FieldType.MULTI_SELECT) {
            if (jsonValue == null || jsonValue == JSONObject.NULL || jsonValue.toString().trim().equals("")) {
                return null;
            }
            else if (jsonValue instanceof JSONArray) {
                return WorkOrderAPIUtil.getInstance().removeDuplicatesAndGetString((JSONArray) jsonValue, ";").trim();
            }
        }
        return FieldTypes.valueOf(field, jsonValue);
    }

    @Override
    public void initListRendering(final APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
        super.initListRendering(apiRequest, resultObj);
        Set<Long> maintIdSet = new HashSet<Long>(resultObj.keySet());
        // Key 0 is excluded from the ids that are queried.
        maintIdSet.remove(0L);
        Long[] maintIds = maintIdSet.toArray(new Long[]{});
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        // Events are fetched only when request_events is among the required fields and the user
        // has the ViewRequests role; otherwise no transient map exists and rows get empty arrays.
        if (listInfo != null && listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains("request_events") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
            appendCalendarRequestEvents(null, listInfo, apiRequest, maintIds);
        }
    }


    /**
     * Derives the time window for getEventsData from the list filter and routes the result. With a
     * bean, it fills that bean's request_events; without one, it queries the given ids and stores
     * the whole map as MAINTENANCE_REQUEST_EVENTS for transformEntityJSON.
     */
    private void appendCalendarRequestEvents(RequestMaintenance mBean, ListInfo listInfo, APIRequest apiRequest,Long[] ids) throws Exception {
        Long userid = APIContext.getLoggedInUserId();
        // Defaults are the current month and year with start and end times of 0; zero times tell
        // getEventsData to derive the window from month and year.
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userid)));
        Date dt = cal.getTime();
        int startMonth = dt.getMonth();
        int startYear = dt.getYear() + 1900;
        long starttime = Long.parseLong("0");
        long endtime = Long.parseLong("0");
        boolean dayshow = false;
        // Filter values outside the accepted ranges are ignored and leave the defaults, e.g. month
        // 12 or year 1970 keep the current month or year.
        if (listInfo != null && listInfo.getFilterBy() != null) {
            JSONObject filterBy = new JSONObject(listInfo.getFilterBy().toString());
            if (filterBy != null) {
                if (filterBy.has("month") && filterBy.optInt("month") >= 0 && filterBy.optInt("month") < 12) {
                    startMonth = filterBy.optInt("month");
                }
                if (filterBy.has("year") && filterBy.optInt("year") >= 1980 && filterBy.optInt("year") < 3000) {
                    startYear = filterBy.optInt("year");
                }
                if (filterBy.has("start_time") && filterBy.optLong("start_time") >= 315532800 && filterBy.optLong("start_time") < 32503680000000L) {
                    starttime = filterBy.optLong("start_time");
                }
                // end_time must also be later than the accepted start_time; otherwise it falls
                // back to starttime, so with neither supplied both stay 0.
                if (filterBy.has("end_time") && filterBy.optLong("end_time") >= 315532800 && filterBy.optLong("end_time") < 32503680000000L && filterBy.optLong("end_time") > starttime) {
                    endtime = filterBy.optLong("end_time");
                } else {
                    endtime = starttime;
                }
                if (filterBy.has("day_show")) {
                    dayshow = filterBy.optBoolean("day_show");
                }
            }
        }
        // A single bean overrides any passed ids, so only its events are queried.
        if (mBean != null) {
            Long id = mBean.getId();
            ids = new Long[]{id};
        }
        HashMap<Long, JSONArray> eventsMap = getEventsData(ids, starttime, endtime, dayshow, startMonth, startYear);
        if (mBean != null) {
            Long id = mBean.getId();
            if (eventsMap.get(id) != null) {
                mBean.put("request_events", eventsMap.get(id));
            } else {mBean.put("request_events", new JSONArray());}}
        else {
            apiRequest.setTransientValue("MAINTENANCE_REQUEST_EVENTS", eventsMap);
        }
    }

    private HashMap<Long, JSONArray> getEventsData(Long[] ids, Long stime, Long etime, boolean dayshow, int startmonth, int startyear) throws Exception {

        Long userid = APIContext.getLoggedInUserId();
        TimeZone stm = TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userid));
        // The default window is the chosen month, from midnight on day 1 in the user's time zone
        // to midnight after its last day. For example, month 1 of 2024 runs from 1 Feb 00:00 to 1
        // Mar 00:00. A non-zero stime or etime replaces the matching bound.
        GregorianCalendar curDate = new GregorianCalendar(stm);
        curDate.set(Calendar.YEAR, startyear);
        curDate.set(Calendar.MONTH, startmonth);
        curDate.set(Calendar.DAY_OF_MONTH, 1);
        curDate.set(Calendar.HOUR_OF_DAY, 0);
        curDate.set(Calendar.MINUTE, 0);
        curDate.set(Calendar.SECOND, 0);
        curDate.set(Calendar.MILLISECOND, 0);
        Long tms;
        if (stime == Long.parseLong("0")) {
            tms = curDate.getTimeInMillis();
        } else {
            tms = stime;
        }
        int endDate = curDate.getActualMaximum(Calendar.DATE);
        curDate.set(Calendar.DAY_OF_MONTH, endDate);
        curDate.add(Calendar.DAY_OF_MONTH, 1);
        Long ctms;
        if (etime == Long.parseLong("0")) {
            ctms = curDate.getTimeInMillis();
        } else {
            ctms = etime;
        }
        // The end is capped at midnight after today, so no slot reaches past the current day.
        curDate = new GregorianCalendar(stm);
        curDate.set(Calendar.HOUR_OF_DAY, 0);
        curDate.set(Calendar.MINUTE, 0);
        curDate.set(Calendar.SECOND, 0);
        curDate.set(Calendar.MILLISECOND, 0);
        curDate.add(Calendar.DATE, 1);
        Long todaydate = curDate.getTimeInMillis();
        if (ctms > todaydate) {
            ctms = todaydate;
        }
        JSONObject event = new JSONObject();
        JSONArray eventArray = new JSONArray();
        Long startTime = tms;
        Long endTime = ctms;
        // The window is further capped at 90 days after its start.
        curDate = new GregorianCalendar(stm);
        curDate.setTimeInMillis(startTime);
        curDate.add(Calendar.DATE, 90);
        long daydiff = curDate.getTimeInMillis();
        if (endTime > daydiff) {
            endTime = daydiff;
        }
        // Slots are a day long, or an hour long within a single day when day_show is set
        long daytime = (long) 24 * 60 * 60 * 1000 - 1000;
        // With day_show, the window is cut to one day and slots shrink to an hour less one second.
        // Each slot is daytime long, and the next one starts 1000 ms after it ends, so steps are
        // exactly 24 h or 1 h.
        if (dayshow) {
            daytime = (long) 24 * 60 * 60 * 1000;
            if (endTime > startTime + daytime) {
                endTime = startTime + daytime;
            }
            daytime = (long) 60 * 60 * 1000 - 1000;
        }
        // Selects maintenance-to-request links with each request's title and created time, limited
        // by created time against startTime and endTime. Sorting by SWORKORDERID and then
        // CREATEDTIME keeps each maintenance's rows together and in time order, which the grouping
        // loop below relies on.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PMTaskToWorkOrder"));
        sql.addSelectColumn(Column.getColumn("PMTaskToWorkOrder", "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME"));
        sql.addJoin(new Join("PMTaskToWorkOrder", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
        SortColumn sortColumn = new SortColumn(Column.getColumn("PMTaskToWorkOrder", "SWORKORDERID"), false);
        SortColumn sortColumn1 = new SortColumn(Column.getColumn("WorkOrder", "CREATEDTIME"), true);
        sql.addSortColumn(sortColumn);
        sql.addSortColumn(sortColumn1);
        Criteria crit = new Criteria();
        // A null ids array queries every maintenance instead of a fixed set.
        if (ids != null) {
            crit = new Criteria(Column.getColumn("PMTaskToWorkOrder", "SWORKORDERID"), ids, 8);
            crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), new Long[]{startTime, endTime}, 14));
            crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0));
        } else {
            crit = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), new Long[]{startTime, endTime}, 14);
            crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0));
        }
        // Users without SDAdmin whose request access is restricted also get the state and queue
        // tables joined, so the role-based scope criteria can limit which requests count.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userid)) {
            String[] joinColumnName = {"WORKORDERID"};
            Join jWOS = new Join("WorkOrder", "WorkOrderStates", joinColumnName, joinColumnName, 2);
            sql.addJoin(jWOS);
            Join jWOQ = new Join("WorkOrder", "WorkOrder_Queue", joinColumnName, joinColumnName, 1);
            sql.addJoin(jWOQ);
            Criteria scopeCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", null, Boolean.valueOf(true));
            crit = crit.and(scopeCriteria);
        }
        sql.setCriteria(crit);
        List<Object[]> ds = DButilities.getInstance().executeAndGetValueFromDB(sql, true);
        ds.remove(0);
        HashMap eventsMap = new HashMap();
        Long tempid = 0L;
        Long startdatetemp = 0L;
        Long enddatetemp = 0L;
        Long startdate = startTime;
        long enddate = endTime;
        int dailycounter = 0;
        long todayevent = 0;
        // Columns are read by position: index 1 is the maintenance id, index 3 the created time,
        // and index 0 becomes the event id. When the maintenance id changes, the previous group's
        // array is stored and a new slot walk starts from the window start.
        for (Object[] obj : ds) {
            Long swid = (Long) obj[1];
            if (!swid.equals(tempid)) {
                if (!tempid.equals(new Long(0L))) {
                    eventsMap.put(tempid, eventArray);
                }
                eventArray = new JSONArray();
                event.put("id", swid.toString());
                dailycounter = 0;
                startdatetemp = startdate;
                tempid = swid;
                Long swct = (Long) obj[3];
                // Slots are walked forward until one holds the created time. break leaves the
                // pointer on that slot, so the next row of the same maintenance resumes there
                // instead of rescanning. A row whose time matches no slot before enddate adds
                // nothing.
                while (startdatetemp < enddate) {
                    enddatetemp = startdatetemp + daytime;
                    if (swct >= startdatetemp && swct < enddatetemp) {
                        // dailycounter allows one event per slot: a later request in the same slot
                        // finds it at 1 and is skipped, and it resets to 0 whenever the walk moves
                        // on. With day slots from 0, times 90,000,000 and 100,000,000 both fall in
                        // the slot starting at 86,400,000, so only the first yields an event.
                        if (dailycounter == 0) {
                            if (todayevent < startdatetemp || todayevent > enddatetemp) {
                                dailycounter++;
                                JSONObject scheduler = new JSONObject();
                                JSONObject starttime1 = new JSONObject();
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                formatter.setTimeZone(stm);
                                // Start and end dates both show the request's created time in the
                                // user's time zone as yyyy-MM-dd HH:mm, and event_length is always
                                // 1.
                                starttime1.put("display_value", formatter.format(swct));
                                starttime1.put("value", swct.toString());
                                scheduler.put("event_length", "1");
                                scheduler.put("end_date", formatter.format(swct));
                                scheduler.put("start_date", formatter.format(swct));
                                scheduler.put("maintenance", obj[1].toString());
                                scheduler.put("is_request", true);
                                scheduler.put("id", obj[0].toString());
                                eventArray.put(scheduler);
                            }
                        }
                        break;
                    }
                    // Adding daytime plus 1000 ms lands on the next full day or hour boundary;
                    // clamping to enddate ends the loop.
                    startdatetemp = startdatetemp + daytime + 1000L;
                    dailycounter = 0;
                    if (startdatetemp >= enddate) {
                        startdatetemp = enddate;
                    }
                }
                continue;
            }
            // Further rows of the current maintenance use the same slot walk, continuing from
            // where the previous row stopped.
            Long swct = (Long) obj[3];
            while (startdatetemp < enddate) {
                enddatetemp = startdatetemp + daytime;
                if (swct >= startdatetemp && swct < enddatetemp) {
                    if (dailycounter == 0) {
                        if (todayevent < startdatetemp || todayevent > enddatetemp) {
                            dailycounter++;
                            JSONObject scheduler = new JSONObject();
                            JSONObject starttime1 = new JSONObject();
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            formatter.setTimeZone(stm);
                            starttime1.put("display_value", formatter.format(swct));
                            starttime1.put("value", swct.toString());
                            scheduler.put("event_length", "1");
                            scheduler.put("end_date", formatter.format(swct));
                            scheduler.put("start_date", formatter.format(swct));
                            scheduler.put("maintenance", obj[1].toString());
                            scheduler.put("is_request", true);
                            scheduler.put("id", obj[0].toString());
                            eventArray.put(scheduler);
                        }
                    }
                    break;
                }
                startdatetemp = startdatetemp + daytime + 1000L;
                dailycounter = 0;
                if (startdatetemp >= enddate) {
                    startdatetemp = enddate;
                }
            }
        }
        // The last group is stored here because no later id change triggers it; tempid still at 0
        // means no rows were returned.
        if (!tempid.equals(new Long(0L))) {
            eventsMap.put(tempid, eventArray);
        }
        return eventsMap;
    }
}
