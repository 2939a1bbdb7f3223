package com.torbedor.iReader.JNI.ui;

/**
 * Java face of the native layout core's chapter patch: a block of rendered markup that the core
 * lays out after a chapter's end. The core itself is not rebuilt here; this holds what the app
 * hands it.
 */
public class JNIChapterPatchItem {
    public String id;
    public String name;
    public byte[] content;

    public JNIChapterPatchItem(String id, String name, byte[] content) {
        this.id = id;
        this.name = name;
        this.content = content;
    }
}
