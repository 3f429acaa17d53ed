/*
 * Sends one binary request per call over a fresh TCP connection and returns the server's binary
 * answer, or null on any failure. Transfer connects to the address given by setIpAddress and
 * setPort, Base64-encodes the payload and writes an HTTP-style POST header, an inline client
 * prefix, the body and a blank-line terminator. It then reads a 4-byte length and that many reply
 * bytes. The reply counts only with a 200 OK status line and a ServerErr value of No, and the
 * bytes after the ServAnsBegin marker are returned. setClientID must be called before Transfer,
 * because the header reads MyId's length.
 */
package my.Request;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

import my.Vega.TConv;
import my.Vega.Vega;
import my.pack34.Resources;
import my.lantefen.Base64;

public class SendRecv {

    private DataInputStream In;
    private DataOutputStream Out;
    /**
     * Blank-line marker written after the body to end the request.
     */
    private final byte[] endM = "\r\n\r\n".getBytes();
    public int TypeOfPackage;
    public String vers = "";
    private boolean ConnectionFlag = false;
    private String MyId = null;
    private Socket session = null;
    private String IP = "";
    private int port = 0;
    private int leng;

    public void setClientID(byte[] data) {
        // Xcrypt is applied to a copy, so the caller's array is left as passed in; the result is
        // kept as Base64 text for the IDCli header.
        byte[] msg = new byte[data.length];
        System.arraycopy(data, 0, msg, 0, data.length);
        Vega.Xcrypt(msg, 0, msg.length);
        MyId = Base64.byteArrayToBase64(msg);
    }

    /**
     * Returns 0 on success and 21 on any exception or Error; the connect and every later read each
     * wait at most 20 seconds.
     */
    public int Connect(String ip, int Port) {
        try {
            session = new Socket();
            session.connect(new InetSocketAddress(ip, Port), 20000);
            //ставим таймаут
            session.setSoTimeout(20000);
            // и наконец то стримы
            Out = new DataOutputStream(new BufferedOutputStream(session.getOutputStream()));
            In = new DataInputStream(new BufferedInputStream(session.getInputStream()));
            ConnectionFlag = true;
            return 0;
        } catch (Exception e1) {
            System.out.println("Connect Exception=" + e1.toString());
            Resources.wLog.Write("Connect e=" + e1);
            return 21;
        } catch (Error er1) {
            System.out.println("Connect Exception=" + er1.toString());
            Resources.wLog.Write("Connect er1=" + er1);
            return 21;
        }
    }

    /**
     * Always returns 0; a failure while closing is only printed.
     */
    public int disConnect() {
        try {
            if (session != null) {
                session.close();
            }
            if (Out != null) {
                Out.close();
            }
            if (In != null) {
                In.close();
            }
            return 0;
        } catch (Exception e) {
            System.out.println("disConnect() e=" + e.toString());
        }
        return 0;
    }

