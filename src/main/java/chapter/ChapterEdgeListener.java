package chapter;

/** Told when the reader is pulled past the first or the last loaded page. */
public interface ChapterEdgeListener {
    void onLastChapter();

    void onFirstChapter();
}
