/*
 * Plain mutable holder pairing a value of any type with a name and a count.
 */
package app.feedback;

public class GenericHolder<T> {
    public T   value;
    public String name;
    public int count;
}
