/*
 * Fixed-point helpers on plain ints: conversion to and from whole numbers and decimal strings,
 * multiply and divide that keep 12 fraction bits, and a sine built from a 0 to 90 degree table
 * with tenth-degree interpolation. The class holds no state beyond that table, and cos only
 * offsets its argument before calling sin.
 */
package unnamed;

import calrarel.CalraRel;

// Fixed-point arithmetic with 12 fractional bits (4096 == 1.0).
public abstract class FixedMath {
    public static final int MAX_FIXED = Integer.MAX_VALUE;
    public static final int MIN_FIXED = -2147483647;
    public static final int E_FIXED = 11134;
    public static final int PI_FIXED = 12868;

    static {
        CalraRel.classLoaded("bv");
    }

    // Sine of 0 to 90 degrees in one-degree steps.
    private static int[] SIN_TABLE = new int[] { 0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577,
            2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510,
            3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020,
            4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096 };

    private FixedMath() {}

    /**
     * Shifting by 12 scales by 4096, so 3 becomes 12288; inputs above 524287 overflow.
     */
    public static int toFixed(int i) {
        return i << 12;
    }

    /**
     * Reads a sign, a whole part and up to four fraction digits, cutting extra digits and padding
     * short ones with zeros. Example "1.5": the fraction "5000" becomes 5001, then is shifted to
     * 20484096 and divided by 10000 to give 2048; adding 1 << 12 gives 6144. The sign is applied
     * last, so "-0.5" works. An empty string throws from charAt.
     */
    public static int parse(String str) {
        int fix;
        int offset = 0;
        if (str.charAt(0) == '-')
            offset = 1;
        int dec = 0;
        int decpoint = str.indexOf('.');
        if (decpoint >= 0) {
            String decstr = str.substring(decpoint + 1, str.length());
            while (decstr.length() < 4) {
                decstr = String.valueOf(String.valueOf(decstr)).concat("0");
            }
            if (decstr.length() > 4)
                decstr = decstr.substring(0, 4);
            dec = Integer.parseInt(decstr);
            dec++;
            dec <<= 12;
            dec /= 10000;
        }
        decpoint = (decpoint < 0) ? str.length() : decpoint;
        String intstr = str.substring(offset, decpoint);
        fix = Integer.parseInt(intstr) << 12;
        fix += dec;
        if (offset == 1)
            fix = -fix;
        return fix;
    }

    /**
     * Rounds to nearest with halves away from zero. 6144 (1.5) gives 8192 >> 12 = 2. -6144 gives
     * -4097 >> 12 = -2, because the shift floors.
     */
    public static int toInt(int fix) {
        if (fix >= 0) {
            fix += 2048;
        } else {
            fix += 2047;
        }
        fix >>= 12;
        return fix;
    }

    /**
     * A divisor of 4096 returns the dividend unchanged. A whole-number divisor uses plain integer
     * division, so divide(4096, 8192) is 2048, and a divisor of 0 also takes that path and throws
     * ArithmeticException. Otherwise signs are stripped and reapplied: divide(4096, 6144) is (4096
     * << 12) / 6144 = 2730, about 0.667.
     */
    public static int divide(int dividend, int divisor) {
        boolean negative = false;
        if (divisor == 4096)
            return dividend;
        if ((divisor & 0xFFF) == 0) return dividend / (divisor >> 12);
        if (dividend < 0) {
            negative = true;
            dividend = -dividend;
        }
        if (divisor < 0) {
            divisor = -divisor;
            negative = !negative;
        }
        // Large dividends are scaled down first so the shift does not overflow.
        byte quickshift = 0;
        if (dividend > 413695) quickshift = 3;
        if (dividend > 4100095) quickshift = 4;
        if (dividend > 8257535) quickshift = 6;
        if (dividend > 32833535) quickshift = 8;
        if (dividend > 132120575) quickshift = 10;
        if (quickshift > 0) {
            int damper = 2 << quickshift - 1;
            dividend += damper;
            divisor += damper;
        }
        // The dividend gains 12 - quickshift bits and the divisor loses quickshift bits, so the
        // net scale stays 4096.
        int res = (dividend << 12 - quickshift) / (divisor >> quickshift);
        return negative ? -res : res;
    }

