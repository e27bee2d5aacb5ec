/*
 * Implements signed fixed-point arithmetic on plain int values with 12 fraction bits, so a real
 * number x is stored as x times 4096. The static initializer sets the scale, derives the constants
 * and the right-shifted coefficient tables, then computes the decimal scale that parse and format
 * use. Its steps must run in this order because div and toFixed read fractionBits while the
 * initializer is still running. Most operations work on the magnitude and reapply the sign at the
 * end.
 */
package com.cyvetra.util;

public abstract class FixedMath {
    private static int fractionBits = 0;
    private static int fractionMask = 0;
    private static int limit = 65;
    private static final int[] coeffA =
            {16342350, 356589659};
    private static int[] coeffAShifted = new int[coeffA.length];


    private static final int[] coeffB =
            {-20110432, 79737141, 227756102, 1686557206};
    private static int[] coeffBShifted = new int[coeffB.length];


    private static final int[] coeffC =
        {1431655765, 858993459, 613566760, 477218077,
                        390489238, 328862160, 317788895};
    private static int[] coeffCShifted = new int[coeffC.length];


    private static final int[] coeffD =
                {357913941, -5965232, 142029, -3550, 88};
    private static int[] coeffDShifted = new int[coeffD.length];

    public static int one;
    public static int half;
    public static int two;
    public static int pi;
    public static int halfPi;
    public static int twoPi;
    public static int eulerE;
    //ln2 = .6931471805599453
    private static int ln2;
    private static int invLn2;
    private static int degToRad;
    private static int radToDeg;
    private static int decimalScale;
    private static int decimalDigits;

    static {
        // Every later constant depends on this value, so it must be assigned before one,
        // fractionMask and the div calls below.
        fractionBits = 12;
        one = 1 << fractionBits;
        half = one >> 1;
        two = one << 1;
        pi = 12867;
        halfPi = pi >> 1;
        twoPi = pi << 1;
        eulerE = 11134;
        for (int i = 0; i < FixedMath.coeffA.length; i++) {
            // Each entry is shifted right arithmetically by 19 bits. The B table below uses 18
            // bits instead.
            FixedMath.coeffAShifted[i] = FixedMath.coeffA[i] >> 19;
        }
        for (int i = 0; i < FixedMath.coeffB.length; i++) {
            FixedMath.coeffBShifted[i] = FixedMath.coeffB[i] >> 18;
        }
        ln2 = 2839;
        invLn2 = 5909;
        for (int i = 0; i < FixedMath.coeffC.length; i++) {
            FixedMath.coeffCShifted[i] = FixedMath.coeffC[i] >> 19;
        }
        for (int i = 0; i < FixedMath.coeffD.length; i++) {
            FixedMath.coeffDShifted[i] = FixedMath.coeffD[i] >> 19;
        }


        fractionMask = one - 1;
        // div(12867, 737280) moves 12867 left by 17 bits and strips the 14 trailing zeros of
        // 737280. The division gives 37477853, which is then shifted right by 19 to give 71.
        degToRad = div(pi, FixedMath.toFixed(180));
        radToDeg = div(FixedMath.toFixed(180), pi);
        decimalScale = 1;
        decimalDigits = 0;
        // Counts how many decimal digits the fraction needs: 4096 drops to 409, 40, 4 and 0,
        // leaving decimalScale 10000 and decimalDigits 4.
        int fraction = one;
        while (fraction != 0) {
            fraction /= 10;
            decimalScale *= 10;
            decimalDigits++;
        }
    }


    public static int toFixed(final int value) {
        return value < 0 ? -((-value) << fractionBits) : value << fractionBits;
    }


