/*
 * Fills GeometryData index blocks with drawQuads and drawFan and reads the u16 slots back from its
 * buffer. The expected arrays show that writing begins at the given start slot and that the slots
 * before it stay zero.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Index blocks (format 0, one u16 per slot) written from a start slot, through libmojo's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GeometryDataTest {
    /**
     * Reads the first n slots at two bytes each, in the buffer's own byte order.
     */
    private static short[] slots(GeometryData g, int n) {
        ByteBuffer b = g.getBuffer();
        short[] out = new short[n];
        for (int i = 0; i < n; i++) out[i] = b.getShort(i * 2);
        return out;
    }

    @Test
    public void quadsAndFansStartAtTheGivenSlot() {
        GeometryData g = new GeometryData();
        g.init(12, 0);
        g.drawQuads(6, 6);
        // The single quad becomes two triangles over vertices 4 to 7: 4,5,6 and 6,5,7.
        assertArrayEquals(new short[] {0, 0, 0, 0, 0, 0, 4, 5, 6, 6, 5, 7}, slots(g, 12));
        g.release();

        g = new GeometryData();
        g.init(6, 0);
        g.drawFan(3, 3);
        assertArrayEquals(new short[] {0, 0, 0, 0, 2, 3}, slots(g, 6));
        g.release();
    }
}
