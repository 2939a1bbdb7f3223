package app.net;

import net.RetryPolicyConfig;

/**
 * A queued request's retry policy, set up by chained calls.
 */
public class RetryPolicy extends RetryPolicyConfig {

    public RetryPolicy setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    public RetryPolicy setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }
}
