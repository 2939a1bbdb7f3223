package app.callback;

/**
 * 字节转换接口
 */
public interface ByteTransform {
    /**
     * 转换字节数组
     * @param data 原始数据
     * @return 转换后的数据
     */
    byte[] transform(byte[] data, int i);
}
