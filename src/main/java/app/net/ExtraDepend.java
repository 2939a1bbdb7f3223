package app.net;

/**
 * Extra dependencies that a host app may hand to the config code.
 */
public interface ExtraDepend {
}
