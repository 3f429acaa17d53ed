/*
 * Wraps a Request object. The Crt queries and ArcReq0 pass their arguments to a Request method
 * and, through ReqX, load the returned bytes into the given structure. ArcReq1 and PrtReq0 hand
 * their object straight to Request.
 */
package my.Vega;

import my.Request.Request;

public class DbReq {

    protected Request R;

    protected DbReq(Vega vega) {
        R = new Request(vega);
    }

    private boolean ReqX(Struct X, byte B[]) throws Verr {
        // A null buffer means nothing was found, so the method returns false and leaves X
        // unchanged; otherwise X is loaded from offset 0.
        if (B == null) return false;
        X.Load(B, 0);
        return true;
    }

    protected boolean CrtReq0(Crt C, int CN) throws Verr {
        return ReqX(C, R.R_Crt0(CN));
    }

    protected boolean CrtReq1(Crt C, byte Id[], VtDt VT, int CN, Vega vega) throws Verr {
        return ReqX(C, R.R_Crt1(Id, CN, VT));
    }

    protected boolean CrtReq2(Crt C, VtDt VT) throws Verr {
        return ReqX(C, R.R_Crt2(VT));
    }

    protected boolean CrtReq3(Crt C, byte Id[], int CN, int Kind) throws Verr {
        return ReqX(C, R.R_Crt3(Id, CN, Kind));
    }

    protected boolean CrtReq4(Crt C, byte Id[], int CN, int Kind) throws Verr {
        return ReqX(C, R.R_Crt4(Id, CN, Kind));
    }

    protected boolean ArcReq0(Ska E, int CN) throws Verr {
        return ReqX(E, R.R_Arc0(CN));
    }

    protected void ArcReq1(Ska E) throws Verr {
        R.R_Arc1(E);
    }

    protected void PrtReq0(Prot P) throws Verr {
        R.R_Prt0(P);
    }
}
