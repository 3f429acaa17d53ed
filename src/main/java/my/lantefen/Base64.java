package my.lantefen;

import java.util.Arrays;

//RFC 4648 Base64 with no line breaks: the text goes into a header line
public class Base64
{
    public static String byteArrayToBase64(byte[] b)
    {
        return java.util.Base64.getEncoder().encodeToString(b);
    }

    public static byte[] byteArrayToBase64inBytes(byte[] b)
    {
        return java.util.Base64.getEncoder().encode(b);
    }

    public static byte[] byteArrayToBase64inBytes(byte[] b, int off, int len)
    {
        return encodeInBytes(b, off, len);
    }

    //Parametr.GetByteAinBase64 passes (Buf, pvl, lvl>>>1): read here as plain encoding of buf[off..off+len)
    public static byte[] encodeInBytes(byte[] buf, int off, int len)
    {
        return java.util.Base64.getEncoder().encode(Arrays.copyOfRange(buf, off, off + len));
    }
}
