package my.Vega;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import my.IxveRa.AnsObject;
import my.IxveRa.MakeReq;
import my.Vega.BankStandIn.Req;
import my.Vega.BankStandIn.Status;

/**
 * Stand-in for the bank's server (test tooling, not part of the app): payments and templates.
 * Ops 24 (bank by MFO, banks.csv), 47/48/65 (store, re-sign, change a document), 50/51/78
 * (document lists), 67 (signatures, sending with execution, deletion), 215 Type 4 and 217
 * (templates). Documents live in documents.csv (idDoc;acc;val;DocumentV hex; status in PDate:
 * 3 unsent, 5 executed with the day in BDate, 4 deleted with the reason in Rem; TimeDoc[0]
 * received, [1] sent, [2] in posting, [3] executed or deleted); executing moves Summa and
 * SummaC of accounts.csv. Templates live in templates.properties (userId.id.Field).
 */
final class StandInPayments {
    static final String NO_MONEY = "Отложен. Нет средств на счете", DELETED = "Удален клиентом";
    private final StandInBank bank;
    private Vega checker;

    private StandInPayments(StandInBank bank) {
        this.bank = bank;
    }

    static void register(BankStandIn s) {
        StandInPayments p = new StandInPayments(s.bank);
        s.plain(24, p::bankName);
        s.tk(47, p::putDoc);
        s.tk(48, p::updDoc);
        s.tk(65, p::chgDoc);
        s.tk(50, p::docs);
        s.tk(51, p::monthDocs);
        s.tk(78, p::deletedDocs);
        s.tk(67, p::pacDoc);
        s.pattern(4, p::templates);
        s.tk(217, p::template);
    }

    /** op 24: [MFO 6] → [bank name 40], or not found */
    private byte[] bankName(Req q) throws Exception {
        String mfo = TConv.B2Str(BankStandIn.xc(q.data), 0, 6);
        for (String[] r : bank.rows("banks.csv"))
            if (r[0].equals(mfo)) {
                byte[] b = new byte[40];
                TConv.Str2BL(b, 0, r[1], 40);
                return BankStandIn.xc(b);
            }
        throw new Status(BankStandIn.NOT_FOUND);
    }

    // ---- documents

    /** accounts.csv row of an account of the key's client, or status 255 */
    private String[] account(Req q, String acc, String val) throws Exception {
        String[] k = bank.key(q.id);
        if (k != null)
            for (String[] r : bank.accounts(k[3]))
                if (r[1].equals(acc.trim()) && r[2].equals(val.trim()))
                    return r;
        throw new Status(Verr.V_R_NOACC);
    }

    /** a stored document of the key's client by its id, or null */
    private DocumentV find(Req q, int idDoc) throws Exception {
        for (DocumentV d : bank.documents())
            if (d.idDoc == idDoc) {
                account(q, d.Cli.Acc, d.Val);
                return d;
            }
        return null;
    }

    private static byte[] image(DocumentV d) {
        byte[] b = new byte[d.Size()];
        d.Save(b, 0);
        return b;
    }

