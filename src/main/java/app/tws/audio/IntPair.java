package app.tws.audio;

/**
 * Two mutable ints. Instances compare by identity, since equals is not overridden.
 */
public class IntPair{
    public int first;
    public int second;
    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
