package com.torbedor.iReader.JNI.ui;

import com.torbedor.iReader.JNI.engine.JNITwsJsonData;

import java.util.List;

/**
 * Stands in for the native layout core's callback (JNI face) through which it asks the app for a
 * chapter's listen-mode timing.
 */
public interface JNIChapterTWSDataCallback {
    List<JNITwsJsonData> loadChapterTWSData(int chapterIndex);
}
