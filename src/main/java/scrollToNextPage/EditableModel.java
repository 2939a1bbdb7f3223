package scrollToNextPage;

/**
 * An ad model whose key id, flags and display type the download chain may change.
 */
public interface EditableModel {
    void setKeyId(long keyId);

    void setFlags(long flags);

    void setDisplayType(int displayType);
}
