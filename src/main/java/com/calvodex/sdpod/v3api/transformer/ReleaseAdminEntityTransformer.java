/*
 * Adds derived data to release administration entities after the base transformation, branching on
 * the entity name. Release roles gain an xpath that locates the role's holder in a release
 * payload. Release status notification templates drop their users field when notify_to is set.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public class ReleaseAdminEntityTransformer extends EntityTransformer {
    public ReleaseAdminEntityTransformer(Entity entity) {
        super(entity);
    }
    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo , Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON,listInfo,additionalInfo,navInfo);
        if ("release_role".equals(entity.getName())) {
            if (!entityJSON.isNull("internal_name")) {
                String roleName = entityJSON.getString("internal_name");
                // The three built-in roles are direct release properties, so their xpath is just
                // the name, e.g. release.release_manager. Any other role is matched by id in the
                // roles array, so id 42 gives release.roles[?(@.role.id==42)].user.
                if(Arrays.asList("release_manager","release_engineer","release_requester").contains(roleName)){
                    entityJSON.put("xpath","release."+roleName);
                }
                else{
                    long roleId = entityJSON.getId();
                    entityJSON.put("xpath","release.roles[?(@.role.id=="+roleId+")].user");
                }
            }
        }
        if("release_status".equals(entity.getName()) && entityJSON.has("notification_template")) {
            EntityBeanObject notificationJSON = (EntityBeanObject) entityJSON.getJSONObject("notification_template");
            Entity notificationTemplate = Entity.getByName("user_notification_template");
            JSONObject notify_to = notificationJSON.isNull("notify_to") ? null : (JSONObject) notificationJSON.get("notify_to");
            // notify_to and users are treated as alternatives: a non-null notify_to causes the
            // users field to be removed from the template output.
            if (notify_to != null) {
                notificationJSON.remove(EntityFields.getFieldByName(notificationTemplate, "users"));
            }
        }
    }
}
