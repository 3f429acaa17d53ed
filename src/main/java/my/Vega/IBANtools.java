/*
 * Builds, checks and splits 29-character IBANs of the form UA, two check digits, six-character MFO
 * and a 19-digit zero-padded account. It uses the ISO 13616 mod-97 rule and converts between the
 * plain and the space-grouped printed form.
 */
package my.Vega;

public class IBANtools {

//Преобразуем ASCII к числу

    static String charToDigits(char c) {
        if (c >= '0' && c <= '9') return String.valueOf(c);
        // Letters A..Z map to the two-digit values 10..35; for example 'U' gives 30. Other
        // characters give an empty string and drop out.
        if (c >= 'A' && c <= 'Z') return TConv.I2dec(c - 65 + 10, 2);
        return "";
    }

    static String add0(String A) {
        A = A.trim();
        int i = A.length();
        // Left-pads the trimmed account with zeros to 19 characters; longer input is left as it
        // is.
        while (i < 19) {
            A = "0" + A;
            i++;
        }
        return A;
    }

    static String del0(String A) {
        int i = 0;
        while (A.charAt(i) == '0' && i < A.length() - 1) i++;
        return A.substring(i);
    }

    static int mod97(String x, boolean needToAdd) {
        String s = "";
        int i, z = 0;
        int k = x.length();
        // Lengths outside 15..34 give -1.
        if (k > 34 || k < 15) return -1;
        for (i = 4; i < k; i++) s += charToDigits(x.charAt(i));
        s = s + charToDigits(x.charAt(0)) + charToDigits(x.charAt(1));
        // When computing, 00 stands in place of the check digits, so characters 2 and 3 are
        // ignored, and 98 - z gives 2..98.
        if (needToAdd) s = s + "00";
        else s = s + charToDigits(x.charAt(2)) + charToDigits(x.charAt(3));
        k = s.length();
        i = 0;
        z = 0;
        int T;
        while (k > 0) {
            T = 6;
            if (k < 6) T = k;
            // Reduces in chunks of up to six digits. z is below 97 before each chunk, so z*10^6
            // plus six digits stays below 2^31.
            for (int j = 0; j < T; j++) {
                z = z * 10 + (s.charAt(i) - 48);
                i++;
            }
            z = z % 97;
            k -= T;
        }
        if (needToAdd) return 98 - z; else return z;
    }


//проверка IBAN

    static public boolean CheckIBAN(String x) {
        if (x.length() != 29) return false;
        if (!x.startsWith("UA")) return false;
        char c = x.charAt(4);
        // Index 4 is the first MFO character; only '3' or '8' pass.
        if (c != '3' && c != '8') return false;
        for (int i = 2; i < x.length(); i++) {
            if (!TConv.isDigit(x.charAt(i))) return false;
        }
        // A valid IBAN leaves remainder 1.
        return mod97(x, false) == 1;
    }


//получить IBAN

    static public String GetIBAN(String MFO, String Acc, int CRC) {
        // CRC comes from the caller, for example mod97 with needToAdd true on this string built
        // with any two digits. MFO must have six characters for a 29-character result.
        return "UA" + TConv.I2dec(CRC, 2) + MFO + add0(Acc);
    }


//внутреннее представление IBAN
//из МФО

    static public String GetMFO(String IBAN) {
        return IBAN.substring(4, 10);
    }

//из Acc

    static public String GetAcc(String IBAN) {
        return del0(IBAN.substring(10));
    }

//из CRC

    static public int GetCRC(String IBAN) {

        return TConv.dec2I(IBAN, 2, 2);
    }

//check Acc in IBAN

    static public boolean ChkAccIBAN(String IBAN) {
        // True only when ChkKey.ChkAcc returns a space.
        return (ChkKey.ChkAcc(GetAcc(IBAN), GetMFO(IBAN)) == ' ');
    }

//для печати (добавляем пробелы после каждых 4 символов)

    static public String GetPrintIBAN(String A) {
        String B = "";
        int j = 1;
        for (int i = 0, len = A.length(); i < len; i++) {
            B = B + A.charAt(i);
            // A space follows every fourth character, including at the end when the length is a
            // multiple of 4. A 29-character IBAN gives seven groups and a single last character.
            if (j % 4 == 0) B = B + " ";
            j++;
        }
        return B;
    }

    static public String FromPrintIBAN(String A) {
        String B = "";
        for (int i = 0, len = A.length(); i < len; i++)
            if (A.charAt(i) != 0x20) B = B + A.charAt(i);
        return B;
    }
}
