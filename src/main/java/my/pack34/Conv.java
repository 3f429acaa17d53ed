/*
 * Text helpers for money amounts and for UTF-8 of one to three bytes per char. SumConv puts a
 * decimal point two digits from the right. decodeUTF8, reached through convertUTF and readUTF8,
 * turns bytes into chars, and writeUTF8 writes a string's chars to a stream in the same byte
 * forms.
 */
package my.pack34;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;

public class Conv {

    /**
     * Examples: "5" gives "0.05", "42" gives "0.42" and "12345" gives "123.45". An empty string
     * matches no case and is returned unchanged.
     */
    public String SumConv(String Value) {
        int n = Value.length();

        switch (n) {
            case 1:
                return "0.0" + Value;
            case 2:
                return "0." + Value;
            default:
                if (n >= 3)
                    return Value.substring(0, n - 2) + "." + Value.substring(n - 2, n);
        }
        return Value;
    }

    public String convertUTF(byte[] arrayBt) {
        if (arrayBt.length == 0)
            return "";
        char[] ch = decodeUTF8(arrayBt);
        return new String(ch);
    }


    protected char[] decodeUTF8(byte[] arrayBt) {
        int cByteNum = 0;

        int c;

        // Each char takes at least one byte, so the byte count is an upper bound on the char
        // count.
        char[] tmp = new char[arrayBt.length];

        int pos = 0;
        int v;
        try {
            while (cByteNum < arrayBt.length) {
                c = arrayBt[cByteNum++] & 0xff;
                switch (c >> 4) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        /* 0xxxxxxx*/
                        tmp[pos++] = (char) c;
                        break;
                    // Example: 0xE2 0x82 0xAC gives (2<<12)|(2<<6)|0x2C = 0x20AC.
                    case 14:
                        /* 1110 xxxx  10xx xxxx  10xx xxxx*/
                        v = ((c & 0x0f) << 12);
                        v |= ((arrayBt[cByteNum++] & 0x3F) << 6);
                        v |= ((arrayBt[cByteNum++] & 0x3F) << 0);
                        tmp[pos++] = (char) v;
                        break;
                    // Every other lead nibble, 8 to 13 and 15, is read as a two-byte lead; for
                    // example, 0xC3 0xA9 gives (3<<6)|0x29 = 0xE9. A sequence cut off at the end
                    // throws on the array index.
                    default:
                        /* 110x xxxx   10xx xxxx*/
                        v = ((c & 0x1F) << 6);
                        v |= arrayBt[cByteNum++] & 0x3F;
                        tmp[pos++] = (char) v;
                        break;
                }
            }
            return tmp;
        } catch (Exception e) {
            return UT.charToChar(tmp, 0, pos);
        } finally {
            // the decoded part is always returned trimmed to its length
            return UT.charToChar(tmp, 0, pos);
        }
    }

    public char[] readUTF8(DataInputStream dataInputStreamableUTF, long len) {

        // len is the byte count; 0 yields an empty result.
        byte[] arrayBt = new byte[(int) len];
        try {
            // If the read fails, the bytes not filled stay 0 and decode to char 0.
            dataInputStreamableUTF.readFully(arrayBt);

        } catch (Exception ignored) {
        }
        return decodeUTF8(arrayBt);
    }


    public boolean writeUTF8(BufferedOutputStream dataOutputStreamableUTF, String str) {
        try {
            int strLength = str.length();
            for (int i = 0; i < strLength; i++) {
                char c = str.charAt(i);
                // Char 0 is outside this range, so it goes to the two-byte branch as 0xC0 0x80 and
                // is never written as a zero byte.
                if ((c >= 0x0001) && (c <= 0x007F)) {
                    dataOutputStreamableUTF.write(c);
                } else if (c > 0x07FF) {
                    dataOutputStreamableUTF.write(0xE0 | ((c >> 12) & 0x0F));
                    dataOutputStreamableUTF.write(0x80 | ((c >> 6) & 0x3F));
                    dataOutputStreamableUTF.write(0x80 | ((c >> 0) & 0x3F));
                } else {
                    dataOutputStreamableUTF.write(0xC0 | ((c >> 6) & 0x1F));
                    dataOutputStreamableUTF.write(0x80 | ((c >> 0) & 0x3F));
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
