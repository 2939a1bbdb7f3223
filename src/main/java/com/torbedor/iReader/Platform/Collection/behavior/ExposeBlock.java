package com.torbedor.iReader.Platform.Collection.behavior;

/**
 * A block that an exposure event reports as shown.
 */
public class ExposeBlock {
    public String name;
    public String type;

    @Override
    public String toString() {
        return type + "/" + name;
    }
}
