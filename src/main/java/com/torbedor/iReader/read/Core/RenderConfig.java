package com.torbedor.iReader.read.Core;

/**
 * The reader page's colours: its background (a colour, or an image when one is used) and its text.
 */
public class RenderConfig {
    public int bgColor;
    public int fontColor;
    public String bgImgPath;
    public boolean useBgImgPath;

    public RenderConfig(int bgColor, int fontColor) {
        this.bgColor = bgColor;
        this.fontColor = fontColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getFontColor() {
        return fontColor;
    }

    public String getBgImgPath() {
        return bgImgPath;
    }

    public boolean isUseBgImgPath() {
        return useBgImgPath;
    }
}
