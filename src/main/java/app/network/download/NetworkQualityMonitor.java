/*
 * Turns throughput samples into a quality band with hysteresis. recordSample converts bytes and
 * milliseconds to kbps, feeds the moving average and classifies the result. A band different from
 * the current one becomes a pending candidate, which is adopted only after repeated agreement and
 * a margin check in shouldSwitch; listeners are then notified. recordSample and getQuality
 * synchronize on the instance.
 */
package app.network.download;

import com.ss.android.socialbase.downloader.network.l;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 根据采样的下载速度估算网络质量
 */
public class NetworkQualityMonitor {

	public static class Holder {
		public static final NetworkQualityMonitor INSTANCE = new NetworkQualityMonitor();
	}

	public static NetworkQualityMonitor getInstance() {
		return Holder.INSTANCE;
	}

	public NetworkQualityMonitor() {
		currentQuality = new AtomicReference<>(l.UNKNOWN);
		listeners = new ArrayList<>();
	}

	public final static String TAG = "OooOo";

	/**
	 *  平滑系数0.05，预热阶段按样本数加权
	 */
	public final MovingAverage speedAverage = new MovingAverage(0.05);

	public volatile boolean pendingChange = false;
	public AtomicReference<l> candidateQuality;
	public int candidateCount = 0;
	public final AtomicReference<l> currentQuality;
	public final ArrayList<QualityListener> listeners;

	public synchronized void recordSample(long sampleBytes, long sampleTimeMs) {
		//noinspection RedundantCast
		double sampleSpeedKbps = (double) sampleBytes * 1.0 / (double) sampleTimeMs * (double) 8.0;
		// A zero duration or a rate under 3 kbps is dropped before it touches the average.
		if (sampleTimeMs == 0 || sampleSpeedKbps < kbpsFloor) {
			return;
		}
		try {
			boolean changed;
			l newQuality;
			speedAverage.update(sampleSpeedKbps);
			newQuality = getQuality();
			// candidateCount counts samples since the candidate was set. A sample in another band
			// cancels the pending change, and a switch needs the count to reach 5 and shouldSwitch
			// to agree.
			if (pendingChange) {
				candidateCount++;
				if (newQuality != candidateQuality.get()) {
					pendingChange = false;
					candidateCount = 1;
				}
				if (candidateCount >= sequentialSameCount2Effect && shouldSwitch()) {
					pendingChange = false;
					changed = true;
					candidateCount = 1;
					currentQuality.set(candidateQuality.get());
				} else {
					changed = false;
				}
			} else {
				if (currentQuality.get() != newQuality) {
					pendingChange = true;
					changed = false;
					// Setting a candidate does not increment candidateCount; counting starts with
					// the next sample.
					candidateQuality = new AtomicReference<>(newQuality);
				} else {
					changed = false;
				}
			}
			if (changed) {
				notifyListeners();
			}
		} catch (Throwable throwable) {
			//ignore
		}
	}

	private final static double poorEdge = 150;
	private final static double moderateEdge = 550;
	private final static double goodEdge = 2000;
	/**
	 * 低于该速度的采样不计入
	 */
	private final static double kbpsFloor = 3;

	/**
	 * Below 150 is POOR, below 550 MODERATE, below 2000 GOOD, else EXCELLENT; a negative value
	 * means no sample yet, since the average starts at -1.
	 */
	private l classify(double speedKbps) {
		if (speedKbps < 0) {
			return l.UNKNOWN;
		}
		if (speedKbps < poorEdge) {
			return l.POOR;
		}
		if (speedKbps < moderateEdge) {
			return l.MODERATE;
		}
		if (speedKbps < goodEdge) {
			return l.GOOD;
		}
		return l.EXCELLENT;
	}

	public synchronized l getQuality() {
		if (speedAverage == null) {
			return l.UNKNOWN;
		}
		try {
			double tempAvgSpeed = speedAverage.getAverage();
			return classify(tempAvgSpeed);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		return l.UNKNOWN;
	}

    public interface QualityListener {
		void onQualityChanged(l quality);
	}

	/**
	 * A listener that throws ends the loop, so later listeners miss that change.
	 */
	private void notifyListeners() {
		try {
			int listenerCount = listeners.size();
			for (int i = 0; i < listenerCount; i++) {
				QualityListener listener = listeners.get(i);
				listener.onQualityChanged(currentQuality.get());
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	/**
	 * 为了减少可能的不准所做的一些改变
	 * 需要连续多次得到相同的候选质量才切换
	 */
	private final static int sequentialSameCount2Effect = 5;

	/**
	 * 平均速度超过当前档位上限的1.25倍，或低于下限的0.8倍时才切换
	 * @return bool
	 */
	private boolean shouldSwitch() {
		if (speedAverage == null) {
			return false;
		}
		try {
			double upperEdge = goodEdge;
			double lowerEdge = moderateEdge;
			l quality = currentQuality.get();
			// GOOD keeps the defaults of 550 to 2000; any other band, such as the initial UNKNOWN,
			// allows the switch at once.
			switch (quality) {
				case POOR:
					lowerEdge = 0;
					upperEdge = poorEdge;
					break;
				case MODERATE:
					upperEdge = moderateEdge;
					lowerEdge = poorEdge;
					break;
				case GOOD:
					break;
				case EXCELLENT:
					upperEdge = Float.MAX_VALUE;
					lowerEdge = goodEdge;
					break;
				default:
					return true;
			}
			double tempSpeed = speedAverage.getAverage();
			// For GOOD, switching needs an average above 2500 or below 440.
			if (tempSpeed > upperEdge) {
				if (tempSpeed > upperEdge * 1.25) {
					return true;
				}
			} else if (tempSpeed < lowerEdge * 0.8) {
				return true;
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		return false;
	}
}