    /**
     * A whole-number factor takes a single-product shortcut. Otherwise each magnitude is split
     * into whole and fraction parts and the four partial products are summed. Example 1.5 * 1.5
     * (6144 each): whole*whole gives 4096, fraction*fraction gives 1024, and each cross term gives
     * 2048, for a total of 9216, which is 2.25.
     */
    public static int multiply(int factor1, int factor2) {
        int quickshift = 0;
        byte negative = 0;
        if ((factor1 & 0xFFF) == 0)
            return (factor1 >> 12) * factor2;
        if ((factor2 & 0xFFF) == 0)
            return factor1 * (factor2 >> 12);
        if ((factor1 < 0 && factor2 > 0) || (factor1 > 0 && factor2 < 0))
            negative = 1;
        if (factor1 < 0)
            factor1 = -factor1;
        if (factor2 < 0)
            factor2 = -factor2;
        if (factor1 > 413695 || factor2 > 413695)
            quickshift = 2;
        if (factor1 > 4100095 || factor2 > 4100095)
            quickshift = 4;
        if (factor1 > 41025535 || factor2 > 41025535)
            quickshift = 6;
        if (quickshift > 0) {
            int damper = 2 << quickshift - 1;
            factor1 += damper;
            factor2 += damper;
        }
        int result = (factor1 >> 12) * (factor2 >> 12) << 12;
        result += ((factor1 & 0xFFF) * (factor2 & 0xFFF) >> 12) + (((factor1 & 0xFFFFF000) >> quickshift) * ((factor2 & 0xFFF) >> quickshift) >> 12 - (quickshift << 1));
        result += ((factor1 & 0xFFF) >> quickshift) * ((factor2 & 0xFFFFF000) >> quickshift) >> 12 - (quickshift << 1);
        if (result < 0) {
            throw new ArithmeticException("Overflow");
        }
        return negative != 0 ? -result : result;
    }

    public static int abs(int fix) {
        if (fix < 0)
            return -fix;
        return fix;
    }

    /**
     * Takes fixed-point radians. Negative inputs are raised by whole turns and larger ones reduced
     * by modulo; exactly 2*PI_FIXED is left as it is.
     */
    public static int sin(int fixedint) {
        while (fixedint < 0)
            fixedint += PI_FIXED << 1;
        if (fixedint > (PI_FIXED << 1))
            fixedint %= PI_FIXED << 1;
        // Whole degrees, then tenths of a degree for interpolation.
        int angle = fixedint;
        // Dividing by 71.4 turns fixed radians into degrees, since one degree is about 71.5 in
        // this scale; 6434 gives 90.
        angle *= 10;
        angle /= 714;
        int partial = 0;
        // Partial stays 0 at the five exact quarter-turn points. Elsewhere it is the tenths digit:
        // 1050 gives angle 14 and partial 147 - 140 = 7.
        if (fixedint != 0 && fixedint != (PI_FIXED >> 1) && fixedint != PI_FIXED && fixedint != (PI_FIXED + (PI_FIXED >> 1)) && fixedint != (PI_FIXED << 1)) {
            partial = fixedint;
            partial *= 100;
            partial /= 714;
            partial -= 10 * angle;
        }
        if (angle <= 90)
            return interpolate(angle, partial);
        // The second quadrant mirrors onto the table, and 91.3 degrees mirrors to 88.7, hence 179
        // - angle and 10 - partial. The fourth quadrant does the same and then negates.
        if (angle <= 180)
            return (partial > 0 && angle < 180) ? interpolate(179 - angle, 10 - partial) : interpolate(180 - angle, partial);
        if (angle <= 270)
            return -interpolate(angle - 180, partial);
        return -((partial > 0 && angle < 360) ? interpolate(359 - angle, 10 - partial) : interpolate(360 - angle, partial));
    }

    /**
     * Interpolates only for partials 1 to 9 below 90 degrees. The step is divided by 10 before
     * multiplying, so it is truncated.
     */
    private static int interpolate(int angle, int partial) {
        if (partial > 0 && partial < 10 && angle < 90)
            return SIN_TABLE[angle] + (SIN_TABLE[angle + 1] - SIN_TABLE[angle]) / 10 * partial;
        return SIN_TABLE[angle];
    }

    public static int cos(int fixedint) {
        // Shift by about a quarter turn.
        fixedint += 6435;
        return sin(fixedint);
    }

    public static int min(int int1, int int2) {
        if (int2 < int1)
            return int2;
        return int1;
    }

    public static int max(int int1, int int2) {
        if (int1 < int2)
            return int2;
        return int1;
    }

    /**
     * Reports "bv" to CalraRel as the static block does, and assigns SIN_TABLE a new array.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bv");
        SIN_TABLE = new int[] { 0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577,
                2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510,
                3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020,
                4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096 };
    }

    public static void staticSuperCleaningRoutine() {}
}
