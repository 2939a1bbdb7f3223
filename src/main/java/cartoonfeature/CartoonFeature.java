package cartoonfeature;

/** The comic reader's optional features' listener and callback types. */
public class CartoonFeature {
    public interface Listener {
    }

    public interface Callback {
    }
}
