/*
 * Runs a scheduled job that follows the removal of workflow stages. It reads the entity name from
 * the JSON input and a data map from the object store, then passes the workflow id and the removed
 * stages to that entity's workflow helper.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WorkflowJobExecutor extends SDPJobExecutorImpl {

    public WorkflowJobExecutor(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
    }

    @Override
    public void execute() throws Exception {
        JobInput jobInput = jobInfoObject.getJobInput();
        JSONObject jobInputJSONObject = jobInput.toJSONObject();
        JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
        HashMap<String, Object> data = (HashMap<String, Object>) jobInputObjectStore.getObject("JOB_SCHEDULER_DATA");
        String entityName = jobInputJSONObject.optString("entity");

        // A missing JOB_SCHEDULER_DATA entry makes data null and this line throws; the workflow_id
        // entry must be a Long.
        WorkflowUtil.getInstance(entityName).performOperationWhenStageRemoved((Long)data.get("workflow_id"), (Map) data.get("REMOVED_STAGES"));
    }
}
