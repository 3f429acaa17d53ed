/*
 * Reads the encrypted 384-byte configuration record and exposes its fields. ReadCFG derives a key
 * with MD4 from Const.CFGKey and builds a Gst cipher with Const.CFGMT. It decrypts a copy of the
 * record in 8-byte blocks, loads the fields, and compares an MD4 of the first 368 bytes with the
 * trailing 16-byte Hash. Save and Load share one field layout. Load must be given the decrypted
 * bytes.
 */
package my.Vega;

public class CFGfile implements Struct {
    protected int P[] = new int[16], A[] = new int[16],
            Q[] = new int[8], SysId, ArchStoreDay, SignVerifyDay,
            Hash[] = new int[4], ProtFlg, DaysToGen;
    protected int HashGstInit[] = new int[8];
    protected byte MixTable[] = new byte[64], MixTableH[] = new byte[64],
            KrcId[] = new byte[2], GrpId[] = new byte[4],
            cOwnNm[] = new byte[8], sOwnNm[] = new byte[8],
            aOwnNm[] = new byte[8];
    protected VtDt Dt = new VtDt();

    public CFGfile() {
    }

    protected void ReadCFG(byte buf[]) throws Verr {
        int hash[] = new int[8];
        HashMD4.GetMD4(hash, Const.CFGKey, 0, Const.CFGKey.length, 1);
        Gst c = new Gst(hash, new MixTab(Const.CFGMT));
        // The record is decrypted in a copy, so the caller's buf is left unchanged; buf must hold
        // at least 384 bytes.
        byte b[] = new byte[Size()];
        TConv.B2B(b, 0, buf, 0, Size());
        // 384 is a multiple of 8, so the loop covers exactly 48 blocks.
        for (int i = 0; i < Size(); i += 8)
            c.GstAD(b, i);

        // The hash covers everything except the last 16 bytes, which are where Hash itself is
        // stored (offset 368).
        HashMD4.GetMD4(hash, b, 0, Size() - 16, 0);
        Load(b, 0);
        // Verr.Err(20683) is called when Vega.CmpHash returns true for the computed and stored
        // values.
        if (Vega.CmpHash(hash, Hash))
            Verr.Err(20683);
    }

    @Override
    public int Size() {
        return 384;
    }

    @Override
    public void Save(byte buf[], int ofs) {
        TConv.I2B(buf, ofs, P, 16);
        ofs += 64;
        TConv.I2B(buf, ofs, A, 16);
        ofs += 64;
        TConv.I2B(buf, ofs, Q, 8);
        ofs += 32;
        TConv.B2B(buf, ofs, MixTable, 0, 64);
        ofs += 64;
        TConv.B2B(buf, ofs, MixTableH, 0, 64);
        ofs += 64;
        TConv.I2B(buf, ofs, HashGstInit, 8);
        ofs += 32;
        TConv.I2B(buf, ofs, SysId);
        ofs += 4;
        TConv.B2B(buf, ofs, KrcId, 0, 2);
        ofs += 2;
        TConv.B2B(buf, ofs, GrpId, 0, 4);
        ofs += 4;
        TConv.B2B(buf, ofs, cOwnNm, 0, 8);
        ofs += 8;
        TConv.B2B(buf, ofs, sOwnNm, 0, 8);
        ofs += 8;
        TConv.B2B(buf, ofs, aOwnNm, 0, 8);
        ofs += 8;
        TConv.S2B(buf, ofs, (short) SignVerifyDay);
        ofs += 2;
        TConv.S2B(buf, ofs, (short) ArchStoreDay);
        ofs += 2;
        TConv.S2B(buf, ofs, (short) DaysToGen);
        ofs += 2;
        Dt.Save(buf, ofs);
        ofs += 2;
        TConv.I2B(buf, ofs, ProtFlg);
        // The 2-byte zero word at offset 366 pads the layout so that Hash starts at 368. Load
        // skips it by advancing ofs by 6 after ProtFlg.
        ofs += 4;
        TConv.S2B(buf, ofs, (short) 0);
        ofs += 2;
        TConv.I2B(buf, ofs, Hash, 4);
    }

    @Override
    public void Load(byte buf[], int ofs) {
        TConv.B2I(P, 16, buf, ofs);
        ofs += 64;
        TConv.B2I(A, 16, buf, ofs);
        ofs += 64;
        TConv.B2I(Q, 8, buf, ofs);
        ofs += 32;
        TConv.B2B(MixTable, 0, buf, ofs, 64);
        ofs += 64;
        TConv.B2B(MixTableH, 0, buf, ofs, 64);
        ofs += 64;
        TConv.B2I(HashGstInit, 8, buf, ofs);
        ofs += 32;
        SysId = TConv.B2I(buf, ofs);
        ofs += 4;
        TConv.B2B(KrcId, 0, buf, ofs, 2);
        ofs += 2;
        TConv.B2B(GrpId, 0, buf, ofs, 4);
        ofs += 4;
        TConv.B2B(cOwnNm, 0, buf, ofs, 8);
        ofs += 8;
        TConv.B2B(sOwnNm, 0, buf, ofs, 8);
        ofs += 8;
        TConv.B2B(aOwnNm, 0, buf, ofs, 8);
        ofs += 8;
        // The short values are sign-extended into the int fields.
        SignVerifyDay = TConv.B2S(buf, ofs);
        ofs += 2;
        ArchStoreDay = TConv.B2S(buf, ofs);
        ofs += 2;
        DaysToGen = TConv.B2S(buf, ofs);
        ofs += 2;
        Dt.Load(buf, ofs);
        ofs += 2;
        ProtFlg = TConv.B2I(buf, ofs);
        ofs += 6;
        TConv.B2I(Hash, 4, buf, ofs);
    }

    @Override
    public int ErrC() {
        return Verr.V_CFG;
    }
}
