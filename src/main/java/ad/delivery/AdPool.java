/*
 * Holds the ad groups parsed from a server response and picks one ad for a position. selectAd
 * takes a candidate from each group that has a placement for the position and is not capped for
 * today by ShowRecord counts. It then narrows to the smallest positive order and draws among
 * those, weighted by chance. getEnabledGroups reads the same groups list that selectAd walks.
 */
package ad.delivery;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import adcache.AdCacheManager;

import util.CacheFileHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdPool {
    public static final String KEY_KEY_CAP = "Key";
    public static final String KEY_DATA_CAP = "Data";

    public static final String KEY_BODY = "body";
    public static final String KEY_DATA = "data";
    public static final String KEY_CODE = "code";

    public List<AdGroup> groups = new ArrayList<AdGroup>();

    // Parse JSON string to ads pool.
    public static AdPool fromJson(String jsonStr) {
        try {
            JSONArray array = extractDataArray(jsonStr);
            if (array != null && array.length() > 0) {
                AdPool adPool = new AdPool();
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject jsonObject = array.optJSONObject(i);
                    AdGroup adGroup = AdGroup.fromJson(jsonObject);
                    if (adGroup != null) {
                        adPool.groups.add(adGroup);
                    }
                }

                return adPool;
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    // Cut information and get Jsonarray.
    public static JSONArray extractDataArray(String json) {
        if (TextUtils.isEmpty(json)) {

            return null;
        }

        try {
            JSONObject temp = new JSONObject(json);
            int code = temp.getInt(KEY_CODE);
            if (code == 0) {
                temp = temp.getJSONObject(KEY_BODY);
                return temp.getJSONArray(KEY_DATA);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Callers pass a non-empty list, since nextInt(0) would throw. Example: chances 30 and 70 give
     * a total of 100. A draw of 45 becomes 15 after the first candidate, then -55, so the second
     * is chosen.
     */
    private AdCandidate pickWeighted(List<AdCandidate> candidates) {
        int size = candidates.size();
        int total = 0;
        Random rand = new Random();
        for (int i = 0; i < size; ++i) {
            total += candidates.get(i).getPlacement().getStrategy().getChance();
        }

        // When every chance is 0, the pick is uniform instead.
        if (total == 0) {
            return candidates.get(rand.nextInt(size));
        }

        int selected = rand.nextInt(total);
        for (int i = 0; i < size; ++i) {
            selected -= candidates.get(i).getPlacement().getStrategy().getChance();
            if (selected < 0) {
                return candidates.get(i);
            }
        }

        // Should never execute here.
        return null;
    }

    private List<AdCandidate> filterTopPriority(List<AdCandidate> candidates) {
        // Sorts the caller's list in place, ascending by order.
        Collections.sort(candidates);
        List<AdCandidate> selects = new ArrayList<AdCandidate>();
        int lastOrder = 0;
        for (int i = 0; i < candidates.size(); ++i) {
            AdCandidate candidate = candidates.get(i);
            int order = candidate.getPlacement().getStrategy().getOrder();
            // Orders of 0 or below are passed over. The first positive order fixes the tier, and
            // the loop stops at the first larger one. For example, orders 0, 2, 2, 3 select both
            // 2s.
            if (order > 0) {
                if (lastOrder == 0) {
                    selects.add(candidate);
                    lastOrder = order;
                } else if (lastOrder == order) {
                    selects.add(candidate);
                } else {

                    break;
                }
            }
        }

        return selects;
    }

    public AdCandidate selectAd(String posId) {
        if (groups == null) {
            return null;
        }

        ShowRecord showRecord = AdCacheManager.getInstance().getShowRecord();
        List<AdCandidate> acceptable = new ArrayList<AdCandidate>();
        long now = CacheFileHelper.currentTimeMillis();
        for (int i = 0; i < groups.size(); ++i) {
            AdGroup adGroup = groups.get(i);
            if (adGroup == null) {
                continue;
            }

            AdPlacement adPlacement = adGroup.getPlacement(posId);
            if (adPlacement == null) {
                continue;
            }

            // The daily cap applies only to enabled push types when a record is loaded. A zero
            // shown count or zero daytimes means no cap. For example, 3 shows against a limit of 3
            // skips the group.
            if (adPlacement.isEnabled() && showRecord != null) {
                int shownTimes = showRecord.getTimes(now, adGroup.getId(), posId);
                int limitedTimes = adPlacement.getSchedule().getDayTimes();
                if (shownTimes != 0 && limitedTimes != 0 && shownTimes >= limitedTimes) {

                    continue;
                }
            }

            acceptable.add(new AdCandidate(adGroup, adPlacement));
        }

        if (acceptable.isEmpty()) {

            return null;
        }

        // If no candidate has a positive order, the weighted draw runs over all acceptable ones.
        List<AdCandidate> filtered = filterTopPriority(acceptable);
        if (!filtered.isEmpty()) {

            return pickWeighted(filtered);
        }

        return pickWeighted(acceptable);
    }

    public List<AdGroup> getEnabledGroups() {
        List<AdGroup> enabledGroups = new ArrayList<>();
        if (groups != null) {
            for (int i = 0; i < groups.size(); ++i) {
                AdGroup group = groups.get(i);
                if (group != null && group.isEnabled()) {
                    enabledGroups.add(group);
                }
            }
        }

        return enabledGroups;
    }
}
