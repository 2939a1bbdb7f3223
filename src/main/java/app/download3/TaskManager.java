/*
 * Process-wide registry of download task entries keyed by string, created lazily and guarded by
 * synchronized methods.
 */
package app.download3;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 任务管理器
 */
public class TaskManager {

    public Map<String, TaskEntry> tasks;

    public static volatile TaskManager instance;

    public TaskManager() {
        initTasks();
    }

    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to threads
     * that skip the lock.
     */
    public static TaskManager getInstance() {
        if (null == instance) {
            synchronized  (TaskManager.class) {
                if (null == instance) {
                    instance = new TaskManager();
                }
            }
        }
        return instance;
    }

    private void initTasks() {
        if (null == tasks) {
            tasks = new LinkedHashMap<>();
        }
    }

    /**
     * 添加任务到任务池
     */
    public synchronized void addTask(TaskEntry taskEntry) {
        // Adding a second entry with an existing key replaces the first, while the LinkedHashMap
        // keeps that key in its original position.
        tasks.put(taskEntry.getKey(), taskEntry);
    }

    /**
     * 任务池中的任务状态改变时调用,目前不做任何操作
     */
    public synchronized void onTaskChanged(String taskKey) {
    }

    /**
     * 获取指定的任务
     */
    public synchronized TaskEntry getTask(String taskKey) {
        return tasks.get(taskKey);
    }

    /**
     * 移除任务
     */
    public synchronized void removeTask(String taskKey) {
        tasks.remove(taskKey);
    }

}
