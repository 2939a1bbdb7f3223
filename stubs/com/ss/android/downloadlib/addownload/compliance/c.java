package com.ss.android.downloadlib.addownload.compliance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.download.ui.AppModel;

/**
 * Stand-in for the ad SDK's compliance store: the app info of each ad, by ad id, as the ad module
 * fills it (put); get is null for an ad it gave none.
 */
public class c {
    private static final c INSTANCE = new c();
    private final Map<Long, AppModel> infos = new ConcurrentHashMap<>();

    public static c a() {
        return INSTANCE;
    }

    public AppModel get(long adId) {
        return infos.get(adId);
    }

    public void put(long adId, AppModel info) {
        infos.put(adId, info);
    }
}
