/*
 * The final load step: it carries an error's code, message and cause to the request's listener.
 */
package step;

import app.image.ImageRequest;

/**
 * Ends a load with an error: tells the request's listener.
 */
public class LoadError extends LoadStep {
    public final int code;
    public final String message;
    public final Throwable throwable;

    public LoadError(int code, String message, Throwable throwable) {
        this.code = code;
        this.message = message;
        this.throwable = throwable;
    }

    @Override
    public void execute(ImageRequest request) {
        // A request without a listener ends silently.
        if (request.getListener() != null) {
            request.getListener().onError(code, message, throwable);
        }
    }
}
