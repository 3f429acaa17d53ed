/*
 * Splits an amount string into a signed whole part and its last two digits.
 */
package my.pack34;

public class SA {
    // разделяет сумму на рубли(с знаком) и копейки(два числа после запятой)
    public static String[] Calc(String strSumma) {
        strSumma = strSumma.trim();
        String[] strs = new String[2]; // возвращаемые два поля

        int iLen = strSumma.length();
        int pred = 0;
        char c;
        // A leading minus is removed and put back on the whole part at the end, so the two-digit
        // part never carries the sign.
        if (iLen > 0) {
            c = strSumma.charAt(0);
            if (c == '-') {
                pred = 1;
                strSumma = strSumma.substring(pred);
                iLen--;
            }
        }

        strs[0] = "0"; // наииеньшая сумма 0-00

        switch (iLen) {
            case 0: {
                strs[1] = "00";
                break;
            }
            case 1: {
                strs[1] = "0" + strSumma;
                break;
            }
            case 2: {
                strs[1] = strSumma;
                break;
            }
            // For "-12345", iLen is 5 once the sign is removed, giving "45" and "123", so the
            // result is {"-123","45"}. For "5" it is {"0","05"}, and "-" alone gives {"-0","00"}.
            default: {
                strs[1] = strSumma.substring(iLen - 2); // два последние числа
                strSumma = strSumma.substring(0, iLen - 2);
                strs[0] = strSumma;
            }

        }
        if (pred == 1) strs[0] = "-" + strs[0];
        return strs;
    }
}
