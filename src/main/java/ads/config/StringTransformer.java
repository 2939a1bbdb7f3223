package ads.config;

/**
 * 字符串转换器
 */
public interface StringTransformer {
    /**
     * 转换
     */
    String transform(String content);
}
