package my.Vega;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

import my.EvreLor.EvreLor;
import my.Request.Request;
import my.fileLib.Ierr;
import my.Request.SendRecv;

/** The stand-in bank (stubs/) against the client's own transport and crypto classes. */
public class StandInProtocolTest {

    /**
     * Builds a SendRecv aimed at the loopback port, carrying the given client id.
     */
    private static SendRecv client(int port, byte[] id) {
        SendRecv sr = new SendRecv();
        sr.setIpAddress("127.0.0.1");
        sr.setPort(port);
        sr.setClientID(id);
        return sr;
    }

    @Test
    public void frameWrittenBySendRecvIsParsedAndAMalformedOneRefused() throws Exception {
        // Seeded random data, of which only the first 200 bytes are sent.
        byte[] data = new byte[300];
        new Random(7).nextBytes(data);
        byte[] payload = {1, 2, 3, 'S', 'e', 'r', 'v', 'A', 'n', 's', 0};
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The server side runs on another thread: it reads one frame, answers with a header
            // echoing the client id plus the payload, and returns what it read.
            CompletableFuture<BankStandIn.Frame> seen = CompletableFuture.supplyAsync(() -> {
                try (Socket s = ss.accept()) {
                    BankStandIn.Frame f = BankStandIn.readFrame(s.getInputStream());
                    BankStandIn.writeFrame(new DataOutputStream(s.getOutputStream()),
                            "HTTP/1.0 200 OK\r\nServerErr: No\r\nIDCli: " + f.idCli + "\r\n\r\nServAnsBegin", payload);
                    return f;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            SendRecv sr = client(ss.getLocalPort(), "IPTEST01".getBytes());
            sr.TypeOfPackage = 105;
            sr.vers = "(Ver.2.0.11 (27.01.2021) Android 15"; // runs into "TypeRCli: " (no CRLF after Date)
            byte[] answer = sr.Transfer(data, 200);
            BankStandIn.Frame f = seen.get();
            assertEquals(105, f.type);
            assertEquals("IPTEST01", new String(f.id, StandardCharsets.ISO_8859_1));
            // Only the requested length goes over the wire, not the whole buffer.
            assertArrayEquals(Arrays.copyOf(data, 200), f.data);
            assertArrayEquals(payload, answer);
        }
        // An empty stream, as a bare connection probe gives, yields null rather than an error.
        assertNull("a probe sends nothing", BankStandIn.readFrame(new ByteArrayInputStream(new byte[0])));
        String body = "ClientN= NOKK OnLine CBTypeRCli= 105IDCli= H8OYFGFrOOw=ClientReqBeginAAAA\r\n\r\n";
        String ok = "POST http://127.0.0.1:1 HTTP/1.0\r\nDate: xTypeRCli: 105\r\nIDCli: H8OYFGFrOOw=\r\nContent-Length: "
                + body.length() + "\r\n\r\n" + body;
        // The four Base64 characters after ClientReqBegin give three data bytes.
        assertEquals(3, BankStandIn.readFrame(stream(ok)).data.length);
        // Each variant breaks one thing: a non-numeric header type, a character outside Base64, a
        // body type that differs from the header's, a frame two characters short, and a
        // non-numeric Content-Length.
        for (String bad : new String[] {ok.replace("TypeRCli: 105", "TypeRCli: x5"), ok.replace("AAAA", "A!AA"),
                ok.replace("TypeRCli= 105", "TypeRCli= 107"), ok.substring(0, ok.length() - 2), ok.replace("Length: 7", "Length: x")})
            assertThrows(IOException.class, () -> BankStandIn.readFrame(stream(bad)));
    }

    private static ByteArrayInputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    private byte[] id;

    /** IPTEST01's key issued into wdir and opened against the stand-in, its secret key loaded; id is its client id */
    private Vega session(StandInProcess bank, File wdir, byte[] userId) throws Exception {
        File key = bank.issue("IPTEST01", wdir, "Test5931");
        EvreLor.KeyName = key.getName();
        Vega v = new Vega(null, key.getPath(), null);
        // CheckSK gives the client id that the later frames carry.
        id = v.CheckSK(null);
        v.SR = client(bank.port, id);
        // Type 107 sends the id and gets back the configuration that Open needs; later requests go
        // as type 105.
        v.SR.TypeOfPackage = 107;
        byte[] cfg = v.SR.Transfer(id, id.length);
        v.SR.TypeOfPackage = 105;
        v.Open(cfg);
        v.LoadSecKey("Test5931", userId);
        return v;
    }

    @Test
    public void tkPacketRoundTripsAndCorruptedPacketsAreRefused() throws Exception {
        try (StandInProcess bank = StandInProcess.start()) {
            File wdir = Files.createTempDirectory("wdir").toFile();
            byte[] userId = new byte[8];
            Vega v = session(bank, wdir, userId);
            Request rq = new Request(v);
            // R_Registr: a TK request made by TKcache, its answer decrypted and checked by the client
            UserInfo ui = rq.R_Registr(userId);
            assertEquals("300001", ui.Mfo);
            // Version is static, so the check reads the class rather than ui.
            assertEquals(310, UserInfo.Version);
            assertEquals("26005000000011", ui.A[0].Acc.Acc);
            assertEquals("1500000", ui.A[0].Summa);
            assertTrue(IBANtools.CheckIBAN(ui.A[0].Iban));

            SendRecv corrupting = new SendRecv() {
                @Override
                public byte[] Transfer(byte[] p, int len) {
                    // Flipping one bit of the last payload byte sent makes the exchange fail with
                    // error 250.
                    p[len - 1] ^= 1; // last encrypted payload byte
                    return super.Transfer(p, len);
                }
            };
            corrupting.setIpAddress("127.0.0.1");
            corrupting.setPort(bank.port);
            corrupting.setClientID(id);
            corrupting.TypeOfPackage = 105;
            v.SR = corrupting;
            assertEquals(250, assertThrows(Verr.class, () -> rq.R_Registr(userId)).V_Err);

            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), bank.port)) {
                // A header with no body is refused; the answer comes back framed by a four-byte
                // big-endian length, which readInt reads.
                s.getOutputStream().write("POST x HTTP/1.0\r\nTypeRCli: 105\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] ans = new byte[in.readInt()];
                in.readFully(ans);
                assertTrue(new String(ans, StandardCharsets.ISO_8859_1).startsWith("HTTP/1.0 400"));
            }
        }
    }

