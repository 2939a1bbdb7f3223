/*
 * Adds author, cover, publisher, ISBN and summary, each defaulting to an empty string.
 */
package wps.model;

public class BookDetail extends BookBase {

    public String author = "";

    public String cover = "";

    public String publisher = "";

    public String isbn = "";

    public String summary = "";

}
