/*
 * Widget that reads one extra short of flags after the base widget fields and carries it into
 * pooled copies.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;
import mojo.Image;

public final class SaveState extends Widget2 {


    private static BaseEntry prototype;

    static {
        // Created once at class load. copy() passes it as the template to fromPool.
        prototype = new SaveState();
    }

    private int flags;

    @Override
    public final void readFields(DataReader reader) {
        super.readFields(reader);
        // Read after the base fields, so the stream holds widget data first, then this short.
        flags = reader.readShort();
    }

    @Override
    public final void update() {
        ((Image)null).setColor(mojo.Drawing.applyAlphaColor(color, tint, 0));
        ((Image)null).draw(bounds);
    }

    @Override
    public final BaseEntry newInstance() {
        return new SaveState();
    }

    @Override
    public final BaseEntry copy() {
        return fromPool(prototype, this);
    }

    @Override
    protected final void copyFrom(BaseEntry src) {
        SaveState other = (SaveState) src;
        this.flags = other.flags;
        super.copyFrom(src);
    }
}
