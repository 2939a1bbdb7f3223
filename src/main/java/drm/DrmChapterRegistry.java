package drm;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The chapters whose DRM refusal was already answered, so that their dialog is not shown again. */
public class DrmChapterRegistry {
    private static final DrmChapterRegistry INSTANCE = new DrmChapterRegistry();
    public final Set<Integer> chapterIds = Collections.synchronizedSet(new HashSet<Integer>());

    public static DrmChapterRegistry getInstance() {
        return INSTANCE;
    }
}
