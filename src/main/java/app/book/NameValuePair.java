/*
 * Mutable pair holding a name string and a value string.
 */
package app.book;

public class NameValuePair {

    public NameValuePair() {

    }

    public String name;
    public String value;
}
