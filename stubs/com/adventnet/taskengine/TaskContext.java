// Stand-in for the task engine's TaskContext: the details of one scheduled run handed to a Task
// (task name, schedule id, instance id, the task's input rows and input properties).
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TaskContext {

    private final String taskName;
    private final Long scheduleID;
    private final Long instanceID;
    private final DataObject taskInputDO;
    private final Map<String, Object> inputProperties;

    /**
     * taskInputDO holds the task's input rows; a task that reads a Task_Input row (INSTANCE_ID)
     * needs one there. Any argument may be null.
     */
    public TaskContext(String taskName, Long scheduleID, Long instanceID, DataObject taskInputDO, Map<String, Object> inputProperties) {
        this.taskName = taskName;
        this.scheduleID = scheduleID;
        this.instanceID = instanceID;
        this.taskInputDO = taskInputDO;
        this.inputProperties = inputProperties == null ? new HashMap<>() : new HashMap<>(inputProperties);
    }

    public String getTaskName() {
        return taskName;
    }

    public Long getScheduleID() {
        return scheduleID;
    }

    public Long getInstanceID() {
        return instanceID;
    }

    public DataObject getTaskInputDO() {
        return taskInputDO;
    }

    public Map<String, Object> getInputProperties() {
        return Collections.unmodifiableMap(inputProperties);
    }

    public Object getProperty(String name) {
        return inputProperties.get(name);
    }

    @Override
    public String toString() {
        return "TaskContext[" + taskName + ", schedule=" + scheduleID + ", instance=" + instanceID + ", props=" + inputProperties + "]";
    }
}
