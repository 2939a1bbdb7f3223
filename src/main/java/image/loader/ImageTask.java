package image.loader;

/**
 * 任务
 */
public interface ImageTask {
}
