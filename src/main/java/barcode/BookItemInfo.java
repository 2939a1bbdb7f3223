package barcode;

import org.json.JSONObject;

/**
 * A book that an app QR code offers to add to the shelf.
 */
public class BookItemInfo {
    public String name;
    public String fileName;
    public String downloadUrl;
    public int bookType;
    /** 1 with sourceType 5: a paid pack, bought through the fee request. */
    public int downloadType;
    public int sourceType;
    public String resourceName;
    public String resourceId;
    public String resourceType;
    public int resourceVersion;
    /** The item as the server sent it. */
    public JSONObject rawData;
}
