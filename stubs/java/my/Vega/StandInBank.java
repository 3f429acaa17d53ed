// Stand-in for the bank's server (stubs/): not the bank's code, a small working replacement for tests and tries.
package my.Vega;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Stand-in for the bank's server (test tooling, not part of the app): the bank's data folder.
 * On first use it copies the bank data (stubs/data, or -Dstandin.data=DIR) into the folder and
 * makes the one-time setup (domain parameters, S-boxes, CFG block, CA and server keys), so that
 * key files and keys.ini masks stay valid across restarts. Everything else it keeps there too:
 * certs.txt (CN;Id;KN;certificate hex), pending.txt (keys awaiting first registration),
 * audit.txt, archive.txt, logins.properties.
 * It reuses the project's own crypto classes, which is why it sits in package my.Vega.
 */
public class StandInBank {
    public static final int CA_CN = 1, SERVER_CN = 2;
    public final File dir;
    final SecureRandom rnd = new SecureRandom();
    /** crypto context of the project's own classes: CFG, MT, MTH, EW */
    final Vega v;
    byte[] cfgBlob;
    Crt ca, srv;
    int[] caX, srvX;

    public StandInBank(File dir) throws Exception {
        this.dir = dir;
        dir.mkdirs();
        locked(() -> {
            if (!new File(dir, "bank.properties").exists())
                copyTree(source().toPath(), dir.toPath());
            if (!new File(dir, "setup.properties").exists())
                setup();
            return null;
        });
        Properties s = props("setup.properties");
        byte[] plain = unhex(s.getProperty("cfg"));
        cfgBlob = plain.clone();
        Gst g = cfgCipher();
        for (int i = 0; i < cfgBlob.length; i += 8)
            g.GstA(cfgBlob, i);
        caX = TConv.B2I(8, unhex(s.getProperty("caX")), 0);
        srvX = TConv.B2I(8, unhex(s.getProperty("serverX")), 0);
        ca = cert(CA_CN);
        srv = cert(SERVER_CN);
        v = vega("");
    }

