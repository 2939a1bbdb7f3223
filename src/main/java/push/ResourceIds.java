/*
 * Holds a fixed Android resource id for the icon.
 */
package push;

public final class ResourceIds {
    public static final int ICON_RES_ID = 2130837504;
}
