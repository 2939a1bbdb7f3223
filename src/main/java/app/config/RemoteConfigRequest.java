/*
 * Fetches remote settings as a scheduled request. sendRequest posts a JSON body holding the
 * header, a fixed magic tag and the generation time to the settings URI, then reports the reply to
 * the data observer and stores a non-null reply in the config store, returning true only then.
 * getNextTime and the gate inside sendRequest both count six hours from the last request time, so
 * a call before then returns false without a network call.
 */
package app.config;

import com.bytedance.embedapplog.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigRequest
  extends BaseRequest
{
  public RemoteConfigRequest(TrackerCore paramTrackerCore)
  {
    super(paramTrackerCore);
  }
  
  // six hours after the last request
  @Override
  public long getNextTime()
  {
    return this.appState.getConfigStore().getLastRequestTime() + 21600000L;
  }
  
  @Override
  public long[] getRetryDelays()
  {
    long[] arrayOfLong = CartoonPageConfig.retryDelays;
    return arrayOfLong;
  }
  
  @Override
  public String getTag()
  {
    return "c";
  }
  
  @Override
  public boolean isRequestEnabled()
  {
    return true;
  }
  
  @Override
  public boolean sendRequest()
    throws JSONException
  {
    JSONObject localJSONObject1 = this.appState.getHeaderInfo().getHeader();
    // The request goes out only when the header flag is nonzero and a header exists; otherwise
    // sendRequest returns false.
    if ((this.appState.getHeaderInfo().getHeaderFlag() != 0) && (localJSONObject1 != null))
    {
      long l1 = this.appState.getConfigStore().getLastRequestTime();
      long l2 = l1 + 21600000L;
      long l3 = System.currentTimeMillis();
      // For example, a last request at 1,000 ms makes the next allowed time 21,601,000 ms, and any
      // call before that returns false.
      if (l2 > l3) {
        return false;
      }
      JSONObject localJSONObject2 = new JSONObject();
      localJSONObject2.put("magic_tag", "ss_app_log");
      localJSONObject2.put("header", localJSONObject1);
      long l4 = System.currentTimeMillis();
      localJSONObject2.put("_gen_time", l4);
      String str5 = UrlBuilder.buildUrl(this.appState.getContext(), this.appState.getHeaderInfo().getHeader(),
        this.appState.getUriConfig().getSettingUri(), true, AppLog.getIAppParam());
      str5 = BookCoverHelper.appendQueryParams(str5, BookCoverHelper.commonParams);
      JSONObject localJSONObject3 = BookCoverHelper.requestJson(str5, localJSONObject2);
      // The observer is told before the null check, so it also hears of a null reply. The flag it
      // gets is the negation of ConfigParser.isSameConfig for the reply and the app id.
      AppLog.getDataObserver().onRemoteConfigGet(
        !ConfigParser.isSameConfig(localJSONObject3, this.appState.getConfigStore().getAppId()), localJSONObject3);
      if (localJSONObject3 != null)
      {
        this.appState.getConfigStore().saveConfig(localJSONObject3);
        return true;
      }
    }
    return false;
  }
}
