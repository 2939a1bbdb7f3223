/*
 * Describes one image load and runs it. ImageRequestBuilder collects the settings, and into or
 * withListener builds a request and submits it to ImageFactory's executor. The worker thread
 * drains the tasks queue of LoadStep objects one at a time, starting from a single
 * DefaultImageTask, and tells stateListener before and after each step. The volatile cancelled
 * flag is checked between steps. Errors go through LoadError and clear the queue. Results reach
 * the caller through MainThreadListener, which sets the bitmap on the view only if the view is
 * still tagged for this request.
 */
package app.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bytedance.sdk.component.d.n;
import com.bytedance.sdk.component.d.p;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import step.LoadError;

import image.loader.Downloader;
import image.loader.ImageResponse;
import loader.ImageTask;
import image.loader.RequestBuilder;
import image.loader.RequestListener;

public class ImageRequest implements ImageTask {
    public String key;
    /**
     * Held weakly so a pending request does not keep its ImageView, and the view's screen, from
     * being garbage collected.
     */
    public WeakReference<ImageView> targetView;
    public String url;
    public String tag;
    public ImageView.ScaleType scaleType;
    public Bitmap.Config bitmapConfig;
    public int width;
    public int height;
    public LoadFlags options;
    public p resultType;
    public boolean animated;
    public RequestListener listener;
    public n threadMode;
    /**
     * Steps run in insertion order. A thread-safe queue lets steps on the worker thread, or other
     * threads, append follow-up steps through addTask while the loop is polling.
     */
    public Queue<step.LoadStep> tasks = new LinkedBlockingQueue<>();
    public Future<?> future;
    /**
     * Volatile so the worker loop sees a flag written from another thread before it polls the next
     * step.
     */
    public volatile boolean cancelled;
    public Downloader stateListener;
    /**
     * Bound to the main looper, so view updates and MAIN-mode callbacks are posted to the UI
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean cacheEnabled = true;

    //解析传入的Builder固定参数(默认参数)
    public ImageRequest(ImageRequestBuilder builder) {
        this.key = ImageRequestBuilder.getKey(builder);
        // Always wrapped, even when the builder has no listener; the wrapper checks for a null
        // delegate before each callback.
        this.listener = new MainThreadListener(ImageRequestBuilder.getListener(builder));
        this.targetView = new WeakReference<>(ImageRequestBuilder.getTarget(builder));
        // With no options from the builder, both memory and disk caching are on.
        this.options = ImageRequestBuilder.getOptions(builder) == null ? LoadFlags.createDefault() : ImageRequestBuilder.getOptions(builder);
        this.scaleType = ImageRequestBuilder.getScaleType(builder);
        this.bitmapConfig = ImageRequestBuilder.getBitmapConfig(builder);
        this.width = ImageRequestBuilder.getWidth(builder);
        this.height = ImageRequestBuilder.getHeight(builder);
        // Missing settings fall back to a BITMAP result and callbacks on the MAIN thread.
        this.resultType = ImageRequestBuilder.getResultType(builder) == null ? p.BITMAP
                : ImageRequestBuilder.getResultType(builder);
        this.threadMode = ImageRequestBuilder.getThreadMode(builder) == null ? n.MAIN
                : ImageRequestBuilder.getThreadMode(builder);
        stateListener = ImageRequestBuilder.getStateListener(builder);
        // targetView is already assigned above, so setTag2 can stamp the url on the view. With an
        // empty url, neither tag nor url is set and both stay null.
        if (!TextUtils.isEmpty(ImageRequestBuilder.getUrl(builder))) {
            setTag2(ImageRequestBuilder.getUrl(builder));
            setUrl(ImageRequestBuilder.getUrl(builder));
        }
        this.animated = ImageRequestBuilder.isAnimated(builder);
        // Seeds the queue with the first step; later steps must be added while earlier ones
        // execute.
        tasks.add(new step.DefaultImageTask());
    }

    /**
     * Setters return the builder for chaining. into and withListener are terminal: each one
     * creates a new request and starts it, so calling either twice starts two loads. placeholder
     * and error store their ids in width and height.
     */
    public static class ImageRequestBuilder implements RequestBuilder {
        public ImageView target;
        public RequestListener listener;
        public LoadFlags options;
        public ImageView.ScaleType scaleType;
        public Bitmap.Config bitmapConfig;
        public p resultType;
        public n threadMode;
        public int width; //代表使用占位符
        public int height;//代表使用错误显示的图片
        public Downloader stateListener;
        public String url;
        public String key;
        public boolean animated;

