package step;

import app.image.ImageRequest;

/**
 * One step of an image load, run on the loader's executor.
 */
public abstract class LoadStep {
    public abstract void execute(ImageRequest request);

    /** The address the step works on, for the request's state listener. */
    public String getUrl() {
        return getClass().getSimpleName();
    }
}
