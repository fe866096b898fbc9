/*
 * Pins down the 16.16 fixed-point rules that gameplay relies on: sign and range of products and
 * quotients, hypot of large values, sin, cos and angle in 16.16 radians, degree conversion and
 * MathUtil.wrapAngle.
 */
package mojo;

import static org.junit.Assert.assertEquals;

import net.brinevio.reaper.game.MathUtil;

import org.junit.Test;

public class FixedMathTest {
    private static final int ONE = 65536;
    private static final int QUARTER = 102944;  // pi/2 in 16.16 radians

    @Test
    public void fixedPointRulesTheGameplayUses() {
        // 64-bit intermediates; signs kept.
        assertEquals(-(20000 * ONE), FixedMath.multiply(200 * ONE, -100 * ONE));
        // 1000 / 3 is 333.333..., stored truncated as 333 * 65536 + 21845 = 21845333.
        assertEquals(21845333, FixedMath.div(1000 * ONE, 3 * ONE));
        assertEquals(28284 * ONE, FixedMath.hypot(20000 * ONE, -20000 * ONE), ONE);
        // Angles are 16.16 radians; angle takes (y, x) and sin/cos invert it.
        assertEquals(ONE, FixedMath.sin(QUARTER), 2);
        assertEquals(0, FixedMath.cos(QUARTER), 2);
        assertEquals(QUARTER, FixedMath.angle(ONE, 0), 2);
        assertEquals(-150000, FixedMath.angle(FixedMath.sin(-150000), FixedMath.cos(-150000)), 4);
        // Data degrees give the half turn wrapAngle folds at.
        assertEquals(205888, FixedMath.toRadiansFixed(180 * ONE), 2);
        assertEquals(-QUARTER, MathUtil.wrapAngle(0, 3 * QUARTER), 2);
    }
}
