/*
 * Supplies the milestone list's dynamic filter entry, a JSON object with id "0" and a display-name
 * resource key built fresh on each call; all other filter behaviour is inherited.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class MilestoneFilterImpl extends DefaultFilterImpl{

    public MilestoneFilterImpl(Entity entity, String module) {
        super(entity, module);
    }

    public JSONObject getDynamicFilters() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id","0");
        jsonObject.put("display_name","sdp.project.gantt.allmilestones");
        return jsonObject;
    }

}
