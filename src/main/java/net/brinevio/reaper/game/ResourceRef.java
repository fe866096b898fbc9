/*
 * Reads the base scene, a section looked up by FigurePart.getSection from a short, two localized
 * strings and a byte count, in that stream order.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;
import mojo.FigurePart;

public final class ResourceRef extends SceneNode {
    FigurePart kind;
    String nameKey;
    String pathKey;
    int count;

    @Override
    public final void readFields(DataReader in) {
        super.readFields(in);
        this.kind = FigurePart.getSection(in.readShort());
        this.nameKey = localize(in.readAscii());
        this.pathKey = localize(in.readAscii());
        this.count = in.readByte();
    }
}
