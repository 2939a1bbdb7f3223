/*
 * Runs DiagnoseTasks one after another. start gives each queued task a listener and then
 * executeNext removes and executes the head. Each task's onDone runs the next one; when the list
 * is empty, running is cleared and the FinishListener fires. The tasks list serves as the lock for
 * add, remove and the listener callbacks.
 */
package privetro;

import java.util.LinkedList;

public class TaskQueue {

    public FinishListener finishListener;

    public LinkedList<DiagnoseTask<?>> tasks = new LinkedList<>();

    public TaskQueue() {
    }

    public TaskQueue setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
        return this;
    }

    public void removeTask(DiagnoseTask<?> task) {
        synchronized (tasks) {
            if (task != null) {
                tasks.remove(task);
            }
        }
    }

    public TaskQueue addTask(DiagnoseTask<?> task) {
        synchronized (tasks) {
            if (task != null) {
                tasks.add(task);
            }
        }
        return this;
    }

    public boolean running;
    public void start() {
       // A second start while the queue is running is ignored.
       if (running) {
           return;
       }
        running = true;

        // Only tasks in the list at this moment get a listener that advances the queue.
        for (final DiagnoseTask<?> task : tasks) {
            task.setListener(new DiagnoseTask.TaskListener() {
                @Override
                public void onDone() {
                    synchronized (tasks) {
                        executeNext();

                    }

                }

                @Override
                public void onCancel() {
                    synchronized (tasks) {

                        // A task still in the list has not started yet, so it is simply dropped.
                        // If remove fails, the task was already taken for execution, so the queue
                        // moves on.
                        if (!tasks.remove(task)) {
                            executeNext();
                        }

                    }
                }
            });

        }

        executeNext();
    }

    private void executeNext() {
        DiagnoseTask<?> task = null;
        if (tasks.size() > 0) {
            task = tasks.removeFirst();
        }
        if (task != null) {
            task.execute();
        } else {
            running = false;
            if (finishListener != null) {
                finishListener.onFinished();
            }
        }

    }

    public interface FinishListener {
        void onFinished();
    }
}
