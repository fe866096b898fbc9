/*
 * Holds a position and size in shorts, layout state, flags and links to a parent Container and a
 * listener. Subclasses override measure, layout, draw and the input hooks, whose defaults do
 * nothing. setBounds marks the widget laid out and invalidate clears the mark, and
 * invalidate(true) passes it up through every parent. Focus is not stored here; it is asked of the
 * nearest FocusContainer above.
 */
package net.brinevio.reaper.game;

import mojo.ComparableBase;
import mojo.Rect;

/**
 * Base of the UI toolkit: a rectangle in screen units that is measured, laid out and drawn, and
 * that takes touches and keys. A press (touchDown, then touchUp inside) posts the widget id to its
 * listener as onEvent(id, widget, null).
 */
public class Widget extends ComparableBase {
    /**
     * Added to y when drawing. ScrollPane shifts it around its children, so it is shared.
     */
    public static int drawOffsetY;

    /**
     * These are shorts: setBounds casts, so values outside -32768..32767 wrap.
     */
    public short x;
    public short y;
    public short width;
    public short height;

    /**
     * Starts as the shared DEFAULT instance, so setPadding before setLayoutParams changes the
     * params of every widget still using it.
     */
    public LayoutParams layoutParams = LayoutParams.DEFAULT;

    public boolean visible = true;

    /**
     * Set by touchDown and cleared by touchUp; a release outside, such as (-1, -1), cancels.
     */
    protected boolean pressed;

    private boolean enabled = true;
    private boolean focusable;
    private boolean selected;
    private boolean laidOut;
    private boolean modal;
    private int anchor;
    private int id;
    private int index;
    private ComparableBase listener;
    private Container parent;
    private Rect bounds;

    public final void setBounds(int x, int y, int width, int height) {
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
        // laidOut stays true until invalidate clears it, even if the bounds did not change.
        laidOut = true;
    }

    /**
     * right and bottom hold the width and height, as getBounds returns them.
     */
    public final void setBounds(Rect r) {
        setBounds(r.left, r.top, r.right, r.bottom);
    }

    /**
     * left and top are the position, right and bottom the width and height. The Rect is reused.
     */
    public final Rect getBounds() {
        // One Rect per widget, made on first use. setBounds(getBounds()) round-trips, since both
        // use the width-and-height form.
        if (bounds == null) {
            bounds = new Rect();
        }
        bounds.left = x;
        bounds.top = y;
        bounds.right = width;
        bounds.bottom = height;
        return bounds;
    }

    public int getHeight() {
        return height;
    }

    public final boolean contains(int x, int y) {
        // The test is half-open: with x 10 and width 20, 10 through 29 are inside and 30 is not.
        return x >= this.x && y >= this.y && x < this.x + width && y < this.y + height;
    }

    /**
     * Writes the wanted width to size.left and the height to size.top.
     */
    public void measure(Rect size, int width, int height) {
        // The base widget wants no space; widgets with content override this.
        size.left = 0;
        size.top = 0;
    }

    public void layout() {
    }

    public void invalidate(boolean all) {
        laidOut = false;
        // Only invalidate(true) climbs, clearing laidOut on each ancestor up to the root;
        // invalidate(false) marks just this widget.
        if (all && parent != null) {
            parent.invalidate(true);
        }
    }

    public final boolean isLaidOut() {
        return laidOut;
    }

    public void draw() {
    }

    public void update() {
    }

    /**
     * Pads the content by the same amount on every side. This changes the widget's layout params,
     * which other widgets may share.
     */
    public final void setPadding(int padding) {
        layoutParams.setCells(padding, padding, padding, padding);
    }

    public final void setLayoutParams(LayoutParams layoutParams) {
        this.layoutParams = layoutParams;
    }

    public final LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public final Container getParent() {
        return parent;
    }

    final void setParent(Container parent) {
        this.parent = parent;
    }

    /**
     * Takes the widget out of its container, if it is in one.
     */
    public final void hide() {
        // Unlike setVisible(false), this detaches the widget and leaves visible as it was, so
        // isHidden stays false after it.
        if (parent != null) {
            parent.remove(this);
        }
    }

    public final boolean isAttached() {
        return parent != null;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean isHidden() {
        return !visible;
    }

    /**
     * A disabled widget still takes presses but posts nothing.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Marks a widget shown over the others.
     */
    public final void setModal(boolean modal) {
        this.modal = modal;
    }

    /**
     * Anchor bits: 1 left, 2 right, 4 top, 8 bottom, 0x10 horizontal centre, 0x20 vertical centre.
     */
    public final void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public final void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    /**
     * A widget with a listener takes presses, so it counts as focusable too.
     */
    public final boolean isFocusable() {
        return focusable || listener != null;
    }

    /**
     * True when the nearest FocusContainer above has this widget as its focused child.
     */
    public final boolean isFocused() {
        // Stops at the first FocusContainer, so an outer one is never asked, and a widget with
        // none above is never focused.
        for (Container c = parent; c != null; c = c.getParent()) {
            if (c instanceof FocusContainer) {
                return ((FocusContainer) c).getFocusedChild() == this;
            }
        }
        return false;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }

    /**
     * Replaces the widget's listener; the events reach it through postEvent.
     */
    public final void setListener(ComparableBase listener) {
        removeListener(this.listener);
        this.listener = listener;
        addListener(listener);
    }

    public void touchDown(int x, int y) {
        pressed = true;
    }

    public void touchMove(int x, int y) {
    }

    /**
     * A release inside the pressed widget posts its id, if the widget is enabled.
     */
    public void touchUp(int x, int y) {
        // pressed is read and cleared first, so every release ends the press, even one that posts
        // nothing.
        final boolean wasPressed = pressed;
        pressed = false;

        if (wasPressed && enabled && contains(x, y)) {
            postEvent(id, null);
        }
    }

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void charTyped(char ch) {
    }

    public boolean handlesKey(int keyCode) {
        return false;
    }

    /**
     * True when key is one of the bits set in mask.
     */
    protected static boolean keyMatches(int key, int mask) {
        // key < 32 guards the shift: Java uses only the low five bits of an int shift count, so
        // key 33 would otherwise test bit 1.
        return key < 32 && (1 << key & mask) != 0;
    }

    /**
     * The innermost widget at the point, or null when the point is outside.
     */
    public Widget widgetAt(int x, int y) {
        // The base widget has no children, so it answers with itself when the point is inside.
        return contains(x, y) ? this : null;
    }
}
