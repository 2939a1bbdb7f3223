/*
 * Keeps one shared map from a font's name to the Typeface loaded from its file, filled by
 * addNewFont.
 */
package com.torbedor.iReader.JNI.reflect;

import android.graphics.Typeface;

import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.HashMap;

/**
 * The typefaces of the fonts installed into the app, by file name without its ending.
 */
public class TypefaceManager {
    public static final TypefaceManager instance = new TypefaceManager();
    public final HashMap<String, Typeface> typefaces = new HashMap<>();

    public static TypefaceManager getInstance() {
        return instance;
    }

    public synchronized void addNewFont(String path) {
        try {
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            // The key drops the text from the last dot, so "Kai.ttf" gives "Kai" while ".ttf" (dot
            // at 0) stays whole; a second file with the same name replaces the earlier typeface.
            typefaces.put(dot > 0 ? name.substring(0, dot) : name, Typeface.createFromFile(path));
        } catch (Exception e) {
            // A file that fails to load is logged and left out of the map.
            LOG.e(e);
        }
    }
}
