/*
 * Check-digit validators for Okpo, account and MFO strings. Each returns ' ' when the input
 * passes, '?' when the input is malformed, and otherwise the expected check digit as a character.
 * ChkAcc and ChkMfo share the codMfo weight table, taking each product modulo 10. ChkOkpo uses
 * weighted sums modulo 11 through ChkV.
 */
package my.Vega;

public class ChkKey {
    /**
     * There are 24 weights, enough for 5 MFO digits plus an account of up to 19 digits, which
     * ChkAcc enforces.
     */
    static final int codMfo[] = {
            1, 3, 7, 1, 3, 3, 7, 1, 3,
            7, 1, 3, 7, 1, 3, 7, 1, 3,
            7, 1, 3, 7, 1, 3
    };

    /**
     * Weighted sum of the first seven digits, modulo 11.
     */
    private static int ChkV(int idc[], int vs[]) {
        int i = 0;
        for (int j = 0; j < 7; j++)
            i += idc[j] * vs[j];

        return i % 11;
    }

    public static char ChkOkpo(String okpo) {
        if (okpo == null || okpo.trim().length() < 2)
            return '?';
        okpo = okpo.trim();
        // A '*' followed by two characters accepted by isUkrSymb and six digits (length 9) is
        // accepted without a checksum.
        if (okpo.charAt(0) == '*' && okpo.charAt(1) != '*') {
            if (okpo.length() != 9)
                return '?';
            if (!TConv.ChkNum(okpo.substring(3)))
                return '?';
            if (!isUkrSymb(okpo.charAt(1)))
                return '?';
            if (!isUkrSymb(okpo.charAt(2)))
                return '?';
            else return ' ';
        }
        if (okpo.charAt(0) == '*' && okpo.charAt(1) == '*') {
            if (okpo.length() != 11)
                return '?';
            if (!TConv.ChkNum(okpo.substring(2))) return '?';
            else return ' ';
        }
        if (!TConv.ChkNum(okpo)) return '?';
        if ("000000000".equals(okpo) || "99999".equals(okpo)) return ' ';
        int i = okpo.length();
        // Digit strings of length 10, 3 or 9 pass without a check. Only 8 digits are checksummed.
        if (i == 10 || i == 3 || i == 9) return ' ';
        int idc[] = new int[8], vs[] = new int[7];
        if (i != 8) return '?';
        for (int j = 0; j < 8; j++)
            idc[j] = TConv.DigDec(okpo.charAt(j));

        // If the first digit is 3 to 5, the weights are 7,1,2,3,4,5,6; otherwise they are 1 to 7.
        // Example: "12345678" gives 1+4+9+16+25+36+49 = 140, and 140 % 11 = 8, which equals the
        // last digit, so the result is ' '.
        if (idc[0] >= 3 && idc[0] < 6) {
            vs[0] = 7;
            for (int k = 1; k < 7; k++)
                vs[k] = k;

        } else {
            for (int l = 0; l < 7; vs[l] = ++l) ;
        }
        i = ChkV(idc, vs);
        // A remainder of 10 is retried with every weight raised by 2, and the new result is
        // reduced modulo 10 so it fits a single digit.
        if (i == 10) {
            for (int i1 = 0; i1 < 7; i1++)
                vs[i1] += 2;

            i = ChkV(idc, vs) % 10;
        }
        if (i != idc[7])
            return TConv.DecDig(i);
        else
            return ' ';
    }

    /**
     * s is the account and s1 the MFO. Only the first five MFO digits are used. The account digits
     * follow them, so ai[9] is the account's fifth digit, which is the check digit. That digit is
     * saved, then zeroed before summing.
     */
    public static char ChkAcc(String s, String s1) {
        if (s1 == null || s == null) {
            return '?';
        } else {
            s1 = s1.trim();
            if (!TConv.ChkNum(s1)) {
                return '?';
            } else {
                s = s.trim();
                if (!TConv.ChkNum(s)) {
                    return '?';
                } else {
                    int i = s.length();
                    int j = i + 5;
                    if (s1.length() != 6 || i > 19 || i < 5) {
                        return '?';
                    } else {
                        int ai[] = new int[j];
                        for (int k = 0; k < 5; k++)
                            ai[k] = s1.charAt(k) - 48;

                        for (int l = 0; l < i; l++)
                            ai[l + 5] = s.charAt(l) - 48;

                        int i1 = ai[9];
                        ai[9] = 0;
                        // the sum starts from the account length
                        for (int j1 = 0; j1 < j; j1++)
                            i += ai[j1] * codMfo[j1] % 10;

                        // The expected digit is (sum % 10) * 7 % 10. Because the sum starts at the
                        // account length, the same digits with a different length give a different
                        // result.
                        int k1 = i % 10 * 7 % 10;
                        return k1 != i1 ? TConv.DecDig(k1) : ' ';
                    }
                }
            }
        }
    }

    public static char ChkMfo(String s) {
        if (s == null)
            return '?';
        s = s.trim();
        if (s.length() != 6)
            return '?';
        if (!TConv.ChkNum(s))
            return '?';
        int i = 0;
        // Example: "300001" gives 3*1 = 3 plus zeros, and 3*7 % 10 = 1, which matches the sixth
        // digit, so the result is ' '.
        for (int j = 0; j < 5; j++)
            i += (s.charAt(j) - 48) * codMfo[j] % 10;

        int k = i * 7 % 10;
        return k != s.charAt(5) - 48 ? TConv.DecDig(k) : ' ';
    }

    /**
     * Codes above 164 are accepted unless they are in the listed cases, which return false. Codes
     * at or below 164 are always rejected.
     */
    public static boolean isUkrSymb(int c) {
        switch (c) {
            case 166: // '¦'
            case 167: // '§'
            case 169: // '©'
            case 171: // '«'
            case 172: // '¬'
            case 173: // '\255'
            case 174: // '®'
            case 176: // '°'
            case 177: // '±'
            case 181: // 'µ'
            case 182: // '¶'
            case 183: // '·'
            case 185: // '¹'
            case 187: // '»'
            case 1025:
            case 1066:
            case 1067:
            case 1069:
            case 1098:
            case 1099:
            case 1101:
            case 1105:
            case 8470:
                return false;

            default:
                return c > 164;
        }
    }

    public ChkKey() {
    }
}
