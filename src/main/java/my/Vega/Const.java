/*
 * Static settings and fixed values shared by the package. These include path-separator helpers
 * that always give '/', field lengths, and the key bytes and mix table that CFGfile.ReadCFG uses
 * to decrypt the configuration record.
 */
package my.Vega;

public class Const {

    public Const() {
    }

    /**
     * Returns its argument unchanged, so names keep their case.
     */
    public static final String Case(String s) {
        return s;
    }

    public static final String Slash() {
        return "/";
    }

    public static final char cSlash() {
        return '/';
    }

    static final char AdmSym = ' ';
    public static final boolean IsUnix = true;
    /**
     * These lengths match the byte widths used in the records: an 8-byte Id, 40-byte names, 8-byte
     * owner names, a 2-byte KrcId and a 4-byte GrpId, as in CFGfile.
     */
    public static final int IdLen = 8;
    public static final int NmLen = 40;
    public static final int OwnNmLen = 8;
    public static final int KrcIdLen = 2;
    public static final int GrpIdLen = 4;
    public static final int DocSignLen = 498;
    public static final int DopSignLen = 1566;
    public static final int PswLen = 32;
    public static final int ProtInfoLen = 18;
    public static final int Vega_Vers = 6;
    public static final int Version = 11;
    public static final int MaxSecKey = 3;
    public static final int CrtCacheByIdSize = 4;
    public static final int CrtCacheSize = 16;
    public static final int SiOff = 160;
    public static final int SiLen = 168;
    // placeholder key material for the configuration file cipher
    static final byte CFGKey[] = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Exactly 64 bytes, passed to MixTab to build the Gst cipher in CFGfile.ReadCFG. This is the
     * same width as CFGfile's own MixTable fields.
     */
    static final byte CFGMT[] = {
            -28, -70, 73, -62, 109, -40, -16, -82, 38, 59,
            -127, 28, 7, 127, 85, -109, 117, -40, -95, 29,
            10, -125, -108, -14, -18, 79, 108, -57, -74, 32,
            89, 59, 70, -68, -89, 1, 117, 47, 29, -40,
            52, 106, -119, 94, -112, -61, -5, -30, 29, -5,
            -44, 1, 83, 127, -91, 73, -112, 42, 62, -25,
            102, -72, -126, -52
    };

}