        public static boolean isAnimated(ImageRequestBuilder builder) {
            return builder.animated;
        }

        public static String getUrl(ImageRequestBuilder builder) {
            return builder.url;
        }

        public static n getThreadMode(ImageRequestBuilder builder) {
            return builder.threadMode;
        }

        public static Downloader getStateListener(ImageRequestBuilder builder) {
            return builder.stateListener;
        }

        public static p getResultType(ImageRequestBuilder builder) {
            return builder.resultType;
        }

        public static int getHeight(ImageRequestBuilder builder) {
            return builder.height;
        }

        public static int getWidth(ImageRequestBuilder builder) {
            return builder.width;
        }

        public static Bitmap.Config getBitmapConfig(ImageRequestBuilder builder) {
            return builder.bitmapConfig;
        }

        public static ImageView.ScaleType getScaleType(ImageRequestBuilder builder) {
            return builder.scaleType;
        }

        public static LoadFlags getOptions(ImageRequestBuilder builder) {
            return builder.options;
        }

        public static RequestListener getListener(ImageRequestBuilder builder) {
            return builder.listener;
        }

        public static ImageView getTarget(ImageRequestBuilder builder) {
            return builder.target;
        }

        public static String getKey(ImageRequestBuilder builder) {
            return builder.key;
        }

        @Override
        public ImageTask withListener(RequestListener requestListener) {
            this.listener = requestListener;
            // The target stays whatever was set before this call; with none, the weak reference
            // holds null and no view is updated.
            return ImageRequest.startRequest(new ImageRequest(this));//开始处理动作
        }

        @Override
        public RequestBuilder error(int i) {
            // The error id ends up as the request's height through getHeight.
            this.height = i;
            return this;
        }

        @Override
        public RequestBuilder placeholder(int i) {
            // The placeholder id ends up as the request's width through getWidth.
            this.width = i;
            return this;
        }

        @Override
        public RequestBuilder load(String s) {
            this.url = s;
            return this;
        }

        @Override
        public ImageTask into(ImageView view) { //开始处理动作
            this.target = view;
            return ImageRequest.startRequest(new ImageRequest(this));//开始处理动作
        }

        @Override
        public RequestBuilder withDownloader(Downloader downloader) {
            this.stateListener = downloader;
            return this;
        }

        public RequestBuilder setKey(String s) {
            this.key = s;
            return this;
        }
    }

    public static Queue getTasks(ImageRequest req) {
        return req.tasks;
    }

    private void dispatchError(int code, String message, Throwable throwable) {
        // Runs the LoadError step at once on the current thread. Clearing the queue afterwards
        // means the worker's next poll returns null, so no remaining step runs.
        new LoadError(code, message, throwable).execute(this);
        tasks.clear();
    }

    public static void reportError(ImageRequest request, int code, String message,
                                   Throwable throwable) {
        request.dispatchError(code, message, throwable);
    }

    public static Downloader getStateListener(ImageRequest req) {
        return req.stateListener;
    }

    public static boolean isCancelled(ImageRequest req) {
        return req.cancelled;
    }

    public static n getThreadMode(ImageRequest req) {
        return req.threadMode;
    }

    public static Handler getMainHandler(ImageRequest req) {
        return req.mainHandler;
    }

    public static String getTag(ImageRequest req) {
        return req.tag;
    }

    public static p getResultType(ImageRequest req) {
        return req.resultType;
    }

    public static WeakReference getTargetView(ImageRequest req) {
        return req.targetView;
    }

