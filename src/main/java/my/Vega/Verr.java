/*
 * An exception carrying one packed error code: the constructor keeps the low 16 bits in V_Err and
 * the high 16 bits in Db_Err. The constants are error values and bit masks that callers combine,
 * for example Vsign ORs VF_INTEGRITY with a record's ErrC(). Err throws at once, so a method
 * declaring throws Verr can raise an error in one line.
 */
package my.Vega;

public class Verr extends Exception {

	/**
	 * VF_ values are multiples of 0x1000, so ORing one with a small code still fits in V_Err. For
	 * example, VF_INTEGRITY | 0 = 0x5000.
	 */
	public static final int VF_OPEN = 0x1000;
	public static final int VF_READ = 0x3000;
	public static final int VF_WRITE= 0x4000;
	public static final int VF_INTEGRITY = 0x5000;
	public static final int VF_DB = 0x6000;
	/**
	 * Each VFL_ value is a single bit, so several can be ORed together.
	 */
	public static final int VFL_NEED_GEN = 0x0001;
	public static final int VFL_NEED_CRT = 0x0002;
	public static final int VFL_NEED_ADM = 0x0004;
	/**
	 * The VFC_ bits form the result mask of Vsign.CheckGet and can be set together, for example
	 * 0x0001 | 0x0010 = 0x11. VFC_DATE equals VFL_NEED_GEN numerically, so a mask is read
	 * according to the method that returned it.
	 */
	public static final int VFC_DATE     = 0x0001;
	public static final int VFC_OLD      = 0x0002;
	public static final int VFC_IDR      = 0x0004;
	public static final int VFC_CDI      = 0x0010;
	/**
	 * V_ codes are whole values rather than flags, and many share bits, so they are compared as a
	 * whole and not ORed.
	 */
	public static final int V_ERDATE     = 0xC9;
	public static final int V_VERSION    = 0x112;
	public static final int V_NOT_INIT   = 0xC8;
	public static final int V_SK         = 0xCA;
	public static final int V_CFG        = 0xCB;
	public static final int V_CRT        = 0xCC;
	public static final int V_ARC        = 0xCE;
	public static final int V_PRT        = 0xE1;
	public static final int V_SYSID      = 0xD1;
	public static final int V_KRCID      = 0xD2;
	public static final int V_GRPID      = 0xD3;
	public static final int V_NOT_SK     = 0xD4;
	public static final int V_MANY_SK    = 0xD5;
	public static final int V_SK_NOT_LOAD= 0xD6;
	public static final int V_PSW        = 0xD7;
	public static final int V_NOT_CRT    = 0xD8;
	public static final int V_NOT_NEWADM = 0xD9;
	public static final int V_NOT_PREADM = 0xDA;
	public static final int V_SIGN       = 0xDB;
	public static final int V_SIGN_CSUM  = 0xDC;
	public static final int V_DECRYPT_SK = 0xDE;
	public static final int V_DECRYPT_CRT= 0xDF;
	public static final int V_ANS        = 0xE2;
	public static final int V_DLL        = 0xE3;
	public static final int V_INIFILE    = 0xEA;

	public static final int V_TMINIT	= 0xE4;
	public static final int V_TMADAPT	= 0xE5;
	public static final int V_TMIO		= 0xE6;
	public static final int V_TMFOUND	= 0xE7;
	public static final int V_TMBUSY	= 0xE8;
	public static final int V_TMDLL		= 0xE9;
	
	public static final int V_R_HASH     = 0xFA;
	public static final int V_R_REQLEN   = 0xFB;
	public static final int V_R_REQTYPE  = 0xFC;
	public static final int V_R_NOUSER   = 0xFE;
	public static final int V_R_NOACC    = 0xFF;
	public static final int V_R_NODOC    = 0x101;
	public static final int V_R_NOMAILFILE = 0x102;
	public static final int V_R_CLISTOP  = 0x103;
	public static final int V_R_USERREQ  = 0x104;
	public static final int V_R_USERRGHT = 0x105;
	public static final int V_R_USERSTOP = 0x106;
	public static final int V_R_IDACC    = 0x107;
	public static final int V_R_NOVCN    = 0x100;
	public static final int V_R_NOCLI    = 0xFD;
	public static final int V_OVF        = 0x10D;
	public static final int V_SIGNNUM    = 0x10C;
	public static final int V_DOCEMPTY	 = 0x109;
	public static final int V_DOPFORMFND = 0x111;
	public static final int V_DOCCOR	 = 0x108;
	public static final int V_DOCDUPL	 = 0x10A;
	public static final int V_REQVCN	 = 0x10E;
	public static final int V_DOCNOSIGN	 = 0x10B;
	public static final int V_CLITYPE	 = 0x10F;
	public static final int V_DOPFORM	 = 0x110;
	public static final int V_ANSTOUT	 = 0x12B;
	public static final int V_ANSOBJECT	 = 0x132;
	
	public int V_Err;
	public int Db_Err;

	public Verr(int err) {
		// For example, 0x00025000 gives V_Err 0x5000 and Db_Err 2. The >>> shift keeps Db_Err
		// non-negative even when the top bit is set.
		V_Err = err & 0xFFFF;
		Db_Err = err >>> 16;
	}

	public static void Err(int err) throws Verr {
		throw new Verr(err);
	}
	
	/**
	 * msg is accepted but not stored, so the thrown Verr holds only the code.
	 */
	public static void Err(int err, String msg) throws Verr {
		throw new Verr(err);
	}

}
