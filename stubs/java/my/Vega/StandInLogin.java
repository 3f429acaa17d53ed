// Stand-in for the bank's server (stubs/): not the bank's code, a small working replacement for tests and tries.
package my.Vega;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import my.IxveRa.MakeReq;
import my.Vega.BankStandIn.Req;
import my.Vega.BankStandIn.Status;

/**
 * Stand-in for the bank's server (test tooling, not part of the app): keys, certificates and the
 * login requests (ops 43, 0, 3, 6, 7, 91, 45, 215 Types 45/46, 79), the key change (op 37), and
 * issuing key files.
 */
final class StandInLogin {
    private final StandInBank bank;
    private final BankStandIn server;

    private StandInLogin(BankStandIn server) {
        this.server = server;
        this.bank = server.bank;
    }

    static void register(BankStandIn s) {
        StandInLogin l = new StandInLogin(s);
        s.plain(43, l::certificates);
        s.plain(0, l::certByCN);
        s.plain(3, l::certByKN);
        s.plain(6, q -> l.record("archive.txt", q));
        s.plain(7, q -> l.record("audit.txt", q));
        s.plain(91, l::firstRegistration);
        s.plain(37, l::keyRequest);
        s.plain(79, l::file);
        s.tk(45, l::registration);
        s.pattern(45, l::statementDates);
        s.pattern(46, l::appVersion);
    }

    /**
     * Writes a key file for a key of keys.csv into wdir, as the bank hands it to a client; kinds:
     * bank (file Id.key), demo (file named in lower case: the app's demo mode), new (made by the
     * client's own Vega.CreateKey: file hexUID.key; certified and renamed to Id at the first login).
     */
    static File issue(StandInBank bank, String keyId, File wdir, String password) throws Exception {
        String[] k = bank.key(keyId);
        if (k == null)
            throw new IllegalArgumentException("no key " + keyId + " in keys.csv");
        String id = k[0], psw = password != null ? password : k[2];
        wdir.mkdirs();
        if (k[1].equals("new")) {
            Vega v = bank.vega("");
            NewUser nu = new NewUser();
            nu.UsrName = k[4];
            nu.Psw = psw;
            nu.NSign = id.charAt(7) - '0';
            nu.UID = v.GetUID();
            bank.rnd.nextBytes(nu.RK);
            v.CreateKey(wdir.getPath() + "/", nu);
            byte[] r = new byte[nu.Size()];
            nu.Save(r, 0);
            bank.append("pending.txt", id + ";" + StandInBank.hex(r));
            return new File(wdir, nu.sUID + ".key");
        }
        File f = new File(wdir, (k[1].equals("demo") ? id.toLowerCase() : id) + ".key");
        Vega v = bank.vega(f.getPath());
        SKfile s = new SKfile();
        s.SysId = v.CFG.SysId;
        s.AdmCN = s.AdmRootCN = bank.ca.CN;
        s.AdmDb.D = bank.ca.Db.D;
        s.AdmDe.D = bank.ca.De.D;
        TConv.I2I(s.AdmY, bank.ca.y, 16);
        TConv.I2I(s.AdmRootY, bank.ca.y, 16);
        TConv.Str2BL(s.Id, 0, id, 8);
        TConv.B2B(s.KrcId, 0, v.CFG.KrcId, 0, 2);
        TConv.B2B(s.GrpId, 0, v.CFG.GrpId, 0, 4);
        s.SkaKeyEx = 1;
        v.EW.GetRnd(s.SkaKey, 8);
        newKey(bank, v, s.SK[0], id, 1, k[4]);
        newKey(bank, v, s.ReqKey, id, 2, k[4]);
        s.WriteSK(psw, v);
        return f;
    }

    private static void newKey(StandInBank bank, Vega v, SKfk k, String id, int kn, String name) throws Exception {
        int[] y = new int[16];
        v.EW.GetRnd(k.x, 8);
        v.EW.Gen(k.x, y);
        Crt c = bank.newCert(id, kn, y, name);
        k.CN = c.CN;
        k.KN = kn;
        k.Db.D = c.Db.D;
        k.De.D = c.De.D;
    }

    private static byte[] bytes(Crt... cs) {
        byte[] b = new byte[218 * cs.length];
        for (int i = 0; i < cs.length; i++)
            cs[i].Save(b, 218 * i);
        return b;
    }