    private ImageTask submitTask() {
        try {
            // If the factory has no executor, nothing is scheduled, future stays null, and the
            // request is still returned.
            ExecutorService executor = ImageFactory.getInstance().getExecutor();
            if (executor != null) {
                future = executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Cancellation is checked before each poll, so the step already
                            // running finishes, but no later step starts.
                            while (!isCancelled(ImageRequest.this)) {
                                step.LoadStep task = (step.LoadStep) getTasks(ImageRequest.this).poll();
                                if (task == null) {
                                    // An empty queue ends the load; the chain continues only if
                                    // each step has queued its successor.
                                    break;
                                }
                                if (getStateListener(ImageRequest.this) != null) {
                                    // The state listener gets fetch before each step and
                                    // fetchAndCache after it, both with that step's url.
                                    getStateListener(ImageRequest.this).fetch(task.getUrl(), ImageRequest.this);
                                }
                                task.execute(ImageRequest.this);//start
                                if (getStateListener(ImageRequest.this) != null) {
                                    getStateListener(ImageRequest.this).fetchAndCache(task.getUrl(), ImageRequest.this);
                                }
                            }
                            if (isCancelled(ImageRequest.this)) {
                                // A request that stopped because of cancellation reports error
                                // 1003 with message "canceled".
                                reportError(ImageRequest.this, 1003, "canceled", null);//代表请求取消
                            }
                        } catch (Throwable throwable) {
                            // Catching Throwable also turns Errors into error 2000. The listener
                            // then gets fetchAndCache with "exception" passed in place of a url.
                            reportError(ImageRequest.this, 2000, throwable.getMessage(), throwable);
                            if (getStateListener(ImageRequest.this) != null) {
                                getStateListener(ImageRequest.this).fetchAndCache("exception", ImageRequest.this);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e("ImageRequest", e.getMessage());
            LogBridge.warn(e.getMessage());
        }
        return this;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public RequestListener getListener() {
        return listener;
    }

    @Override
    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public Bitmap.Config getBitmapConfig() {
        return bitmapConfig;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public LoadFlags getOptions() {
        return options;
    }

    @Override
    public p getResultType() {
        return resultType;
    }

    @Override
    public boolean isAnimated() {
        return animated;
    }

    @Override
    public void setUrl(String s) {
        this.url = s;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setCacheEnabled(boolean b) {
        cacheEnabled = b;
    }

    @Override
    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    @Override
    public boolean addTask(step.LoadStep task) {
        // Once the request is cancelled, new steps are refused and false is returned.
        if (cancelled) {
            return false;
        }
        return tasks.add(task);
    }

    @Override
    public void setTag2(String s) {
        if (targetView != null && targetView.get() != null) {
            // Stores the url on the view under the key that isViewTagMatch reads back, marking
            // which request owns the view now.
            targetView.get().setTag(1094453505, s);
        }
        this.tag = s;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public static ImageTask startRequest(ImageRequest request) {
        return request.submitTask();
    }

    /**
     * Inner, non-static class, so it reads the enclosing request's view, tag, result type and
     * thread mode.
     */
    public class MainThreadListener implements RequestListener {

        public RequestListener delegate; //通过 getListener(Builder)

        public MainThreadListener(RequestListener listener) {
            this.delegate = listener;
        }

        public RequestListener getDelegate(MainThreadListener listener) {
            return listener.delegate;
        }

        /**
         * True only when the view still carries this request's tag. Example: a view tagged with
         * url A is reused and re-tagged with B, so when A's load succeeds it finds B ≠ A and
         * leaves the view alone.
         */
        private boolean isViewTagMatch(ImageView view) {
            if (view != null) {
                Object tag = view.getTag(1094453505);
                if (tag != null && tag
                        .equals(getTag(ImageRequest.this))) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onSuccess(final ImageResponse response) {
            // The view may already have been collected, which yields null and skips the image
            // update.
            final ImageView view = (ImageView) getTargetView(ImageRequest.this).get();
            // The response data is cast to Bitmap and set on the view only for a BITMAP result
            // type.
            if (view != null && getResultType(ImageRequest.this) == p.BITMAP
                    && isViewTagMatch(view)) {
                final Bitmap bitmap = (Bitmap) response.getData();
                getMainHandler(ImageRequest.this).post(new Runnable() {
                    @Override
                    public void run() {
                        view.setImageBitmap(bitmap);
                    }
                });
            }
            // In MAIN mode the delegate is called through the main handler; otherwise it is called
            // directly on whatever thread invoked onSuccess.
            if (getThreadMode(ImageRequest.this) == n.MAIN) {
                getMainHandler(ImageRequest.this).post(new Runnable() { //对外部设置回调
                    @Override
                    public void run() {
                        if (getDelegate(MainThreadListener.this) != null) {
                            getDelegate(MainThreadListener.this).onSuccess(response);
                        }
                    }
                });
            } else if (delegate != null) {
                delegate.onSuccess(response);
            }
        }

        @Override
        public void onError(final int code, final String message, final Throwable throwable) {
            // Only forwards the error; nothing here applies the error image id to the view.
            if (getThreadMode(ImageRequest.this) == n.MAIN) {
                getMainHandler(ImageRequest.this).post(new Runnable() {
                    @Override
                    public void run() {
                        if (getDelegate(MainThreadListener.this) != null) {
                            getDelegate(MainThreadListener.this).onError(code, message, throwable);
                        }
                    }
                });
            } else if (delegate != null) {
                delegate.onError(code, message, throwable);
            }
        }
    }

}
