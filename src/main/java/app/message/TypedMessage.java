package app.message;

/**
 * A packet read from the push socket, known by its type byte.
 */
public interface TypedMessage {

    int getType();
}
