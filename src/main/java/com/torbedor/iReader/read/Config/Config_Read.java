package com.torbedor.iReader.read.Config;

/** Layout facts the readers share: the system window insets last applied to the reading screen. */
public class Config_Read {
    public static int mSystemWindowInsetLeft;
    public static int mSystemWindowInsetRight;
    public static int mSystemWindowInsetBottom;
}