    /** op 43: [LE32 Vega time][server certificate][CA certificate] */
    private byte[] certificates(Req q) {
        byte[] b = new byte[4 + 2 * 218];
        TConv.I2B(b, 0, StandInBank.now());
        TConv.B2B(b, 4, bytes(bank.srv, bank.ca), 0, 2 * 218);
        return BankStandIn.xc(b);
    }

    /** op 0: certificate by CN */
    private byte[] certByCN(Req q) throws Exception {
        Crt c = bank.cert(TConv.B2I(BankStandIn.xc(q.data), 0));
        if (c == null)
            throw new Status(BankStandIn.NOT_FOUND);
        return BankStandIn.xc(bytes(c));
    }

    /** op 3: [Id 8][issuer CN][KN]: certificate of key KN of user Id */
    private byte[] certByKN(Req q) throws Exception {
        byte[] d = BankStandIn.xc(q.data);
        Crt c = bank.cert(TConv.B2Strsp(d, 0, 8), TConv.B2I(d, 12));
        if (c == null || c.SB.CN != TConv.B2I(d, 8))
            throw new Status(BankStandIn.NOT_FOUND);
        return BankStandIn.xc(bytes(c));
    }

    /** ops 6 (archived key, Ska) and 7 (audit record, Prot): kept as they came */
    private byte[] record(String file, Req q) throws Exception {
        bank.append(file, new VtTm(StandInBank.now()) + ";" + q.op + ";" + StandInBank.hex(BankStandIn.xc(q.data)));
        return null;
    }

    /** op 91: the public key y of a key made by Vega.CreateKey: [ReqKey certificate][SK certificate] */
    private byte[] firstRegistration(Req q) throws Exception {
        int[] y = TConv.B2I(16, BankStandIn.xc(q.data), 0);
        List<String> pending = Files.readAllLines(new File(bank.dir, "pending.txt").toPath());
        for (String line : pending) {
            String[] r = line.split(";");
            NewUser nu = new NewUser(StandInBank.unhex(r[1]), 0);
            if (Vega.CmpInt(y, nu.CS, 16))
                continue;
            Crt req = bank.newCert(r[0], 2, nu.CR, nu.UsrName), sk = bank.newCert(r[0], 1, nu.CS, nu.UsrName);
            bank.locked(() -> {
                List<String> l = Files.readAllLines(new File(bank.dir, "pending.txt").toPath());
                l.remove(line);
                return Files.write(new File(bank.dir, "pending.txt").toPath(), l);
            });
            return BankStandIn.xc(bytes(req, sk));
        }
        throw new Status(BankStandIn.BAD_REQUEST);
    }

    /**
     * op 37 (Vega.ChangeSK): [Id 8][0][new KN][0][y 64][Sign 90 by a key of the same Id]; the
     * signature is checked and the new key certified, for op 3 to hand out at the next login.
     */
    private byte[] keyRequest(Req q) throws Exception {
        byte[] d = BankStandIn.xc(q.data);
        String id = TConv.B2Strsp(d, 0, 8);
        Sign sn = new Sign();
        sn.Load(d, 84);
        Crt signer = bank.cert(sn.CN);
        String[] k = bank.key(id);
        if (k == null || signer == null || !TConv.B2Strsp(signer.Id, 0, 8).equals(id))
            throw new Status(547); // the certificate for signing the request is not valid
        int[] h = new int[8];
        new HashGst(h, bank.v.CFG.HashGstInit, d, 0, 108, bank.v.MTH);
        if (sn.SysId != bank.v.CFG.SysId || bank.v.EW.Check(sn.S1, sn.S2, h, signer.y) != 0)
            throw new Status(BankStandIn.BAD_HASH);
        bank.newCert(id, TConv.B2I(d, 12), TConv.B2I(16, d, 20), k[4]);
        return null;
    }

    /** op 79: [flags][file name 100]: flags 1 = HashMD4 of the file + its length, 2 = the file */
    private byte[] file(Req q) throws Exception {
        byte[] d = BankStandIn.xc(q.data);
        String name = TConv.B2Str(d, 4, 100);
        byte[] f = name.equalsIgnoreCase("help.zip") ? helpZip() : null;
        File file = new File(bank.dir, "files/" + name);
        if (f == null && name.matches("[\\w.-]+") && file.isFile())
            f = Files.readAllBytes(file.toPath());
        if (f == null)
            throw new Status(BankStandIn.NOT_FOUND);
        switch (TConv.B2I(d, 0)) {
            case 1:
                int[] h = new int[5];
                HashMD4.GetMD4(h, f, 0, f.length, 0);
                h[4] = f.length;
                return BankStandIn.xc(TConv.I2B(h, 5));
            case 2:
                return BankStandIn.xc(f);
            default:
                throw new Status(BankStandIn.BAD_REQUEST);
        }
    }

