package setupBrightnessWindow;

public interface ChunkFilterStub {
}
