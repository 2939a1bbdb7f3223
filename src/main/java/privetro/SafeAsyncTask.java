package privetro;

import android.os.AsyncTask;
import com.torbedor.iReader.tools.LOG;

/**
 * AsyncTask whose callbacks log exceptions instead of propagating them.
 */
public abstract class SafeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public static final String TAG = "o000O0Oo";

    public LifecycleListener listener;

    /**
     * Written by doInBackground when runTask throws, then passed to deliverResult. It stays null
     * when runTask succeeds.
     */
    public Exception exception;

    abstract public Result runTask(Params... params) throws Exception;

    public void prepare() throws Exception {
    }

    public void onProgress(Progress... values) throws Exception {
    }

    /**
     * The default only notifies the listener. An override that skips super drops that
     * notification.
     */
    public void deliverResult(Result result, Exception e) throws Exception {
        if (listener != null) {
            listener.onDone();
        }
    }

    /**
     * @param params The parameters of the task.
     * @return A result, defined by the subclass of this task.
     */
    @Override
    public final Result doInBackground(Params... params) {
        // On failure the result is null. deliverResult receives the exception to tell failure
        // apart from a null result.
        try {
            return runTask(params);
        } catch (Exception e) {
            LOG.E(TAG, "[doInBackground]:: ", e);
            exception = e;  // 把异常传递给onPostExecute掉用
        }
        return null;
    }

    /**
     * @param values The values indicating progress.
     */
    @Override
    public final void onProgressUpdate(Progress... values) {
        try {
            onProgress(values);
        } catch (Exception e) {
            LOG.E(TAG, "[onProgressUpdate]:: ", e);
        }
    }

    @Override
    public final void onPreExecute() {
        try {
            prepare();
        } catch (Exception e) {
            LOG.E(TAG, "[onPreExecute]:: ", e);
        }
    }

    /**
     * @param result The result of the operation computed by {@link #doInBackground}.
     */
    @Override
    public final void onPostExecute(Result result) {
        try {
            deliverResult(result, exception);
        } catch (Exception e) {
            LOG.E(TAG, "[onPostExecute]:: ", e);
        }
    }

    /**
     * Unlike the other callbacks, this one is not final and not wrapped in try/catch, so a
     * listener exception propagates.
     */
    @Override
    public void onCancelled() {
        super.onCancelled();
        if (listener != null) {
            listener.onCancel();
        }
    }

    public void setListener(LifecycleListener listener) {
        this.listener = listener;
    }

    public interface LifecycleListener {
        void onDone();

        void onCancel();
    }
}
