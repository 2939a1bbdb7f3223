/*
 * Common book fields: a file path, a title and an integer code.
 */
package wps.model;

public class BookBase extends BaseModel {

    public String path;

    public String title;

    public int code;
}
