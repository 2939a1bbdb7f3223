/*
 * Mutable holder for one string, readable by field or getter.
 */
package app.download.event;

public class TextHolder {

    public String text;

    public String getText() {
        return text;
    }
}
