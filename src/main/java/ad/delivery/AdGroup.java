package ad.delivery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ad group of the server's list: its id, state, template, splash creative and placements.
 * Fields: "id", "state" {"code"}, "template" (an AdTemplate; its showtime is the splash's display
 * time in ms), "creative" (an ActionUrl array: type 0 image, 2 animation) and "placements" (an
 * AdPlacement array). The group needs an id; placements that don't parse are left out.
 */
public class AdGroup {
    public static final String KEY_ID = "id";
    public static final String KEY_STATE = "state";
    public static final String KEY_CODE = "code";
    public static final String KEY_TEMPLATE = "template";
    public static final String KEY_CREATIVE = "creative";
    public static final String KEY_PLACEMENTS = "placements";

    public String id;
    public State state = new State();
    public AdTemplate template;
    public ActionUrl creative;
    public AdPlacement[] placements = new AdPlacement[0];

    public static AdGroup fromJson(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.optString(KEY_ID).length() == 0) {
            return null;
        }
        AdGroup group = new AdGroup();
        group.id = jsonObject.optString(KEY_ID);
        JSONObject state = jsonObject.optJSONObject(KEY_STATE);
        group.state.code = state == null ? 0 : state.optInt(KEY_CODE);
        group.template = AdTemplate.fromJson(jsonObject.optJSONObject(KEY_TEMPLATE));
        group.creative = ActionUrl.fromJsonArray(jsonObject.optJSONArray(KEY_CREATIVE));
        JSONArray array = jsonObject.optJSONArray(KEY_PLACEMENTS);
        List<AdPlacement> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            AdPlacement placement = AdPlacement.fromJson(array.optJSONObject(i));
            if (placement != null) {
                list.add(placement);
            }
        }
        group.placements = list.toArray(new AdPlacement[0]);
        return group;
    }

    public String getId() {
        return id;
    }

    public State getState() {
        return state;
    }

    /** The placement at the position, or null. */
    public AdPlacement getPlacement(String posId) {
        for (AdPlacement placement : placements) {
            if (placement.getPosIdText().equals(posId)) {
                return placement;
            }
        }
        return null;
    }

    /** A group is delivered when one of its placements has an enabled push type. */
    public boolean isEnabled() {
        for (AdPlacement placement : placements) {
            if (placement.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /** The template; with none, a splash shows for BaseAdView's default time. */
    public AdTemplate getSplashConfig() {
        return template == null ? new AdTemplate() : template;
    }

    public ActionUrl getSplashAction() {
        return creative;
    }

    public static class State {
        public int code;

        public int getCode() {
            return code;
        }
    }
}
