/*
 * Reports validity dates, key number and identifier of secret keys, either read from the key file
 * with a password or taken from the keys already held in vega.SecKey. CpySK maps one file record
 * onto an SKInfo, and SKFF/SKFN walk the in-memory slots with a cursor kept in index.
 */
package my.Vega;

public class SKInfo
{
    public VtDt Db;
    public VtDt De;
    public int CN;
    public byte Id[];
    
    private int index;
    private Vega vega;
    
    public SKInfo(Vega vega)
    {
        Allc();
        this.vega = vega;
    }

    public SKInfo(String password, Vega vega)
        throws Verr
    {
        SKfile skfile;
        Allc();
        this.vega = vega;
        skfile = new SKfile(password, vega);
        // Picks the record with the later end date; on a tie record 1 wins.
        int i = skfile.SK[0].De.Cmp(skfile.SK[1].De) > 0 ? 0 : 1;
        CpySK(this, skfile.SK[i], skfile.Id);
    }

    static void CpySK(SKInfo skinfo, SKfk seckeyrecord, byte cardId[])
    {
        if(skinfo != null)
        {
            skinfo.Db.D = seckeyrecord.Db.D;
            skinfo.De.D = seckeyrecord.De.D;
            skinfo.CN = seckeyrecord.CN;
            // Only records with a nonzero KN get the card identifier; the others get eight bytes
            // of value 32.
            if(seckeyrecord.KN != 0)
            {
                TConv.B2B(skinfo.Id, 0, cardId, 0, 8);
                return;
            }
            for(int i = 0; i < 8; i++)
                skinfo.Id[i] = 32;

        }
    }

    public static void SecKeyInfo(String password, SKInfo secKey0, SKInfo secKey1, SKInfo admin, Vega vega)
        throws Verr
    {
        vega.ChkDate();
        SKfile skfile = new SKfile(password, vega);
        CpySK(secKey0, skfile.SK[0], skfile.Id);
        CpySK(secKey1, skfile.SK[1], skfile.Id);
        if(admin != null)
        {
            admin.Db.D = skfile.AdmDb.D;
            admin.De.D = skfile.AdmDe.D;
            admin.CN = skfile.AdmCN;
            // The administrator identifier is the two KrcId bytes from the config, padded with
            // value 32.
            TConv.B2B(admin.Id, 0, vega.CFG.KrcId, 0, 2);
            for(int i = 2; i < 8; i++)
                admin.Id[i] = 32;

        }
    }

    private void Allc()
    {
        Db = new VtDt();
        De = new VtDt();
        Id = new byte[8];
    }

    public boolean SKFF()
    {
        index = 0;
        return SKFN();
    }

    public boolean SKFN()
    {
        // Skips slots whose start date is 0. Call SKFF first to reset the cursor, then SKFN until
        // it returns false; e.g. with only slot 1 filled, SKFF yields slot 1 and the next SKFN
        // returns false.
        for(; index < Const.MaxSecKey && vega.SecKey[index].Db.D == 0; index++);
        if(index >= Const.MaxSecKey)
            return false;
        Db.D = vega.SecKey[index].Db.D;
        De.D = vega.SecKey[index].De.D;
        CN = vega.SecKey[index].CN;
        TConv.B2B(Id, 0, vega.SecKey[index].Id, 0, 8);
        index++;
        return true;
    }
}
