package com.torbedor.iReader.DB;

/**
 * Settings of the current install that a data reset may drop, in a preferences file of their own.
 */
public class SPHelperTemp extends SPHelper {
    public static final String NAME = "ireader_sp_temp";
    public static volatile SPHelperTemp instance;

    public SPHelperTemp() {
        super(NAME);
    }

    public static SPHelperTemp getInstance() {
        if (instance == null) {
            synchronized (SPHelperTemp.class) {
                if (instance == null) {
                    instance = new SPHelperTemp();
                }
            }
        }
        return instance;
    }
}
