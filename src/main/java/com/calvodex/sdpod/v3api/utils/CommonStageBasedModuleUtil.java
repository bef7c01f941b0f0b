/*
 * Resolves stage, status and role records for the change and release modules through one enum.
 * Each StageBasedModules constant carries a ModuleEntityConstants object that supplies entity
 * names, URL segments, internal-name fields and query pieces for notes and notifications. The
 * static getters take a module, read the matching entity name from its object and pass it to one
 * of three private or public helpers: lookup by id, search by Rule, or cached lookup by internal
 * name. Each of those three helpers returns null on any exception instead of throwing. A last
 * group of methods builds the default stage and status ids for a new change.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class CommonStageBasedModuleUtil {

    /**
     * Each constant builds its constants object once, and getModuleEntityObj always returns that
     * same instance.
     */
    public enum StageBasedModules{

        CHANGE(new ChangeEntityConstants()),
        RELEASE(new ReleaseEntityConstants());

        private ModuleEntityConstants moduleEntityObj;
         StageBasedModules(ModuleEntityConstants moduleEntityObj){

            this.moduleEntityObj = moduleEntityObj;
        }


        public ModuleEntityConstants getModuleEntityObj() {
            return this.moduleEntityObj;
        }

    }

    /**
     * The per-module contract. The join and criteria pairs are meant to be used together, because
     * each criteria reads a column of the table its join adds.
     */
    public static abstract class ModuleEntityConstants {

        public abstract String getModule();

        public abstract String getStageEntityName();

        public abstract String getStageEntityURL();

        public abstract String getStageInternalNameField();

        public abstract String getStatusEntityName();

        public abstract String getStatusEntityURL();

        public abstract String getRoleEntityName();

        public abstract String getRoleEntityURL();

        public abstract String getRoleInternalNameField();

        // join of the notification table with the module's notification table
        public abstract Join getNotificationJoin();

        // criteria on the module's notification table
        public abstract Criteria getNotificationCriteria(Long moduleId);

        //notes
        public abstract Join getNotesJoin();

        /**
         * Limits notes to those of the one module record whose id is passed in.
         */
        public abstract Criteria getNotesCriteria(Long moduleId);

        /**
         * Returns a column expression that yields a category label for each notification row, for
         * use in selects or grouping.
         */
        public abstract Column getNotificationTypeColumn() throws Exception;

        public abstract String getTaskStageName(DataObject taskDataDO, Long taskId) throws Exception;
    }

    /**
     * Release names follow the change pattern with a release prefix.
     */
    private static class ReleaseEntityConstants extends ModuleEntityConstants {

        @Override
        public String getModule() {
            return "Releases";
        }

        @Override
        public String getStageEntityName() {
            return "release_stage";
        }

        @Override
        public String getStageEntityURL() {
            return "release_stages";
        }

        @Override
        public String getStageInternalNameField() {
            return "internal_name";
        }

        @Override
        public String getStatusEntityName() {
            return "release_status";
        }

        @Override
        public String getStatusEntityURL() {
            return "release_statuses";
        }

        @Override
        public String getRoleEntityName() {
            return "release_role";
        }

        @Override
        public String getRoleEntityURL() {
            return "release_roles";
        }

        @Override
        public String getRoleInternalNameField() {
            return "internal_name";
        }

        @Override
        public Join getNotificationJoin() {
            return null;
        }

        @Override
        public Criteria getNotificationCriteria(Long releaseId) {
            return null;
        }

        @Override
        public Join getNotesJoin() {
            return null;
        }

        @Override
        public Criteria getNotesCriteria(Long releaseId) {
            return null;
        }

        @Override
        public String getTaskStageName(DataObject taskDataDO, Long taskId) throws Exception {
            return null;
        }

        @Override
        public Column getNotificationTypeColumn() throws Exception {
            // The only argument is the literal notifications, with no per-row condition like the
            // change version has.
            return Column.createFunction("LOWER", new Object[]{"notifications"});
        }

    }

    /**
     * Change entity names and query pieces; the tables used come from the change notification and
     * notes mapping tables.
     */
    private static class ChangeEntityConstants extends ModuleEntityConstants {

        @Override
        public String getModule() {
            return "Changes";
        }

        @Override
        public String getStageEntityName() {
            return "change_stage";
        }

        @Override
        public String getStageEntityURL() {
            return "change_stages";
        }

        @Override
        public String getStageInternalNameField() {
            return "internal_name";
        }

        @Override
        public String getStatusEntityName() {
            return "change_status";
        }

        @Override
        public String getStatusEntityURL() {
            return "change_statuses";
        }

        @Override
        public String getRoleEntityName() {
            return "change_role";
        }

        @Override
        public String getRoleEntityURL() {
            return "change_roles";
        }

        @Override
        public String getRoleInternalNameField() {
            return "internal_name";
        }

        @Override
        public Join getNotificationJoin() {
            // Adds Notify_Change to queries on Notification by NOTIFICATIONID, so the criteria
            // below can filter on its CHANGEID column.
            return new Join("Notification", "Notify_Change", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        }

        @Override
        public Criteria getNotificationCriteria(Long changeId) {
            // The table name comes from NOTIFTYPE_NOTIF, which holds Notify_Change, the same table
            // the join adds.
            return new Criteria(Column.getColumn(ChangeConstants.NOTIFTYPE_NOTIF, "CHANGEID"), changeId, 0);
        }

        @Override
        public Join getNotesJoin() {
            // Adds ChangeToNotes to queries on SDPNotes by NOTESID so getNotesCriteria can filter
            // by CHANGEID.
            return new Join("SDPNotes", "ChangeToNotes", new String[]{"NOTESID"}, new String[]{"NOTESID"}, 1);
        }

        @Override
        public Criteria getNotesCriteria(Long changeId) {
            return new Criteria(Column.getColumn("ChangeToNotes", "CHANGEID"), changeId, 0);
        }

        @Override
        public String getTaskStageName(DataObject taskDataDO, Long taskId) throws Exception {
            return null;
        }

        @Override
        public Column getNotificationTypeColumn() throws Exception {
            // The three conditions are tested in nesting order, and the first match wins:
            // CHG_REPLY or CHG_INCOMING gives reply, CHG_FORWARD gives forward, a sender equal to
            // the system user gives notifications, and anything else gives user_notifications.
            // Example: a CHG_FORWARD sent by the system user is labelled forward, because the
            // sender is never checked once the type matches.
            Criteria critReply = new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), new String[]{ChangeConstants.NOTIFTYPE_REPLY, ChangeConstants.NOTIFTYPE_INCOMING}, 8);
            Criteria critForward = new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), ChangeConstants.NOTIFTYPE_FORWARD, 0);
            Criteria critSystemNotif = new Criteria(Column.getColumn("Notification", "SENDERID"), ServiceDeskUtil.getInstance().getSystemUser(), 0);

            return Column.createFunction("IF"
                    , new Object[]{critReply, "reply"
                    , Column.createFunction("IF", new Object[]{critForward, "forward"
                            , Column.createFunction("IF", new Object[]{critSystemNotif, "notifications", "user_notifications"})})});
        }
    }

    /**
     * Builds a bean flagged as partial that holds only the entity's partial fields. Keys of
     * entityJSON outside that list are dropped, and a partial field absent from entityJSON is
     * passed on as the null from opt.
     */
    public static EntityBeanObject getPartialDataFromEntityJSON(Entity entity,EntityBeanObject entityJSON) throws Exception{

        List<Field> partialFields = EntityFields.getPartialFields(entity);
        EntityBeanObject beanObj = entity.getNewBeanObject();
        beanObj.setPartialObject(true);
        for(Field field : partialFields){
            Object value = entityJSON.opt(field.getName());
            beanObj.put(field.getName(),value);
        }

        return beanObj;
    }

    /**
     * With partial true the record comes from WorkflowSDPODAPIUtil.getPartialData; otherwise the
     * full record comes from SDPAPIUtil. Either way a failure gives null.
     */
    public static EntityBeanObject getStageDetails(StageBasedModules module, Long stageId, boolean partial) throws Exception {
        return getEntityBeanObjectFor(module.getModuleEntityObj().getStageEntityName(), stageId, partial);
    }

    public static EntityBeanObject getStageDetails(StageBasedModules module, Rule rule) throws Exception {
        return getEntityBeanObjectFor(module.getModuleEntityObj().getStageEntityName(), rule);
    }

    /**
     * Looks up the cached stage entity by its internal-name field. Example: module CHANGE with
     * Submission searches change_stage where internal_name is Submission and returns the first
     * match or null.
     */
    public static EntityBeanObject getStagePartialData(StageBasedModules module, String stageInternalName) {
        return getCachedPartialData(module.getModuleEntityObj().getStageEntityName(), module.getModuleEntityObj().getStageInternalNameField(), stageInternalName);
    }

    public static EntityBeanObject getStatusDetails(StageBasedModules module, Long statusId, boolean partial) throws Exception {
        return getEntityBeanObjectFor(module.getModuleEntityObj().getStatusEntityName(), statusId, partial);
    }

    public static EntityBeanObject getStatusDetails(StageBasedModules module, Rule rule) throws Exception {
        return getEntityBeanObjectFor(module.getModuleEntityObj().getStatusEntityName(), rule);
    }

    public static EntityBeanObject getRoleDetails(StageBasedModules module, Long roleId, boolean partial) {
        return getEntityBeanObjectFor(module.getModuleEntityObj().getRoleEntityName(), roleId, partial);
    }

    public static EntityBeanObject getRoleDetails(StageBasedModules module, Rule rule) {
        return getEntityBeanObjectFor(module.getModuleEntityObj().getRoleEntityName(), rule);
    }

    public static EntityBeanObject getRolePartialData(StageBasedModules module, String roleInternalName) {
        return getCachedPartialData(module.getModuleEntityObj().getRoleEntityName(), module.getModuleEntityObj().getRoleInternalNameField(), roleInternalName);
    }

    /**
     * Any exception becomes null, so callers cannot tell a missing record from a failed lookup.
     */
    private static EntityBeanObject getEntityBeanObjectFor(String entityName, Long entityId, boolean partial) {
        try {
            return partial ? WorkflowSDPODAPIUtil.getPartialData(entityName, entityId) : SDPAPIUtil.getEntityBeanObject(entityName, entityId);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The handler is cast to DefaultEntityHandler. If the entity uses another handler type, the
     * ClassCastException is caught and null is returned.
     */
    public static EntityBeanObject getEntityBeanObjectFor(String entityName, Rule rule) {
        try {
            Entity entity = Entity.getByName(entityName);
            DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(entity);
            return handler.searchAndGet(rule);
        } catch (Exception ex) {
            return null;
        }
    }

    private static EntityBeanObject getCachedPartialData(String entityName, String fieldName, Object value) {
        try {
            CachedEntityHandler handler = (CachedEntityHandler) EntityLocator.getEntityHandler(Entity.getByName(entityName));
            JSONArray arr = handler.getPartialData(new Object[]{value}, fieldName);

            // Only the first match is returned. A null or empty array gives null, and an element
            // that is not an EntityBeanObject fails the cast, which is caught and also gives null.
            return arr != null && arr.length() > 0 ? (EntityBeanObject) arr.getJSONObject(0) : null;
        } catch (Exception ex) {
            return null;
        }
    }
    /**
     * Keyed by module name, change and release, with each value mapping stage and status to ids.
     */
    public static Map<String, Map<String, Long>> getDefaultStageStatusMapForChangeRelease() throws Exception {
        Map<String, Map<String, Long>> map = new HashMap<>();
        map.put(ChangeConstants.CHANGE, getDefaultStageStatusForChange());
        map.put("release", getDefaultStageStatusForRelease());
        return map;
    }

    private static Map<String, Long> getDefaultStageStatusForRelease() throws Exception {
        return null;
    }

    private static Map<String, Long> getDefaultStageStatusForChange() throws Exception {
        // Both ids are looked up by name through ChangeUtil. The status is resolved within the
        // Submission stage, giving a map like {stage: id of Submission, status: id of Requested in
        // Submission}.
        Long defaultChangeStageID =  ChangeUtil.getStageID(ChangeConstants.STAGE_SUBMISSION);
        Long defaultChangeStatusID = ChangeUtil.getStatusID(ChangeConstants.STATUS_SUBMISSION_REQUESTED, ChangeConstants.STAGE_SUBMISSION);
        Map<String,Long> stageStagtusMap = new HashMap<>();
        stageStagtusMap.put(ChangeConstants.STAGE,defaultChangeStageID);
        stageStagtusMap.put(ChangeConstants.STATUS,defaultChangeStatusID);

        return stageStagtusMap;
    }
}
