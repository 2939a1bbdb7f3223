/*
 * Runs a fixed set of network checks for a diagnosis screen and reports each outcome to the
 * attached fragment. startDiagnose builds five tasks: a DNS server lookup, two resolutions of the
 * app host name and two HTTP fetches. It queues them in one TaskQueue, whose finish listener posts
 * the overall verdict. Callbacks share presenter fields: dnsServerOk and dnsServerTime carry the
 * server outcome into the host resolution callbacks, and httpOk is cleared by failing steps. A
 * failed resolution cancels and dequeues the HTTP task that depends on it, and each view update is
 * posted to the current handler and skipped once the view is detached.
 */
package app.privetro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ScrollView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.networkDiagnose.item.DNSDiagnoseResult;
import com.torbedor.iReader.networkDiagnose.item.DNSServerResult;
import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;
import com.torbedor.iReader.networkDiagnose.item.HttpDiagnoseResult;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import privetro.ComputeTask;
import privetro.DiagnoseTask;
import privetro.DnsDiagnoseTask;
import privetro.DnsServerDiagnoseTask;
import privetro.HttpDiagnoseTask;
import privetro.TaskQueue;

import screenshot.ScreenshotUtil;

public class NetworkDiagnosePresenter extends FragmentPresenter<NetworkDiagnoseFragment> {
    public static final int DEFAULT_TIMEOUT_MS = 1000;

    /**
     * Created on the first startDiagnose and kept afterwards, so a later run adds its new tasks
     * and listener to the same queue instance.
     */
    public TaskQueue diagnoseRunner;

    /**
     * All five task fields are rebuilt on every startDiagnose. Callbacks in one task reach into
     * others, to cancel a dependent fetch or read a DNS success flag, so every field must be
     * assigned before the queue starts.
     */
    public HttpDiagnoseTask bookFileHttpTask;
    public DnsDiagnoseTask bookDnsTask;
    public DnsServerDiagnoseTask dnsServerTask;
    public DnsDiagnoseTask ahDnsTask;
    public HttpDiagnoseTask networkPageTask;

    /**
     * Cleared at the start of each run and set only when the queue reports it has finished; the
     * fragment reads it through getDiagnoseFinished.
     */
    public boolean diagnoseFinished;
    /**
     * Set to true at each start and only ever set to false by the steps. The final summary therefore reports
     * success only if no step cleared it.
     */
    public boolean httpOk = true;
    /**
     * Outcome of the DNS server step. The app host resolution callbacks check it and, when it is
     * false, draw the DNS server row themselves.
     */
    public boolean dnsServerOk = true;
    /**
     * Time taken from the DNS server step, either from its result or from its exception.
     */
    public long dnsServerTime = 0;

    public NetworkDiagnosePresenter(NetworkDiagnoseFragment view) {
        super(view);
    }

    public boolean getDiagnoseFinished() {
        return diagnoseFinished;
    }

    public long getDnsServerTime() {
        return dnsServerTime;
    }

