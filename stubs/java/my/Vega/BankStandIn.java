// Stand-in for the bank's server (stubs/): not the bank's code, a small working replacement for tests and tries.
package my.Vega;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import my.IxveRa.AnsObject;
import my.IxveRa.MakeReq;

/**
 * Stand-in for the bank's server (test tooling, not part of the app). Its own program:
 * <pre>
 *   serve &lt;port&gt; &lt;dataDir&gt;                            serve on 127.0.0.1:port
 *   issue &lt;dataDir&gt; &lt;keyId&gt; &lt;workingFolder&gt; [password]  write a key file (prints its path)
 * </pre>
 * The bank data is copied from stubs/data (or -Dstandin.data=DIR) into dataDir on first start.
 * One request per connection, a thread per connection; bare connect-and-close probes are fine.
 * Ops are registered per area (see StandInLogin.register); an op unknown here gets status 252.
 */
public class BankStandIn {
    /** an op: returns D (plain ops, Xcrypt it yourself) or Q (TK ops, plaintext); null = status 0 */
    public interface Op {
        byte[] run(Req q) throws Exception;
    }

    public static final class Req {
        public int op;
        /** Id from the packet header (plain ops); for TK ops the Id of the client's certificate */
        public String id;
        /** the payload: plain ops as sent (usually Xcrypted), TK ops decrypted */
        public byte[] data;
        Gst gst;

        /** the MakeReq object of a TK request: [LE32 n][n bytes] */
        public AnsObject obj() throws Verr {
            return new AnsObject(data, 4, TConv.B2I(data, 0));
        }
    }

    /** thrown by an op to answer with a status word (e.g. 0x60000 not found, 252 bad request) */
    public static final class Status extends Exception {
        public final int code;

        public Status(int code) {
            super("status " + code);
            this.code = code;
        }
    }

    static final class Frame {
        int type;
        String idCli;
        byte[] id, data;
    }

    public static final int NOT_FOUND = 0x60000, BAD_HASH = 250, BAD_REQUEST = 252;
    public final StandInBank bank;
    /** UserInfo.NewMail of a key Id at registration; an area keeping mail replaces it */
    public java.util.function.Predicate<String> newMail = id -> false;
    private final Map<Integer, Op> plain = new HashMap<>(), tk = new HashMap<>(), patterns = new HashMap<>();

    public BankStandIn(StandInBank bank) {
        this.bank = bank;
        tk(215, q -> {
            Op h = patterns.get(q.obj().GetInt("Type"));
            if (h == null)
                throw new Status(BAD_REQUEST);
            return h.run(q);
        });
        // one line per area; each area registers its ops with plain(), tk() and pattern()
        StandInLogin.register(this);
        StandInAccounts.register(this);
        StandInMail.register(this);
        StandInPayments.register(this);
    }

    public void plain(int op, Op h) {
        plain.put(op, h);
    }

    public void tk(int op, Op h) {
        tk.put(op, h);
    }

    /** op 215 (R_GetPatterns) by its Type */
    public void pattern(int type, Op h) {
        patterns.put(type, h);
    }

