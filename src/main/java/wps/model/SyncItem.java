/*
 * A sync entry with a name and an int kind; the TYPE constants define the kind values 1 to 3.
 */
package wps.model;

public class SyncItem extends BaseModel {

    public static final int TYPE_BOOK = 1;

    public static final int TYPE_CHAPTER = 2;

    public static final int TYPE_BOOKMARK = 3;

    public int kind;

    public String name;
}
