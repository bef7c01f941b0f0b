// Stand-in for the task engine's Task: a class the engine runs on a schedule (see TaskEngine).
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext taskContext) throws Exception;

    void stopTask() throws Exception;
}
