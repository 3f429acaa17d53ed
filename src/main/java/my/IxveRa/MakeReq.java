/*
 * Serialises a request as a flat byte stream on top of BytePack: each field is name, '=', a value
 * and a zero byte, while StartObj and CloseObj bracket objects with bytes 1 and 2. Numbers and
 * binary data become uppercase hex text. The constructor opens the top-level object right after
 * the reserved leading bytes, so CloseMakeReq is needed to end it.
 */
package my.IxveRa;

import my.Vega.TConv;
import my.lantefen.Base64;

//create query with data.
public class MakeReq extends BytePack
{
    private static final byte ONE = (byte)1;
    private static final byte TWO = (byte)2;
    private static final byte ZERO = (byte)0;
    private static final byte EQUALS_SIGN = (byte)0x3d;  /*=*/

    public MakeReq(String type,int DefaultLen)
    {
        super(DefaultLen);
        StartObj(type);
    }
    public MakeReq(String type)
    {
        super(4);
        StartObj(type);
    }
    public void AddString(String name, String value)
    {
        AddStr(name, value);
    }
    private void AddName(String name)
    {
        Add(name);
        Add(EQUALS_SIGN);
    }
    public void AddStr(String name, String s)
    {

        AddName(name);
        Add(s);
        Add(ZERO);
    }
    public void AddBin(String name, byte[] b)
    {
        AddName(name);
        int i;
        for (i = 0; i < b.length; i++)
        {
            // Each byte becomes two hex characters, high nibble first; I2H masks to four bits, so
            // sign extension of negative bytes does not leak in.
            Add(I2H(b[i] >>> 4));
            Add(I2H(b[i]));
        }
        Add(ZERO);
    }

    public void AddBinInBase64(String name, byte[] b)
    {
        AddName(name);
        byte[] encoded = Base64.byteArrayToBase64inBytes(b);
        Add(encoded, 0, encoded.length);
        Add(ZERO);
    }
    public void AddIntA(String name, int[] it)
    {
        AddBin(name, TConv.I2B(it, it.length));
    }
    public void AddInt(String name,Short c)
    {
        AddInt(name,c.shortValue());
    }
    public void AddInt(String name, int i)
    {
        //top 8(int/bit)+null
        byte B[] = new byte[9];
        // Digits fill B backwards from the end, least significant first, so the text reads most
        // significant first with no leading zeros; k counts digits plus the trailing zero.
        // Example: 0x1A3 yields "1A3" then zero, and 0 yields "0".
        int j = B.length - 1;
        AddName(name);
        B[j] = ZERO;
        int k = 1;
        do
        {
            B[--j] = I2H(i);
            k++;
            i >>>= 4; // ! not signed shift
        } while (i != 0);
        Add(B, j, k);
    }
    public void AddLong(String name, long d)
    {
        //top 16(long/bit)+null
        byte B[] = new byte[17];
        int j = B.length - 1;
        AddName(name);
        B[j] = ZERO;
        int k = 1;
        do
        {
            B[--j] = I2H((int)(d & 0xF));
            k++;
            d >>>= 4;
        } while (d != 0);
        Add(B, j, k);
    }
    public void AddBool(String name, boolean b)
    {
        if (b)
            AddInt(name, 1);
        else
            AddInt(name, 0);
    }
    public void StartObj(String name)
    {

        AddName(name);
        Add(ONE);
    }
    //end of query
    public void CloseMakeReq()
    {
        CloseObj();
    }
    //end object
    public void CloseObj()
    {

        Add(TWO);
    }
    private byte I2H(int i)
    {

        // Maps 0-9 to '0'-'9' and 10-15 to 'A'-'F', since 0x37 + 10 = 0x41.
        i &= 0xF;
        return (byte)(i < 0xA ? i + 0x30 : i + 0x37);
    }
}
