/*
 * Error type with two ways to report a failure: an instance that carries its own Code and Mess, or
 * the int constructor, which unpacks a value into the static V_Err and Db_Err shared by every
 * instance and thread. The constants give error numbers below 4096 and group values shifted left
 * by 12, so a number and a group fit together in V_Err. The static Err helpers throw, toString
 * unpacks the statics again, and Clear sets both to zero.
 */
package IxveRa;

public class VerrC extends Exception {
/**
 * Low 16 bits of the last packed value: the lowest 12 bits are the error number and the next four
 * are the group, as toString reads them.
 */
public static int V_Err;
/**
 * High 16 bits of the last packed value, which toString passes on as the database part.
 */
public static int Db_Err;

/**
 * Single-bit flags meant to be combined with bitwise OR; within each set, no two flags share a
 * bit.
 */
public static final int VFL_NEED_GEN = 0x1;
public static final int VFL_NEED_CRT = 0x2;
public static final int VFL_NEED_ADM = 0x4;
public static final int VFC_DATE = 0x1;
public static final int VFC_OLD = 0x2;
public static final int VFC_IDR = 0x4;
public static final int VFC_CDI = 0x10;
/**
 * Groups sit at bit 12 and above, so they can be ORed with a number: VF_READ | V_SIGN gives 0x3000
 * | 219 = 12507, and toString recovers 219 and group 3.
 */
public static final int VF_OPEN = (1 << 12);
public static final int VF_READ = (3 << 12);
public static final int VF_WRITE = (4 << 12);
public static final int VF_INTEGRITY = (5 << 12);
public static final int VF_DB = ((6 << 12));
/**
 * Every error number here is below 4096 and so fits the 12-bit slot; V_Z and V_NOT_INIT both equal
 * 200.
 */
public static final int V_Z                = 200 ;
public static final int V_ERDATE           = 201 ;
public static final int V_SK               = 202 ;
public static final int V_CFG              = 203 ;
public static final int V_CRT              = 204 ;
public static final int V_ARC              = 206 ;
public static final int V_GRPID            = 211 ;
public static final int V_KRCID            = 210 ;
public static final int V_SYSID            = 209 ;
public static final int V_NOT_INIT         = 200 ;
public static final int V_NOT_SK           = 212 ;
public static final int V_MANY_SK          = 213 ;
public static final int V_SK_NOT_LOAD      = 214 ;
public static final int V_PSW              = 215 ;
public static final int V_NOT_CRT          = 216 ;
public static final int V_NOT_NEWADM       = 217 ;
public static final int V_NOT_PREADM       = 218 ;
public static final int V_SIGN             = 219 ;
public static final int V_SIGN_CSUM        = 220 ;
public static final int V_DECRYPT_SK       = 222 ;
public static final int V_DECRYPT_CRT      = 223 ;
public static final int V_PRT              = 225 ;
public static final int V_ANS              = 226 ;
public static final int V_DLL              = 227 ;
public static final int V_TMINIT           = 228 ;
public static final int V_TMADAPT          = 229 ;
public static final int V_TMIO             = 230 ;
public static final int V_TMFOUND          = 231 ;
public static final int V_TMBUSY           = 232 ;
public static final int V_TMDLL            = 233 ;
public static final int V_INIFILE          = 234 ;
public static final int V_CHANNEL          = 275 ;
public static final int V_DOCCOR           = 264 ;
public static final int V_DOCEMPTY         = 265 ;
public static final int V_DOCDUPL          = 266 ;
public static final int V_DOCNOSIGN        = 267 ;
public static final int V_R_REQLEN         = 251 ;
public static final int V_R_REQTYPE        = 252 ;
public static final int V_R_HASH           = 250 ;
public static final int V_SIGNNUM          = 268 ;
public static final int V_NOTLOGIN         = 316 ;
public static final int V_NO_CRT           = 315 ;
public static final int V_KS_PSW           = 314 ;
public static final int V_KS_FORMAT        = 313 ;
public static final int V_KS_CRC           = 312 ;
public static final int V_KS_WRITE         = 311 ;
public static final int V_KS_READ          = 310 ;
public static final int V_KS_LEN           = 309 ;
public static final int V_ECCOID           = 308 ;
public static final int V_DERBLOCK         = 307 ;
public static final int V_ANSOBJECT        = 306 ;
public static final int V_ANSFLAG          = 305 ;
public static final int V_ANSUNZIP         = 304 ;
public static final int V_ANSCRC3          = 303 ;
public static final int V_ANSCRC2          = 302 ;
public static final int V_ANSCRC1          = 301 ;
public static final int V_ANSLEN           = 300 ;
public static final int V_ANSTOUT          = 299 ;
public static final int V_VERSION          = 274 ;
public static final int V_R_NOACC          = 255 ;
public static final int V_R_NOCLI          = 253 ;
public static final int V_R_NOUSER         = 254 ;
public static final int V_R_NOVCN          = 256 ;
public static final int V_R_NODOC          = 257 ;
public static final int V_R_NOMAILFILE     = 258 ;
public static final int V_R_CLISTOP        = 259 ;
public static final int V_R_USERREQ        = 260 ;
public static final int V_R_USERRGHT       = 261 ;
public static final int V_R_USERSTOP       = 262 ;
public static final int V_R_IDACC          = 263 ;
public static final int V_CLITYPE          = 271 ;
public static final int V_DOPFORM          = 272 ;
public static final int V_DOPFORMFND       = 273 ;
public static final int V_REQVCN           = 270 ;
public static final int V_OVF              = 269 ;

/**
 * Set only by the two-argument constructor; the int constructor leaves Mess null and Code 0.
 */
public String Mess; public int Code;
public VerrC(int aCode, String aMess) {Code=aCode; Mess=aMess;}
/**
 * Splits the value without sign extension: 0x00031234 gives V_Err 0x1234 and Db_Err 3, and -1
 * gives 65535 for both.
 */
public VerrC(int Err)  {V_Err = Err&0xFFFF; Db_Err = Err>>>16;}
public static void Clear() {V_Err = Db_Err = 0;}
/**
 * Declared void but always throws, so a call works as a statement that ends the current path.
 */
public static void Err(int aCode) throws VerrC { throw new VerrC(aCode); }
public static void Err(int aCode, String aMess) throws VerrC { throw new VerrC(aCode,aMess); }
public static String st = "";
/**
 * Both toString overloads call this with the 12-bit number, the group above it and Db_Err; the
 * result is also kept in the static st.
 */
public static String GetForVegaErrorSt(int Err, int ErrFl, int ErrDb, boolean ALL_DBG_INFO) {

  st = "";
  return st;
                       }

/**
 * When V_Err is 0x1234, this passes number 0x234, group 1 (the same as VF_OPEN >> 12) and the
 * current Db_Err.
 */
public String toString() {return GetForVegaErrorSt(V_Err&0xFFF,V_Err>>>12,Db_Err,false);};
public String toString( boolean ALL_DBG_INFO ) {return GetForVegaErrorSt(V_Err&0xFFF,V_Err>>>12,Db_Err,ALL_DBG_INFO);};
}
