/*
 * Plain mutable holder read by layouts and buttons. The shared static instances are handed out by
 * reference, so setting a field on one of them changes every widget that uses it; fresh params
 * come from new or of.
 */
package net.brinevio.reaper.game;

/**
 * How a widget wants to be sized, placed and padded.
 * <p>
 * BoxLayout reads the modes: mode 0 takes value pixels, mode 1 value percent of the space, mode 2
 * a share of what is left (value 0 the natural size, otherwise a weight).
 * <p>
 * hAlign and vAlign place the widget in the cell its layout gives it: 0 fills the cell, 1 left, 2
 * right, 3 top, 4 bottom, 5 centre, each at the widget's measured size. The margins keep space
 * free around it inside the cell, and the padding insets its own content.
 */
public final class LayoutParams {
    /** Fills the cell, at the natural size along a box. */
    public static final LayoutParams DEFAULT = new LayoutParams();
    /** Fills the cell, and shares out the space left along a box. */
    public static final LayoutParams FILL = filling();
    /**
     * Same values as FILL but a separate object, so changing one does not affect the other.
     */
    public static final LayoutParams EXPAND = filling();
    /**
     * LIST and TEXT keep the default values.
     */
    public static final LayoutParams LIST = new LayoutParams();
    public static final LayoutParams TEXT = new LayoutParams();
    /** Marks a child that PaddedLayout leaves where it is. */
    public static final LayoutParams EXCLUDED = new LayoutParams();

    /**
     * Mode 2 with value 0 means the natural size along a box, the default for both axes.
     */
    public int widthMode = 2;
    public int widthValue;
    public int heightMode = 2;
    public int heightValue;

    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;

    public int hAlign;
    public int vAlign;

    public int marginLeft;
    public int marginRight;
    /** Added on the left and right. */
    public int marginX;
    /** Added at the top and bottom. */
    public int marginY;

    /** Background colour of a button using these params. */
    public int color;

    private static LayoutParams filling() {
        LayoutParams p = new LayoutParams();
        // Weight 1 on both axes; two FILL children in one box split the space left evenly.
        p.widthValue = 1;
        p.heightValue = 1;
        return p;
    }

    /**
     * Params placing a widget by the alignment codes x and y.
     */
    public static LayoutParams of(int x, int y) {
        // Width and height modes stay at their defaults, so only the placement in the cell
        // changes.
        LayoutParams p = new LayoutParams();
        p.hAlign = x;
        p.vAlign = y;
        return p;
    }

    /**
     * Pads the content by left, top, right and bottom.
     */
    public void setCells(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    /**
     * Arguments come value first, then mode; there is no height counterpart, so the height is set
     * through its fields.
     */
    public void setWidth(int value, int mode) {
        widthValue = value;
        widthMode = mode;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
