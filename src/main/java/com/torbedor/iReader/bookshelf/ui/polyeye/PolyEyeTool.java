package com.torbedor.iReader.bookshelf.ui.polyeye;

/**
 * The shelf's "poly eyes" hint, shown once per start.
 */
public class PolyEyeTool {
    public static volatile boolean polyEyesShown;

    public static void resetShowPolyEyes() {
        polyEyesShown = false;
    }
}
