package net;

/**
 * How often a queued request is tried again after a failed connection, and how its timeout grows.
 */
public class RetryPolicyConfig {
    public int timeoutMillis;
    public int maxRetries;
    public float backoffMultiplier;

    public RetryPolicyConfig() {
        this(2500, 1, 1f);
    }

    public RetryPolicyConfig(int timeoutMillis, int maxRetries, float backoffMultiplier) {
        this.timeoutMillis = timeoutMillis;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    /** The timeout of the try after `retries` failed ones. */
    public int getTimeout(int retries) {
        float timeout = timeoutMillis;
        for (int i = 0; i < retries; i++) {
            timeout += timeout * backoffMultiplier;
        }
        return (int) timeout;
    }
}
