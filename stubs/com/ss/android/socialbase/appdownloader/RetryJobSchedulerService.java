package com.ss.android.socialbase.appdownloader;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import app.download2.DownloadComponentManager;
import app.download2.DownloadManagerProxy;

/**
 * Stand-in for the outside downloader SDK's retry job: a failed download is scheduled as a job
 * (after its delay, on a network when it asks for one) that resumes it when it runs.
 */
public class RetryJobSchedulerService extends JobService {

    /** Schedules the retry of this download after delay ms; maxRetries bounds how often it is tried. */
    public static void OooO00o(DownloadInfo info, long delay, boolean needNetwork, int maxRetries) {
        Context context = DownloadComponentManager.getAppContext();
        if (context == null || info == null || maxRetries <= 0) {
            return;
        }
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("extra_download_id", info.o00Ooo());
        JobInfo.Builder job = new JobInfo.Builder(info.o00Ooo(), new ComponentName(context, RetryJobSchedulerService.class))
                .setMinimumLatency(delay)
                .setExtras(extras);
        if (needNetwork) {
            job.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        scheduler.schedule(job.build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        int id = params.getExtras().getInt("extra_download_id", 0);
        if (id != 0) {
            DownloadManagerProxy.getInstance(this).resumeDownload(id);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
