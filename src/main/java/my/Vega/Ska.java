/*
 * Holds a 48-byte key record with start and end dates, key number, identifier and 8-word value x;
 * ErrC reports V_ARC for it.
 */
package my.Vega;

public class Ska
    implements Struct
{
    protected VtDt Db = new VtDt();
    protected VtDt De = new VtDt();
    protected int CN;
    protected byte Id[] = new byte[8];
    protected int x[] = new int[8];
    
    /**
     * Размер класс в байтах.
     * @return Размер класс в байтах.
     */
    public int Size()
    {
        return 48;
    }

    /**
     * @see my.Vega.Struct#ErrC()
     */
    public int ErrC()
    {
        return Verr.V_ARC;
    }
    
    /**
     * @see my.Vega.Struct#Save(byte[],int)
     */
    public void Save(byte B[], int pos )
    {
        Db.Save(B, pos);
        De.Save(B, pos + 2);
        TConv.I2B(B, pos + 4, CN);
        // CN takes bytes 4 to 7, so Id starts at offset 8 and x follows at offset 16.
        pos += 8;
        TConv.B2B(B, pos, Id, 0, 8);
        pos += 8;
        TConv.I2B(B, pos, x, 8);
    }

    /**
     * @see my.Vega.Struct#Load(byte[],int)
     */
    public void Load(byte B[], int pos)
    {
        Db.Load(B, pos);
        De.Load(B, pos + 2);
        CN = TConv.B2I(B, pos + 4);
        pos += 8;
        TConv.B2B(Id, 0, B, pos, 8);
        pos += 8;
        TConv.B2I(x, 8, B, pos);
    }
    
}
