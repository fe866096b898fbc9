/*
 * Keeps an ordered array of child widgets and hands measuring and placing to a pluggable Layout.
 * Drawing, updating and hit testing walk the same array. Array order is also stacking order:
 * earlier children are drawn first, so later ones lie on top and are tried first for touches. add,
 * insert and remove keep each child's parent link in step with the array. endUpdate re-lays out
 * the whole tree from its root. setLayout must be called before measure or layout, since both call
 * the layout with no null check.
 */
package net.brinevio.reaper.game;

import mojo.Rect;

/**
 * Widget holding child widgets, measured and placed by its Layout inside its padding.
 */
public class Container extends Widget {
    /**
     * Starts with room for 4 children; only slots below childCount are in use, and the rest stay
     * null.
     */
    private Widget[] children = new Widget[4];
    private int childCount;
    private Layout layout;

    public final void add(Widget child) {
        insert(childCount, child);
    }

    public final void addAll(Widget[] widgets) {
        for (int i = 0; i < widgets.length; i++) {
            add(widgets[i]);
        }
    }

    /**
     * index must lie in 0..childCount; 0 puts the child first and childCount appends it. A larger
     * index makes arraycopy throw.
     */
    public final void insert(int index, Widget child) {
        // When full, capacity doubles, so 4 grows to 8 and then 16, and the copy cost is spread
        // over many inserts.
        if (childCount == children.length) {
            Widget[] tmp = new Widget[childCount * 2];
            System.arraycopy(children, 0, tmp, 0, childCount);
            children = tmp;
        }
        // Moves the children from index onward one slot right to open a gap; when index equals
        // childCount the length is 0 and nothing moves.
        System.arraycopy(children, index, children, index + 1, childCount - index);
        children[index] = child;
        childCount++;
        child.setParent(this);
    }

    /**
     * Compares references and removes only the first match; a widget that is not a child is
     * ignored and its parent link is left as it is.
     */
    public final void remove(Widget child) {
        for (int i = 0; i < childCount; i++) {
            if (children[i] == child) {
                // childCount is decremented before the length is taken. For example, with 3
                // children and i 1, childCount becomes 2 and the one child after i moves down.
                System.arraycopy(children, i + 1, children, i, --childCount - i);
                // Clears the old last slot so the array keeps no stale reference to a moved child.
                children[childCount] = null;
                child.setParent(null);
                return;
            }
        }
    }

    public final void removeAll() {
        for (int i = 0; i < childCount; i++) {
            children[i].setParent(null);
            children[i] = null;
        }
        childCount = 0;
    }

    public final Widget getChild(int index) {
        return children[index];
    }

    public final int getChildCount() {
        return childCount;
    }

    public final boolean isEmpty() {
        return childCount == 0;
    }

    public final void setLayout(Layout layout) {
        this.layout = layout;
    }

    public final Layout getLayout() {
        return layout;
    }

    /**
     * Returns the container's own height; subclasses may override this with a taller content
     * height.
     */
    public int getContentHeight() {
        return height;
    }

    /**
     * The layout measures the space inside the padding; the padding is added back to the result.
     */
    @Override
    public void measure(Rect size, int width, int height) {
        // Padding is this container's own, from its layoutParams, which must therefore not be
        // null.
        final LayoutParams p = layoutParams;
        final int padX = p.paddingLeft + p.paddingRight;
        final int padY = p.paddingTop + p.paddingBottom;
        layout.measure(this, size, width - padX, height - padY);
        // size.left carries the width and size.top the height, the same convention Layout.measure
        // writes.
        size.left += padX;
        size.top += padY;
    }

    @Override
    public void layout() {
        layout.layout(this);
    }

    /**
     * Children are changed between the two calls; endUpdate lays the whole tree out again, so this
     * container takes the size its new children need.
     */
    public final void beginUpdate() {
    }

    public final void endUpdate() {
        // Climbs parent links to the root, because a change in this container's size can move its
        // siblings and ancestors.
        Container top = this;
        while (top.getParent() != null) {
            top = top.getParent();
        }
        top.layout();
    }

    @Override
    public void draw() {
        for (int i = 0; i < childCount; i++) {
            final Widget child = children[i];
            if (child.visible) {
                child.draw();
            }
        }
    }

    @Override
    public void update() {
        for (int i = 0; i < childCount; i++) {
            children[i].update();
        }
    }

    /**
     * Later children lie on top, so they are tried first. A child is asked only when the point is
     * inside it.
     */
    @Override
    public Widget widgetAt(int x, int y) {
        // Pre-decrement makes i run from childCount-1 down to 0.
        for (int i = childCount; --i >= 0;) {
            final Widget child = children[i];
            if (child.visible && child.contains(x, y)) {
                final Widget hit = child.widgetAt(x, y);
                if (hit != null) {
                    return hit;
                }
            }
        }
        // Reached when no child claims the point, so the container itself takes hits in the gaps
        // between children.
        return contains(x, y) ? this : null;
    }
}
