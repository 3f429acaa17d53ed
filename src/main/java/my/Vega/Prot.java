/*
 * Builds one journal record for a logged operation and passes it to the database layer. The
 * constructor fixes the operation code and timestamp, decides whether logging is suppressed, and
 * takes over the pending info bytes from vega.Pi. Set adds the key, user, date and identifiers.
 * Write then sets the return code, seals the record with an MD4 digest and hands it to
 * vega.DB.PrtReq0. Save and Load share one 68-byte layout that ends in the 16-byte digest.
 */
package my.Vega;

//
//Журнал выполнения некоторых функций
//
public class Prot
    implements Struct
{
    protected int Tm;
    protected int UId;
    protected VtDt Dsg = new VtDt();
    /**
     * MD4 digest over the first 52 serialized bytes, filled in by Write; it occupies the last 16
     * bytes of the record.
     */
    protected int[] Hash = new int[4];
    protected int Ret;
    protected int Ev; // номер функции
    protected byte[] Id = new byte[8];
    protected int CN; // номер ключа
    protected byte[] IdR = new byte[8];
    protected byte[] Pinfo = new byte[Const.ProtInfoLen];
    
    // коды протоколируемых функций
    static final int PR_LOAD = 1;
    static final int PR_DEL = 2;
    static final int PR_MAIL = 3;
    static final int PR_UPD = 4;
    static final int PR_UPDADM = 5;
    static final int PR_ENSIGN = 6;
    static final int PR_CHECK = 7;
    static final int PR_KEYGEN = 8;
    static final int PR_CRYPT = 9;
    static final int PR_DCRYPT = 10;
    
    private Vega vega;
    private boolean skipWrite; // не надо писать в журнал (кроме кодов возврата от 200)
    
    protected Prot(int protNo, Vega vega)
    {
        this.vega = vega;
        // Codes outside 1..10 are never logged normally; otherwise bit protNo-1 of ProtFlg
        // switches logging off, e.g. PR_CHECK (7) is suppressed when ProtFlg has bit 6 (value 64)
        // set.
        skipWrite = protNo < 1 || protNo > 10 || (vega.CFG.ProtFlg & 1 << protNo - 1) != 0;
        Ev = protNo;
        Ret = 0;
        UId = 0;
        CN = 0;
        Dsg.D = 0;
        Tm = VtTm.VegaTime();
        // Moves the pending info from vega.Pi into this record and refills vega.Pi with byte 32,
        // so the next record does not pick up the same info unless it is set again.
        TConv.B2B(Pinfo, 0, vega.Pi, 0, Const.ProtInfoLen);
        for(int i = 0; i < Const.ProtInfoLen; i++)
            vega.Pi[i] = 32;

        for(int i = 0; i < 8; i++)
        {
            Id[i] = 32;
            IdR[i] = 32;
        }

    }
    
    /**
     * Null date or identifier arguments keep the constructor defaults (date 0, fill byte 32),
     * while card and user numbers are always overwritten.
     */
    protected void Set(int cardNo, int userId, VtDt date, byte id[], byte cardId[])
    {
        CN = cardNo;
        UId = userId;
        if(date != null)
            Dsg.D = date.D;
        if(cardId != null)
            TConv.B2B(IdR, 0, cardId, 0, 8);
        if(id != null)
            TConv.B2B(Id, 0, id, 0, 8);
    }
    
    protected void Write (int retCode)
            throws Verr
    {
        byte b[];
        // Return codes of 200 and above are recorded even when logging of this operation is
        // switched off.
        if (!skipWrite || retCode >= 200)
        {
            Ret = retCode;
            b = new byte[Size()];
            Save(b, 0);
            // The digest covers everything but its own 16-byte slot, so it must be computed after
            // Ret is set and before the record is handed on.
            HashMD4.GetMD4(Hash, b, 0, Size() - 16, 0);
            vega.DB.PrtReq0(this);
        }
    }
    
    /**
     * @see my.Vega.Struct#ErrC()
     */
    public int ErrC()
    {
        return Verr.V_PRT;
    }

    /**
     * @see my.Vega.Struct#Save(byte[],int)
     */
    public void Save(byte[] B, int pos)
    {
        TConv.I2B(B, pos, Tm);
        pos += 4;
        TConv.S2B(B, pos, (short) Ev);
        pos += 2;
        TConv.S2B(B, pos, (short) Ret);
        pos += 2;
        TConv.B2B(B, pos, Id, 0, 8);
        pos += 8;
        TConv.B2B(B, pos, IdR, 0, 8);
        pos += 8;
        TConv.I2B(B, pos, CN);
        pos += 4;
        TConv.I2B(B, pos, UId);
        pos += 4;
        Dsg.Save(B, pos);
        pos += 2;
        TConv.B2B(B, pos, Pinfo,0, Const.ProtInfoLen);
        pos += Const.ProtInfoLen;
        TConv.I2B(B, pos, Hash, 4);
    }

    /**
     * @see my.Vega.Struct#Load(byte[],int)
     */
    public void Load(byte[] B, int pos)
    {
        Tm = TConv.B2I(B, pos);
        pos += 4;
        Ev = TConv.B2S(B, pos);
        pos += 2;
        Ret = TConv.B2S(B, pos);
        pos += 2;
        TConv.B2B(Id, 0, B, pos, 8);
        pos += 8;
        TConv.B2B(IdR, 0, B, pos, 8);
        pos += 8;
        CN = TConv.B2I(B, pos);
        pos += 4;
        UId = TConv.B2I(B, pos);
        pos += 4;
        Dsg.Load(B, pos);
        pos += 2;
        TConv.B2B(Pinfo, 0, B, pos, Const.ProtInfoLen);
        pos += Const.ProtInfoLen;
        TConv.B2I(Hash, 4, B, pos);
    }

    /**
     * @see my.Vega.Struct#Size()
     */
    public int Size()
    {
        // The fixed fields take 50 bytes, so the 68-byte total leaves 18 bytes for Pinfo.
        return 68;
    }
}
