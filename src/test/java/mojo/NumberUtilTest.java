/*
 * Checks that parseLong accepts both ends of the long range and throws NumberFormatException for
 * the value just past the maximum and for larger values whose multiply-by-ten step wraps.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NumberUtilTest {
    @Test
    public void parseLongRejectsEveryOverflow() {
        assertEquals(Long.MIN_VALUE, NumberUtil.parseLong("-9223372036854775808"));
        assertEquals(Long.MAX_VALUE, NumberUtil.parseLong("9223372036854775807"));
        // 21e18 and 45e18 wrap when multiplied by ten to values that a comparison with the previous result alone lets through
        for (String s : new String[] {"9223372036854775808", "21000000000000000000", "45000000000000000000"}) {
            try {
                // fail is reached only if parseLong returns, so every string must throw for the
                // test to pass.
                fail(s + " gave " + NumberUtil.parseLong(s));
            } catch (NumberFormatException expected) {
            }
        }
    }
}