    /**
     * Opens the system settings screen as a new task, then closes the hosting activity. The finish
     * also runs when the launch throws, because the exception is only logged.
     */
    public void jumpToNetSetting() {
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getView().startActivity(intent);
        } catch (Exception e) {
            LOG.e("jumpToNetSetting fail::", e);
        }
        getView().getActivity().finish();
    }

    /**
     * Captures the scroll view into a bitmap in prepare, saves it with the application context in
     * compute, and shows a toast in deliverResult.
     */
    public void saveScreenshot(final ScrollView scrollView) {
        new ComputeTask<Boolean>() {

            public Bitmap bitmap;

            @Override
            public void prepare() throws Exception {
                bitmap = ScreenshotUtil.captureView(scrollView);
            }

            @Override
            public Boolean compute() throws Exception {
                return ScreenshotUtil.saveBitmap(APP.getAppContext(), bitmap);
            }

            @Override
            public void deliverResult(Boolean result, Exception e) throws Exception {
                // Only an exact Boolean.TRUE counts as saved. A null result, such as when compute
                // threw, fails the equals check and shows the failure message.
                APP.showToast(APP.getString(Boolean.TRUE.equals(result) ? R.string.diagnose_save_success : R.string.diagnose_save_fail));
            }
        }.execute();
    }

    /**
     * Resets the run state and builds fresh tasks, then queues them in this order: DNS server, app
     * host DNS, book DNS, network page fetch, book file fetch. The builder calls must come first
     * because the callbacks they create refer to the task fields the queue then receives.
     */
    public void startDiagnose() {
        httpOk = true;
        diagnoseFinished = false;
        runDnsServerDiagnose();
        runAhDnsDiagnose();
        runBookDnsDiagnose();
        runNetworkPageDiagnose();
        runBookFileHttpDiagnose();

        if (this.diagnoseRunner == null) {
            this.diagnoseRunner = new TaskQueue();
        }
        this.diagnoseRunner
                .setFinishListener(new FinishCallback())
                .addTask(this.dnsServerTask)
                .addTask(this.ahDnsTask)
                .addTask(this.bookDnsTask)
                .addTask(this.networkPageTask)
                .addTask(this.bookFileHttpTask)
                .start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending tasks when the fragment view goes away. Any result that still
        // arrives is dropped by the isViewAttached checks in the posted runnables.
        if (this.ahDnsTask != null) {
            this.ahDnsTask.cancel();
        }
        if(this.bookDnsTask != null) {
            this.bookDnsTask.cancel();
        }
        if(this.networkPageTask != null) {
            this.networkPageTask.cancel();
        }
        if(this.bookFileHttpTask != null) {
            this.bookFileHttpTask.cancel();
        }
    }

    /**
     * Resolves URL.getHostName for the network page check. On failure it clears httpOk and removes
     * networkPageTask from the queue, so that fetch never runs and the queue moves on. On success
     * it shows the resolved address.
     */
    private void runAhDnsDiagnose() {
        this.ahDnsTask = new DnsDiagnoseTask(new DiagnoseTask.ResultCallback<DNSDiagnoseResult>() {
            @Override
            public void onError(final DiagnoseException exception) {
                httpOk = false;
                // without a resolved host the page request is pointless
                networkPageTask.cancel();
                diagnoseRunner.removeTask(networkPageTask);
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(isViewAttached()) {
                            // The DNS server error callback draws nothing. When that step failed,
                            // its row is drawn here, using this resolution's error time.
                            if(!dnsServerOk) {
                                getView().showDnsServerError(exception.getTime());
                            }
                            getView().showAhDnsResult(exception.getTime(), null, false);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final DNSDiagnoseResult data) {
                // A null result posts nothing, so the row stays unset and httpOk keeps its value.
                if (data != null) {
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(isViewAttached()) {
                                if(!dnsServerOk) {
                                    // With the server step failed, the row shows the stored
                                    // dnsServerTime next to the address this resolution found.
                                    getView().showDnsServerResult(dnsServerTime, data.getAddress());
                                }
                                getView().showAhDnsResult(data.getTime(), data.getAddress(), true);
                            }
                        }
                    });
                }
            }
        }, URL.getHostName());
    }

    /**
     * Resolves the same host name for the book file check. A failure cancels and dequeues
     * bookFileHttpTask and clears httpOk.
     */
    private void runBookDnsDiagnose() {
        this.bookDnsTask = new DnsDiagnoseTask(new DiagnoseTask.ResultCallback<DNSDiagnoseResult>() {
            @Override
            public void onError(final DiagnoseException exception) {
                httpOk = false;
                // without a resolved host the file download is pointless
                bookFileHttpTask.cancel();
                diagnoseRunner.removeTask(bookFileHttpTask);
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(isViewAttached()) {
                            getView().showBookDnsResult(exception.getTime(), null, false);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final DNSDiagnoseResult data) {
                if (data != null) {
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(isViewAttached()) {
                                getView().showBookDnsResult(data.getTime(), data.getAddress(), true);
                            }
                        }
                    });
                }
            }
        }, URL.getHostName());
    }

    /**
     * Fetches a fixed text file under URL_BASE_PHP. The row also shows bookDnsTask's success flag,
     * so the fragment can tell a failed download from a failed lookup.
     */
    private void runBookFileHttpDiagnose() {
        this.bookFileHttpTask = new HttpDiagnoseTask(new DiagnoseTask.ResultCallback<HttpDiagnoseResult>() {
            @Override
            public void onError(final DiagnoseException exception) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            httpOk = false;
                            getView().showBookFileHttpResult(exception.getTime(), bookDnsTask.getSuccessFlag(), false);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final HttpDiagnoseResult data) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (data != null) {
                                String content = data.getResponse();
                                // Success needs a non-empty body that equals "ok" after trimming.
                                // For example "ok\n" passes, while "OK" or an empty body fails and
                                // clears httpOk.
                                if (!TextUtils.isEmpty(content) && TextUtils.equals(content.trim(), "ok")) {
                                    getView().showBookFileHttpResult(data.getTime(), bookDnsTask.getSuccessFlag(), true);
                                } else {
                                    httpOk = false;
                                    getView().showBookFileHttpResult(data.getTime(), bookDnsTask.getSuccessFlag(), false);
                                }
                            } else {
                                httpOk = false;
                                // A null result has no timing, so the row is drawn with time 0 and
                                // marked failed.
                                getView().showBookFileHttpResult(0, bookDnsTask.getSuccessFlag(), false);
                            }
                        }
                    }
                });
            }
        }, URL.URL_BASE_PHP + "/group1/M00/77/AD/wKgHPVVa2CWEV2TCAAAAAHkj3Uc317259337.txt");
    }

    /**
     * The DNS server step. An error only records the flag and time, and its row is left to the app
     * host resolution callbacks. A non-null success stores the time on the handler thread and then
     * draws the server row.
     */
    private void runDnsServerDiagnose() {
        this.dnsServerTask = new DnsServerDiagnoseTask(new DiagnoseTask.ResultCallback<DNSServerResult>() {
            @Override
            public void onError(DiagnoseException exception) {
                dnsServerOk = false;
                dnsServerTime = exception.getTime();
            }

            @Override
            public void onSuccess(DNSServerResult data) {
                if (data != null) {
                    dnsServerOk = true;
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            dnsServerTime = data.getTime();
                            if (isViewAttached()) {
                                getView().showDnsServerResult(dnsServerTime, data.getDnsServer());
                            }
                        }
                    });
                } else {
                    dnsServerOk = false;
                }
            }
        });
    }

    /**
     * Fetches the network page under URL_BASE_PHP. It uses the same trimmed "ok" test as the book
     * file check and pairs the result with ahDnsTask's success flag.
     */
    private void runNetworkPageDiagnose() {
        this.networkPageTask = new HttpDiagnoseTask(new DiagnoseTask.ResultCallback<HttpDiagnoseResult>() {
            @Override
            public void onError(final DiagnoseException exception) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        httpOk = false;
                        if (isViewAttached()) {
                            getView().showNetworkPageResult(exception.getTime(), ahDnsTask.getSuccessFlag(), false);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final HttpDiagnoseResult data) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (data != null) {
                                String content = data.getResponse();
                                if (!TextUtils.isEmpty(content) && TextUtils.equals(content.trim(), "ok")) {
                                    getView().showNetworkPageResult(data.getTime(), ahDnsTask.getSuccessFlag(), true);
                                } else {
                                    httpOk = false;
                                    getView().showNetworkPageResult(data.getTime(), ahDnsTask.getSuccessFlag(), false);
                                }
                            } else {
                                // As with the book file, a null result is shown as failed with
                                // time 0.
                                httpOk = false;
                                getView().showNetworkPageResult(0, ahDnsTask.getSuccessFlag(), false);
                            }
                        }
                    }
                });
            }
        }, URL.URL_BASE_PHP + "/diag/network.html");
    }


    /**
     * The queue's finish listener. It marks the run finished at once and posts the summary built
     * from httpOk.
     */
    public class FinishCallback implements TaskQueue.FinishListener {

        public FinishCallback() {
        }

        @Override
        public void onFinished() {
            // Set before posting, so getDiagnoseFinished returns true even if the view has already
            // detached.
            diagnoseFinished = true;
            APP.getCurrHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        // httpOk is read when the runnable executes. By then the step callbacks
                        // may already have cleared it, so any step failure is reflected in the
                        // summary.
                        getView().showDiagnoseFinished(httpOk);
                    }
                }
            });

        }
    }
}
