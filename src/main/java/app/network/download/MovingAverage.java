/*
 * Keeps a geometric moving average by mixing logarithms of samples; positive samples keep the
 * logarithms finite.
 */
package app.network.download;

/**
 * 在对数域内计算的移动平均
 **/
public class MovingAverage {

    public double average;
    public int sampleCount;
    public final double alpha;
    public final int warmup;

    public MovingAverage(double alpha) {
        average = -1;
        this.alpha = alpha;
        // With alpha 0.05, warm-up lasts ceil(20) = 20 samples; alpha 0 makes warm-up endless.
        this.warmup = alpha == 0 ? Integer.MAX_VALUE : (int) Math.ceil(1.0 / alpha);
    }

    public double getAverage() {
        return average;
    }

    public void update(double sampleSpeed) {
        double decayRate = (1.0 - alpha);
        double mixRate = alpha;
        if (sampleCount > warmup) {
            average = Math.exp(decayRate * Math.log(average) + mixRate * Math.log(sampleSpeed));
        } else if (sampleCount > 0) {
            // During warm-up the old average's weight is scaled by n/(n+1): with alpha 0.05 and
            // one prior sample, the weights are 0.475 old and 0.525 new.
            decayRate *= sampleCount / (sampleCount + 1.0);
            mixRate = 1.0 - decayRate;
            average = Math.exp(decayRate * Math.log(average) + mixRate * Math.log(sampleSpeed));
        } else {
            average = sampleSpeed;
        }
        sampleCount += 1;
    }
}
