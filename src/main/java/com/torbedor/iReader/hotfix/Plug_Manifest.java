package com.torbedor.iReader.hotfix;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A plugin package's manifest, its assets/plugin.meta (JSON): {"name", "mainClass", "version",
 * "packageNames": [the app packages it is made for]}.
 */
public class Plug_Manifest {
    public String name;
    public String mainClass;
    public double version;
    private final List<String> packageNames = new ArrayList<>();

    /** The manifest in the text, or null when it is none. */
    public static Plug_Manifest parse(String meta) {
        if (meta == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(meta);
            Plug_Manifest manifest = new Plug_Manifest();
            manifest.name = json.getString("name");
            manifest.mainClass = json.optString("mainClass");
            manifest.version = json.optDouble("version", 0);
            JSONArray packages = json.optJSONArray("packageNames");
            for (int i = 0; packages != null && i < packages.length(); i++) {
                manifest.packageNames.add(packages.getString(i));
            }
            return manifest;
        } catch (JSONException e) {
            LOG.e(e);
            return null;
        }
    }

    public List<String> getPackageNames() {
        return packageNames;
    }
}
