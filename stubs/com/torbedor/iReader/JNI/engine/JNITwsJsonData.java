package com.torbedor.iReader.JNI.engine;

/**
 * Stands in for the native layout core's listen-mode record (JNI face): one paragraph of a chapter
 * with the audio span that reads it; the core fills in the paragraph's text.
 */
public class JNITwsJsonData {
    public int paraIndex;
    public int startTime;
    public int endTime;
    public String content;

    public JNITwsJsonData(int paraIndex, int startTime, int endTime) {
        this.paraIndex = paraIndex;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
