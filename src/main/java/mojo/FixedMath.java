/*
 * Static helpers for 16.16 fixed-point values, where 65536 stands for 1.0. multiply and div widen
 * to long before shifting, so the intermediate value does not overflow. The root, trig and angle
 * helpers convert to double, call Math, and truncate back toward zero. The only state is the bound
 * radius kept by setBoundRadius.
 */
package mojo;

/**
 * 16.16 fixed-point arithmetic. Angles are 16.16 radians, so a full turn is 411775.
 */
public final class FixedMath {
    private static int boundRadius;

    private FixedMath() {
    }

    /** (a * b) >> 16. For example, 3.0 times 0.5 (196608, 32768) gives 1.5 (98304). */
    public static int multiply(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    /** (a << 16) / b. For example, 1 divided by 4 (65536, 262144) gives 0.25 (16384). */
    public static int div(int a, int b) {
        // Throws ArithmeticException when b is 0, and a quotient beyond int range wraps on the
        // cast.
        return (int) (((long) a << 16) / b);
    }

    public static int reciprocal(int x) {
        return div(65536, x);
    }

    /** Adds one half, so that round(x) >> 16 is x rounded to the nearest whole number. */
    public static int round(int x) {
        // Round, then shift: 2.5 (163840) becomes 196608, and >> 16 gives 3.
        return x + 32768;
    }

    public static int abs(int x) {
        // Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
        return x < 0 ? -x : x;
    }

    /** Integer square root of a plain int, for example sqrt(25) = 5. */
    public static int sqrt(int x) {
        // A negative input gives NaN from Math.sqrt, which the cast turns into 0.
        return (int) Math.sqrt(x);
    }

    /** Length of the vector (x, y), in the unit of its parts. */
    public static int hypot(int x, int y) {
        return (int) Math.sqrt((double) x * x + (double) y * y);
    }

    public static int sin(int angle) {
        return (int) (Math.sin(angle / 65536.0) * 65536.0);
    }

    public static int cos(int angle) {
        return (int) (Math.cos(angle / 65536.0) * 65536.0);
    }

    /** The angle of the vector (x, y), as atan2(y, x). */
    public static int angle(int y, int x) {
        // The y argument comes first, and the result lies within about plus or minus 205887, which
        // is pi in 16.16.
        return (int) (Math.atan2(y, x) * 65536.0);
    }

    /** 16.16 degrees from the data files to 16.16 radians: 180 degrees gives 205887. */
    public static int toRadiansFixed(int degrees) {
        // Only the scale changes, since both sides are 16.16: degrees times pi over 180,
        // truncated.
        return (int) (degrees * Math.PI / 180.0);
    }

    public static int toFixed(int x) {
        return x << 16;
    }

    /** The whole part of a 16.16 value, still in 16.16: 2.75 (180224) gives 2.0 (131072). */
    public static int toCell(int x) {
        return x & ~0xFFFF;
    }

    /** Takes the squared radius, for example 125 for a 20x10 box, and keeps the radius. */
    public static void setBoundRadius(int radiusSquared) {
        boundRadius = sqrt(radiusSquared);
    }
}
