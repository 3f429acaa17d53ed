/*
 * Walks certificate records from the database one call at a time. The walk can be limited to one
 * card Id and can require a record valid at vega.V_InitD for vega.V_AdmCN. CrtFF sets the search
 * state and fetches the first match. Each later CrtFN continues from the Id, number and kind left
 * by the previous result and copies the found record into the public fields.
 */
package my.Vega;

public class CrtInfo {

    public int CA;
    public int CN;
    public int KN;

    private Vega vega;
    private int searchNumber;
    private boolean searchCurrent;
    private boolean searchById;
    private int searchKind;

    public VtDt Db = new VtDt();
    public VtDt De = new VtDt();
    public VtDt Di = new VtDt();
    public VtDt Df = new VtDt();
    public byte Id[] = new byte[8];
    public byte Nm[] = new byte[40];

    public CrtInfo(Vega vega) {
        this.vega = vega;
    }

    private void copyFrom(Crt Crt) {
        TConv.B2B(Id, 0, Crt.Id, 0, 8);
        TConv.B2B(Nm, 0, Crt.Nm, 0, 0x28);
        CN = Crt.CN;
        KN = Crt.KN;
        CA = Crt.SB.CN;
        Db.D = Crt.Db.D;
        De.D = Crt.De.D;
        Di.D = Crt.Di.D;
        Df.D = Crt.Df.D;
    }

    public boolean CrtFF(boolean Current, byte Card[]) throws Verr {
        if (Card != null) {
            TConv.B2B(Id, 0, Card, 0, 8);
            searchById = true;
        } else {
            for (int j=0; j<8; j++) Id[j] = 0;
            searchById = false;
        }
        // Both start at -1; later calls replace them with values taken from the last record found.
        searchKind = searchNumber = -1;
        searchCurrent = Current;
        return CrtFN();
    }

    public boolean CrtFN() throws Verr {
        Crt Cert = new Crt();
        if (searchCurrent && vega.V_AdmCN == 0) Verr.Err(0x60CC);
        while (true) {
            if (!vega.DB.CrtReq4(Cert, Id, searchNumber, searchKind))
                return false;
            if (searchById && Vega.CmpId(Id, Cert.Id))
                return false;
            TConv.B2B(Id, 0, Cert.Id, 0, 8);
            if (!searchCurrent) {
                searchNumber = Cert.SB.CN;
                searchKind   = Cert.KN;
                copyFrom(Cert);
                return true;
            }
            searchKind = searchNumber = 0;
            // If no current record exists for this Id, a general search moves on to the next
            // record, while a by-Id search ends.
            if (!vega.DB.CrtReq1(Cert, Id, vega.V_InitD, vega.V_AdmCN, vega))
                if (!searchById) continue;
                else return false;
            copyFrom(Cert);
            return true;
        }
    }
}
