/*
 * Empty abstract subclass; concrete subclasses still implement StreamConnection's connection
 * methods.
 */
package app.network.download;

public abstract class DefaultResponseCallback extends AbstractResponseCallback {
}
