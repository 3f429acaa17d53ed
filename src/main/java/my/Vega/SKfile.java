/*
 * Reads and writes the 360-byte secret key file: system and administrator fields, two key records,
 * a request key record and further key material. The file is protected in layers: Vega.Xcrypt over
 * the whole buffer, an MD4 digest hSys over the first 344 bytes, and a password-derived Gst
 * encryption of the 184 bytes from offset 160 with its own MD4 check hCrypt. ReadSK removes these
 * layers in the reverse order that WriteSK applies them, and the password constructor loads and
 * decrypts in one step.
 */
package my.Vega;

//ключи + администраторский ключ + СКА
public class SKfile
    implements Struct
{
    public SKfk SK[];
    public SKfk ReqKey;
    public VtDt AdmDb;
    public VtDt AdmDe;
    protected int AdmY[];
    protected int AdmRootY[];
    protected int SkaKey[];
    protected int Reserv;
    protected int SkaKeyEx;
    protected int hCrypt[];
// !Нешифруемый раздел!
    protected int hSys[];
    public int AdmCN;
    public int AdmRootCN;
    public byte Id[];
    public int SysId;
    public byte KrcId[];
    protected byte GrpId[];
    protected int NCurSK;
    /**
     * When vega.V_InitD is on or after this day, WriteSK derives the cipher key with HashGst;
     * otherwise it uses MD4.
     */
    static final int DcrSKDateX = 12577;
    
    public SKfile()
    {
        SK = new SKfk[2];
        Allc();
    }

    public SKfile(String key, Vega vega)
        throws Verr
    {
        SK = new SKfk[2];
        Allc();
        ReadSK(key, vega);
    }
    
    private void Allc()
    {
        SK[0] = new SKfk();
        SK[1] = new SKfk();
        ReqKey = new SKfk();
        AdmDb = new VtDt();
        AdmDe = new VtDt();
        AdmY = new int[16];
        AdmRootY = new int[16];
        SkaKey = new int[8];
        hCrypt = new int[4];
        hSys = new int[4];
        Id = new byte[8];
        KrcId = new byte[2];
        GrpId = new byte[4];
    }

    /**
     * Derives the 8-word cipher key by hashing the 8-byte card identifier and then the password
     * expanded to 32 bytes; gost selects HashGst with the configured init value instead of
     * HashMD4.
     */
    private int[] GetCrKey(byte cardId[], String key, boolean gost, Vega vega)
    {
        int keyWords[] = new int[8];
        byte key0[] = new byte[32];
        TConv.Str2BL(key0, 0, key, 32);
        if(!gost)
        {
            HashMD4 hash = new HashMD4(1);
            hash.Step(cardId, 0, 8);
            hash.Step(key0, 0, 32);
            hash.Get(keyWords);
        } else
        {
            HashGst hash = new HashGst(vega.CFG.HashGstInit, vega.MTH);
            hash.Step(cardId, 0, 8);
            hash.Step(key0, 0, 32);
            hash.Get(keyWords);
        }
        return keyWords;
    }

    // зашифрованная часть файла: 184 байта начиная со смещения 160
    private boolean decryptSK(byte bufferSK[], int key[], Vega vega)
    {
        // Works on a copy so a wrong key leaves bufferSK untouched. Returns true when the digest
        // check fails and false after writing the decrypted bytes back. The key array is reused as
        // digest output, so each call needs a fresh one.
        byte buffer[] = new byte[184];
        int size = 184;
        TConv.B2B(buffer, 0, bufferSK, Const.SiOff, 184);
        Gst cipher = new Gst(key, vega.MT);
        for (int i = 0; i < size; i += 8) cipher.GstAD(buffer, i);
        HashMD4.GetMD4(key, buffer, 0, Const.SiLen, 0);
        // The stored digest follows directly after the SiLen hashed bytes.
        if(Vega.CmpHash(key, TConv.B2I(4, buffer, Const.SiLen)))
            return true;
        TConv.B2B(bufferSK, Const.SiOff, buffer, 0, 184);
        return false;
    }

    protected byte[] ReadSK(Vega vega)
        throws Verr
    {
        byte bufferSK[] = vega.AccSK.ReadSKF();
        Vega.Xcrypt(bufferSK, 0, Size());
        int hashCheck[] = new int[4];
        HashMD4.GetMD4(hashCheck, bufferSK, 0, Size() - 16, 0);
        // Load must run before the comparison, since hSys is taken from the buffer being checked.
        Load(bufferSK, 0);
        if(Vega.CmpHash(hashCheck, hSys))
            Verr.Err(20682);
        return bufferSK;
    }

    protected void ReadSKX(String key, Vega vega, boolean checkKrc)
        throws Verr
    {
        byte bufferSK[] = ReadSK(vega);
        if(SysId != vega.CFG.SysId)
            Verr.Err(Verr.V_SYSID);
        if(checkKrc && !vega.ChkKrcId(Id))
            Verr.Err(Verr.V_KRCID);
        // Both key derivations are tried, MD4 first, because the file may have been written under
        // either; V_PSW is raised only when both fail.
        if(decryptSK(bufferSK, GetCrKey(Id, key, false, vega), vega) && decryptSK(bufferSK, GetCrKey(Id, key, true, vega), vega))
            Verr.Err(Verr.V_PSW);
        // Reloads so the decrypted key records replace the still-encrypted values loaded by
        // ReadSK.
        Load(bufferSK, 0);
        vega.V_Update = false;
    }

    public void ReadSK(String key, Vega vega)
        throws Verr
    {
        ReadSKX(key, vega, true);
    }

    protected void WriteSK(String key, Vega vega)
        throws Verr
    {
        byte bufferSK[] = new byte[Size()];
        Save(bufferSK, 0);
        // hCrypt is taken over the plaintext section and stored at byte 328, inside the region
        // encrypted next, overwriting the stale value Save wrote.
        HashMD4.GetMD4(hCrypt, bufferSK, Const.SiOff, Const.SiLen, 0);
        TConv.I2B(bufferSK, Size() - 32, hCrypt, 4);
        // Encrypts the 184 bytes from offset SiOff in 8-byte blocks, 23 blocks in all.
        Gst cipher = new Gst(GetCrKey(Id, key, vega.V_InitD.Cmp(new VtDt(DcrSKDateX)) >= 0, vega), vega.MT);
        int size = 184;
        int i = Const.SiOff;
        while (size > 0) {
            cipher.GstA(bufferSK, i);
            size -= 8;
            i += 8;
        }
        // The outer digest covers the encrypted bytes, matching ReadSK, which checks it after
        // Xcrypt but before decryption.
        HashMD4.GetMD4(hSys, bufferSK, 0, Size() - 16, 0);
        TConv.I2B(bufferSK, Size() - 16, hSys, 4);
        Vega.Xcrypt(bufferSK, 0, Size());
        vega.AccSK.WriteSKF(bufferSK);
    }

    public int ErrC()
    {
        return Verr.V_SK;
    }

    /**
     * Layout: 160 bytes of plain fields, then SK[0], SK[1] and ReqKey at 44 bytes each, then
     * SkaKeyEx, Reserv and SkaKey, with hCrypt at 328 and hSys at 344.
     */
    public void Save(byte B[], int pos)
    {
        TConv.I2B(B, pos, SysId);
        pos += 4;
        AdmDb.Save(B, pos);
        pos += 2;
        AdmDe.Save(B, pos);
        pos += 2;
        TConv.I2B(B, pos, AdmCN);
        pos += 4;
        TConv.I2B(B, pos, AdmRootCN);
        pos += 4;
        TConv.I2B(B, pos, AdmY, 16);
        pos += 64;
        TConv.I2B(B, pos, AdmRootY, 16);
        pos += 64;
        TConv.B2B(B, pos, Id, 0, 8);
        pos += 8;
        TConv.B2B(B, pos, KrcId, 0, 2);
        pos += 2;
        TConv.B2B(B, pos, GrpId, 0, 4);
        pos += 4;
        TConv.S2B(B, pos, (short) NCurSK);
        pos += 2;
        SK[0].Save(B, pos);
        pos += SK[0].Size();
        SK[1].Save(B, pos);
        pos += SK[1].Size();
        ReqKey.Save(B, pos);
        pos += ReqKey.Size();
        TConv.S2B(B, pos, (short) SkaKeyEx);
        pos += 2;
        TConv.S2B(B, pos, (short) Reserv);
        pos += 2;
        TConv.I2B(B, pos, SkaKey, 8);
        pos += 32;
        TConv.I2B(B, pos, hCrypt, 4);
        pos += 16;
        TConv.I2B(B, pos, hSys, 4);
    }

    public void Load(byte B[], int pos)
    {
        SysId = TConv.B2I(B, pos);
        pos += 4;
        AdmDb.Load(B, pos);
        pos += 2;
        AdmDe.Load(B, pos);
        pos += 2;
        AdmCN = TConv.B2I(B, pos);
        pos += 4;
        AdmRootCN = TConv.B2I(B, pos);
        pos += 4;
        TConv.B2I(AdmY, 16, B, pos);
        pos += 64;
        TConv.B2I(AdmRootY, 16, B, pos);
        pos += 64;
        TConv.B2B(Id, 0, B, pos, 8);
        pos += 8;
        TConv.B2B(KrcId, 0, B, pos, 2);
        pos += 2;
        TConv.B2B(GrpId, 0, B, pos, 4);
        pos += 4;
        NCurSK = TConv.B2S(B, pos);
        pos += 2;
        SK[0].Load(B, pos);
        pos += SK[0].Size();
        SK[1].Load(B, pos);
        pos += SK[1].Size();
        ReqKey.Load(B, pos);
        pos += ReqKey.Size();
        SkaKeyEx = TConv.B2S(B, pos);
        pos += 2;
        Reserv = TConv.B2S(B, pos);
        pos += 2;
        TConv.B2I(SkaKey, 8, B, pos);
        pos += 32;
        TConv.B2I(hCrypt, 4, B, pos);
        pos += 16;
        TConv.B2I(hSys, 4, B, pos);
    }

    public int Size()
    {
        return 360;
    }
}
