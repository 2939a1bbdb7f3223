package com.torbedor.iReader.JNI.ui;

/**
 * Stands in for the native layout core's callback (JNI face) through which it asks the app for the
 * block to lay out after a chapter's end; the app hands it back with LayoutCore.addChapterPatch.
 */
public interface JNIChapterPatchLoadCallback {
    void loadChapterPatch(int chapterIndex);
}
