package app.download.task;

public class ChunkConnectionHolder {
}