    /** help/&lt;ISO3 language&gt; files zipped under their names, with a fixed time so the hash is stable */
    private byte[] helpZip() throws Exception {
        File[] fs = new File(bank.dir, "help").listFiles(File::isFile);
        if (fs == null || fs.length == 0)
            return null;
        Arrays.sort(fs);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (File f : fs) {
                ZipEntry e = new ZipEntry(f.getName());
                e.setTime(1577880000000L);
                z.putNextEntry(e);
                z.write(Files.readAllBytes(f.toPath()));
            }
        }
        return b.toByteArray();
    }

    /** op 45 (R_Registr): [16 bytes][UserInfo 104][AccInfo 176] per account of the key's client */
    private byte[] registration(Req q) throws Exception {
        String[] k = bank.key(q.id);
        if (k == null)
            throw new Status(254);
        Properties b = bank.props("bank.properties"), logins = bank.props("logins.properties");
        List<String[]> accs = bank.accounts(k[3]);
        byte[] d = new byte[120 + 176 * accs.size()];
        String mfo = b.getProperty("mfo");
        TConv.Str2BL(d, 16, mfo, 6);
        TConv.Str2BL(d, 22, b.getProperty("name"), 40);
        TConv.Str2BL(d, 62, k[4], 40);
        TConv.S2B(d, 102, Short.parseShort(b.getProperty("mailLimit", "0")));
        int mail = 0; // bit i set = RMail[i] '-' (bit 13 set refuses the login: "illegal SK media")
        for (int i = 0; i < 14 && i < k[5].length(); i++)
            mail |= k[5].charAt(i) == '-' ? 1 << i : 0;
        TConv.S2B(d, 104, (short) mail);
        TConv.S2B(d, 106, (short) (server.newMail.test(k[0]) ? 1 : 0));
        // the version is written here, not from the static UserInfo.Version (a client may share this JVM)
        TConv.S2B(d, 108, Short.parseShort(b.getProperty("version")));
        TConv.I2B(d, 116, Integer.parseInt(logins.getProperty(k[0], "0")));
        logins.setProperty(k[0], String.valueOf(StandInBank.now()));
        bank.store("logins.properties", logins);
        int o = 120;
        for (String[] r : accs) {
            StandInAccounts.accInfo(r, mfo, d, o);
            o += 176;
        }
        return d;
    }

    /** 215 Type 45: the last two statement dates of the user's accounts (as op 94 has them), "last_previous" */
    private byte[] statementDates(Req q) throws Exception {
        String[] k = bank.key(q.id);
        if (k == null)
            throw new Status(254);
        TreeSet<Integer> days = new TreeSet<>();
        for (String[] a : bank.accounts(k[3]))
            days.addAll(StandInAccounts.statementDays(bank, a[1], a[2]));
        MakeReq mr = new MakeReq("R_GetPatterns", 0);
        mr.AddInt("ErrCode", 0);
        if (!days.isEmpty()) {
            mr.StartObj("Dates");
            Integer last = days.last(), prev = days.lower(last);
            mr.AddStr("2Date", StandInAccounts.dotted(last) + "_" + StandInAccounts.dotted(prev != null ? prev : last));
            mr.CloseObj();
        }
        return BankStandIn.zipped(mr);
    }

    /** 215 Type 46: the app version codes from bank.properties */
    private byte[] appVersion(Req q) throws Exception {
        Properties b = bank.props("bank.properties");
        MakeReq mr = new MakeReq("R_GetPatterns", 0);
        mr.AddInt("ErrCode", 0);
        mr.StartObj("Version");
        mr.AddInt("versionCode", Integer.parseInt(b.getProperty("versionCode", "0")));
        mr.AddInt("importantVersionCode", Integer.parseInt(b.getProperty("importantVersionCode", "0")));
        mr.CloseObj();
        return BankStandIn.zipped(mr);
    }
}
