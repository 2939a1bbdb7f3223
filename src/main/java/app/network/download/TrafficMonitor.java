/*
 * Samples received-byte counters once a second and feeds the byte and time deltas to
 * NetworkQualityMonitor. Sampling is reference-counted: the first startSampling starts a
 * self-rescheduling handler loop on the watchdog looper. The last stopSampling stops that loop and
 * resets the baseline.
 */
package app.network.download;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.download2.DownloadComponentManager;
import app.download.log.DownloadLogger;
import app.worker.WatchDog;
import download.util.DownloadUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class TrafficMonitor {

	public final static String TAG = "OooO0OO";

	public volatile static TrafficMonitor instance;

	public final SamplingHandler handler;

	public final NetworkQualityMonitor qualityMonitor;

	public final AtomicInteger samplingCounter;

	public long lastSampleTime;

	/**
	 * Baseline counter reading; -1 means none yet, so the next sample only records a baseline.
	 */
	public static long lastMobileBytes = -1;

	public volatile static boolean supported;

	public class SamplingHandler extends Handler {

		public SamplingHandler(Looper looper) {
			super(looper);
		}

		public void start() {
			this.sendEmptyMessage(1);
		}

		public void stop() {
			this.removeMessages(1);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {
					sample();
					// Rescheduling after each sample keeps the loop alive until stop removes the
					// pending message.
					this.sendEmptyMessageDelayed(1, 1000);
				}
				break;
			}
		}
	}

	public static TrafficMonitor getInstance() {
		if (instance == null) {
			synchronized (TrafficMonitor.class) {
				if (instance == null) {
					instance = new TrafficMonitor();
				}
			}
		}
		return instance;
	}

	public TrafficMonitor() {
		qualityMonitor = NetworkQualityMonitor.getInstance();
		samplingCounter = new AtomicInteger();
		handler = new SamplingHandler(WatchDog.getLooper());
	}

	public void startSampling() {
		try {
			DownloadLogger.log(TAG, "startSampling: mSamplingCounter = " + samplingCounter);
			// Only the transition from 0 starts the loop, so two starts need two stops before
			// sampling ends.
			if (samplingCounter.getAndIncrement() == 0) {
				handler.start();
				lastSampleTime = SystemClock.uptimeMillis();
			}
		} catch (Throwable ignore) {
		}
	}

	public void stopSampling() {
		try {
			DownloadLogger.log(TAG, "stopSampling: mSamplingCounter = " + samplingCounter);
			if (samplingCounter.decrementAndGet() == 0) {
				handler.stop();
				resetSampling();
			}
		} catch (Throwable ignore) {
		}
	}

	public synchronized void sample() {
		try {
			long mobileBytes;
			initSupported();
			// Support is rechecked on each sample. When supported, the counter is total minus
			// mobile bytes; otherwise it is mobile bytes alone.
			if (supported) {
				mobileBytes = getWifiRxBytes();
			} else {
				mobileBytes = TrafficStats.getMobileRxBytes();
			}
			long sampleBytes = mobileBytes - lastMobileBytes;
			// The first reading after a start or reset only sets the baseline, since a delta
			// against -1 would be meaningless.
			if (lastMobileBytes >= 0) {
				synchronized (this) {
					long tempTime = SystemClock.uptimeMillis();
					qualityMonitor.recordSample(sampleBytes, tempTime - lastSampleTime);
					lastSampleTime = tempTime;
				}
			}
			lastMobileBytes = mobileBytes;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void resetSampling() {
		// Takes one last sample so the final interval is counted before the baseline is cleared.
		sample();
		lastMobileBytes = -1;
	}

	/**
	 * 总接收字节数减去移动网络接收字节数
	 */
	public static long getWifiRxBytes() {
		return TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes();
	}

	public static void initSupported() {
		supported = DownloadUtils.checkSupported(DownloadComponentManager.getAppContext());
	}

}