    public static int parse(final String str) {
        String decStr = null;
        int integerValue = 0;
        int decValue = 0;
        boolean negative = false;

        String string = str;
        // An empty string fails here on charAt(0). A lone minus sign fails later in
        // Integer.parseInt on the empty remainder.
        if (string.charAt(0) == '-') {
            negative = true;
            string = string.substring(1);
        }
        int point = string.indexOf('.');
        if (point < 0) {
            integerValue = Integer.parseInt(string);
        } else if (point == 0) {
            decStr = string.substring(1);
        } else if (point == string.length() - 1) {
            integerValue = Integer.parseInt(string.substring(0, point));
        } else {
            integerValue = Integer.parseInt(string.substring(0, point));
            decStr = string.substring(point + 1);
        }
        if (decStr != null) {
            // Fraction digits beyond decimalDigits are dropped and shorter ones are padded on the
            // right. So "0.5" gives 5000, and (5000 << 12) / 10000 yields 2048.
            if (decStr.length() > decimalDigits) {
                decStr = decStr.substring(0, decimalDigits);
            }
            if (decStr.length() > 0) {
                decValue = Integer.parseInt(decStr);
                for (int i = decimalDigits - decStr.length(); i > 0; i--) {
                    decValue *= 10;
                }
            }
        }
        int fractionFixed = (decValue << fractionBits) / decimalScale;
        int result = (integerValue << fractionBits) + fractionFixed;
        // The sign is applied to the combined value, so "-1.5" becomes -(4096 + 2048) = -6144.
        if (negative) {
            result = -result;
        }
        return result;
    }


    public static int toInt(final int value) {
        // Shifting the magnitude truncates toward zero: -6144 (-1.5) becomes -1, where a plain
        // arithmetic shift would give -2.
        return value < 0 ? -((-value) >> fractionBits) : value >> fractionBits;
    }


    public static int mul(final int a, final int b) {
        // The 64-bit product keeps all 24 fraction bits of a times b before the shift drops 12 of
        // them. The cast keeps only the low 32 bits.
        return (int) (((long) a * b) >> fractionBits);
    }


    public static int div(final int numerator, final int denominator) {
        // Zero operands are handled first because the bit-scanning loops below never end on a zero
        // value.
        if (numerator == 0) {
            return 0;
        }
        if (denominator == 0) {
            return numerator < 0 ? Integer.MIN_VALUE + 1 : Integer.MAX_VALUE;
        }

        int num = numerator;
        final boolean negativeNumerator = numerator < 0;
        if (negativeNumerator) {
            num = -num;
        }

        int den = denominator;
        final boolean negativeDenominator = denominator < 0;
        if (negativeDenominator) {
            den = -den;
        }

        int halfWayPoint = 31;
        halfWayPoint--;
        int shiftedNumerator = 0;
        // Moves the numerator's highest set bit up to bit 30 for precision, and the next loop
        // strips the denominator's trailing zeros. The quotient is then num/den scaled by
        // 2^(shiftedNumerator + shiftedDenominator).
        while (((1 << (halfWayPoint - shiftedNumerator)) & num) == 0) {
            shiftedNumerator++;
        }
        int shiftedDenominator = 0;
        while (((1 << shiftedDenominator) & den) == 0) {
            shiftedDenominator++;
        }

        int result = (num << shiftedNumerator) / (den >> shiftedDenominator);

        // Rescales to 12 fraction bits: div(4096, 8192) shifts 4096 left by 18 and reduces 8192 to
        // 1, giving 2^30. Shifting right by 19 then gives 2048, which is half.
        int shift = fractionBits
                                - (shiftedNumerator + shiftedDenominator);
        if (shift > 0) {
            result = (result << shift);
        } else if (shift < 0) {
            result >>= -shift;
        }
        return negativeNumerator ^ negativeDenominator ? -result : result;
    }


    public static String format(final int value) {
        int integer = value;
        boolean negative = false;
        if (integer < 0) {
            negative = true;
            integer = -integer;
        }
        // For 6144 the whole part is 1 and the fraction is 2048, which becomes (2048 * 10000) >>
        // 12 = 5000, printed as "1.5000".
        int whole = integer >> fractionBits;
        int decimal = integer & fractionMask;
        decimal *= decimalScale;
        decimal >>= fractionBits;
        String decStr = decimal + "";
        // Left padding keeps small fractions in their place: a raw fraction of 1 gives 2, printed
        // as 0002.
        for (int i = decimalDigits - decStr.length(); i > 0; i--) {
            decStr = "0" + decStr;
        }
        // only a non-zero whole part carries the sign
        if (negative && whole != 0) {
            whole = -whole;
        }
        return whole + "." + decStr;
    }


    public static int ceil(final int a) {
        boolean neg = false;
        int result = a;
        if (result < 0) {
            neg = true;
            result = -result;
        }
        if ((result & fractionMask) == 0) {
            return neg ? -result : result;
        } else if (neg) {
            result = -(result & ~fractionMask);
        } else {
            result = (result & ~fractionMask) + one;
        }
        return result;
    }



}
