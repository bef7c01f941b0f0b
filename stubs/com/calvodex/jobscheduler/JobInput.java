// Stand-in for the job scheduler library's JobInput: the JSON details a queued job carries.
package com.calvodex.jobscheduler;

import org.json.JSONObject;

public class JobInput {

    private final JSONObject input;

    public JobInput(JSONObject input) {
        this.input = input == null ? new JSONObject() : input;
    }

    public JSONObject toJSONObject() {
        return input;
    }

    @Override
    public String toString() {
        return input.toString();
    }
}
