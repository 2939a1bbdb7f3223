package setupBrightnessWindow;

/**
 * A monitor that also hands out an int array, as a remote monitor does.
 */
public abstract class JsonSinkStub implements JsonSink {
    public abstract int[] getIntArray();
}
