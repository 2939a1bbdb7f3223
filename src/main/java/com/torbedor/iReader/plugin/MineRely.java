package com.torbedor.iReader.plugin;

/**
 * What the Mine page's parts hand to those waiting on them.
 */
public class MineRely {

    /** Told when a load has finished. */
    public interface IRequestListener {
        void onLoadComplete();
    }
}
