/*
 * Describes one field inside a shared received byte buffer by its start offset pvl and value
 * length lvl, and links fields into a chain through Next. The getters decode that slice in place:
 * uppercase hex text into an int, long, int array or bytes, or ASCII text into a String. Malformed
 * input is reported through AnsObject.Err.
 */
package my.IxveRa;

import my.Vega.Verr;
import my.pack34.UT;
import my.lantefen.Base64;

class Parametr
{
    protected byte[] Buf;
    protected Parametr Next;
    protected int lvl;
    protected int pvl;
    protected String Name;

    protected Parametr(byte[] B, Parametr P, String N, int off, int ln)
    {
        Buf = B;
        Next = P;
        Name = new String(N);
        pvl = off;
        lvl = ln-off;
    }
    //Hex To Int
    protected static int H2I(byte b) throws Verr
    {
        if ((b >= CHAR_ZERO) && (b <= CHAR_NINE))
            return b - CHAR_ZERO;
        if ((b >= CHAR_UPPER_A) && (b <= CHAR_UPPER_F))
            return b - CHAR_UPPER_A + 0xa;
        AnsObject.Err("INV_HEX");
        return 0;
    }
    //get int
    protected int GetInt() throws Verr
    {
        // At most 8 hex digits fit an int; digits accumulate most significant first, so "1A3"
        // gives 0x1A3.
        if (lvl > 8)
            AnsObject.Err("INV_INT");
        int d = 0;
        //H2I
        int i = 0;
        while (i < lvl)
        {
            d <<= 4;
            d += H2I(Buf[pvl+(i++)]);
        }
        return d;
    }
    protected long GetLong() throws Verr
    {
        if (lvl > 16)
            AnsObject.Err("INV_INT");
        long d = 0;
        //H2I
        int i = 0;
        while (i < lvl)
        {
            d <<= 4;
            d += H2I(Buf[pvl+(i++)]);
        }
        return d;
    }

    protected int[] GetIntA() throws Verr
    {
        if ((lvl & 1) != 0)
            AnsObject.Err("RERR_INV_BINLEN");
        int[] d = new int[(lvl + 7) >>> 3];
        int i = -1;
        int j = 0;
        while (j < lvl)
        {
            if ((j & 7) == 0)
                i++;
            // Each int collects up to four bytes, the first ending in the low byte: every new byte
            // enters at the top while earlier ones shift down by 8. Example: "0102" gives
            // 0x01000000, then 0x02010000.
            d[i] = (d[i] >>> 8) +
                    (H2I(Buf[pvl+(j++)]) << 28) +
                    (H2I(Buf[pvl + (j++)]) << 24);
        }
        // A partial last int is shifted right to drop its empty low bytes: for "0102", (8 - 4) & 7
        // = 4 nibbles, a 16-bit shift, leaves 0x0201.
        if (i >= 0)
            d[i] >>>= ((8 - lvl) & 7) << 2;
        return d;
    }
    
    protected byte[] GetByteA() throws Verr
    {
        if ((lvl == 0) || ((lvl & 1) != 0))
            AnsObject.Err("RERR_INV_BINLEN");
        // Two hex characters per byte, high nibble first; zero or odd lengths are rejected
        // beforehand.
        byte[] d = new byte[(lvl) >>> 1];
        int i = 0;
        int off = pvl;
        while (i < d.length)
        {
            d[i++]= (byte) ((H2I(Buf[off++]) << 4) + H2I(Buf[off++]));
        }
        return d;
    }

    protected byte[] GetByteAinBase64() throws Verr
    {
        if ((lvl == 0) || ((lvl & 1) != 0))
            AnsObject.Err("RERR_INV_BINLEN");
        return Base64.encodeInBytes(Buf, pvl,lvl >>> 1);
    }

    protected String GetString()
    {
        return UT.ASCIItoUNICODE(Buf, pvl, lvl);
    }
    private static final byte CHAR_ZERO = (byte)0x30;
    private static final byte CHAR_NINE = (byte)0x39;
    private static final byte CHAR_UPPER_A = (byte)0x41;
    private static final byte CHAR_UPPER_F = (byte)0x46;
}