    public static void main(String[] a) throws Exception {
        if (a.length == 3 && a[0].equals("serve")) {
            BankStandIn s = new BankStandIn(new StandInBank(new File(a[2])));
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(a[1])), 50);
            s.serve(ss);
        } else if ((a.length == 4 || a.length == 5) && a[0].equals("issue")) {
            File f = StandInLogin.issue(new StandInBank(new File(a[1])), a[2], new File(a[3]), a.length == 5 ? a[4] : null);
            System.out.println(f.getPath());
        } else {
            System.err.println("usage: serve <port> <dataDir> | issue <dataDir> <keyId> <workingFolder> [password]");
            System.exit(2);
        }
    }

    public void serve(ServerSocket ss) throws IOException {
        System.out.println("stand-in bank listening on " + ss.getLocalSocketAddress());
        while (true) {
            Socket s = ss.accept();
            new Thread(() -> serveOne(s)).start();
        }
    }

    void serveOne(Socket s) {
        try (s) {
            s.setSoTimeout(30000);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            Frame f;
            try {
                f = readFrame(s.getInputStream());
            } catch (IOException e) {
                System.out.println("refused: " + e.getMessage());
                writeFrame(out, "HTTP/1.0 400 Bad Request\r\nServerErr: Yes\r\nIDCli: \r\n\r\n", new byte[0]);
                return;
            }
            if (f == null)
                return; // a probe: connect and close
            byte[] p = answer(f);
            writeFrame(out, "HTTP/1.0 200 OK\r\nServerErr: No\r\nIDCli: " + f.idCli + "\r\nContent-Length: "
                    + p.length + "\r\n\r\nServAnsBegin", p);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void writeFrame(DataOutputStream out, String head, byte[] payload) throws IOException {
        byte[] h = head.getBytes(StandardCharsets.ISO_8859_1);
        out.writeInt(h.length + payload.length);
        out.write(h);
        out.write(payload);
        out.flush();
    }

    /**
     * Reads what SendRecv.Transfer writes; null when the peer closed without sending anything.
     * The Date line has no CRLF, so the header fields are found with indexOf.
     */
    static Frame readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        int c;
        while (h.size() < 4 || !new String(h.toByteArray(), h.size() - 4, 4, StandardCharsets.ISO_8859_1).equals("\r\n\r\n")) {
            if ((c = in.read()) < 0) {
                if (h.size() == 0)
                    return null;
                throw new IOException("header cut short");
            }
            h.write(c);
            if (h.size() > 8192)
                throw new IOException("header too long");
        }
        String head = h.toString(StandardCharsets.ISO_8859_1);
        Frame f = new Frame();
        String t = field(head, "TypeRCli: ");
        f.idCli = field(head, "IDCli: ");
        int len;
        try {
            if (!t.matches("[0-9]{3}"))
                throw new IOException("bad TypeRCli " + t);
            f.type = Integer.parseInt(t);
            len = Integer.parseInt(field(head, "Content-Length: "));
            f.id = Base64.getDecoder().decode(f.idCli);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad header field: " + e.getMessage());
        }
        if (len < 0 || len > 1 << 26 || f.id.length != 8)
            throw new IOException("bad Content-Length or IDCli");
        Vega.Xcrypt(f.id, 0, 8);
        byte[] b = in.readNBytes(len);
        String body = new String(b, StandardCharsets.ISO_8859_1);
        String start = "ClientN= NOKK OnLine CBTypeRCli= " + t + "IDCli= " + f.idCli + "ClientReqBegin";
        if (b.length < len || !body.startsWith(start) || !body.endsWith("\r\n\r\n"))
            throw new IOException("bad body");
        try {
            f.data = Base64.getDecoder().decode(body.substring(start.length(), len - 4).replaceAll("[\r\n]", ""));
        } catch (IllegalArgumentException e) {
            throw new IOException("bad Base64 body");
        }
        return f;
    }

    private static String field(String head, String name) throws IOException {
        int i = head.indexOf(name), e = i < 0 ? -1 : head.indexOf("\r\n", i);
        if (e < 0)
            throw new IOException("no " + name.trim());
        return head.substring(i + name.length(), e).trim();
    }

    /** the answer payload (after ServAnsBegin) for a frame */
    synchronized byte[] answer(Frame f) throws IOException {
        switch (f.type) {
            case 107: // the encrypted CFG block, raw
                return bank.cfgBlob.clone();
            case 100: // device model registration: nothing to answer
                return withHash(status(0));
            case 105:
                return withHash(packet(f.data));
            default:
                return withHash(status(BAD_REQUEST));
        }
    }

    /** D of an inner packet of TypeRCli 105 */
    byte[] packet(byte[] p) {
        if (p.length < 28)
            return status(BAD_REQUEST);
        Req q = new Req();
        q.op = TConv.B2I(p, 24) - 100;
        Op h;
        try {
            if ((h = tk.get(q.op)) != null) {
                if (!decrypt(p, q))
                    return status(BAD_HASH);
                return tkData(h.run(q), q.gst);
            }
            if ((h = plain.get(q.op)) == null)
                return status(BAD_REQUEST);
            int[] hash = new int[4];
            HashMD4.GetMD4(hash, p, 16, p.length - 16, 0);
            if (Vega.CmpHash(hash, TConv.B2I(4, p, 0)))
                return status(BAD_HASH);
            q.id = TConv.B2Strsp(p, 16, 8);
            q.data = Arrays.copyOfRange(p, 28, p.length);
            byte[] d = h.run(q);
            return d == null ? status(0) : d;
        } catch (Status s) {
            return status(s.code);
        } catch (Exception e) {
            e.printStackTrace();
            return status(BAD_REQUEST);
        }
    }

    /** (T) packet: key packet, CRC of the packet and of the plaintext; q gets the payload and the CFB state */
    boolean decrypt(byte[] p, Req q) throws IOException {
        int len = p.length - 72;
        if (len < 0)
            return false;
        Crt user = bank.cert(TConv.B2I(p, 28));
        if (user == null || user.CN <= StandInBank.SERVER_CN || TConv.B2I(p, 32) != bank.srv.CN)
            return false;
        int[] key = TConv.B2I(8, p, 40);
        Gst k = new Gst(bank.v.EW.GetDHkey(user.y, bank.srvX), bank.v.MT);
        for (int i = 0; i < 8; i += 2)
            k.GstADI(key, i);
        byte[] a = p.clone();
        TConv.I2B(a, 24, q.op);
        if (crc(TConv.I2B(key, 8), 0, 32) != TConv.B2I(p, 36) || crc(a, 4, 68 + (len & ~7)) != TConv.B2I(p, 0))
            return false;
        q.gst = new Gst(key, TConv.B2I(2, p, 8), bank.v.MT);
        q.data = Arrays.copyOfRange(p, 72, p.length);
        for (int i = 0; i + 8 <= len; i += 8)
            q.gst.GstCD(q.data, i);
        q.id = TConv.B2Strsp(user.Id, 0, 8);
        return crc(q.data, 0, len) == TConv.B2I(p, 4);
    }

    /** D of a TK answer: Q padded to 8, GOST-CFB continuing the request's state, then CRC(Q) */
    static byte[] tkData(byte[] q, Gst g) {
        if (q == null)
            return status(0);
        byte[] d = Arrays.copyOf(q, (q.length + 7 & ~7) + 4);
        TConv.I2B(d, d.length - 4, crc(d, 0, d.length - 4));
        for (int i = 0; i < d.length - 4; i += 8)
            g.GstC(d, i);
        return d;
    }

    static int crc(byte[] b, int off, int len) {
        int[] h = new int[4];
        HashMD4.GetMD4(h, b, off, len, 0);
        return h[0];
    }

    public static byte[] status(int code) {
        return TConv.I2B(code);
    }

    /** D || HashMD4(0) over (8 zero bytes || D) */
    static byte[] withHash(byte[] d) {
        HashMD4 m = new HashMD4(0);
        m.Step(new byte[8], 0, 8);
        m.Step(d, 0, d.length);
        int[] h = new int[4];
        m.Get(h);
        byte[] r = Arrays.copyOf(d, d.length + 16);
        TConv.I2B(r, d.length, h, 4);
        return r;
    }

    /** Vega.Xcrypt over the whole array (returns it) */
    public static byte[] xc(byte[] b) {
        Vega.Xcrypt(b, 0, b.length);
        return b;
    }

    /** a MakeReq answer as the compressed ops (212, 215, 217) expect: closes the root, zlib, zero-padded to 8 */
    public static byte[] zipped(MakeReq mr) {
        mr.CloseMakeReq();
        byte[] z = zlib(mr.toByteArray());
        return Arrays.copyOf(z, z.length + 7 & ~7);
    }

    /** zlib, as the client's Inflater reads it */
    public static byte[] zlib(byte[] b) {
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (var d = new java.util.zip.DeflaterOutputStream(z)) {
            d.write(b);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return z.toByteArray();
    }
}
