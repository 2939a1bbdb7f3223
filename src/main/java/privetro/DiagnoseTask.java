/*
 * Base for one network check: execute starts it, the outcome goes to a ResultCallback, and
 * completion or cancellation is signalled to a TaskListener so a queue can run checks in order.
 */
package privetro;

import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;

public abstract class DiagnoseTask<T> {
    public ResultCallback<T> resultCallback;
    /**
     * Set through setListener after construction; the subclasses shown check it for null before
     * calling it.
     */
    public TaskListener listener;
    public String host;

    public DiagnoseTask(ResultCallback<T> callback, String host) {
        this.resultCallback = callback;
        this.host = host;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public abstract void execute();
    public abstract void cancel();

    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onError(DiagnoseException e);
    }

    public interface TaskListener {
        void onDone();
        void onCancel();
    }
}
