// Stand-in for the job scheduler library's JobInputObjectStore: Java objects handed to a queued
// job beside its JSON input (the jobs run in this process, so the objects are passed as they are).
package com.calvodex.jobscheduler;

import java.util.HashMap;
import java.util.Map;

public class JobInputObjectStore {

    private final Map<String, Object> objects = new HashMap<>();

    public void addObject(String key, Object value) {
        objects.put(key, value);
    }

    public Object getObject(String key) {
        return objects.get(key);
    }

    @Override
    public String toString() {
        return "JobInputObjectStore" + objects.keySet();
    }
}
