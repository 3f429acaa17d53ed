/*
 * Builds binary request frames for a remote server, sends them through the `Vega` object's
 * `SR.Transfer`, checks and decodes the replies, and turns them into accounts, documents, mail,
 * currency rates, certificates, templates and version records. There are two send paths. `GetAns`
 * writes a 28-byte header (hash, user id, request code) in front of a payload that callers encrypt
 * with `Vega.Xcrypt`. `GetAnsX` wraps the payload with a per-user `TKcache` session, retries once
 * on error 275, and decompresses some replies. Both end in `Trans`, which checks the reply's
 * trailing hash and status word. Some methods also write shared state: `VtTm.Corr`, static fields
 * of `UserInfo`, and `Resources.UI.TL`.
 */
package my.Request;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import my.IxveRa.AnsObject;
import my.IxveRa.MakeReq;
import my.Vega.AccExt;
import my.Vega.AccInfo;
import my.Vega.Crt;
import my.Vega.DocumentV;
import my.Vega.DopDoc;
import my.Vega.Gst;
import my.Vega.HashMD4;
import my.Vega.MailFile;
import my.Vega.MailInfo;
import my.Vega.Prot;
import my.Vega.Ska;
import my.Vega.TConv;
import my.Vega.TKcache;
import my.Vega.UserInfo;
import my.Vega.ValCurs;
import my.Vega.ValName;
import my.Vega.VcnInfo;
import my.Vega.Vega;
import my.Vega.Verr;
import my.Vega.Vsign;
import my.Vega.VtDt;
import my.Vega.VtTm;
import my.Vega._VDate;
import my.pack34.Resources;
import my.pack34.UT;
import my.lantefen.CategoryItem;
import my.lantefen.IItem;
import my.lantefen.RegularPaymentDate;
import my.lantefen.TemplateItem;
import my.lantefen.TemplatesList;

import ua.jalnedex.nokk.cb.data.ApplicationVersion;

public class Request {
    /**
     * `ChkErr` compares `Db_Err` with this value, so a database error with this code and no
     * `V_Err` is turned into a null result by its callers instead of an exception.
     */
    static final int DbFndErr = 6;
    /**
     * User id sent by requests that need no logged-in user: time sync, certificates, archive,
     * protocol, first registration and new key.
     */
    static final byte[] NOId = {32, 32, 32, 32, 32, 32, 32, 32};
    // prefix for the response hash check
    static final byte[] VVSh = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * When nonzero, the eight-argument `GetAnsX` skips all `TKcache` encryption and decryption and
     * sends the frame as built.
     */
    public int verRND = 0;
    /**
     * Supplies the transport (`SR`), the per-user session cache (`TKfind`) and `CSid` for signing.
     */
    private Vega vega;

    public Request(Vega vega) {
        this.vega = vega;
    }

    /**
     * Rethrows every error except a pure database "not found" (`V_Err` 0 and `Db_Err` equal to
     * `DbFndErr`); callers that catch and call this then return null for that case.
     */
    public void ChkErr(Verr e) throws Verr {
        if (e.V_Err != 0 || e.Db_Err != DbFndErr) {
            throw e;
        }
    }

    /**
     * Sends one document for op 47 (put) or 48 (update). The frame is the document plus 2 spare
     * bytes, and the reply must be exactly `Size() + 2 + 36` bytes. The document is reloaded from
     * the reply, so the server's `Reserv` value decides the result: a 10-byte string read right
     * after the document is returned when `Reserv` is 0, and always for op 47.
     */
    private String OpPutDoc(int op, byte[] UserId, DocumentV doc) throws Verr {
        byte[] b = new byte[doc.Size() + 2];
        doc.Save(b, 0);
        byte[] r = GetAnsX(op, UserId, b, doc.Size() + 2 + 16 + 20);
        doc.Load(r, 0);
        if ((doc.Reserv == 0) || (op == 47)) {
            return TConv.B2Str(r, doc.Size(), 10);
        } else {
            return null;
        }
    }

    /**
     * Lays out the common 32-byte account query: account record at 0, `From` right after it, `To`
     * 2 bytes later. The account record plus two 2-byte dates must fit in 32 bytes.
     */
    private byte[] OpRAccX(int op, byte[] UserId, AccExt acc, VtDt From, VtDt To) throws Verr {
        byte[] b = new byte[32];
        acc.Save(b, 0);
        From.Save(b, acc.Size());
        To.Save(b, acc.Size() + 2);
        return GetAnsX(op, UserId, b, 0);
    }

    private DocumentV[] OpGetDoc(int op, byte[] UserId, AccExt acc, VtDt From, VtDt To) throws Verr {
        byte[] r = OpRAccX(op, UserId, acc, From, To);

        // Each document record is 1126 bytes; the 20 subtracted bytes are the reply's trailer. For
        // example, a 2272-byte reply gives (2272 - 20) / 1126 = 2 documents, and any leftover
        // bytes are ignored.
        int l = (r.length - 16 - 4) / 1126;

        if (l == 0) {
            return null;
        }

        DocumentV[] d = new DocumentV[l];
        for (int i = 0, j = 0; i < l; i++, j += 1126) {
            d[i] = new DocumentV(r, j);
        }
        return d;
    }

    private String OpGetVcn(int op, byte[] UserId, AccExt acc, _VDate dt) throws Verr {
        // An empty `VtDt` fills the unused `To` slot; the reply payload, without its 20-byte
        // trailer, is returned as one string.
        byte[] r = OpRAccX(op, UserId, acc, new VtDt(dt), new VtDt());
        return TConv.B2Str(r, r.length - 16 - 4);
    }

    private VcnInfo[] OpGetLst(int op, byte[] UserId, AccExt acc, _VDate from, _VDate to) throws Verr {
        byte[] r = OpRAccX(op, UserId, acc, new VtDt(from), to != null ? new VtDt(to) : new VtDt());

        // Records are 8 bytes, so the shift divides by 8: a 44-byte reply gives (44 - 20) >>> 3 =
        // 3 entries.
        int l = (r.length - 16 - 4) >>> 3;

        if (l == 0) {
            return null;
        }

        // A single record that starts with the `NO_DATA` marker is the server's empty answer
        // rather than a real entry.
        if (l == 1 && TConv.B2Strsp(r, 0, 7).startsWith("NO_DATA")) {
            return null; // Данные отсутствуют
        }

        VcnInfo[] vc = new VcnInfo[l];
        for (int i = 0, j = 0; i < l; i++, j += 8) {
            vc[i] = new VcnInfo(r, j);
        }

        return vc;
    }

    private byte[] OpMail(int op, byte[] UserId, MailInfo mi) throws Verr {
        // Mail operations send only the 16-byte key written by `SaveM`.
        byte[] b = new byte[16];
        mi.SaveM(b, 0);
        return GetAnsX(op, UserId, b, 0);
    }

    /**
     * Legacy registration (op 45). The reply holds a `UserInfo` starting at byte 16; the number of
     * accounts is taken from the size beyond a fixed 140 bytes, 176 bytes per account. For
     * example, 492 bytes gives 2 accounts.
     */
    public UserInfo R_Registr(byte[] UserId) throws Verr {
        byte[] r = GetAnsX(45, UserId, formDataForRegistr(), 0);
        int l = (r.length - 140) / 176;
        return new UserInfo(r, 16, l);
    }

