/*
 * Holds one print item with only getters and no constructor taking values. Its fields must
 * therefore be written directly by whatever reads the JSON, matched by name. A key missing from
 * the item leaves 0, 0f or null. Several names match CpclCommand parameters, which suggests where
 * each value goes.
 */
package cc.fenlabex.printservice.module;

/**
 * One item of the JSON list of a printserver:cpcl link; each field is named as its JSON key.
 */
public class JSPrintModel {

    private String tag;
    private int x;
    private int y;
    private String value;
    private int font;
    private int size;
    private int offset;
    private int height;
    private int copies;
    private int width;
    /**
     * w and h share their names with the two arguments of CpclCommand.addSetmag.
     */
    private int w;
    private int h;
    private String type;
    private String ratio;
    private String level;
    private String mode;
    /**
     * m and u share their names with the QR arguments of CpclCommand.addBQrcode and addVBQrcode.
     */
    private int m;
    private int u;
    private int threshold;
    /**
     * A float, like the contrast argument of CpclCommand.addCGraphics; absent means 0f.
     */
    private float contrastRatio;
    private int brightness;
    private int xEnd;
    private int yEnd;
    private String align;
    private int end;
    private int n;

    public String getTag() {
        return tag;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public String getValue() {
        return value;
    }

    public int getFont() {
        return font;
    }

    public int getSize() {
        return size;
    }

    public int getOffset() {
        return offset;
    }

    public int getHeight() {
        return height;
    }

    public int getCopies() {
        return copies;
    }

    public int getWidth() {
        return width;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    public String getType() {
        return type;
    }

    public String getRatio() {
        return ratio;
    }

    public String getLevel() {
        return level;
    }

    public String getMode() {
        return mode;
    }

    public int getM() {
        return m;
    }

    public int getU() {
        return u;
    }

    public int getThreshold() {
        return threshold;
    }

    public float getContrastRatio() {
        return contrastRatio;
    }

    public int getBrightness() {
        return brightness;
    }

    public int getxEnd() {
        return xEnd;
    }

    public int getyEnd() {
        return yEnd;
    }

    public String getAlign() {
        return align;
    }

    public int getEnd() {
        return end;
    }

    public int getN() {
        return n;
    }
}
