/*
 * Holds a signature record: issuing system, key number, an id taken from VtTm.VegaTime(), a
 * signing date and a verification deadline, an identifier and the two 8-word values S1 and S2,
 * serialized to 90 bytes.
 */
package my.Vega;

//
//Структура "подпись".
//
public class Sign
    implements Struct
{
    protected VtDt St;
    protected VtDt Dt;
    public int SysId;
    public int UId;
    public int CN;
    public int hSign;
    public int S1[];
    public int S2[];
    protected byte Id[];
    
    public Sign()
    {
        Allc();
    }

    protected Sign(SKmem kmem, Vega vega)
    {
        Allc();
        SysId = vega.CFG.SysId;
        CN = kmem.CN;
        UId = VtTm.VegaTime();
        Dt.D = vega.V_InitD.D;
        St.D = vega.V_InitD.D;
        // The verification deadline is the init date plus SignVerifyDay, capped at the key's end
        // date; e.g. with SignVerifyDay 30 and a key expiring 10 days after the init date, St
        // becomes that expiry day.
        St.Add(vega.CFG.SignVerifyDay);
        if(St.Cmp(kmem.De) > 0)
            St.D = kmem.De.D;
    }

    private void Allc()
    {
        St = new VtDt();
        Dt = new VtDt();
        S1 = new int[8];
        S2 = new int[8];
        Id = new byte[8];
        hSign = 0;
        CN = 0;
        UId = 0;
        SysId = 0;
    }

    public void Copy(Sign sign)
    {
        St.D = sign.St.D;
        Dt.D = sign.Dt.D;
        SysId = sign.SysId;
        UId = sign.UId;
        CN = sign.CN;
        hSign = sign.hSign;
        TConv.I2I(S1, sign.S1, 8);
        TConv.I2I(S2, sign.S2, 8);
        TConv.B2B(Id, 0, sign.Id, 0, 8);
    }

    public int ErrC()
    {
        return 0;
    }

    /**
     * Layout: SysId, CN and UId at 0, 4 and 8; St and Dt at 12 and 14; Id at 16; S1 at 24; S2 at
     * 56; hSign at 88.
     */
    public void Save(byte B[], int pos)
    {
        TConv.I2B(B, pos, SysId);
        pos += 4;
        TConv.I2B(B, pos, CN);
        pos += 4;
        TConv.I2B(B, pos, UId);
        pos += 4;
        St.Save(B, pos);
        pos += 2;
        Dt.Save(B, pos);
        pos += 2;
        TConv.B2B(B, pos, Id, 0, 8);
        pos += 8;
        TConv.I2B(B, pos, S1, 8);
        pos += 32;
        TConv.I2B(B, pos, S2, 8);
        pos += 32;
        // Only the low 16 bits of hSign are stored.
        TConv.S2B(B, pos, (short) hSign);
    }

    public void Load(byte B[], int pos)
    {
        SysId = TConv.B2I(B, pos);
        pos += 4;
        CN = TConv.B2I(B, pos);
        pos += 4;
        UId = TConv.B2I(B, pos);
        pos += 4;
        St.Load(B, pos);
        pos += 2;
        Dt.Load(B, pos);
        pos += 2;
        TConv.B2B(Id, 0, B, pos, 8);
        pos += 8;
        TConv.B2I(S1, 8, B, pos);
        pos += 32;
        TConv.B2I(S2, 8, B, pos);
        pos += 32;
        hSign = TConv.B2S(B, pos);
    }

    public int Size()
    {
        return 90;
    }
}
