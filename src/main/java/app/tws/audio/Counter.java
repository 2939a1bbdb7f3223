/*
 * Holds three ints set at construction plus a count that starts at zero, is raised by increment
 * and is cleared by reset; THRESHOLD is not read here.
 */
package app.tws.audio;

public class Counter {
    public static final int THRESHOLD = 3;
    public int first;
    public int second;
    public int third;
    public int count;
    public Counter(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
        count = 0;
    }

    public void increment() {
        count++;
    }

    public int getCount() {
        return this.count;
    }

    public void reset() {
        count = 0;
    }
}