    /** stores the document (by idDoc; a new one gets the next id) */
    private void save(DocumentV d) throws Exception {
        List<String[]> rows = bank.rows("documents.csv");
        if (d.idDoc == 0) {
            for (String[] r : rows)
                d.idDoc = Math.max(d.idDoc, Integer.parseInt(r[0]));
            d.idDoc++;
            TConv.I2B(d.IdDI, 0, d.idDoc);
            rows.add(null);
        }
        String[] row = {String.valueOf(d.idDoc), d.Cli.Acc.trim(), d.Val.trim(), StandInBank.hex(image(d))};
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i) == null || rows.get(i)[0].equals(row[0]))
                rows.set(i, row);
        bank.write("documents.csv", rows);
    }

    /** sets a column of the account's accounts.csv row */
    private void setAccount(String[] acc, int col, String value) throws Exception {
        List<String[]> rows = bank.rows("accounts.csv");
        for (String[] r : rows)
            if (r[1].equals(acc[1]) && r[2].equals(acc[2]))
                r[col] = acc[col] = value;
        bank.write("accounts.csv", rows);
    }

    /**
     * The signatures present are valid (checked with the project's Vsign against the signers'
     * certificates) and the first need slots are signed.
     */
    private boolean signed(DocumentV d, int need) {
        byte[] img = image(d);
        try {
            if (checker == null) {
                checker = bank.vega("");
                checker.CA = new CAcache(checker, new Crt[] {bank.ca});
            }
            for (int i = 0; i < 4; i++) {
                if (d.S[i].CN == 0) {
                    if (i < need)
                        return false;
                    continue;
                }
                checker.CCache.Add(bank.cert(d.S[i].CN));
                new Vsign(checker).Check(d.S[i], img, 0, 498);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** [DocumentV][next number of the account, 10][8] */
    private static byte[] withNdoc(DocumentV d, String[] acc) {
        byte[] b = new byte[d.Size() + 18];
        d.Save(b, 0);
        TConv.Str2BL(b, d.Size(), acc[6], 10);
        return b;
    }

    /** op 47 (R_PutDoc): stores a new signed document, unsent; the account's number moves on */
    private byte[] putDoc(Req q) throws Exception {
        DocumentV d = new DocumentV(q.data, 0);
        String[] acc = account(q, d.Cli.Acc, d.Val);
        if (!signed(d, 0))
            throw new Status(Verr.V_SIGN);
        d.PDate.D = 3;
        d.Reserv = 0;
        d.idDoc = 0;
        d.TimeDoc[0] = new VtTm(StandInBank.now());
        save(d);
        try {
            long n = Long.parseLong(d.Ndoc.trim()) + 1;
            if (n > Long.parseLong(acc[6]))
                setAccount(acc, 6, String.valueOf(n));
        } catch (NumberFormatException e) {
            // a number that is no number leaves the account's number as it is
        }
        return withNdoc(d, acc);
    }

    /** op 48 (R_UpdDoc): new signatures of an unsent document */
    private byte[] updDoc(Req q) throws Exception {
        DocumentV c = new DocumentV(q.data, 0), d = find(q, c.idDoc);
        if (d == null || d.Status() != 3)
            c.Reserv = Verr.V_R_NODOC;
        else {
            d.S = c.S;
            if (signed(d, 0))
                save(c = d);
            else
                c.Reserv = Verr.V_SIGN;
        }
        return withNdoc(c, account(q, c.Cli.Acc, c.Val));
    }

    /** op 65 (R_ChgDoc): [new DocumentV][2][old AccDI 8][old IdDI 8]: the edited unsent document */
    private byte[] chgDoc(Req q) throws Exception {
        DocumentV n = new DocumentV(q.data, 0), d = find(q, TConv.B2I(q.data, n.Size() + 2 + 8));
        String[] acc = account(q, n.Cli.Acc, n.Val);
        if (d == null || d.Status() != 3 || !d.Cli.Acc.equals(n.Cli.Acc))
            n.Reserv = Verr.V_R_NODOC;
        else if (!signed(n, 0))
            n.Reserv = Verr.V_SIGN;
        else {
            n.idDoc = d.idDoc;
            n.IdDI = d.IdDI;
            n.AccDI = d.AccDI;
            n.TimeDoc = d.TimeDoc;
            n.PDate.D = 3;
            n.ChCnt = (short) (d.ChCnt + 1);
            save(n);
        }
        return withNdoc(n, acc);
    }

    /** DocumentV images one after another; none: status 0 */
    private static byte[] images(List<DocumentV> l, int stride) {
        if (l.isEmpty())
            return null;
        byte[] b = new byte[(l.size() - 1) * stride + 1126];
        for (int i = 0; i < l.size(); i++)
            l.get(i).Save(b, i * stride);
        return b;
    }

    /** documents of an account with a status in states and RDate in [from, to] (from 0: any date) */
    private List<DocumentV> select(String acc, String val, String states, VtDt from, VtDt to) throws Exception {
        List<DocumentV> l = new ArrayList<>();
        for (DocumentV d : bank.documents())
            if (d.Cli.Acc.equals(acc.trim()) && d.Val.equals(val.trim()) && states.indexOf('0' + d.Status()) >= 0
                    && (from.D == 0 || d.RDate.Cmp(from) >= 0 && d.RDate.Cmp(to) <= 0))
                l.add(d);
        return l;
    }

    static final String SENT = "0125", UNSENT = "0123", GONE = "4";

    /** op 50: [AccExt][from][to]: sent documents of the period, or (from 0, to 3) the unsent ones */
    private byte[] docs(Req q) throws Exception {
        AccExt a = new AccExt(q.data, 0);
        account(q, a.Acc, a.Val);
        VtDt from = new VtDt(TConv.B2S(q.data, 28)), to = new VtDt(TConv.B2S(q.data, 30));
        return images(select(a.Acc, a.Val, from.D == 0 ? UNSENT : SENT, from, to), 1126);
    }

    /** op 51: [AccExt][day 0 of a month][0 sent | 1 deleted]: the documents of that month */
    private byte[] monthDocs(Req q) throws Exception {
        AccExt a = new AccExt(q.data, 0);
        account(q, a.Acc, a.Val);
        VtDt from = new VtDt(TConv.B2S(q.data, 28)), to = new VtDt();
        from.Add(1);
        to.D = from.D;
        to.SetD(31);
        return images(select(a.Acc, a.Val, TConv.B2S(q.data, 30) == 1 ? GONE : SENT, from, to), 1126);
    }

    /**
     * op 78 (flags 2: deleted documents): [from][to][flags][limit][0] then [AccExt][4] per
     * account. The client reads 1126-byte images at steps of 904: each image is written whole at
     * i*904, so a later one covers the signatures of the one before.
     */
    private byte[] deletedDocs(Req q) throws Exception {
        if (TConv.B2I(q.data, 4) != 2)
            throw new Status(BankStandIn.BAD_REQUEST);
        VtDt from = new VtDt(TConv.B2S(q.data, 0)), to = new VtDt(TConv.B2S(q.data, 2));
        List<DocumentV> l = new ArrayList<>();
        for (int o = 16; o + 28 <= q.data.length; o += 32) {
            AccExt a = new AccExt(q.data, o);
            account(q, a.Acc, a.Val);
            l.addAll(select(a.Acc, a.Val, GONE, from, to));
        }
        return images(l, 904);
    }

    /**
     * op 67 (R_PacDoc): [n][flags][DocumentV x n] → [number 10][6][DocumentV x n][2n]. Flags 2
     * deletes; flags 1 keeps new signatures, and sends a document the client set to PDate 0: with
     * every signature the account needs and the money there it is executed at once. A refusal
     * is Reserv (no document, bad signatures) or PDate 3 with the reason in Rem.
     */
    private byte[] pacDoc(Req q) throws Exception {
        int n = TConv.B2I(q.data, 0), flags = TConv.B2I(q.data, 4);
        byte[] r = new byte[16 + 1128 * n];
        String[] acc = null;
        for (int i = 0; i < n; i++) {
            DocumentV c = new DocumentV(q.data, 8 + 1126 * i), d = find(q, c.idDoc);
            acc = account(q, c.Cli.Acc, c.Val);
            if (d == null || flags == 2 && d.Status() != 3 && d.Status() != 0 || flags == 1 && d.Status() != 3)
                c.Reserv = Verr.V_R_NODOC;
            else if (flags == 2) {
                d.PDate.D = 4;
                d.Rem = c.Rem.trim().isEmpty() ? DELETED : c.Rem;
                d.TimeDoc[3] = new VtTm(StandInBank.now());
                save(c = d);
            } else if (flags != 1)
                throw new Status(BankStandIn.BAD_REQUEST);
            else {
                d.S = c.S;
                boolean send = c.PDate.D == 0;
                if (!signed(d, send ? Math.min(Integer.parseInt(acc[11]), 4) : 0)) {
                    c.Reserv = Verr.V_SIGN;
                } else if (send) {
                    long sum = Long.parseLong(d.Sum.trim()), left = Long.parseLong(acc[8]);
                    if (sum > left + Long.parseLong(acc[10]))
                        d.Rem = NO_MONEY;
                    else {
                        d.TimeDoc[1] = d.TimeDoc[2] = d.TimeDoc[3] = new VtTm(StandInBank.now());
                        d.PDate.D = 5;
                        d.BDate = StandInBank.day(0);
                        d.Rem = "";
                        setAccount(acc, 8, String.valueOf(left - sum));
                        setAccount(acc, 9, String.valueOf(Long.parseLong(acc[9]) - sum));
                    }
                }
                if (c.Reserv == 0)
                    save(c = d);
            }
            c.Save(r, 16 + 1126 * i);
        }
        if (acc != null)
            TConv.Str2BL(r, 0, acc[6], 10);
        return r;
    }

    // ---- templates: templates.properties, userId.id.Field

    static final String[] FIELDS = {"ParentId", "Name", "Description", "PicId", "CorAcc", "CorIban", "CorMfo", "CorName",
            "CorOkpo", "Nazn", "Created", "Modified"};

    /** 215 Type 4: the user's templates as Ptt objects */
    private byte[] templates(Req q) throws Exception {
        Properties p = bank.props("templates.properties");
        String u = q.id.trim() + ".";
        TreeSet<Integer> ids = new TreeSet<>();
        for (String k : p.stringPropertyNames())
            if (k.startsWith(u) && k.endsWith(".Name"))
                ids.add(Integer.parseInt(k.substring(u.length(), k.length() - 5)));
        MakeReq mr = new MakeReq("R_GetPatterns", 0);
        mr.AddInt("ErrCode", 0);
        for (int id : ids) {
            mr.StartObj("Ptt");
            mr.AddInt("Id", id);
            mr.AddStr("UserId", q.id.trim());
            mr.AddInt("IsCategory", 0);
            mr.AddInt("PicHash", 0);
            for (int i = 0; i < FIELDS.length; i++)
                if (i == 0 || i == 3 || i >= 10)
                    mr.AddInt(FIELDS[i], Integer.parseInt(p.getProperty(u + id + "." + FIELDS[i])));
                else
                    mr.AddStr(FIELDS[i], p.getProperty(u + id + "." + FIELDS[i]));
            mr.CloseObj();
        }
        return BankStandIn.zipped(mr);
    }

    /** op 217: Ptt objects to insert (OpType 0), update (1) or delete (2); one answer child each */
    private byte[] template(Req q) throws Exception {
        Properties p = bank.props("templates.properties");
        String u = q.id.trim() + ".";
        MakeReq mr = new MakeReq("R_Tpl", 0);
        mr.AddInt("ErrCode", 0);
        AnsObject root = q.obj();
        for (AnsObject t = root.GetFirst(); t != null; t = root.GetNext()) {
            int op = t.GetInt("OpType"), id = t.GetInt("PttId"), err = 0;
            String key = u + id + ".";
            if (op == 0) {
                id = Integer.parseInt(p.getProperty("lastId", "0")) + 1;
                p.setProperty("lastId", String.valueOf(id));
                key = u + id + ".";
                p.setProperty(key + "Created", String.valueOf(StandInBank.now()));
            }
            if (op > 2 || op > 0 && p.getProperty(key + "Name") == null)
                err = op > 2 ? BankStandIn.BAD_REQUEST : Verr.V_R_NODOC;
            else if (op == 2)
                for (String f : FIELDS)
                    p.remove(key + f);
            else {
                for (int i = 0; i < 10; i++)
                    p.setProperty(key + FIELDS[i], i == 0 || i == 3 ? String.valueOf(t.GetInt(FIELDS[i])) : t.GetString(FIELDS[i]));
                p.setProperty(key + "Modified", String.valueOf(StandInBank.now()));
            }
            mr.StartObj("Ptt");
            mr.AddInt("Err", err);
            mr.AddInt("PttId", id);
            mr.CloseObj();
        }
        bank.store("templates.properties", p);
        return BankStandIn.zipped(mr);
    }
}
