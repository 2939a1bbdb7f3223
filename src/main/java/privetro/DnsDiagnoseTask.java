/*
 * Resolves the host three times on an AsyncTask background thread and reports the last resolved
 * address, its canonical name and the mean lookup time. execute checks the host, then builds an
 * anonymous ComputeTask that does the lookups in compute and reports in deliverResult on the main
 * thread. cancel stops that task. The success flag is set when a result is delivered and cleared
 * on an error or a cancel.
 */
package privetro;

import android.text.TextUtils;

import com.torbedor.iReader.networkDiagnose.item.DNSDiagnoseResult;
import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

public class DnsDiagnoseTask extends DiagnoseTask<DNSDiagnoseResult> {

    public ComputeTask<DNSDiagnoseResult> dnsTask;

    public AtomicBoolean success = new AtomicBoolean();

    public DnsDiagnoseTask(ResultCallback<DNSDiagnoseResult> callback, String host) {
        super(callback, host);
    }

    @Override
    public void execute() {
        // An empty host fails at once and starts no background task. It still calls onDone so that
        // a queue moves on.
        if (TextUtils.isEmpty(host)) {
            if (resultCallback != null) {
                resultCallback.onError(new DiagnoseException("地址不能为空"));
            }
            if (listener != null) {
                listener.onDone();
            }
            return;
        }

        dnsTask = new ComputeTask<DNSDiagnoseResult>() {

            public long totalTime;
            public long startTime;
            public long attemptStart;
            public long attemptEnd;
            public int successCount = 0;
            public InetAddress lastAddress = null;

            @Override
            public DNSDiagnoseResult compute() throws Exception {

                startTime = System.currentTimeMillis();

                int i = 0;
                for (; i < 3; i++) {
                    attemptStart = System.currentTimeMillis();
                    InetAddress address = InetAddress.getByName(DnsDiagnoseTask.this.host);
                    attemptEnd = System.currentTimeMillis();
                    if (address != null) {
                        // Only lookups that return an address add to the sum and the count, so the
                        // reported time is the mean per success. For example, 30, 20 and 10 ms
                        // give 60 / 3 = 20 ms.
                        totalTime += (attemptEnd - attemptStart);
                        successCount++;
                        lastAddress = address;
                    }
                }

                DNSDiagnoseResult result = new DNSDiagnoseResult();
                result.setAddress(lastAddress.getHostAddress());
                result.setRealHostname(lastAddress.getCanonicalHostName());
                result.setTime(totalTime / successCount);
                return result;
            }

            @Override
            public void deliverResult(DNSDiagnoseResult result, Exception e) throws Exception {
                // totalTime is reused here as the wall time since compute began, so an error
                // carries the full elapsed time. A success result already holds the mean.
                totalTime = (System.currentTimeMillis() - startTime);
                // onDone runs before the result callback, so a queue may start the next task
                // before this result is delivered.
                if (DnsDiagnoseTask.this.listener != null) {
                    DnsDiagnoseTask.this.listener.onDone();
                }
                if (e != null) {
                    success.set(false);
                    DnsDiagnoseTask.this.resultCallback.onError(new DiagnoseException("解析DNS失败", e, totalTime));
                } else {
                    success.set(true);
                    DnsDiagnoseTask.this.resultCallback.onSuccess(result);
                }
            }

        };

        dnsTask.execute();

    }

    @Override
    public void cancel() {
        success.set(false);

        if (dnsTask != null) {
            // The listener hears onCancel only for the first cancel. Cancelling a task that is
            // already cancelled does nothing more.
            if (!dnsTask.isCancelled()) {
                dnsTask.cancel(true);

                if (listener != null) {
                    listener.onCancel();
                }
            }
        }
    }


    /**
     * False until a result is delivered, and false again after any error or cancel.
     */
    public boolean getSuccessFlag() {
        return success.get();
    }
}
