/*
 * Routes key, character and touch input from a container to one child at a time. focusedChild
 * holds that child, and the container itself stands for "none", so the field is never null. A
 * touch down picks the target by hit test, and a touch move picks one only when none is set. Key,
 * character and touch-up events go to whichever child is current, and touchUp does not clear it,
 * so later key events still reach the last touched widget.
 */
package net.brinevio.reaper.game;

/**
 * Container capable of having focused and pressed child widgets.
 */
public class FocusContainer extends Container {
    /**
     * setFocusedChild maps null to this, keeping the sentinel in place of null.
     */
    private Widget focusedChild;

    public FocusContainer() {
        // Because the container is itself focusable, the parent walk in findChildAt stops here at
        // the latest when it starts from a descendant.
        setFocusable(true);

        focusedChild = this;
    }

    public final Widget getFocusedChild() {
        return focusedChild;
    }

    public final boolean hasFocusedChild() {
        return focusedChild != this;
    }

    public final void setFocusedChild(final Widget child) {
        focusedChild = child != null ? child : this;
    }

    @Override
    public final void charTyped(final char ch) {
        if (focusedChild != this) {
            focusedChild.charTyped(ch);
        }
    }

    @Override
    public final void keyPressed(final int keyCode) {
        if (focusedChild != this) {
            focusedChild.keyPressed(keyCode);
        }
    }

    @Override
    public void keyReleased(final int keyCode) {
        if (focusedChild != this) {
            focusedChild.keyReleased(keyCode);
        }
    }

    @Override
    public final void touchDown(final int x, final int y) {
        // Every press replaces the focus, even with "none" when nothing focusable is under the
        // point.
        focusedChild = findChildAt(x, y);
        if (focusedChild != this) {
            focusedChild.touchDown(x, y);
        }
    }

    @Override
    public void touchUp(final int x, final int y) {
        if (focusedChild != this) {
            focusedChild.touchUp(x, y);
        }
    }

    @Override
    public final void touchMove(final int x, final int y) {
        // A drag that started over empty space picks up the first focusable child it moves onto.
        if (focusedChild == this) {
            focusedChild = findChildAt(x, y);
        }

        if (focusedChild != this) {
            focusedChild.touchMove(x, y);
        }
    }

    /**
     * Hit-tests with widgetAt and climbs parents to the first focusable widget; returns this when
     * nothing is hit.
     */
    private Widget findChildAt(final int x, final int y) {
        Widget result = this;
        Widget child =
            widgetAt(x, y);

        if (child != null) {
            // Walk up to the nearest focusable ancestor
            while (!child.isFocusable()) {
                child = child.getParent();
            }

            result = child;
        }

        return result;
    }
}
