/* Stand-in for Appnext's internal TaskInfo: the id and config key of a scheduled task. */
package com.appnext.base.data.model;

public class TaskInfo {

    private final String id;
    private final String key;

    public TaskInfo(String id, String key) {
        this.id = id;
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
