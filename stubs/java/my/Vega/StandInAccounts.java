package my.Vega;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import my.Vega.BankStandIn.Req;
import my.Vega.BankStandIn.Status;

/**
 * Stand-in for the bank's server (test tooling, not part of the app): balances (op 46), bank
 * statements (op 94) and exchange rates (ops 33, 93). Balances come from accounts.csv; a day's
 * statement is made from the account's executed documents of documents.csv (PDate 5, day BDate)
 * and its start-of-today balance; the statement days are those days and the days of
 * statements.csv; currency names from currencies.csv, rates from rates.csv.
 */
final class StandInAccounts {
    /** what the bank sends as balances of an account without the balance right (Right[3] '-') */
    static final String NO_RIGHTS = "Нет прав";
    private static final int EXECUTED = 5;
    private final StandInBank bank;

    private StandInAccounts(StandInBank bank) {
        this.bank = bank;
    }

    static void register(BankStandIn s) {
        StandInAccounts a = new StandInAccounts(s.bank);
        s.tk(46, a::viewAcc);
        s.tk(94, a::statements);
        s.plain(33, a::currencyNames);
        s.plain(93, a::rates);
    }

    /** the AccInfo record of an accounts.csv row at d[o], as ops 45 and 46 send it */
    static void accInfo(String[] r, String mfo, byte[] d, int o) {
        AccInfo a = new AccInfo();
        a.Acc.Acc = r[1];
        a.Acc.Val = r[2];
        a.Acc.Sub = r[3];
        TConv.Str2BLsp(a.IdC, 0, r[0], 4);
        a.CliName = r[4];
        a.Okpo = r[5];
        a.Ndoc = r[6];
        boolean rights = r[12].charAt(3) == '+';
        a.Summa0 = rights ? r[7] : NO_RIGHTS;
        a.Summa = rights ? r[8] : NO_RIGHTS;
        a.SummaC = rights ? r[9] : NO_RIGHTS;
        a.Over = r[10];
        a.NSign = Short.parseShort(r[11]);
        a.Right = r[12];
        a.SumTime = new VtTm(StandInBank.now());
        a.SumDate = StandInBank.day(0);
        int crc = IBANtools.mod97("UA00" + mfo + IBANtools.add0(r[1]), true);
        a.DopFlags = (short) (crc > 0 ? crc << 9 : 0);
        a.Save(d, o);
        // the budget flag as the row gives it; 0 is a normal account
        TConv.S2B(d, o + 172, Short.parseShort(r[13]));
    }

    /** the accounts.csv row of the key's client for the account of the request, or status 255 */
    private String[] account(Req q) throws Exception {
        String[] k = bank.key(q.id);
        AccExt a = new AccExt(q.data, 0);
        if (k != null)
            for (String[] r : bank.accounts(k[3]))
                if (r[1].equals(a.Acc) && r[2].equals(a.Val) && r[3].equals(a.Sub))
                    return r;
        throw new Status(255);
    }

    /** op 46 (R_ViewAcc): [AccExt][4]: the account's AccInfo as it stands now */
    private byte[] viewAcc(Req q) throws Exception {
        byte[] d = new byte[176];
        accInfo(account(q), bank.props("bank.properties").getProperty("mfo"), d, 0);
        return d;
    }

    /** the account's executed documents */
    private static List<DocumentV> executed(StandInBank bank, String acc, String val) throws IOException {
        List<DocumentV> l = new ArrayList<>();
        for (DocumentV d : bank.documents())
            if (d.Cli.Acc.trim().equals(acc) && d.Val.trim().equals(val) && d.PDate.D == EXECUTED)
                l.add(d);
        return l;
    }

    private static int day(VtDt d) {
        return d.D & 0xFFFF;
    }

    /** the days (VtDt values) with a statement of an account: days of statements.csv and execution days */
    static TreeSet<Integer> statementDays(StandInBank bank, String acc, String val) throws IOException {
        TreeSet<Integer> days = new TreeSet<>();
        for (String[] s : bank.rows("statements.csv"))
            if (s[0].equals(acc) && s[1].equals(val)) {
                VtDt d = new VtDt();
                d.fromString(s[2].replace('.', '/'));
                days.add(day(d));
            }
        for (DocumentV d : executed(bank, acc, val))
            days.add(day(d.BDate));
        return days;
    }

    /** dd.MM.yyyy of a VtDt value */
    static String dotted(int day) {
        return new VtDt(day).toString().replace('/', '.');
    }

    private static long net(DocumentV d) {
        return d.DK == 0 ? -Long.parseLong(d.Sum) : Long.parseLong(d.Sum);
    }

    private static String money(long k) {
        return (k < 0 ? "-" : "") + Math.abs(k) / 100 + "." + String.format("%02d", Math.abs(k) % 100);
    }

