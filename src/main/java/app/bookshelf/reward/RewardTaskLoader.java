/*
 * Requests the reward URL with its parameters appended and gives one callback for each HTTP event
 * it gets. Only event type 5 with a JSON code of 0 gives a list parsed from body.list; any other
 * event, code or parse failure gives null. The answer is posted to the application's handler
 * instead of being delivered on the thread that got the event.
 */
package app.bookshelf.reward;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.rec.bean.ReadTimeTaskBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import java.util.List;

/**
 * Loads the user's reading-time reward tasks that RewardCoinAdapter lists, and hands them over
 * on the main thread (null when they could not be loaded).
 */
public class RewardTaskLoader {

    public interface Callback {
        void onLoaded(List<ReadTimeTaskBean> tasks);
    }

    public static void load(final Callback callback) {
        PluginRely.getUrlString(false, URL.appendURLParam(URL.URL_READ_TIME_REWARD), new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int eventType, Object data, Object... args) {
                List<ReadTimeTaskBean> tasks = null;
                if (eventType == 5) {
                    try {
                        JSONObject json = new JSONObject(String.valueOf(data));
                        // A missing code reads as -1, so a reply without one counts as a failure.
                        if (json.optInt("code", -1) == 0) {
                            tasks = JSON.parseArray(String.valueOf(json.getJSONObject("body").optJSONArray("list")), ReadTimeTaskBean.class);
                        }
                    } catch (Exception e) {
                        // Bad JSON or a missing body is logged and leaves tasks null.
                        LOG.e(e);
                    }
                }
                final List<ReadTimeTaskBean> result = tasks;
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(result);
                    }
                });
            }
        }, null);
    }
}
