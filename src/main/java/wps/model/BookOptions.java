/*
 * Adds display options; the strings and tags start empty and visible starts true.
 */
package wps.model;

public class BookOptions extends BookBase {

    public String author = "";

    public String cover = "";

    public String[] tags = {};

    public String category = "";

    public String language = "";

    public boolean visible = true;

}