    public byte[] Transfer(byte[] postParameters, int len) {
        // Streams are cleared first so streams from an earlier call are not reused.
        Out = null;
        In = null;
        byte[] buffer;
        try {
            // Пытаемся соединится
            if (Connect(IP, port) == 21) {
                return null;
            }

            byte[] body = Base64.byteArrayToBase64inBytes(postParameters, 0, len);
            try {
                String strdata;
                // Date.toString may carry a zone offset; when the text contains '+', everything
                // from '+' up to the last five characters, a space and the year, is dropped.
                String stdata = "" + new Date();
                if (stdata.indexOf("+") > -1) {
                    strdata = stdata.substring(0, stdata.indexOf("+"))
                            + stdata.substring(stdata.length() - 5, stdata.length());
                } else {
                    strdata = stdata;
                }

                // A null MyId makes MyId.length() throw a NullPointerException, which only the
                // outer catch handles, so Transfer then returns null.
                String head = "POST http://" + IP + ":" + String.valueOf(port)
                        + " HTTP/1.0\r\n"
                        + "Pragma: no-cache\r\n"
                        + "ClientM: NOKK OnLine CB\r\n"
                        + "Date: " + strdata + vers
                        + "TypeRCli: " + String.valueOf(TypeOfPackage) + "\r\n"
                        + "IDCli: " + MyId
                        + "\r\n"
                        + "Content-Length: " + String.valueOf(body.length + 61 + MyId.length())
                        + "\r\n\r\n"
                        + "ClientN= NOKK OnLine CB"
                        + "TypeRCli= " + String.valueOf(TypeOfPackage)
                        + "IDCli= " + MyId
                        + "ClientReqBegin";
                Out.writeBytes(head);
                Out.write(body);
                Out.write(endM);
                Out.flush();
            } catch (IOException e) {
                CloseHTTP();
                ConnectionFlag = false;
                return null;
            } catch (Error er1) {
                System.out.println("Transfer5 er1=" + er1.toString());
                CloseHTTP();
                ConnectionFlag = false;
                return null;
            }
            String str = "";
            try {
                // The reply starts with a big-endian 4-byte length; zero or negative lengths are
                // treated as failure.
                leng = In.readInt();
                if (leng > 0) {
                    buffer = readBytes(leng);
                    str = TConv.B2Strsp(buffer, 0, leng);
                } else {
                    System.out.println("Transfer error. len =" + leng);
                    ConnectionFlag = false;
                    CloseHTTP();
                    return null;
                }
            } catch (Exception e1) {
                System.out.println("Transfer6 Exception=" + e1.toString());
                ConnectionFlag = false;
                CloseHTTP();
                return null;
            } catch (Error er1) {
                System.out.println("Transfer64 Exception=" + er1.toString());
                ConnectionFlag = false;
                CloseHTTP();
                return null;
            }
            if (str.length() > 0) {
                int index;
                if ((str.indexOf("HTTP/1.0 200 OK") == -1)
                        && (str.indexOf("HTTP/1.1 200 OK") == -1))
                {
                    CloseHTTP();
                    return null;
                } else {
                    try {
                        // The value starts 11 characters after the label, skipping "ServerErr:"
                        // and one more character, and ends at "IDCli:"; anything but No after
                        // trimming, or markers that push the indices out of range, gives null.
                        index = str.indexOf("ServerErr:");
                        index += 11;
                        String ServerErr = str.substring(index, str.indexOf("IDCli:"));
                        if (!"No".equalsIgnoreCase(ServerErr.trim())) {
                            ConnectionFlag = false;
                            CloseHTTP();
                            return null;
                        }
                    } catch (IndexOutOfBoundsException e) {
                        ConnectionFlag = false;
                        CloseHTTP();
                        return null;
                    }
                    try {
                        index = str.indexOf("ServAnsBegin");
                        // 12 is the length of "ServAnsBegin"; the offset found in the string is
                        // applied to the raw buffer, which assumes one character per byte in the
                        // conversion.
                        index += 12;
                        byte[] array = new byte[buffer.length - index];
                        TConv.B2B(array, 0, buffer, index, buffer.length - index);
                        CloseHTTP();
                        return array;
                    } catch (Exception e) {
                        ConnectionFlag = false;
                        CloseHTTP();
                        return null;
                    }
                }
            } else {
                ConnectionFlag = false;
                CloseHTTP();
                return null;
            }
        } catch (Exception e) {
            ConnectionFlag = false;
            System.out.println("920 e=" + e.toString());
            return null;
        } finally {
            // Runs on every return path, including the early return after a failed Connect.
            disConnect();
        }
    }

    /**
     * Reads exactly len bytes in chunks of at most 8192, since one read may return fewer than
     * asked; an early end of stream raises EOFException, which Transfer turns into null.
     */
    private byte[] readBytes(int len) throws IOException {
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len, chunk.length));
        int remaining = len;
        while (remaining > 0) {
            int n = In.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            bos.write(chunk, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    /**
     * Any exception, including one from a null stream, is ignored.
     */
    public void CloseHTTP() {
        try {
            Out.close();
            In.close();
        } catch (Exception ex) {
        }
    }

    public void setIpAddress(String ipAddress) {
        IP = ipAddress;
    }

    public void setPort(int port) {
        this.port = port;
    }

}
