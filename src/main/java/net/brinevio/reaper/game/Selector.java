package net.brinevio.reaper.game;

import mojo.FigurePart;

/**
 * Draws a cursor for the selected actor definition and an optional pulse
 * overlay, both centred on the element.
 */
public final class Selector extends Widget
{
    /**
     * Null until setTarget gets a definition; setting it back to null hides the cursor and clears
     * the pulse.
     */
    private ActorDef target;

    /** Whether the pulse overlay is drawn. */
    boolean highlighted;

    /** Cursor drawn while a target is set. */
    private final Animation cursor = new Animation();

    /** Pulse overlay shown by {@link #setHighlighted}. */
    private final Animation pulse = new Animation();

    public Selector()
    {
        setLayoutParams(LayoutParams.DEFAULT);
        // The cursor stays hidden until setTarget receives a non-null definition.
        cursor.visible = false;
    }

    public ActorDef getTarget()
    {
        return target;
    }

    public void setTarget(ActorDef target)
    {
        this.target = target;
        if (target == null)
        {
            highlighted = false;
            cursor.visible = false;
            return;
        }
        // Restart only when the section changes, so choosing the same kind of actor again does not
        // send the cursor back to its first frame.
        FigurePart frame = FigurePart.getSection(target.groupIndex);
        if (frame != cursor.applyState())
        {
            cursor.setFrame(frame);
            cursor.restart();
        }
        cursor.visible = true;
    }

    /**
     * Shows or hides the pulse overlay. {@code active} picks between its two
     * frames.
     */
    public void setHighlighted(boolean flag, boolean active)
    {
        highlighted = flag;
        // Turning the pulse off keeps its frame; it is simply no longer advanced or drawn.
        if (flag)
        {
            pulse.setFrameId(active ? 0x350 : 0x351);
            pulse.restart();
        }
    }

    @Override
    public void draw()
    {
        int cx = x + (width / 2);
        int cy = y + (height / 2);
        // The pulse is drawn first so the cursor sits on top of it.
        if (highlighted)
        {
            pulse.advance();
            pulse.drawAt(cx, cy);
        }
        if (cursor.visible)
        {
            cursor.advance();
            cursor.drawAt(cx, cy);
        }
    }
}
