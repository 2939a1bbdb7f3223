package com.torbedor.iReader.theme.listener;

/**
 * A view that restyles itself when the reading theme changes between day and night.
 */
public interface OnThemeChangedListener {
    void onThemeChanged(boolean isNightMode);
}