    /**
     * op 94 (R_GetVcnK): [AccExt][VtDt from][VtDt to]: per statement day of the period
     * [VcnInfo 8][LE32 n][n bytes: zlib of the Cp1251 statement text]; "NO_DATA" when there is none.
     * Balances: the start-of-today balance (summa0) moved by the executed documents of the days between.
     */
    private byte[] statements(Req q) throws Exception {
        String[] a = account(q);
        int from = TConv.B2S(q.data, 28) & 0xFFFF, to = TConv.B2S(q.data, 30) & 0xFFFF, today = day(StandInBank.day(0));
        List<DocumentV> docs = executed(bank, a[1], a[2]);
        long before = Long.parseLong(a[7]); // balance at the start of today
        for (DocumentV d : docs)
            if (day(d.BDate) < today)
                before -= net(d);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int dt : statementDays(bank, a[1], a[2]).subSet(from, true, to, true)) {
            long open = before;
            List<DocumentV> ofDay = new ArrayList<>();
            for (DocumentV d : docs)
                if (day(d.BDate) < dt)
                    open += net(d);
                else if (day(d.BDate) == dt)
                    ofDay.add(d);
            VcnInfo v = new VcnInfo();
            v.VcnDate = new VtDt(dt);
            v.Empty = ofDay.isEmpty();
            v.Final = dt < today;
            byte[] z = BankStandIn.zlib(text(a, dt, open, ofDay).getBytes(Charset.forName("windows-1251")));
            byte[] h = new byte[12];
            v.Save(h, 0);
            TConv.I2B(h, 8, z.length);
            out.write(h);
            out.write(z);
        }
        return out.size() == 0 ? "NO_DATA".getBytes(StandardCharsets.US_ASCII) : out.toByteArray();
    }

    private String text(String[] a, int dt, long open, List<DocumentV> docs) throws IOException {
        var b = bank.props("bank.properties");
        StringBuilder s = new StringBuilder("ВИПИСКА З ОСОБОВОГО РАХУНКУ за ").append(dotted(dt)).append("\r\n")
                .append("Банк: ").append(b.getProperty("name")).append(", МФО ").append(b.getProperty("mfo")).append("\r\n")
                .append("Рахунок: ").append(a[1]).append(" (").append(a[2]).append(")\r\n")
                .append("Клієнт: ").append(a[4]).append(", код ").append(a[5]).append("\r\n")
                .append("Вхідний залишок: ").append(money(open)).append("\r\n");
        long debit = 0, credit = 0;
        for (DocumentV d : docs) {
            long n = net(d);
            if (n < 0)
                debit -= n;
            else
                credit += n;
            s.append("N ").append(d.Ndoc).append(n < 0 ? "  дебет " : "  кредит ").append(money(Math.abs(n)))
                    .append("  ").append(d.Cor.Name).append(", ").append(d.Cor.Iban.isEmpty() ? d.Cor.Acc : d.Cor.Iban)
                    .append(", МФО ").append(d.Cor.Mfo).append("\r\n  ").append(d.Np).append("\r\n");
        }
        return s.append("Обороти: дебет ").append(money(debit)).append(", кредит ").append(money(credit)).append("\r\n")
                .append("Вихідний залишок: ").append(money(open - debit + credit)).append("\r\n").toString();
    }

    /** op 33 (R_ValName): Xc[ValName 356] per currency of currencies.csv (dCod;cCod;name) */
    private byte[] currencyNames(Req q) throws Exception {
        List<String[]> cs = bank.rows("currencies.csv");
        byte[] d = new byte[356 * cs.size()];
        for (int i = 0; i < cs.size(); i++) {
            ValName v = new ValName();
            v.dCod = Integer.parseInt(cs.get(i)[0]);
            v.cCod = cs.get(i)[1];
            v.Name = cs.get(i)[2];
            v.Save(d, 356 * i);
        }
        return BankStandIn.xc(d);
    }

    /**
     * op 93 (R_ValCurs0): Xc[VtDt date][LE32 0]: per currency its latest rate of rates.csv
     * (date;dCod;base;curs) on or before the date, as ValCurs at a 40-byte stride; none: not found.
     */
    private byte[] rates(Req q) throws Exception {
        byte[] p = BankStandIn.xc(q.data);
        if (TConv.B2I(p, 2) != 0)
            throw new Status(BankStandIn.BAD_REQUEST); // R_ValCurs1 (one currency) is not used by the app
        int date = TConv.B2S(p, 0) & 0xFFFF;
        Map<Integer, ValCurs> latest = new HashMap<>();
        for (String[] r : bank.rows("rates.csv")) {
            VtDt d = new VtDt();
            d.fromString(r[0].replace('.', '/'));
            ValCurs c = latest.get(Integer.parseInt(r[1]));
            if (day(d) > date || c != null && day(new VtDt(c.Dt)) >= day(d))
                continue;
            c = new ValCurs();
            c.Dt = d.toVDate();
            c.dCod = Integer.parseInt(r[1]);
            c.Base = r[2];
            c.Curs = r[3];
            latest.put(c.dCod, c);
        }
        if (latest.isEmpty())
            throw new Status(BankStandIn.NOT_FOUND);
        byte[] d = new byte[40 * latest.size()];
        int o = 0;
        for (ValCurs c : latest.values()) {
            c.Save(d, o);
            o += 40;
        }
        return BankStandIn.xc(d);
    }
}
