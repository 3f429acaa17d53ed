/*
 * Signs and checks data with a hash of the content and a Sign block. That block ends with S1 (32
 * bytes at size-66), S2 (32 bytes at size-34) and a 2-byte MD4 checksum at size-2. The static
 * EnsignS, CheckSY and CheckS work on a whole Struct whose saved layout ends with the Sign block.
 * The instance methods stream data through Start, then Step, then EnsignGet or CheckGet, all
 * sharing hashState. Each Get works on a copy of hashState, so the same Start/Step sequence can
 * serve more than one Get.
 */
package my.Vega;

public class Vsign
{
    private Vega     vega;
    private HashGst  hashState;
    
    public Vsign(Vega v)
    {
        vega = v;
        hashState = new HashGst();
    }
    
    public static void EnsignS( Struct D, byte[] CN, Vega v ) throws Verr
    {
        SKmem MySK = v.SKfind(CN);
        Sign  sn   = new Sign(MySK, v);
        int[] hash = new int[8];
        int ds = D.Size();
        // The Sign block occupies the last sn.Size() bytes of D's layout, so D.Size() must be at
        // least that large.
        int sofs = ds - sn.Size();
        byte[] BUF = new byte[ds];
        D.Save(BUF, 0);
        sn.Save(BUF, sofs);
        // The hash covers bytes 0 to ds-66, which is the data plus the Sign header. S1, S2 and the
        // checksum are excluded because they are filled in afterwards.
        new HashGst(hash, v.CFG.HashGstInit, BUF, 0, ds-66, v.MTH);
        v.EW.Sign(sn.S1, sn.S2, hash, MySK.x);
        TConv.I2B(BUF, ds-66, sn.S1, 8);
        TConv.I2B(BUF, ds-34, sn.S2, 8);
        // The checksum is MD4 over the Sign block minus its last 2 bytes, and the low 16 bits of
        // hash[0] are stored at ds-2.
        HashMD4.GetMD4(hash,  BUF, sofs, sn.Size()-2, 0);
        TConv.S2B(BUF, ds-2, (short)hash[0]);
        // Reloading from BUF lets D itself pick up S1, S2 and the checksum.
        D.Load(BUF, 0);
    }
    
    public static void CheckSY(Struct D, int[] Y, Vega v) throws Verr
    {
        Sign       sn   = new Sign();
        int[]      hash = new int[8];
        
        int ds = D.Size();
        int sofs = ds - sn.Size();
        
        byte[] BUF = new byte[ds];
        D.Save(BUF, 0);
        sn.Load(BUF, sofs);
        
        HashMD4.GetMD4(hash,  BUF, sofs, sn.Size()-2, 0);
        // A wrong system id or checksum is caught before the signature check. Either failure
        // raises VF_INTEGRITY ORed with D.ErrC().
        if( (sn.SysId != v.CFG.SysId) || 
            ((short)hash[0] != TConv.B2S(BUF, ds-2)) ) {
            Verr.Err(Verr.VF_INTEGRITY | D.ErrC());
        }
        
        new HashGst(hash, v.CFG.HashGstInit, BUF, 0, ds-66, v.MTH);
        
        if (v.EW.Check(sn.S1, sn.S2, hash, Y) != 0) {
            Verr.Err(Verr.VF_INTEGRITY | D.ErrC());
        }
        return;
    }
    
    public static void CheckS( Struct D, Vega v ) throws Verr
    {
        Sign sn = new Sign();
        byte[] BUF = new byte[D.Size()];
        D.Save(BUF, 0);
        // The Sign block is read here only to get CN. CheckSY then saves D again and checks it
        // against that certificate's y.
        sn.Load(BUF, D.Size()-sn.Size());
        Crt crt = v.CCache.Get(sn.CN);
        CheckSY(D, crt.y, v);
    }
    
    public void Start() throws Verr
    {
        vega.ChkDate();
        // Resets hashState, after which Step may be called any number of times over consecutive
        // chunks.
        hashState.Init(vega.CFG.HashGstInit, vega.MTH);
    }
    
    public void Step(final byte[] BUF, final int offs, final int len)
    {
        hashState.Step(BUF, offs, len);
    }
    
    public Sign EnsignGet( final byte[] Id, byte[] CN) throws Verr
    {
        Prot pt;
        vega.ChkDate();
        pt = new Prot(Prot.PR_ENSIGN, vega);
        try {
            SKmem MySK = vega.SKfind(CN);
            Sign  sign = new Sign(MySK, vega);
            pt.Set(sign.CN, sign.UId, sign.Dt, CN, Id);
            // With a null Id, sign.Id keeps the value set by Sign's constructor.
            if( Id != null ) {
                TConv.B2B(sign.Id, 0, Id, 0, 8);
            }
            HashGst gst = new HashGst();
            // Hashing a copy leaves hashState unchanged after this call.
            gst.Copy(hashState);
            byte[] BUF = new byte[sign.Size()];
            int[] hash = new int[8];
            sign.Save(BUF, 0);
            gst.Step(BUF, 0, sign.Size()-66);
            gst.Get(hash);
            vega.EW.Sign(sign.S1, sign.S2, hash, MySK.x);
            TConv.I2B(BUF, sign.Size()-66, sign.S1, 8);
            TConv.I2B(BUF, sign.Size()-34, sign.S2, 8);
            HashMD4.GetMD4(hash, BUF, 0, sign.Size()-2, 0);
            // hSign keeps the 16-bit checksum, which CheckGet and CheckDat compare against a fresh
            // MD4 of the block.
            sign.hSign = hash[0] & 0xFFFF;
            return sign;
        }
        catch( Verr e ) {
            pt.Write(e.V_Err);
            throw e;
        }
    }
    
