/*
 * Builds a FigurePart without its asset by setting its private static and per-part fields through
 * reflection, then checks fillFramePoints and the prim accessors against hand-made arrays.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.brinevio.reaper.game.Affine;

import org.junit.Test;

/** A part set up as loadFigure and fillVertices leave it, without the figure asset. */
public class FigurePartTest {
    /**
     * Writes a private FigurePart field by name; a null target is used for the static fields.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field f = FigurePart.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void pointsOfAGroupAfterAHiddenOneKeepTheirCount() throws Exception {
        FigurePart part = new FigurePart();
        // Two groups of 4 and 3 points; frame 0 shows only the second, so only its points are stored.
        set(null, "indexBytes", new byte[] {4, 3});
        // Five header shorts come first, then one x,y pair for each of the 7 points; bit 1 of
        // anim[0] selects the second group for frame 0.
        short[] anim = new short[5 + 2 * 7];
        anim[0] = 0b10;
        System.arraycopy(new short[] {0, 0, 16, 0, 0, 16}, 0, anim, 5, 6);
        set(null, "animData", anim);
        set(part, "indexInfo", 2 << 24);
        set(part, "curveInfo", 7 << 24);
        set(part, "frameCount", (short) 1);
        Buffers out = new Buffers();
        part.fillFramePoints(out, 0, new Affine());
        assertEquals(1, out.count);
        // + binds tighter than <<, so this is (3 + 1) << 24: the stored group's count sits in the
        // top byte, one more than its 3 points.
        assertEquals(3 + 1 << 24, out.getGroups(1)[0]);
        assertArrayEquals(new int[] {0, 0, 16, 16, 0, 0, 16, 0, 0, 16, 0, 0},
                Arrays.copyOf(out.getCoords(0), 12));
    }

    @Test
    public void primAccessorsReadTheRequestedPrim() throws Exception {
        FigurePart part = new FigurePart();
        int[] vd = new int[20];
        vd[10] = 0x00120005;
        vd[11] = 0x00030004;
        set(null, "vertexData", vd);
        assertEquals(5, part.getVertexIndex(1));
        assertEquals(0x00030004, part.getVertexData(1));
    }
}
