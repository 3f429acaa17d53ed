package my.Vega;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.Vega.BankStandIn.Req;
import my.Vega.BankStandIn.Status;

/**
 * Stand-in for the bank's server (test tooling, not part of the app): the clients' mail, ops 30,
 * 88, 62, 61 and 66, and UserInfo.NewMail (unread incoming letters) at registration.
 * State: mail.csv in the data folder, one letter a line: client;box;name;time;read;letter
 * (client: the 4-char client code of keys.csv; box: in = from the bank, out = from the client;
 * name: the letter's number, MailInfo.Name, unique; time: dd.MM.yyyy HH:mm:ss; read: 1 once the
 * client has opened an incoming letter; letter: the MailFile image, with its attachments, in hex).
 */
final class StandInMail {
    static final String FILE = "mail.csv";
    static final int NO_MAIL_FILE = 258;
    private final StandInBank bank;

    private StandInMail(StandInBank bank) {
        this.bank = bank;
    }

    static void register(BankStandIn s) {
        StandInMail m = new StandInMail(s.bank);
        s.plain(30, q -> m.list(q, "in"));
        // [LE32 flags: 2 incoming, 0 outgoing][VtDt][VtDt], not Xcrypted; the dates are always
        // today's, so the whole box is listed
        s.plain(88, q -> m.list(q, TConv.B2I(q.data, 0) == 2 ? "in" : "out"));
        s.tk(62, m::open);
        s.tk(61, m::delete);
        s.tk(66, m::put);
        s.newMail = id -> {
            try {
                for (String[] r : m.rows(m.client(id)))
                    if (r[1].equals("in") && r[4].equals("0"))
                        return true;
                return false;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    private String client(String id) throws Exception {
        String[] k = bank.key(id);
        if (k == null)
            throw new Status(254);
        return k[3];
    }

    /** the client's letters */
    private List<String[]> rows(String client) throws IOException {
        List<String[]> l = new ArrayList<>();
        for (String[] r : bank.rows(FILE))
            if (r[0].equals(client))
                l.add(r);
        return l;
    }

    /** ops 30 and 88: Xc[MailInfo 128] per letter of the box; none: not found */
    private byte[] list(Req q, String box) throws Exception {
        List<byte[]> l = new ArrayList<>();
        for (String[] r : rows(client(q.id)))
            if (r[1].equals(box)) {
                byte[] f = StandInBank.unhex(r[5]), b = new byte[128];
                MailFile mf = new MailFile(f, 0);
                MailInfo mi = new MailInfo();
                TConv.Str2BLsp(mi.Id, 0, q.id, 8);
                TConv.Str2BLsp(mi.IdC, 0, r[0], 4);
                mi.Name = Integer.parseInt(r[2]);
                mi.Len = f.length; // the letter's size: the client asks before opening a large one
                mi.Time = new VtTm(new _VDate(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(r[3])));
                mi.Rem = mf.Rem;
                mi.NotRead = r[4].equals("0");
                mi.ExAtt = mf.A != null && mf.A.length > 0;
                mi.Save(b, 0);
                l.add(b);
            }
        if (l.isEmpty())
            throw new Status(BankStandIn.NOT_FOUND);
        byte[] d = new byte[128 * l.size()];
        for (int i = 0; i < l.size(); i++)
            System.arraycopy(l.get(i), 0, d, 128 * i, 128);
        return BankStandIn.xc(d);
    }

    /** the row of the letter MailInfo.SaveM names ([Id 8][IdC 4][LE32 Name]) in the client's mail */
    private int find(List<String[]> all, String client, byte[] d) throws Status {
        for (int i = 0; i < all.size(); i++)
            if (all.get(i)[0].equals(client) && Integer.parseInt(all.get(i)[2]) == TConv.B2I(d, 12))
                return i;
        throw new Status(NO_MAIL_FILE);
    }

    /** op 62: the letter (Id[0] 0 = incoming, 1 = outgoing); an incoming one is now read */
    private byte[] open(Req q) throws Exception {
        List<String[]> all = bank.rows(FILE);
        String[] r = all.get(find(all, client(q.id), q.data));
        if (!r[1].equals(q.data[0] == 1 ? "out" : "in"))
            throw new Status(NO_MAIL_FILE);
        if (r[1].equals("in") && r[4].equals("0")) {
            r[4] = "1";
            bank.write(FILE, all);
        }
        return StandInBank.unhex(r[5]);
    }

    /** op 61: deletes the letter */
    private byte[] delete(Req q) throws Exception {
        List<String[]> all = bank.rows(FILE);
        all.remove(find(all, client(q.id), q.data));
        bank.write(FILE, all);
        return null;
    }

    /** op 66: a letter from the client (MailFile image padded to 8), kept as outgoing */
    private byte[] put(Req q) throws Exception {
        MailFile mf = new MailFile(q.data, 0);
        if (mf.Rem.startsWith("!!!"))
            throw new Status(BankStandIn.BAD_REQUEST);
        byte[] f = new byte[mf.Size()];
        mf.Save(f, 0);
        int name = 0;
        for (String[] r : bank.rows(FILE))
            name = Math.max(name, Integer.parseInt(r[2]));
        bank.append(FILE, String.join(";", client(q.id), "out", String.valueOf(name + 1),
                new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()), "0", StandInBank.hex(f)));
        return null;
    }
}
