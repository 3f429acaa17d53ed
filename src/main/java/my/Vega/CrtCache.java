package my.Vega;

public class CrtCache {

    private Vega vega;
    private int reqCount;
    private int usage[];
    private Crt[] certs;

    protected CrtCache(Vega vega) {
        this.vega = vega;
        reqCount = 0;
        usage = new int[Const.CrtCacheSize];
        certs = new Crt[Const.CrtCacheSize];
        for (int i=0; i<Const.CrtCacheSize; i++) {
            certs[i] = new Crt();
            usage[i] = 0;
        }
    }

    // hit: returns -(index+1); miss: returns the least recently used slot
    private int Find(int CRefN) {
        // Once reqCount reaches Integer.MAX_VALUE, every usage stamp is cleared to zero.
        if (reqCount+1 < 0) {
            for (int i=0; i<Const.CrtCacheSize; i++) usage[i] = 0;
        }
        // Because u starts at 1, a miss picks the first slot with usage 0. If every slot is in
        // use, p stays 0.
        int u = 1, p = 0;
        for (int i=0; i<Const.CrtCacheSize; i++) {
            if (usage[i] < u) { u = usage[i]; p = i; }
            if (certs[i].CN == CRefN) {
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
            // A slot that fails its check drops to usage 0 and loses its CN before the error
            // propagates, so the next miss picks it and Find no longer hits it.
            usage[p] = 0;
            certs[p].Id[0] = 0;
            certs[p].CN = 0;
            throw E;
        }
        usage[p] = ++reqCount;
    }

    protected Crt Get(int CRefN) throws Verr {
        int p = Find(CRefN);
        if (p < 0) return certs[-p-1];
        certs[p].ReqC(CRefN, vega);
        Check(p);
        return certs[p];
    }

    protected void Add(Crt Cert) throws Verr {
        int p = Find(Cert.CN);
        // If a certificate with this CN is already cached, the cached copy is kept, not replaced.
        if (p < 0) return;
        certs[p].Copy(Cert);
        Check(p);
    }
}
