/*
 * Pairs an ad group with its placement for one position, so the pool can sort and pick among them.
 */
package ad.delivery;

public class AdCandidate implements Comparable<AdCandidate> {
    public AdGroup group;
    public AdPlacement placement;

    public AdCandidate(AdGroup group, AdPlacement placement) {
        this.group = group;
        this.placement = placement;
    }

    @Override
    public int compareTo(AdCandidate another) {
        return this.placement.compareTo(another.placement);
    }

    public AdGroup getGroup() {
        return group;
    }

    public AdPlacement getPlacement() {
        return placement;
    }

    /** The group's creative settings: its template (show time) and splash creative. */
    public AdGroup getConfig() {
        return group;
    }
}