    public int CheckGet( Sign sn, byte[] Id, byte[] n_Key, byte[] n_Name ) throws Verr
    {
        int r = 0;
        vega.ChkDate();
        int[]  hash  = new int[8]; 
        byte[] BUF = new byte[ sn.Size() ];
        Prot pt = new Prot(Prot.PR_CHECK, vega);
        sn.Save(BUF,0);
        HashMD4.GetMD4(hash,  BUF, 0, sn.Size()-2, 0);
        // A checksum mismatch is written and thrown outside the try block, so it is recorded only
        // once.
        if( ((sn.hSign ^ hash[0]) & 0xFFFF) != 0 ) {
            pt.Write(Verr.V_SIGN_CSUM);
            Verr.Err(Verr.V_SIGN_CSUM);
        }
        try {
            if( sn.SysId != vega.CFG.SysId )
                Verr.Err(Verr.V_SYSID);
            pt.Set(0, sn.UId, sn.Dt, null, sn.Id);
            pt.CN = sn.CN;
            Crt Cc = vega.CCache.Get(pt.CN);
            TConv.B2B(pt.Id, 0, Cc.Id, 0, 8);
            HashGst gst = new HashGst();
            gst.Copy(hashState);
            gst.Step(BUF, 0, sn.Size() - 66);
            gst.Get(hash);
            if( vega.EW.Check(sn.S1, sn.S2, hash, Cc.y) != 0 ) {
                Verr.Err(Verr.V_SIGN);
            }
            if( n_Key != null )
                TConv.B2B(n_Key, 0, Cc.Id, 0, 8);
            if( n_Name != null )
                TConv.B2B(n_Name, 0, Cc.Nm, 0, 40);
            // Result bits: VFC_IDR when Vega.CmpId(Id, sn.Id) is true, VFC_DATE when the sign date
            // is after V_InitD, VFC_OLD when sn.St is before V_InitD, and VFC_CDI when the sign
            // date is not before the certificate's Di. Several bits can be set, and 0 means none
            // apply.
            if( (Id != null) && Vega.CmpId(Id, sn.Id) )
                r |= Verr.VFC_IDR;
            if( sn.Dt.Cmp(vega.V_InitD) > 0 )
                r |= Verr.VFC_DATE;
            if( sn.St.Cmp(vega.V_InitD) < 0 )
                r |= Verr.VFC_OLD;
            if( sn.Dt.Cmp(Cc.Di) >= 0 )
                r |= Verr.VFC_CDI;
            return r;
        }
        catch( Verr e ) {
            pt.Write(e.V_Err);
            throw e;
        }
    }
    
    public Sign Ensign(final byte[] BUF, final int offs, final int len,
                final byte[] Id, byte[] CN) throws Verr
    {
        Start();
        Step(BUF, offs, len);
        return EnsignGet(Id, CN);
    }
    
    public int Check(Sign sn, final byte[] BUF, final int offs, final int len,
                byte[] Id, byte[] n_Key, byte[] n_Name) throws Verr
    {
        Start();
        Step(BUF, offs, len);
        return CheckGet(sn, Id, n_Key, n_Name);
    }
    
    public int  Check(Sign sn,  final byte[] BUF, final int offs, final int len) throws Verr
    {
        return Check(sn, BUF, offs, len, null, null, null);
    }
    
    public String CheckDat( Sign sn ) throws Verr
    {
        // The MD4 digest is four ints, and only the low 16 bits of hash[0] are compared with
        // hSign.
        int[]   hash = new int[4];
        byte[] BUF = new byte[sn.Size()];
        sn.Save(BUF, 0);
        HashMD4.GetMD4(hash,  BUF, 0, sn.Size()-2, 0);
        if( ((sn.hSign ^ hash[0]) & 0xFFFF) != 0 )
            Verr.Err(Verr.V_SIGN_CSUM);
        Crt Cc = vega.CCache.Get(sn.CN);
        // Builds "DD/MM/YYYY:CN:UId:name:certId:signId:" with CN and UId in hex, the 40-byte name
        // and the 8-byte ids converted by B2Strsp.
        return TConv.I2dec(sn.Dt.GetD(), 2)  + "/" +
               TConv.I2dec(sn.Dt.GetM(), 2)  + "/" +
               TConv.I2dec(sn.Dt.GetY(), 4)  + ":" +
               TConv.I2hex(sn.CN)            + ":" +
               TConv.I2hex(sn.UId)           + ":" +
               TConv.B2Strsp(Cc.Nm, 0, 40)   + ":" +
               TConv.B2Strsp(Cc.Id, 0, 8)    + ":" +
               TConv.B2Strsp(sn.Id, 0, 8)    + ":"; 
    }
}
