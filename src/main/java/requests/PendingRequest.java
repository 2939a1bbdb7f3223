package requests;

/**
 * A load waiting for its turn, as a RequestFactory receives it.
 */
public class PendingRequest {
}
