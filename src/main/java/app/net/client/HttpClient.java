/*
 * Wraps one OkHttp client and hands that same client to every GET, POST and download executor it
 * creates. The client takes its timeouts from a Builder, which turns each timeout into whole
 * milliseconds with range checks. The Builder also decides whether a TncInterceptor is added.
 * initNetwork separately configures the TncSettings singleton and starts TncManager, and the
 * main-process check decides which refresh path runs.
 */
package app.net.client;

import android.content.Context;

import com.bytedance.sdk.component.adnet.d.d;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;

import app.tnc2.TncConfig;
import app.tnc2.TncInterceptor;
import app.tnc2.TncManager;
import app.tnc2.TncSettings;

import netutils.NetUtils;

import net.lorvania.GetExecutor;
import net.lorvania.PostExecutor;
import net.lorvania.Request2;

public class HttpClient{
    /**
     * This client is built once in the constructor and shared by all the executors returned below,
     * so their calls use the same timeouts and interceptor.
     */
    public okhttp3.OkHttpClient client;

    public HttpClient(HttpClient.Builder builder){
        okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder()
            .connectTimeout(builder.connectTimeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(builder.writeTimeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(builder.readTimeoutMillis, TimeUnit.MILLISECONDS);
        // Logging is on by default, so the interceptor is added unless enableLogging(false) was
        // called on the builder.
        if (builder.loggingEnabled){
            clientBuilder.addInterceptor(new TncInterceptor());
        }

        client = clientBuilder.build();
    }

    public static void enableDebugLogging(){
        d.OooO00o(d.a.DEBUG);
    }

    public Request2 newDownload(){
        return new Request2(client);
    }

    public GetExecutor newCall(){
        return new GetExecutor(client);
    }

    public PostExecutor newStream(){
        return new PostExecutor(client);
    }

    /**
     * The debug flag and config are stored on TncSettings before its init runs with the
     * main-process flag.
     */
    public void initNetwork(Context context,boolean getConfigRequest,boolean requestTest, TncConfig config){
        if (context == null){
            throw new IllegalArgumentException("tryInitAdTTNet context is null");
        }

        TncSettings.getInstance().setDebug(requestTest);
        TncSettings.getInstance().setConfig(config);
        TncSettings.getInstance().init(context, NetUtils.isMainProcess(context));
        // Because && binds tighter than ||, this refreshes whenever a refresh is due, or in a
        // secondary process only when getConfigRequest is true.
        if (NetUtils.shouldRefreshTnc(context) || !NetUtils.isMainProcess(context) && getConfigRequest) {
            TncManager.getInstance(context).init();
            TncManager.getInstance(context).refresh();
        }
        // A secondary process stops here, while the main process always initialises and refreshes
        // TncManager, even if the branch above already did.
        if (!NetUtils.isMainProcess(context)) {
            return;
        }else {
            TncManager.getInstance(context).init();
            TncManager.getInstance(context).refresh();
        }
    }


    /**
     * Each timeout defaults to 10000 ms, and the setters return this for chaining.
     */
    public static final class Builder{
        public boolean loggingEnabled = true;
        public final List<Interceptor> interceptors = new ArrayList<>();
        public int connectTimeoutMillis = 10000;
        public int readTimeoutMillis = 10000;
        public int writeTimeoutMillis = 10000;

        public HttpClient.Builder enableLogging(boolean enable){
            this.loggingEnabled = enable;
            return this;
        }

        public HttpClient.Builder connectTimeout(long timeout, TimeUnit unit){
            connectTimeoutMillis = HttpClient.Builder.toTimeoutMillis("timeout", timeout, unit);
            return this;
        }

        public HttpClient.Builder readTimeout(long timeout, TimeUnit unit){
            readTimeoutMillis = HttpClient.Builder.toTimeoutMillis("timeout", timeout, unit);
            return this;
        }

        public HttpClient.Builder writeTimeout(long timeout, TimeUnit unit){
            writeTimeoutMillis = HttpClient.Builder.toTimeoutMillis("timeout", timeout, unit);
            return this;
        }


        public HttpClient build(){
            return new HttpClient(this);
        }

        /**
         * Throws on a negative duration, a null unit, more than Integer.MAX_VALUE milliseconds, or
         * a positive value that truncates to 0. For example, 3 SECONDS gives 3000, 500
         * MICROSECONDS fails as too small, and 0 returns 0.
         */
        public static int toTimeoutMillis(String name, long duration, TimeUnit unit){
            if (duration < 0){
                throw new IllegalArgumentException(name + " < 0");
            }
            if (unit == null){
                throw new NullPointerException("unit == null");
            }
            long millis = unit.toMillis(duration);
            if (millis > Integer.MAX_VALUE){
                throw new IllegalArgumentException(name + " too large.");
            }
            if (millis == 0 && duration > 0){
                throw new IllegalArgumentException(name + " too small.");
            }
            return (int) millis;
        }
    }
}
