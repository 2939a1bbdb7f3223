package reader;

/** The reading controller's listener type. */
public class ReadController {
    public interface Listener {
    }
}