    /**
     * Builds the 16-byte `OldUI` placeholder from four zero ints; both registration calls send it.
     */
    private byte[] formDataForRegistr() {
        byte[] b = new byte[16];
        TConv.I2B(b, 0, 0);
        TConv.I2B(b, 4, 0);
        TConv.I2B(b, 8, 0);
        TConv.I2B(b, 12, 0);
        return b;
    }

    /**
     * Full registration through op 212, using a named-field request built with `MakeReq`. Because
     * 212 is in the second decompression list of `GetAnsX`, the reply is decompressed from offset
     * 0 before `AnsObject` parses it. A short registration returns right after the account list is
     * built. Otherwise the method also reads the phone, key lifetime, VAT and category lists, and
     * account dates, and failures in those optional parts are ignored.
     */
    public UserInfo R_Reg(byte[] UserId, int cnl, String number, String verCM, String verVM, String verOS, int daysForGetData, AccExt priorAcc, int OpDelay, int daysForData, String verRND, boolean shortRegist, String mobileNumb) throws Verr {
        MakeReq mr = new MakeReq("R_Reg", 76);
        mr.AddInt("Type", 100);
        mr.AddStr("UserId", new String(UserId));
        mr.AddBool("ShortData", shortRegist);
        mr.AddBin("OldUI", formDataForRegistr());
        mr.AddStr("MAC", mobileNumb);
        mr.AddStr("verCM", verCM);
        mr.AddStr("verVM", verVM);
        mr.AddStr("verOS", verOS);
        mr.AddStr("verRND", verRND);
        mr.AddInt("shabH", OpDelay);
        mr.AddInt("daysForGetData", daysForGetData);
        mr.CloseMakeReq();
        // The named fields are placed at offset 72, which is where the `dataCrypted == false` path
        // of `GetAnsX` expects the payload.
        byte[] bt = mr.GetBufC(8, false, 72);

        byte[] r = GetAnsX(212, UserId, bt, mr.getLen(), 0, false);
        AnsObject ao = null;
        int ErrCode = 0;
        UserInfo userInfo = null;
        try {
            ao = new AnsObject(r, 0, r.length);
            ErrCode = ao.GetInt("ErrCode");
            // `Verr.Err` raises here, inside the try block. The catch below therefore checks
            // `ErrCode` first, so the server's code is raised again instead of the generic 2.
            if (ErrCode != 0) {
                Verr.Err(ErrCode);
            }
            byte[] ui = ao.GetByteA("OldUI");
            // The `OldUI` block has a 120-byte fixed part followed by 176-byte accounts; 472 bytes
            // gives 2 accounts.
            int l = (ui.length - 120) / 176;
            userInfo = new UserInfo(ui, 0, l);
            userInfo.newUserInfo = true;
            if (shortRegist) {
                return userInfo;
            }
            userInfo.phoneSP = ao.GetString("phoneSP");
        } catch (Exception e) {
            if (ErrCode > 0) {
                Verr.Err(ErrCode);
            }
            Verr.Err(2);
            return null;
        }
        try {
            userInfo.liveKeyTime = ao.GetInt("liveKeyTime");
        } catch (Exception ignored) {
        }
        // Category and VAT lists are read only when data days were requested. Category numbers and
        // names go into static fields shared by every `UserInfo`, while the VAT arrays belong to
        // this instance. The static name array is replaced only when at least one name came back,
        // so an empty answer keeps the old names.
        if (daysForGetData > 0) {
            try {
                ArrayList<String> vatArr = new ArrayList<>();
                ArrayList<String> vatModeArr = new ArrayList<>();

                ArrayList<Integer> catNumArr = new ArrayList<>();
                ArrayList<String> catNameArr = new ArrayList<>();
                AnsObject child = ao.GetFirst();
                while (child != null) {
                    if ("NDSMAS".equals(child.GetName())) {
                        vatArr.add(child.GetStringTrim("NDS"));
                        vatModeArr.add(child.GetStringTrim("NDSOP"));
                    }

                    if ("Letter".equals(child.GetName())) {
                        catNumArr.add(child.GetInteger("CatNum"));
                        catNameArr.add(child.GetString("CatName"));
                    }
                    child = ao.GetNext();
                }
                UserInfo.CategoryNum = UT.ArrayListIntegerToInt(catNumArr);
                if (!catNameArr.isEmpty()) {
                    UserInfo.CategoryNames = new String[catNameArr.size()];
                    catNameArr.toArray(UserInfo.CategoryNames);
                }
                if (!vatArr.isEmpty()) {
                    userInfo.ndsM = new String[vatArr.size()];
                    vatArr.toArray(userInfo.ndsM);
                    userInfo.ndsMOP = new String[vatModeArr.size()];
                    vatModeArr.toArray(userInfo.ndsMOP);
                }
            } catch (Exception ignored) {
            }
        }
        // Every `UserInfo` child of the reply carries an account. Where it matches an account
        // already in `userInfo.A` through `AccExt.equals`, only its `Date` is copied over;
        // unmatched entries are dropped.
        try {
            ArrayList<AccExt> accExts = new ArrayList<>();
            AnsObject child = ao.GetFirst();
            while (child != null) {
                if ("UserInfo".equals(child.GetName())) {
                    accExts.add(new AccExt(child));
                }
                child = ao.GetNext();
            }
            if (!accExts.isEmpty()) {
                for (int i = 0; i < accExts.size(); i++) {
                    for (int j = 0; j < userInfo.A.length; j++) {
                        if (AccExt.equals(userInfo.A[j].Acc, accExts.get(i))) {
                            userInfo.A[j].Acc.Date = accExts.get(i).Date;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return userInfo;
    }

    public AccInfo R_ViewAcc(byte[] UserId, AccExt acc) throws Verr {
        byte[] b = new byte[32];
        acc.Save(b, 0);
        // The reply must be exactly 196 bytes: 16 bytes of trailer and 180 bytes of account info.
        byte[] r = GetAnsX(46, UserId, b, 16 + 180);
        return new AccInfo(r, 0);
    }

    public String R_PutDoc(byte[] UserId, DocumentV doc) throws Verr {
        return OpPutDoc(47, UserId, doc);
    }

    public String R_UpdDoc(byte[] UserId, DocumentV doc) throws Verr {
        return OpPutDoc(48, UserId, doc);
    }

    /**
     * Date-range document query. Op 50 is sent as 95 once `UserInfo.Version` is at least 314, and
     * the reply is then decompressed.
     */
    public DocumentV[] R_GetDocsP(byte[] UserId, AccExt acc, _VDate From, _VDate To) throws Verr {
        return OpGetDoc(50, UserId, acc, new VtDt(From), new VtDt(To));
    }

    /**
     * Uses the two date slots to carry a document count and a mode instead of dates.
     */
    public DocumentV[] R_GetDocsN(byte[] UserId, AccExt acc, int DocCnt, int mode) throws Verr {
        return OpGetDoc(50, UserId, acc, new VtDt(DocCnt), new VtDt(mode));
    }

    /**
     * The `To` slot carries a mode, 0 here and 1 in `R_GetDocsAN`, rather than an end date.
     */
    public DocumentV[] R_GetDocsAP(byte[] UserId, AccExt acc, _VDate From) throws Verr {
        return OpGetDoc(51, UserId, acc, new VtDt(From), new VtDt(0));
    }

    public DocumentV[] R_GetDocsAN(byte[] UserId, AccExt acc, _VDate From) throws Verr {
        return OpGetDoc(51, UserId, acc, new VtDt(From), new VtDt(1));
    }

    public String R_GetVcn(byte[] UserId, AccExt acc, _VDate dt) throws Verr {
        return OpGetVcn(52, UserId, acc, dt);
    }

    /**
     * Reads variable-length records: a 12-byte header with the payload length at offset 8,
     * followed by that payload. The 28 subtracted bytes leave the area scanned for records.
     */
    public VcnInfo[] R_GetVcnK(byte[] UserId, AccExt acc, _VDate from, _VDate to) throws Verr {
        byte[] r = OpRAccX(94, UserId, acc, new VtDt(from), new VtDt(to));
        int l = r.length - 28;

        if (l >= -1 && TConv.B2Strsp(r, 0, 7).startsWith("NO_DATA")) {
            return null;
        }

        // each record: 12-byte header with the payload length at offset 8, then the payload
        int n = 0;
        // The first pass only checks and counts the records, so the array can be sized before
        // anything is copied. Each header must fit, and each declared size must lie inside the
        // reply; otherwise error 20706 is raised. For example, sizes 5 and 3 advance `j` by 17 and
        // then 15, which gives `n = 2`.
        for (int j = 0; j < l; n++) {
            if (j + 12 > r.length) {
                Verr.Err(20706);
            }
            int s = TConv.B2I(r, j + 8);
            if (s < 0 || s > r.length - j - 12) {
                Verr.Err(20706);
            }
            j += s + 12;
        }
        VcnInfo[] vc = new VcnInfo[n];

        // The second pass repeats the same walk. Each `VcnInfo` is built from its header, and a
        // private copy of the payload is attached.
        for (int i = 0, j = 0; j < l; i++) {
            int s = TConv.B2I(r, j + 8);
            vc[i] = new VcnInfo(r, j);
            vc[i].Vcn = new byte[s];
            TConv.B2B(vc[i].Vcn, 0, r, j + 12, s);
            j += s + 12;
        }

        return vc;
    }

    public String R_GetVcnA(byte[] UserId, AccExt acc, _VDate dt) throws Verr {
        return OpGetVcn(53, UserId, acc, dt);
    }

    public VcnInfo[] R_VcnList(byte[] UserId, AccExt acc, _VDate from, _VDate to) throws Verr {
        return OpGetLst(54, UserId, acc, from, to);
    }

    public VcnInfo[] R_VcnListA(byte[] UserId, AccExt acc, _VDate dt) throws Verr {
        // Passing a null end makes `OpGetLst` send an empty `To` slot.
        return OpGetLst(55, UserId, acc, dt, null);
    }

    public AccInfo[] R_AccListLA(byte[] UserId, AccExt[] accs) throws Verr {
        // Requests every listed account with empty dates, with `Flags` set to `3 << 16` (196608)
        // and a limit of 3. Replies are split into records of `AccInfo` size, after removing the
        // 20-byte trailer.
        byte[] r = OpListAccX(UserId, accs, new _VDate(), new _VDate(), 3 << 16, 3);
        int l = (r.length - 20) / new AccInfo().Size();
        if (l == 0) {
            return null;
        }
        AccInfo[] ai = new AccInfo[l];
        for (int i = 0, j = 0, s = new AccInfo().Size(); i < l; i++, j += s) {
            ai[i] = new AccInfo(r, j);
        }
        return ai;
    }

    public DocumentV[] R_GetDocsLA(byte[] UserId, AccExt[] accs, _VDate From, _VDate To, int Flags, int Limit) throws Verr {
        byte[] r = OpListAccX(UserId, accs, From, To, Flags, Limit);
        return RtoDocs(r);
    }

    private DocumentV[] RtoDocs(byte[] r) {
        // Records from op 78 (sent as 96 for `Version` 321 and later) are 904 bytes long, unlike
        // the 1126-byte records of `OpGetDoc`.
        int l = (r.length - 20) / 904;
        if (l == 0) {
            return null;
        }
        DocumentV[] d = new DocumentV[l];
        for (int i = 0, j = 0; i < l; i++, j += 904) {
            d[i] = new DocumentV(r, j);
        }
        return d;
    }

    /**
     * Frame layout: `From` at 0, `To` at 2, `Flags` at 4, `Limit` at 8, a zero int at 12, then 32
     * bytes per account starting at 16. Three accounts give 16 + 3 × 32 = 112 bytes.
     */
    private byte[] OpListAccX(byte[] UserId, AccExt[] accs, _VDate From, _VDate To, int Flags, int Limit) throws Verr {
        int l = accs.length;
        byte[] b = new byte[(l << 5) + 16];
        new VtDt(From).Save(b, 0);
        new VtDt(To).Save(b, 2);
        TConv.I2B(b, 4, Flags);
        TConv.I2B(b, 8, Limit);
        TConv.I2B(b, 12, 0);
        for (int i = 0; i < l; i++) {
            accs[i].Save(b, (i << 5) + 16);
        }
        return GetAnsX(78, UserId, b, 0);
    }

    /**
     * Bank-code lookup by an identifier. The code goes into 6 bytes at offset 28, which are
     * encrypted, and the reply must be 56 bytes, of which the first 40 are decrypted and returned
     * as a string. A database "not found" is turned into null by `ChkErr`.
     */
    public String R_GetMfo(byte[] UserId, String Edrpou) throws Verr {
        byte[] b = new byte[34];
        byte[] ret;
        TConv.Str2BL(b, 28, Edrpou, 6);
        Vega.Xcrypt(b, 28, 6);

        try {
            ret = GetAns(24, UserId, b, 6, 56);
            Vega.Xcrypt(ret, 0, 40);
            return TConv.B2Str(ret, 40);
        } catch (Verr e) {
            ChkErr(e);
        }

        return null;
    }

    public void R_PutMail(byte[] UserId, MailFile mf) throws Verr {
        // The frame length is rounded up to a multiple of 8: `(13 + 7) & -8` gives 16.
        byte[] b = new byte[(mf.Size() + 7) & -8];
        mf.Save(b, 0);
        GetAnsX(66, UserId, b, 0);
    }

    public MailInfo[] R_MailList(byte[] UserId) throws Verr {
        // A 28-byte header with no payload; `delta_len` is 0, so only the header is hashed and
        // sent.
        byte[] b = new byte[12 + 12 + 4];
        byte[] r;

        try {
            r = GetAns(30, UserId, b, 0, 0);
            int s = new MailInfo().Size();
            // The count is taken before decrypting; only the bytes before the 16-byte trailer are
            // decrypted.
            int l = (r.length - 12 - 4) / s;

            if (l == 0) {
                return null;
            }

            Vega.Xcrypt(r, 0, r.length - 16);
            MailInfo[] mi = new MailInfo[l];

            for (int i = 0, j = 0; i < l; i++, j += s) {
                mi[i] = new MailInfo(r, j);
            }
            return mi;
        } catch (Verr e) {
            ChkErr(e);
        }

        return null;
    }

    /**
     * Mail list with filters. `Flags` goes at 28 and the two dates at 32 and 34, giving an 8-byte
     * payload that is left unencrypted (`needCrypt` false). A 28-byte reply carries no records.
     */
    public MailInfo[] R_MailListXCli(byte[] UserId, Date t1, Date t2, int Flags) throws Verr {
        byte[] b = new byte[12 + 12 + 4 + 8];
        byte[] r;
        TConv.I2B(b, 28, Flags);
        new VtDt(new _VDate(t1)).Save(b, 32);
        new VtDt(new _VDate(t2)).Save(b, 34);

        try {
            r = GetAns(88, UserId, b, 8, 0, false);

            if (r.length == 28) {
                return null;
            }

            return formMailInfo(r, 12 + 4);
        } catch (Verr e) {
            ChkErr(e);
        }

        return null;
    }

    /**
     * The `offset` argument only reduces the record count; records are always read from the start
     * of `r`, in steps of the `MailInfo` size.
     */
    private MailInfo[] formMailInfo(byte[] r, int offset) {
        int s = new MailInfo().Size();
        int l = (r.length - offset) / s;

        if (l == 0) {
            return null;
        }

        MailInfo[] mi = new MailInfo[l];

        for (int i = 0, j = 0; i < l; i++, j += s) {
            mi[i] = new MailInfo(r, j);
        }
        return mi;
    }


    /**
     * Header layout shared by every `GetAns` frame: a 16-byte hash at 0, the 8-byte user id at 16,
     * the request code plus 100 at 24, and the payload at 28. The hash covers bytes 16 to 28 +
     * `delta_len`, so the payload must be written and optionally encrypted before it is computed.
     * Unlike `Trans`, this variant also decrypts the reply body.
     */
    private byte[] GetAns(int req, byte[] UserId, byte[] b, int delta_len, int ans_len, boolean needCrypt) throws Verr {
        int[] hash = new int[8 / 4 * 2];
        if (needCrypt) {
            Vega.Xcrypt(b, 12 + 12 + 4, delta_len);
        }
        TConv.B2B(b, 12 + 4, UserId, 0, 8);
        TConv.I2B(b, 12 + 8 + 4, req + 100);
        HashMD4.GetMD4(hash, b, 12 + 4, 8 + 4 + delta_len, 0);
        TConv.I2B(b, 0, hash, 4);

        byte[] r = vega.SR.Transfer(b, 12 + 12 + 4 + delta_len);

        if (r == null) {
            Verr.Err(Verr.V_ANSTOUT); // Сетевая ошибка
        }

        // `l` is the reply length without its 16-byte trailing hash, which is recomputed over the
        // `VVSh` prefix plus the first `l` bytes and compared with the stored one.
        int l = r.length - 12 - 4;
        if (l < 4) {
            Verr.Err(20706);
        }

        int[] chechHash = new int[8 / 4 * 2];
        HashMD4 hmd = new HashMD4(0);
        hmd.Step(VVSh, 0, 8);
        hmd.Step(r, 0, l);
        hmd.Get(hash);

        TConv.B2I(chechHash, 4, r, l);

        if (Vega.CmpHash(hash, chechHash)) {
            Verr.Err(20706);
        }

        // A 4-byte body is a bare status word; values 1, 16 and 100 or more are raised as errors.
        if (l == 4) {
            l = TConv.B2I(r);
            if (l == 1 || l == 16 || l >= 100) { // OK или ошибка БД
                Verr.Err(l);
            }
        }

        // When `ans_len` is given, it is the full expected reply size, trailer included.
        if (ans_len > 0 && l != ans_len - 12 - 4) {
            Verr.Err(20706);
        }
        Vega.Xcrypt(r, 0, r.length - 16);
        return r;
    }

    public void R_DelMail(byte[] UserId, MailInfo mi) throws Verr {
        OpMail(61, UserId, mi);
    }

    public MailFile R_GetMail(byte[] UserId, MailInfo mi) throws Verr {
        // Op 62 returns the mail file itself; it is parsed from offset 0 of the reply.
        return new MailFile(OpMail(62, UserId, mi), 0);
    }

    public ValName[] R_ValName(byte[] UserId) throws Verr {
        byte[] b = new byte[12 + 12 + 4];
        byte[] r = null;
        try {
            r = GetAns(33, UserId, b, 0, 0);
            int s = new ValName().Size();
            int l = (r.length - 12 - 4) / s;
            if (l == 0) {
                return null;
            }
            Vega.Xcrypt(r, 0, r.length - 16);
            ValName[] vn = new ValName[l];
            for (int i = 0, j = 0; i < l; i++, j += s) {
                vn[i] = new ValName(r, j);
            }
            return vn;
        } catch (Verr e) {
            ChkErr(e);
        }
        return null;
    }

    public ValCurs[] R_ValCurs0(byte[] UserId, _VDate dt) throws Verr {
        return R_ValCursX(UserId, null, dt);
    }

    public ValCurs[] R_ValCurs1(byte[] UserId, String Val, _VDate dt) throws Verr {
        return R_ValCursX(UserId, Val, dt);
    }

    private ValCurs[] R_ValCursX(byte[] UserId, String Val, _VDate dt) throws Verr {
        byte[] b = new byte[12 + 4 + 12 + 6];

        // The date goes at 28 and a 4-byte currency code, or a zero int meaning all currencies, at
        // 30; these 6 payload bytes are encrypted together.
        new VtDt(dt).Save(b, 12 + 4 + 12);
        if (Val == null) {
            TConv.I2B(b, 12 + 4 + 12 + 2, 0);
        } else {
            TConv.Str2BL(b, 12 + 4 + 12 + 2, Val, 4);
        }
        Vega.Xcrypt(b, 28, 6);

        try {
            byte[] r = GetAns(93, UserId, b, 6, 0);
            new ValCurs();
            // The record size depends on the query: 40 bytes per entry when all currencies are
            // requested (`Val` null), and 16 bytes for a single currency.
            int s = Val == null ? 40 : 16;
            int l = (r.length - 12 - 4) / s;

            if (l == 0) {
                return null;
            }
            Vega.Xcrypt(r, 0, r.length - 16);
            ValCurs[] vcr = new ValCurs[l];

            for (int i = 0, j = 0; i < l; i++, j += s) {
                vcr[i] = new ValCurs(r, j);
            }
            return vcr;
        } catch (Verr e) {
            ChkErr(e);
        }
        return null;
    }

    public byte[] R_GetFile(byte[] UserId, int Flags) throws Verr {
        try {
            byte[] b = new byte[8 + 18 + 4];
            // `Flags` is sent as a 2-byte short at offset 28. The reply body must hold at least 6
            // bytes beyond its trailer.
            TConv.S2B(b, 28, (short) Flags);
            Vega.Xcrypt(b, 28, 2);
            byte[] r = GetAns(36, UserId, b, 2, 0);
            if (r.length - 12 - 4 < 6) {
                Verr.Err(20706);
            }
            Vega.Xcrypt(r, 0, r.length - 16);
            return r;
        } catch (Verr e) {
            ChkErr(e);
            return null;
        }
    }

    /**
     * The request code depends on the key length: 174 bytes selects op 37, 392 selects op 38, and
     * any other length is rejected with `V_R_REQLEN`. The frame is sized for the larger key.
     */
    public void R_ReqKey(byte[] UserId, byte[] Key) throws Verr {
        byte[] b = new byte[28 + 392];
        int act = 0;
        int k = Key.length;
        if (k == 174) {
            act = 37;
        } else if (k == 392) {
            act = 38;
        } else {
            Verr.Err(Verr.V_R_REQLEN);
        }

        TConv.B2B(b, 28, Key, 0, k);
        Vega.Xcrypt(b, 28, k);
        GetAns(act, UserId, b, k, 0);
    }

    public void R_Time() throws Verr {
        byte[] b = new byte[12 + 12 + 4];
        byte[] r;
        // `Corr` is cleared first so that `VegaTime` returns uncorrected local time. The offset
        // assumes the server stamped its time halfway through the round trip: with `t1` = 1000,
        // `t2` = 1010 and server time 2000, `Corr` = 2000 - 1000 - 5 = 995. The sign bit is masked
        // on all three values.
        VtTm.Corr = 0;
        int t1 = VtTm.VegaTime() & 0x7fffffff;
        r = GetAns(39, NOId, b, 0, 24);
        int t2 = VtTm.VegaTime() & 0x7fffffff;
        Vega.Xcrypt(r, 0, 4);
        VtTm.Corr = (TConv.B2I(r) & 0x7fffffff) - t1 - ((t2 - t1) >>> 1);
    }

    public byte[] R_FirstRegN(int[] DopInf) throws Verr {
        byte[] b = new byte[56 + 8 + 28];
        byte[] r;
        // Writes 16 ints (64 bytes) at offset 28, encrypts them, and expects a 452-byte reply,
        // which is decrypted in full. A `V_R_REQTYPE` error yields null instead of an exception.
        TConv.I2B(b, 28, DopInf, 64 >>> 2);
        Vega.Xcrypt(b, 28, 64);
        try {
            r = GetAns(91, NOId, b, 64, 256 + 176 + 16 + 4);
            Vega.Xcrypt(r, 0, r.length);
            return r;
        } catch (Verr e) {
            if (e.V_Err != Verr.V_R_REQTYPE) {
                throw e;
            }
        }
        return null;
    }

    /**
     * Also adjusts `VtTm.Corr`, in the same way as `R_Time`, from the 4-byte time at the start of
     * the reply.
     */
    public Crt[] R_GetCrtX(Crt crt) throws Verr {
        byte[] b = new byte[12 + 12 + 4];
        int t1 = 0;
        VtTm.Corr = 0;
        t1 = VtTm.VegaTime() & 0x7fffffff;

        byte[] r = GetAns(43, NOId, b, 0, 0);

        int t2 = VtTm.VegaTime() & 0x7fffffff;
        int l = r.length - 12 - 4;
        Vega.Xcrypt(r, 0, l);
        VtTm.Corr = (TConv.B2I(r) & 0x7fffffff) - t1 - ((t2 - t1) >>> 1);

        // certificate records of 218 bytes follow the 4-byte time
        l -= 4;
        // The body after the time must be a whole number of 218-byte certificates and not empty.
        // For example, 654 bytes holds 3: the first is loaded into `crt` and the other 2 are
        // returned.
        if (l % 218 != 0) {
            Verr.Err(20706);
        }
        if (l < 2) {
            Verr.Err(20684);
        }
        crt.Load(r, 4);
        l = l / 218 - 1;
        Crt[] cs = new Crt[l];
        for (int i = 0, j = 4 + 218; i < l; i++, j += 218) {
            cs[i] = new Crt();
            cs[i].Load(r, j);
        }
        return cs;
    }

    /**
     * Both documents get `Reserv` cleared, and the new one takes the old `ChCnt` and `idDoc`. The
     * old document's `AccDI` and `IdDI` (8 bytes each) follow the new document in the frame. As in
     * `OpPutDoc`, the reply reloads `ndoc`, and the 10-byte string after it is returned only when
     * `Reserv` stays 0.
     */
    public String R_ChgDoc(byte[] UserId, DocumentV doc, DocumentV ndoc) throws Verr {
        ndoc.Reserv = doc.Reserv = 0;
        ndoc.ChCnt = doc.ChCnt;
        ndoc.idDoc = doc.idDoc;
        byte[] b = new byte[2 + ndoc.Size() + 16];
        ndoc.Save(b, 0);

        TConv.B2B(b, 2 + ndoc.Size(), doc.AccDI, 0, 8);
        TConv.B2B(b, 2 + ndoc.Size() + 8, doc.IdDI, 0, 8);
        byte[] r = GetAnsX(65, UserId, b, (8 + 4) + (ndoc.Size() + 6) + 8 + (8 + 4));
        ndoc.Load(r, 0);
        return (ndoc.Reserv == 0) ? TConv.B2Str(r, ndoc.Size(), 10) : null;
    }

    /**
     * Sends several documents in one frame. The header holds the count and `DocFlags`, followed by
     * the documents back to back with the size of `doc[0]` as the stride. Every document must
     * share that size, and the array must not be empty. The reply must be `pl + 36` bytes.
     * Documents are reloaded from offset 16, and the first 10 bytes are returned as a string.
     */
    public String R_PacDoc(byte[] UserId, DocumentV[] doc, int DocFlags) throws Verr {
        int l = doc.length;
        int pl = doc[0].Size() * l + 2 * l;
        byte[] p = new byte[8 + pl];
        TConv.I2B(p, 0, l);
        TConv.I2B(p, 4, DocFlags);
        int i = 8;
        for (int t = 0; t < l; t++, i += doc[0].Size()) {
            doc[t].Save(p, i);
        }
        byte[] r = GetAnsX(67, UserId, p, pl + 16 + 20);
        i = 16;
        for (int t = 0; t < l; t++, i += doc[0].Size()) {
            doc[t].Load(r, i);
        }
        return TConv.B2Str(r, 0, 10);
    }

    /**
     * Shared certificate call: encrypts the `c` payload bytes at 28, expects a 234-byte reply, and
     * decrypts the 218-byte certificate at its start. A database "not found" gives null.
     */
    private byte[] R_CrtX(int Op, byte[] b, int c) throws Verr {
        Vega.Xcrypt(b, 28, c);
        try {
            byte[] r = GetAns(Op, NOId, b, c, 12 + 4 + 218);
            Vega.Xcrypt(r, 0, 218);
            return r;
        } catch (Verr ev) {
            ChkErr(ev);
        }
        return null;
    }

    public byte[] R_Crt0(int id) throws Verr {
        byte[] b = new byte[12 + 8 + 4 + 8];
        TConv.I2B(b, 28, id);
        return R_CrtX(0, b, 4);
    }

    public byte[] R_Crt1(byte[] UserId, int id1, VtDt vt) throws Verr {
        // The payload is the user id (8 bytes), then `id1` (4 bytes), then a 2-byte date: 14 bytes
        // in all.
        byte[] b = new byte[28 + 8 + 4 + 2];
        TConv.B2B(b, 28, UserId, 0, 8);
        TConv.I2B(b, 28 + 8, id1);
        vt.Save(b, 28 + 12);
        return R_CrtX(1, b, 14);
    }

    public byte[] R_Crt2(VtDt vt) throws Verr {
        byte[] b = new byte[28 + 2];
        vt.Save(b, 28);
        return R_CrtX(2, b, 2);
    }

    /**
     * `R_Crt3` and `R_Crt4` send the same 16-byte payload (user id, `Base`, `Count`) and differ
     * only in the op code.
     */
    public byte[] R_Crt3(byte[] UserId, int Base, int Count) throws Verr {
        byte[] b = new byte[28 + 8 + 4 + 4];
        TConv.B2B(b, 28, UserId, 0, 8);
        TConv.I2B(b, 28 + 8, Base);
        TConv.I2B(b, 28 + 12, Count);
        return R_CrtX(3, b, 16);
    }

    public byte[] R_Crt4(byte[] UserId, int Base, int Count) throws Verr {
        byte[] b = new byte[28 + 8 + 4 + 4];
        TConv.B2B(b, 28, UserId, 0, 8);
        TConv.I2B(b, 28 + 8, Base);
        TConv.I2B(b, 28 + 12, Count);
        return R_CrtX(4, b, 16);
    }

    /**
     * Sends 4 bytes of flags and expects a 64-byte reply, whose first 48 bytes are decrypted.
     */
    public byte[] R_Arc0(int Flags) throws Verr {
        byte[] b = new byte[12 + 4 + 8 + 8];
        TConv.I2B(b, 28, Flags);
        Vega.Xcrypt(b, 28, 4);
        try {
            byte[] r = GetAns(5, NOId, b, 4, 48 + 16);
            Vega.Xcrypt(r, 0, 48);
            return r;
        } catch (Verr e) {
            ChkErr(e);
        }

        return null;
    }

    public void R_Arc1(Ska ske) throws Verr {
        byte[] b = new byte[12 + 12 + 4 + ske.Size()];
        ske.Save(b, 12 + 12 + 4);
        Vega.Xcrypt(b, 28, ske.Size());
        GetAns(6, NOId, b, ske.Size(), 0);
    }

    public void R_Prt0(Prot pr) throws Verr {
        byte[] b = new byte[12 + 12 + 4 + pr.Size()];
        pr.Save(b, 12 + 12 + 4);
        Vega.Xcrypt(b, 28, pr.Size());
        GetAns(7, NOId, b, pr.Size(), 0);
    }

    private void SignReq(byte[] UserId, byte[] b, int c) throws Verr {
        // Signs the `c` payload bytes at 28 with the session's `CSid` and stores the signature
        // right after them, so `b` must have room beyond 28 + `c`.
        new Vsign(vega).Ensign(b, 28, c, vega.CSid, UserId).Save(b, c + 28);
    }

    /**
     * Common reply check for both send paths. It does not decrypt; callers do that afterwards.
     */
    private byte[] Trans(byte[] req, int length, int ans_len) throws Verr {
        byte[] r = vega.SR.Transfer(req, length);

        if (r == null) {
            Verr.Err(Verr.V_ANSTOUT); // Сетевая ошибка
        }

        int l = r.length - 12 - 4;
        if (l < 4) {
            Verr.Err(20706);
        }

        int[] hash = new int[8 / 4 * 2];
        int[] chech = new int[8 / 4 * 2];
        HashMD4 hmd = new HashMD4(0);
        hmd.Step(VVSh, 0, 8);
        hmd.Step(r, 0, l);
        hmd.Get(hash);

        TConv.B2I(chech, 4, r, l);

        if (Vega.CmpHash(hash, chech)) {
            Verr.Err(20706);
        }

        if (l == 4) {
            l = TConv.B2I(r);
            if (l == 1 || l == 16 || l >= 100) { // OK или ошибка БД
                Verr.Err(l);
            }
        }

        if (ans_len > 0 && l != ans_len - 12 - 4) {
            Verr.Err(20706);
        }

        return r;
    }

    private byte[] GetAns(int req, byte[] UserId, byte[] b, int delta_len, int ans_len) throws Verr {
        TConv.B2B(b, 12 + 4, UserId, 0, 8);
        TConv.I2B(b, 12 + 8 + 4, req + 100);
        int[] hash = new int[2 * 8 / 4];
        HashMD4.GetMD4(hash, b, 12 + 4, 8 + 4 + delta_len, 0);
        TConv.I2B(b, 0, hash, 4);
        return Trans(b, 12 + 12 + 4 + delta_len, ans_len);
    }

    /**
     * Maps old request codes to newer ones by server version. From 314 on, 50 becomes 95; from 321
     * on, 78 becomes 96 and 69 becomes 97. For example, at version 320, 78 stays 78. The new codes
     * fall in the ranges that `GetAnsX` decompresses.
     */
    private int changeRT(int req) {
        if (UserInfo.Version >= 300 + 14) {
            if (req == 50) {
                req = 95;
            } else if (UserInfo.Version >= 300 + 21) {
                if (req == 78) {
                    req = 96;
                } else if (req == 69) {
                    req = 97;
                }
            }
        }
        return req;
    }

    /**
     * Session-encrypted send. `nb` gets 72 extra bytes in front of the payload; `tk.Get` fills
     * them and `TKcache.Crypt` encrypts `b` into the frame. On error 275 the frame is rebuilt with
     * `tk.Get(nb, true)` and sent once more; other errors propagate. The method is synchronized
     * because the user's cache entry is shared between calls.
     */
    private synchronized byte[] GetAnsX(int req, byte[] UserId, byte[] b, int ans_len) throws Verr {
        int len = b.length;
        byte[] nb = new byte[len + 72];
        byte[] r;
        TKcache tk = vega.TKfind(UserId);
        req = changeRT(req);
        Gst gs = tk.Get(nb, false);
        TKcache.Crypt(gs, nb, b, len, req);
        try {
            r = Trans(nb, nb.length, ans_len);
        } catch (Verr ev) {
            if (ev.V_Err != 275) {
                throw ev;
            }
            gs = tk.Get(nb, true);
            TKcache.Crypt(gs, nb, b, len, req);
            r = Trans(nb, nb.length, ans_len);
        }

        // Replies of 20 bytes or less are bare status answers, which `Trans` has already handled,
        // so only longer replies are decrypted.
        if (r.length > 8 + 8 + 4) {
            if (!TKcache.Decrypt(gs, r)) {
                Verr.Err(20706);
            }
        }
        // Codes 95 to 98 come back compressed after the 20-byte header, unless the reply is
        // exactly 28 bytes long.
        if (req >= 95 && req <= 98 && r.length != 12 + 16) {
            r = UT.DecompressByteArrayToByteA(r, 8 + 8 + 4);
        }

        return r;
    }


    /**
     * Calls op 79 with flag 1 and reads 5 ints from the start of the decrypted reply.
     */
    public int[] R_GetHashEx(byte[] UserId, String workKey) throws Verr {
        byte[] b = Req79(UserId, workKey, 1);
        return TConv.B2I(5, b, 0);
    }

    /**
     * The frame is 132 bytes: `Flags` at 28 and `workKey` in 100 bytes at 32, all 104 bytes
     * encrypted. The whole body before the 16-byte trailer is decrypted on return.
     */
    private byte[] Req79(byte[] UserId, String workKey, int Flags) throws Verr {
        byte[] b = new byte[28 + 4 + 100];
        TConv.I2B(b, 28, Flags);
        TConv.Str2BL(b, 32, workKey, 100);
        Vega.Xcrypt(b, 28, 4 + 100);
        byte[] r = GetAns(79, UserId, b, 4 + 100, 0);
        Vega.Xcrypt(r, 0, r.length - 16);
        return r;
    }

    public byte[] R_GetFileEx(byte[] UserId, String workKey, int Flags) throws Verr {
        return Req79(UserId, workKey, Flags);
    }

    /**
     * Sends `mode`, the key version, and two 16-int keys (`a` at 36, `b` at 100); all 136 payload
     * bytes are encrypted before op 200 is sent under `NOId`.
     */
    public void R_NewKey(int mode, int verAutoKey, int[] a, int[] b) throws Verr {
        byte[] i = new byte[28 + 4 + 4 + 64 + 64];
        TConv.I2B(i, 28, mode);
        TConv.I2B(i, 32, verAutoKey);// версия ключа
        TConv.I2B(i, 36, a, 64 >>> 2);// Ключ а
        TConv.I2B(i, 100, b, 64 >>> 2);// Ключ b

        Vega.Xcrypt(i, 28, 64 + 64 + 8);
        GetAns(200, NOId, i, 64 + 64 + 8, 0);
    }

    public void R_GetTemplateList(byte[] userId) throws Verr {
        R_GetTemplateList(userId, false);
    }

    /**
     * Sends a type-45 query through op 215. The reply is decompressed after its 20-byte header,
     * and the `2Date` field of the first child is returned; an answer without children returns an
     * empty string.
     */
    public String R_GetTwoLastStatementDates(byte[] userId) throws Verr {
        MakeReq mr = new MakeReq("R_GetPatterns", 76);
        mr.AddStr("UserId", new String(userId));
        mr.AddInt("Type", 45);
        mr.CloseMakeReq();
        byte[] bt = mr.GetBufC(8, 72);
        byte[] r = GetAnsX(215, userId, bt, mr.getLen(), 0, false);
        AnsObject ao = null;
        int ErrCode = 0;
        try {
            ao = new AnsObject(r, 0, r.length - 20);
            ErrCode = ao.GetInt("ErrCode");
            if (ErrCode != 0) Verr.Err(ErrCode);
            try {
                ao = ao.GetFirst();
                if (ao != null) {
                    return ao.GetString("2Date");
                }
            } catch (Exception e) {
                Verr.Err(1);
            }
        } catch (Exception e) {
            if (ErrCode > 0) Verr.Err(ErrCode);
            else Verr.Err(1);
            Verr.Err(2);
        }
        return "";
    }

    /**
     * Sends a type-4 query and replaces `Resources.UI.TL` with the parsed list. The user templates
     * are then passed through a `HashSet`; if that removes duplicates, the list is rebuilt from
     * the set, so it loses its original order.
     */
    private void R_GetTemplateList(byte[] userId, boolean postRegistr) throws Verr {
        MakeReq mr = new MakeReq("R_GetPatterns", 76);
        mr.AddInt("Type", 4);
        mr.AddStr("UserId", new String(userId));
        mr.CloseMakeReq();
        byte[] bt = mr.GetBufC(8, 72);
        byte[] r = GetAnsX(215, userId, bt, mr.getLen(), 0, false);
        AnsObject ao = null;
        int ErrCode = 0;
        try {
            ao = new AnsObject(r, 0, r.length - 20);
            ErrCode = ao.GetInt("ErrCode");
            if (ErrCode != 0) Verr.Err(ErrCode);
            Resources.UI.TL = createTemplatesList(ao);
            Resources.UI.TL.TemplItemsUserSet = new HashSet<>(Resources.UI.TL.TemplItemUser);
            if (Resources.UI.TL.TemplItemUser.size() != Resources.UI.TL.TemplItemsUserSet.size()) {
                Resources.UI.TL.TemplItemUser = new ArrayList<>(Resources.UI.TL.TemplItemsUserSet);
            }
        } catch (Exception e) {
            if (ErrCode > 0) Verr.Err(ErrCode);
            else Verr.Err(1);
            Verr.Err(2);
        }
    }

    /**
     * The named-field requests call this form, with no key layout and with session encryption left
     * to the `verRND` check.
     */
    private byte[] GetAnsX(int req, byte[] UserId, byte[] b, int len, int ans_len, boolean dataCrypted) throws Verr {
        return GetAnsX(req, UserId, b, len, ans_len, dataCrypted, false, true);
    }

    /**
     * The payload sits at `pos`, normally 72, or 32 when `key` is set and `verRND` is nonzero.
     * With `dataCrypted` it is copied there into a new frame; otherwise `b` is sent as is and must
     * already hold the payload at 72.
     */
    private byte[] GetAnsX(int req, byte[] UserId, byte[] b, int len, int ans_len, boolean dataCrypted, boolean key, boolean useCrypt) throws Verr {
        byte[] r;
        req = changeRT(req);
        int pos = 72;
        if (key && verRND != 0) pos = 8 + 8 + 8 + 8;
        byte[] nb;
        if (dataCrypted) {
            nb = new byte[len + pos];
            System.arraycopy(b, 0, nb, pos, len);
        } else nb = b;
        byte[] sb = new byte[8];
        TKcache tk = null;
        Gst gs = null;
        if (verRND == 0) {
            // The session layer overwrites the first 8 payload bytes. They are saved here so a
            // retry after error 275 can decrypt the frame, put them back, and encrypt again with a
            // fresh session.
            System.arraycopy(nb, 72, sb, 0, 8);
            tk = vega.TKfind(UserId);
            gs = tk.Get(nb, false);
            TKcache.Crypt(gs, nb, 72, len, req);
        }
        try {
            r = Trans(nb, pos + len, ans_len);
        } catch (Verr ev) {
            Resources.wLog.Write("Riquest|GetAnsX: Verr e = " + ev.toString());
            if (ev.V_Err != 275) {
                throw ev;
            }
            if (!key && verRND == 0) {
                TKcache.Decrypt(gs, nb, len, 72, false);
                System.arraycopy(sb, 0, nb, 72, 8);
                gs = tk.Get(nb, true);
                TKcache.Crypt(gs, nb, 72, len, req);
            }
            r = Trans(nb, pos + len, ans_len);
        }

        if (r.length > 8 + 8 + 4) {
            if (verRND == 0 && !TKcache.Decrypt(gs, r)) {
                Verr.Err(20706);
            }
        }
        // Two decompression rules apply. The first group is decompressed after its 20-byte header,
        // the second group from offset 0. In both, replies of exactly 28 or 20 bytes are left as
        // they are.
        if ((req >= 95 && req <= 99)
                || (req == 203 || req == 35 || req == 75 || req == 11 || (req >= 208 && req <= 211) || (req >= 214 && req <= 217))) {
            if (r.length != 12 + 16 && r.length != 12 + 8) {
                r = UT.DecompressByteArrayToByteA(r, 8 + 8 + 4);
            }
        } else if (req == 212 || req == 224 || req == 225 || req == 219 || req==1000 ||req == 220 || req == 221 || req == 218 || req == 29|| req == 226||req==228) {
            if (r.length != 12 + 16 && r.length != 12 + 8) {
                r = UT.DecompressByteArrayToByteA(r, 0);
            }
        }
        return r;
    }

    /**
     * Walks every child of the answer and sorts it into the new list; any parsing failure is
     * raised as error 1.
     */
    public TemplatesList createTemplatesList(AnsObject odj) throws Verr {
        try {
            TemplatesList tl = new TemplatesList();
            AnsObject ao = odj.GetFirst();
            while (ao != null) {
                formTemplatesList(ao, tl);
                ao = odj.GetNext();
            }
            return tl;
        } catch (Exception e) {
            Verr.Err(1);
        }
        return null;
    }


    /**
     * Only `Ptt` and `PttCat` children are used. `IsCategory > 0` makes the child a category; an
     * empty user id marks a bank item, any other value a user item.
     */
    public void formTemplatesList(AnsObject ano, TemplatesList TL) throws Verr {
        try {
            if ("Ptt".equals(ano.GetName()) || "PttCat".equals(ano.GetName())) {
                if (ano.GetInt("IsCategory") > 0) {
                    CategoryItem category = new CategoryItem(ano);
                    if (category.getUserId().isEmpty()) {
                        TL.CatItemBank.add(category);
                    } else {
                        TL.CatItemUser.add(category);
                    }
                } else {
                    TemplateItem template = new TemplateItem(ano);
                    if (template.getUserId().isEmpty()) {
                        TL.TemplItemBank.add(template);
                    } else {
                        TL.TemplItemUser.add(template);
                    }
                }
            }
        } catch (Exception e) {
            Verr.Err(1);
        }
    }

    public int[][] requestItem(IItem[] item, int opType, int newoldVers) throws Verr {
        return requestItem(item, opType, newoldVers, false);
    }

    /**
     * `opType` 0 to 5 selects insert, update or delete for templates (0–2) or categories (3–4–5).
     * Inserts reset every id to 0 first. Templates (0 and 1) cast each item to `TemplateItem` and
     * add recipient, document and regular-payment fields, while categories (3 and 4) send only the
     * parent, description and picture. The user id of `item[0]` is used for the whole batch.
     */
    public int[][] requestItem(IItem[] item, int opType, int newoldVers, boolean needCrypt) throws Verr {
        String typeString = "";
        switch (opType) {
            case 0 -> {
                typeString = "R_insertTpl";
                for (int i = 0; i < item.length; ++i) {
                    item[i].setId(0);
                }
            }
            case 1 -> typeString = "R_updateTpl";
            case 2 -> typeString = "R_deleteTpl";
            case 3 -> typeString = "R_insertCat";
            case 4 -> typeString = "R_updateCat";
            case 5 -> typeString = "R_deleteCat";
        }
        MakeReq mr = new MakeReq(typeString, 76);
        mr.AddInt("Type", 5);
        mr.AddInt("shabH", newoldVers);
        mr.AddStr("UserId", item[0].getUserId());
        for (int i = 0; i < item.length; ++i) {
            mr.StartObj("Ptt");
            mr.AddInt("OpType", opType);
            mr.AddInt("PttId", item[i].getId());
            mr.AddStr("Name", item[i].getName());
            if (opType == 0 || opType == 1) {
                mr.AddInt("ParentId", item[i].getParentId());
                mr.AddStr("CorAcc", ((TemplateItem) item[i]).getRcpAccount());
                mr.AddStr("CorIban", ((TemplateItem) item[i]).getRcpIban());
                mr.AddStr("CorMfo", ((TemplateItem) item[i]).getMFO());
                mr.AddStr("CorName", ((TemplateItem) item[i]).getRcpName());
                mr.AddStr("CorOkpo", ((TemplateItem) item[i]).getRcpOKPO());
                mr.AddStr("Nazn", ((TemplateItem) item[i]).getPaymentDetails());
                mr.AddStr("Description", item[i].getDescription());
                mr.AddInt("PicId", item[i].getPicId());
                DopDoc dopDoc = item[i].getDopDoc();
                if (dopDoc != null) {
                    mr.AddStr("IDC", new String(dopDoc.IdC));
                    mr.AddBin("IDDI", dopDoc.IdDI);
                }
                if (!((TemplateItem) item[i]).getRegularPayments().isEmpty()) {
                    for (RegularPaymentDate pay : ((TemplateItem) item[i]).getRegularPayments().getList()) {
                        mr = pay.toRequest(mr);
                    }
                }
            } else if (opType == 3 || opType == 4) {
                mr.AddInt("ParentId", item[i].getParentId());
                mr.AddStr("Description", item[i].getDescription());
                mr.AddInt("PicId", item[i].getPicId());
            }
            mr.CloseObj();
        }
        mr.CloseMakeReq();
        byte[] bt = mr.GetBufC(8, 72);
        byte[] r = GetAnsX(217, item[0].getUserId().getBytes(), bt, mr.getLen(), 0, false);
        AnsObject ao = null;
        int ErrCode = 0;
        try {
            ao = new AnsObject(r, 0, r.length - 20);
            ErrCode = ao.GetInt("ErrCode");
            if (ErrCode != 0) Verr.Err(ErrCode);
            // `res[1]` holds each item's server error. `res[0]` holds the new `PttId` for a
            // template insert, the `ParentId` for a category insert, and 1 for the other
            // operations.
            int[][] res = new int[2][];
            res[0] = new int[item.length];
            res[1] = new int[item.length];
            int n = 0;
            AnsObject child = ao.GetFirst();
            while (child != null) {
                n++;
                res[1][n - 1] = child.GetInt("Err");
                switch (opType) {
                    case 0 -> res[0][n - 1] = child.GetInt("PttId");
                    case 1, 2 -> res[0][n - 1] = 1;
                    case 3 -> res[0][n - 1] = child.GetInt("ParentId");
                    case 4, 5 -> res[0][n - 1] = 1;
                }
                child = ao.GetNext();
            }
            // The number of answers must equal the number of items. A single item with a positive
            // error is raised directly; for batches the caller checks `res[1]`. A count mismatch,
            // or too many children overflowing the arrays, ends in the catch below.
            if (n == item.length) {
                if (n == 1 && res[1][0] > 0) {
                    Verr.Err(res[1][0]);
                }
                return res;
            }
            Verr.Err(0);
        } catch (Exception e) {
            if (ErrCode > 0) Verr.Err(ErrCode);
            else Verr.Err(1);
        }
        Verr.Err(2);
        return null;
    }

    /**
     * Sends a type-46 query and reads `versionCode` and `importantVersionCode` from the first
     * child; a missing child or field is raised as the server's code or as 1.
     */
    public ApplicationVersion loadAndroidApplicationVersion(byte[] UserId) throws Verr {
        MakeReq mr = new MakeReq("R_GetPatterns", 76);
        mr.AddInt("Type", 46);
        mr.AddStr("UserId", new String(UserId));
        mr.CloseMakeReq();
        byte[] reqB = mr.GetBufC(8, 72);
        byte[] r = GetAnsX(215, UserId, reqB, mr.getLen(), 0, false);
        AnsObject ao = null;
        int ErrCode = 0;
        try {
            ao = new AnsObject(r, 0, r.length - 20);
            ErrCode = ao.GetInt("ErrCode");
            if (ErrCode != 0) Verr.Err(ErrCode);
            ao = ao.GetFirst();
            return new ApplicationVersion(ao.GetInt("versionCode"), ao.GetInt("importantVersionCode"));
        } catch (Exception ex) {
            if (ErrCode > 0) Verr.Err(ErrCode);
            else Verr.Err(1);
            Verr.Err(2);
        }
        return null;
    }
}
