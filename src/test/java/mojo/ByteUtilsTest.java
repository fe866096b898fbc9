/*
 * Checks that ByteUtils decodes UTF-8 and encodes Base64 only from the slice that starts at the
 * given offset. It also checks that isOptionSet tests single bits of the static options field, and
 * that urlEncode writes control characters and spaces as two hex digits.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteUtilsTest {
    @Test
    public void slicesAreReadFromTheirOffset() {
        byte[] buf = {'x', 'y', 'h', 'i', (byte) 0xC3, (byte) 0xA9, 'z'};
        // Bytes 2 to 5 are h, i and a two-byte UTF-8 sequence, so the slice decodes to three
        // characters.
        assertEquals("hi\u00e9", ByteUtils.decodeUtf8(buf, 2, 4));
        // "Man" is TWFu; with the two bytes before it the whole array would encode as eHlNYW4
        assertEquals("TWFu", ByteUtils.encodeBase64(new byte[] {'x', 'y', 'M', 'a', 'n'}, 2, 3));
        assertEquals("TWE", ByteUtils.encodeBase64(new byte[] {'x', 'M', 'a', 'n'}, 1, 2));
    }

    @Test
    public void optionBitsAreTestedOneByOne() {
        ByteUtils.options = 1 << 3;
        assertTrue(ByteUtils.isOptionSet(3));
        assertFalse(ByteUtils.isOptionSet(1));
        // options is static, so it is set back to 0 for the tests that follow.
        ByteUtils.options = 0;
    }

    @Test
    public void controlCharactersEncodeAsTwoHexDigits() {
        // "%a" would read as the start of %ab
        assertEquals("a%0ab%09c%20", ByteUtils.urlEncode("a\nb\tc "));
    }
}