    /** where the bank data comes from on first start */
    static File source() {
        String p = System.getProperty("standin.data");
        if (p != null)
            return new File(p);
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile())
            if (new File(d, "stubs/data/bank.properties").exists())
                return new File(d, "stubs/data");
        throw new IllegalStateException("bank data not found: run from the project or set -Dstandin.data");
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(t);
                else
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** runs c under the data folder's file lock (the issue command is another process) */
    <T> T locked(Callable<T> c) throws Exception {
        try (FileChannel ch = FileChannel.open(new File(dir, ".lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock l = ch.lock()) {
            return c.call();
        }
    }

    static Gst cfgCipher() {
        int[] key = new int[8];
        HashMD4.GetMD4(key, Const.CFGKey, 0, Const.CFGKey.length, 1);
        return new Gst(key, new MixTab(Const.CFGMT));
    }

    /** the one-time setup: GOST R 34.10-94 style p (512 bit), q (256 bit, q | p-1), a of order q */
    private void setup() throws Exception {
        BigInteger q, p = null, one = BigInteger.ONE;
        do {
            q = BigInteger.probablePrime(256, rnd);
            for (int i = 0; i < 5000 && p == null; i++) {
                p = new BigInteger(256, rnd).setBit(255).clearBit(0).multiply(q).add(one);
                if (p.bitLength() != 512 || !p.isProbablePrime(64))
                    p = null;
            }
        } while (p == null);
        BigInteger a = one;
        for (int h = 2; a.equals(one); h++)
            a = BigInteger.valueOf(h).modPow(p.subtract(one).divide(q), p);
        CFGfile c = new CFGfile();
        c.P = words(p, 16);
        c.Q = words(q, 8);
        c.A = words(a, 16);
        c.MixTable = sbox();
        c.MixTableH = sbox();
        for (int i = 0; i < 8; i++)
            c.HashGstInit[i] = rnd.nextInt();
        c.SysId = rnd.nextInt() & 0x7FFFFFFF;
        TConv.Str2BL(c.KrcId, 0, "IP", 2);
        TConv.Str2BL(c.GrpId, 0, "0001", 4);
        TConv.Str2BLsp(c.cOwnNm, 0, "IP", 8);
        TConv.Str2BLsp(c.sOwnNm, 0, "IPSERVER", 8);
        TConv.Str2BLsp(c.aOwnNm, 0, "IP", 8);
        c.SignVerifyDay = 30;
        c.ArchStoreDay = 365;
        c.DaysToGen = 10;
        c.Dt = day(0);
        // 0xABC marker, and the low 10 bits set: Vega.Open keeps it and Prot skips events 1..10
        c.ProtFlg = 0xABC50FFF;
        byte[] b = new byte[384];
        c.Save(b, 0);
        HashMD4.GetMD4(c.Hash, b, 0, 368, 0);
        c.Save(b, 0);
        // keys of the CA and of the server, made with the CFG just built
        Vega w = new Vega(null, "", null);
        w.CFG.Load(b, 0);
        w.EW.SetPQA(c.P, c.Q, c.A);
        w.MTH.LoadMT(c.MixTableH);
        int[] caX = new int[8], sx = new int[8], y = new int[16];
        w.EW.GetRnd(caX, 8);
        w.EW.Gen(caX, y);
        Crt ca = makeCert(w, CA_CN, 1, "IP", "Stand-in bank CA", y, 3650, CA_CN, caX);
        w.EW.GetRnd(sx, 8);
        w.EW.Gen(sx, y);
        Crt sv = makeCert(w, SERVER_CN, 1, "IPSERVER", "Stand-in bank server", y, 3650, CA_CN, caX);
        append("certs.txt", line(ca) + "\n" + line(sv));
        Files.writeString(new File(dir, "setup.properties").toPath(),
                "# Stand-in for the bank's server: one-time setup, keep it (keys and masks depend on it)\n"
                        + "cfg=" + hex(b) + "\ncaX=" + hex(TConv.I2B(caX, 8)) + "\nserverX=" + hex(TConv.I2B(sx, 8)) + "\n");
    }

    /** 4 tables of 16 bytes; high and low nibbles each a permutation, so every table is a byte permutation */
    private byte[] sbox() {
        byte[] t = new byte[64];
        for (int k = 0; k < 4; k++) {
            int[] hi = perm(), lo = perm();
            for (int i = 0; i < 16; i++)
                t[k * 16 + i] = (byte) (hi[i] << 4 | lo[i]);
        }
        return t;
    }

    private int[] perm() {
        int[] a = new int[16];
        for (int i = 0; i < 16; i++) {
            int j = rnd.nextInt(i + 1);
            a[i] = a[j];
            a[j] = i;
        }
        return a;
    }

    static int[] words(BigInteger n, int count) {
        byte[] be = n.toByteArray(), le = new byte[count * 4];
        for (int i = 0; i < be.length && i < le.length; i++)
            le[i] = be[be.length - 1 - i];
        return TConv.B2I(count, le, 0);
    }

    /** a Vega set up as after Vega.Open, without the network; keyPath is its key file */
    Vega vega(String keyPath) throws Verr {
        Vega w = new Vega(null, keyPath, null);
        w.CFG.ReadCFG(cfgBlob);
        w.EW.SetPQA(w.CFG.P, w.CFG.Q, w.CFG.A);
        w.MT.LoadMT(w.CFG.MixTable);
        w.MTH.LoadMT(w.CFG.MixTableH);
        TConv.Str2BL(w.CSid, 0, "IPSERVER", 8);
        TConv.I2I(w.V_AdmY, ca.y, 16);
        TConv.I2I(w.V_AdmRootY, ca.y, 16);
        w.V_AdmCN = w.V_AdmRootCN = ca.CN;
        w.V_AdmDb.D = ca.Db.D;
        w.V_AdmDe.D = ca.De.D;
        w.V_InitD.D = day(0).D;
        return w;
    }

    /** today + days, from the clock (not VtTm.Corr, which belongs to a client) */
    static VtDt day(int days) {
        VtDt d = new VtDt(new _VDate());
        d.Add(days);
        return d;
    }

    static int now() {
        return new VtTm(new _VDate()).T;
    }

    /** a certificate signed like Vsign.EnsignS does, but with the issuer's x given */
    static Crt makeCert(Vega w, int cn, int kn, String id, String name, int[] y, int days, int issuer, int[] x) {
        Crt c = new Crt();
        c.CN = cn;
        c.KN = kn;
        TConv.Str2BLsp(c.Id, 0, id, 8);
        TConv.Str2BL(c.Nm, 0, name, 40);
        TConv.I2I(c.y, y, 16);
        c.Db = day(0);
        c.De = day(days);
        c.Di.D = c.De.D;
        c.Df.D = c.De.D;
        Sign s = c.SB;
        s.SysId = w.CFG.SysId;
        s.CN = issuer;
        s.UId = now();
        s.Dt.D = c.Db.D;
        s.St.D = c.De.D;
        TConv.Str2BLsp(s.Id, 0, "IP", 8);
        byte[] b = new byte[c.Size()];
        c.Save(b, 0);
        int[] h = new int[8];
        new HashGst(h, w.CFG.HashGstInit, b, 0, c.Size() - 66, w.MTH);
        w.EW.Sign(s.S1, s.S2, h, x);
        c.Save(b, 0);
        HashMD4.GetMD4(h, b, c.Size() - s.Size(), s.Size() - 2, 0);
        s.hSign = h[0] & 0xFFFF;
        return c;
    }

    /** issues and records a certificate signed by the CA */
    Crt newCert(String id, int kn, int[] y, String name) throws Exception {
        int days = Integer.parseInt(props("bank.properties").getProperty("keyDays", "365"));
        return locked(() -> {
            int cn = 0;
            for (String[] r : rows("certs.txt"))
                cn = Math.max(cn, Integer.parseInt(r[0]));
            Crt c = makeCert(v, cn + 1, kn, id, name, y, days, CA_CN, caX);
            append("certs.txt", line(c));
            return c;
        });
    }

    static String line(Crt c) {
        byte[] b = new byte[c.Size()];
        c.Save(b, 0);
        return c.CN + ";" + TConv.B2Strsp(c.Id, 0, 8).trim() + ";" + c.KN + ";" + hex(b);
    }

    /** the last certificate recorded with this CN, or null */
    Crt cert(int cn) throws IOException {
        return find(cn, null, 0);
    }

    /** the last certificate of key Id with key number kn, or null */
    Crt cert(String id, int kn) throws IOException {
        return find(0, id.trim(), kn);
    }

    private Crt find(int cn, String id, int kn) throws IOException {
        Crt c = null;
        for (String[] r : rows("certs.txt"))
            if (id == null ? Integer.parseInt(r[0]) == cn : r[1].equals(id) && Integer.parseInt(r[2]) == kn) {
                c = new Crt();
                c.Load(unhex(r[3]), 0);
            }
        return c;
    }

    // ---- plain data files: UTF-8, '#' comment lines, CSV fields separated by ';'

    public Properties props(String name) throws IOException {
        Properties p = new Properties();
        File f = new File(dir, name);
        if (f.exists())
            try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
                p.load(r);
            }
        return p;
    }

    public void store(String name, Properties p) throws IOException {
        try (var w = Files.newBufferedWriter(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            p.store(w, "Stand-in for the bank's server: state");
        }
    }

    public List<String[]> rows(String name) throws IOException {
        List<String[]> l = new ArrayList<>();
        File f = new File(dir, name);
        if (f.exists())
            for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (s.isBlank() || s.trim().startsWith("#"))
                    continue;
                String[] r = s.split(";", -1);
                for (int i = 0; i < r.length; i++)
                    r[i] = r[i].trim();
                l.add(r);
            }
        return l;
    }

    public void append(String name, String lines) throws IOException {
        Files.writeString(new File(dir, name).toPath(), lines + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** rewrites a CSV state file of the data folder (e.g. accounts.csv after balances move) */
    public synchronized void write(String name, List<String[]> rows) throws IOException {
        StringBuilder b = new StringBuilder("# Stand-in for the bank's server: state\n");
        for (String[] r : rows)
            b.append(String.join(";", r)).append('\n');
        Files.writeString(new File(dir, name).toPath(), b, StandardCharsets.UTF_8);
    }

    /** the stored payments (documents.csv: idDoc;acc;val;DocumentV hex) */
    public List<DocumentV> documents() throws IOException {
        List<DocumentV> l = new ArrayList<>();
        for (String[] r : rows("documents.csv"))
            l.add(new DocumentV(unhex(r[3]), 0));
        return l;
    }

    /** keys.csv row of a key Id: keyId;kind;password;client;userName;rmail, or null */
    public String[] key(String id) throws IOException {
        for (String[] r : rows("keys.csv"))
            if (r[0].equalsIgnoreCase(id.trim()))
                return r;
        return null;
    }

    /** accounts.csv rows of a client */
    public List<String[]> accounts(String client) throws IOException {
        List<String[]> l = new ArrayList<>();
        for (String[] r : rows("accounts.csv"))
            if (r[0].equals(client))
                l.add(r);
        return l;
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(TConv.HexDig(x >> 4)).append(TConv.HexDig(x));
        return s.toString();
    }

    public static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
