/*
 * Checks that reset moves the read position both forward and back, with readShort reading
 * big-endian: bytes 4 and 5 give 0x0405.
 */
package mojo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataReaderTest {
    @Test
    public void resetMovesToTheGivenPosition() {
        DataReader r = new DataReader(new byte[] {0, 1, 2, 3, 4, 5}, 0, 6);
        r.reset(4);
        assertEquals(0x0405, r.readShort());
        r.reset(0);
        assertEquals(0x0001, r.readShort());
    }
}
