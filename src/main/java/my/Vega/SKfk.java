package my.Vega;

/**
 * Запись ключа в файле ключей.
 */
public class SKfk
    implements Struct
{
    public VtDt Db = new VtDt();
    public VtDt De = new VtDt();
    public int CN;
    public int KN;
    protected int x[] = new int[8];
    
    /** Creates a new instance of SKfk */
    protected SKfk()
    {
    }
    
    /**
     * Копирование экземпляра.
     */
    protected void Copy(SKfk seckeyrecord)
    {
        Db.D = seckeyrecord.Db.D;
        De.D = seckeyrecord.De.D;
        CN = seckeyrecord.CN;
        KN = seckeyrecord.KN;
        TConv.I2I(x, seckeyrecord.x, 8);
    }
    
    /**
     * Размер класс в байтах.
     * @return Размер класс в байтах.
     */
    public int Size()
    {
        return 44;
    }

    /**
     * @see my.Vega.Struct#ErrC()
     */
    public int ErrC()
    {
        return 0;
    }
    
    /**
     * @see my.Vega.Struct#Save(byte[],int)
     */
    public void Save(byte B[], int pos )
    {
        Db.Save(B, pos);
        De.Save(B, pos + 2);
        TConv.I2B(B, pos + 4, CN);
        TConv.I2B(B, pos + 8, KN);
        TConv.I2B(B, pos + 12, x, 8);
    }

    /**
     * @see my.Vega.Struct#Load(byte[],int)
     */
    public void Load(byte B[], int pos)
    {
        Db.Load(B, pos);
        De.Load(B, pos + 2);
        CN = TConv.B2I(B, pos + 4);
        KN = TConv.B2I(B, pos + 8);
        TConv.B2I(x, 8, B, pos + 12);
    }
    
}
