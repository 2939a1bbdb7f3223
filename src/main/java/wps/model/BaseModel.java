/*
 * Empty supertype that the model classes in this package extend.
 */
package wps.model;

public class BaseModel {
}
