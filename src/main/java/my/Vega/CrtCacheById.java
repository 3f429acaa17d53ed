/*
 * Keeps a fixed array of Crt slots keyed by 8-byte card Id, each slot stamped with a usage value
 * from the shared reqCount counter. Get returns a hit directly; otherwise it loads the record into
 * the slot Find picked, using CrtReq1, and validates it with Check. Add inserts a given Crt the
 * same way.
 */
package my.Vega;

public class CrtCacheById {

    private Vega vega;
    private int reqCount;
    private int usage[];
    private Crt certs[];

    protected CrtCacheById(Vega vega) {
        this.vega = vega;
        reqCount = 0;
        usage  = new int[Const.CrtCacheByIdSize];
        certs = new Crt[Const.CrtCacheByIdSize];
        for (int i=0; i<Const.CrtCacheByIdSize; i++) {
            certs[i] = new Crt();
            usage[i] = 0;
            certs[i].Id[0] = 0;
        }
    }

    // hit: returns -(index+1); miss: returns the least recently used slot
    private int Find(byte CardID[]) {
        if (reqCount+1 < 0) {
            for (int i=0; i<Const.CrtCacheByIdSize; i++) usage[i] = 0;
        }
        int u=1, p=0;
        for (int i=0; i<Const.CrtCacheByIdSize; i++) {
            if (usage[i] < u) { u = usage[i]; p = i; }
            // A false result from CmpId counts as a match.
            if (!Vega.CmpId(certs[i].Id, CardID))  {
                usage[i] = ++reqCount;
                return -i-1;
            }
        }
        return p;
    }

    private void Check(int p) throws Verr {
        try {
            certs[p].ChkX(vega);
        } catch (Verr E) {
            usage[p] = 0;
            // Zeroing usage and Id[0] makes the slot the next miss target and stops it matching
            // card ids that do not start with 0.
            certs[p].Id[0] = 0;
            throw E;
        }
        usage[p] = ++reqCount;
    }

    protected Crt Get(byte CardId[]) throws Verr {
        int p = Find(CardId);
        if (p < 0) return certs[-p-1];
        if (!vega.DB.CrtReq1(certs[p], CardId, vega.V_InitD, vega.V_AdmCN, vega))
            return  null;
        Check(p);
        return certs[p];
    }

    protected void Add(Crt Cert) throws Verr {
        int p = Find(Cert.Id);
        if (p < 0) return;
        certs[p].Copy(Cert);
        Check(p);
    }
}
