package com.pax.paxsemilinklibrary.model;

/**
 * One transaction request, sent to the terminal as JSON: the task identifier and the task's data.
 */
public class BaseSemiRequest<T> {

    /**
     * The tests expect this under the JSON key "taskType", e.g. "sale" for TaskType.SALE.
     */
    @TaskType
    private final String taskType;
    /**
     * The tests expect this as the JSON "data" object, e.g. {"amount":100} from a one-entry map.
     */
    private final T data;

    public BaseSemiRequest(@TaskType String taskType, T data) {
        this.taskType = taskType;
        this.data = data;
    }

    public String getTaskType() {
        return taskType;
    }

    public T getData() {
        return data;
    }
}
