/*
 * An empty class: it declares no fields or methods.
 */
package download.http;

public class ProxyDownloadCache {
}