    @Test
    public void signaturesCertificatesAndFormsAgainstTheStandIn() throws Exception {
        try (StandInProcess bank = StandInProcess.start()) {
            File wdir = Files.createTempDirectory("wdir").toFile();
            byte[] userId = new byte[8];
            Vega v = session(bank, wdir, userId);

            // a certificate that failed its check is fetched and checked again, not served from the cache
            Crt own = new Crt();
            assertTrue(v.DB.CrtReq0(own, v.SecKey[0].CN));
            Crt bad = new Crt(own);
            // Flipping one bit of y makes the copy fail its check.
            bad.y[0] ^= 1;
            CrtCache cache = new CrtCache(v);
            assertThrows(Verr.class, () -> cache.Add(bad));
            // After the failed Add, Get fetches the certificate again and returns the genuine y.
            assertArrayEquals(own.y, cache.Get(own.CN).y);

            Crt signed = new Crt();
            signed.CN = 77;
            Vsign.EnsignS(signed, userId, v);
            // A certificate signed with this session's key passes CheckS without an exception.
            Vsign.CheckS(signed, v);

            // a payment signed by key 5 (the key table in slot 4): its signer, and no signature to check
            DocumentV d = new DocumentV();
            d.Cli.Acc = "26005000000011";
            d.Cor.Acc = "26001000000022";
            d.Cli.Mfo = d.Cor.Mfo = "300001";
            d.Cli.Bank = d.Cor.Bank = d.Cli.Name = d.Cor.Name = "TEST";
            d.Cli.Okpo = d.Cor.Okpo = "12345678";
            d.Ndoc = "1";
            d.Sum = "100";
            d.Np = "Payment";
            TConv.Str2BL(d.IdC, 0, "TEST", 4);
            d.SignDoc("IPTEST05".getBytes(StandardCharsets.ISO_8859_1), v, 0);
            assertTrue(DocumentV.IsSignedBool(5, d.S));
            // The signer name is read from the first 40 bytes of the certificate's Nm.
            assertEquals(TConv.B2Str(own.Nm, 40), d.GetSignName(5, v));
            assertEquals(268, assertThrows(Verr.class, () -> d.CheckDoc(5, v)).V_Err);

            // additional forms whose files are not kept here and which the bank does not give
            File forms = new File(wdir, "DopForms");
            assertTrue(forms.mkdir());
            String form = "Name=Order\nLine=F1\nF1=C,10,Field\n";
            // Both forms are described, but only the first one's page exists, so the second page's
            // name is the one reported.
            Files.writeString(new File(forms, "Form.ini").toPath(), "[Form01]\n" + form + "[Form02]\n" + form);
            Files.writeString(new File(forms, "Forma1.html").toPath(), "<html>order</html>");
            Request rq = new Request(v);
            byte[] mfo = "300001".getBytes(StandardCharsets.ISO_8859_1);
            assertEquals("Forma02.html", assertThrows(Ierr.class, () -> new DopForms(rq, userId, wdir.getPath(), false, mfo)).Var);
            assertTrue(new File(forms, "Form.ini").delete());
            // With Form.ini gone, the missing ini itself is reported.
            assertEquals("Form.ini", assertThrows(Ierr.class, () -> new DopForms(rq, userId, wdir.getPath(), false, mfo)).Var);
        }
    }
}
