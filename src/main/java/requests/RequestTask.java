package requests;

/**
 * The work a RequestFactory makes of a pending load.
 */
public interface RequestTask<T> {
}
