/*
 * Holds one certificate record: ints CN and KN, an 8-byte Id, a 40-byte Nm, 16 ints in y, four
 * VtDt values and a Sign. Save and Load write and read it at a byte offset in one fixed order.
 * Copy fills it from another Crt, and ReqC loads it from the database by number before ChkX or Chk
 * checks it.
 */
package my.Vega;

public class Crt implements Struct {
    
    protected int CN;
    protected VtDt Db;
    protected VtDt De;
    protected VtDt Df;
    protected VtDt Di;
    protected byte[] Id;
    protected int KN;
    protected byte[] Nm;
    protected Sign SB;
    protected int y[];

    public Crt() { Allc(); }

    public Crt(Crt Crt) { 
        Allc();
        Copy(Crt);
    }

    /**
     * Copy and Load write into these arrays in place, so every Crt must be allocated here first,
     * which is why both constructors call Allc before anything else.
     */
    private void Allc() { 
        Db = new VtDt();
        De = new VtDt();
        Di = new VtDt();
        Df = new VtDt();
        y  = new int[0x10];
        SB = new Sign();
        Id = new byte[8];
        Nm = new byte[40];
        KN = CN = 0;
    }

    protected void Chk(int UserKey[], Vega vega) throws Verr {
        Vsign.CheckSY(this, UserKey, vega);
    }

    protected void ChkX(Vega vega) throws Verr {
        vega.CA.CheckCrt(this);
    }

    protected void ReqC(int CNum, Vega vega) throws Verr {
        if (!vega.DB.CrtReq0(this, CNum))
            Verr.Err(Verr.V_NOT_CRT);
    }

    protected void Copy(Crt Crt) {
        Db.D = Crt.Db.D;
        De.D = Crt.De.D;
        Di.D = Crt.Di.D;
        Df.D = Crt.Df.D;
        CN = Crt.CN;
        KN = Crt.KN;
        TConv.I2I(y, Crt.y, 0x10);
        TConv.B2B(Id, 0, Crt.Id, 0, 8);
        TConv.B2B(Nm, 0, Crt.Nm, 0, 40);
        SB.Copy(Crt.SB);
    }

    /**
     * Layout from beg: CN at +0, KN at +4, Id at +8, Nm at +16, y at +56 (16 ints as 64 bytes),
     * Db, De, Di and Df at +120, +122, +124 and +126, then SB at +128. Load reads in the same
     * order, and Size reports 0xda, which is 218 bytes.
     */
    public void Save(byte B[], int beg) {
        TConv.I2B(B, beg, CN);   beg+=4;
        TConv.I2B(B, beg, KN);   beg+=4;
        TConv.B2B(B, beg, Id, 0, 8);     beg +=8;
        TConv.B2B(B, beg, Nm, 0, 0x28);  beg +=0x28;
        TConv.I2B(B, beg, y, 0x10);      beg += 0x40;
        Db.Save(B, beg);   beg +=2;
        De.Save(B, beg);   beg +=2;
        Di.Save(B, beg);   beg +=2;
        Df.Save(B, beg);   beg +=2;
        SB.Save(B, beg);
    }
    
    public void Load(byte B[], int beg) {
        CN = TConv.B2I(B, beg);          beg += 4;
        KN = TConv.B2I(B, beg);          beg += 4;
        TConv.B2B(Id, 0, B, beg, 8);     beg += 8;
        TConv.B2B(Nm, 0, B, beg, 0x28);  beg += 0x28;
        TConv.B2I(y, 0x10, B, beg);      beg += 0x40;
        Db.Load(B, beg);                 beg +=2;
        De.Load(B, beg);                 beg +=2;
        Di.Load(B, beg);                 beg +=2;
        Df.Load(B, beg);                 beg +=2;
        SB.Load(B, beg);
    }
    
    public int ErrC() { return Verr.V_CRT; }
    
    public int Size() { return 0xda; }
}
