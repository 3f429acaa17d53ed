/*
 * Encrypts and decrypts byte buffers in 8-byte blocks through the Gst engine. For encryption,
 * CrStart draws a random 8-int Key and a 2-int Sinh and initialises Gst, CrStep transforms the
 * data, and GetTempKey packs Key and Sinh into a TempKey through vega.CrTK. For decryption,
 * DcrStart prepares Gst from such a TempKey and DcrStep transforms the data. The matching start
 * call must come before each step call, because the steps use the engine state that Init sets.
 */
package my.Vega;

public class Vcrypt {
	private Vega		vega;
	private int[]		Key; 		// 256 bits
	private int[]		Sinh;		// 64 bits
	private boolean		Mode;
	private Gst		gost;

	public Vcrypt(final Vega v) {
		vega = v;
		gost = new Gst();
		Key = new int[8];
		Sinh = new int[2];
		Mode = false;
	}

	public void CrStart() throws Verr {
		vega.ChkDate();
		vega.EW.GetRnd(Key, 8);
		vega.EW.GetRnd(Sinh, 2);
		gost.Init(Key, Sinh, vega.MT);
	}

	public void CrStep(final byte[] BUF, final int offs, final int len) {
		// (len+7)>>>3 rounds up to whole 8-byte blocks. For example, len 13 gives 2 blocks
		// covering 16 bytes, so BUF needs room up to the next multiple of 8 past offs.
		for (int lc = (len + 7) >>> 3, l = offs; lc > 0; lc--, l += 8)
			gost.GstB1(BUF, l);
	}

	public TempKey GetTempKey(final byte CN[], final byte UInd[]) throws Verr {
		vega.ChkDate();
		final TempKey t = new TempKey();
		// The top bit is set here, and DcrStart reads it back into Mode to choose GstBD1 over
		// GstBD0.
		t.SysId = vega.CFG.SysId | 0x80000000;
		TConv.I2I(t.Key, Key, 8);
		TConv.I2I(t.Sinh, Sinh, 2);
		vega.CrTK(t, CN, UInd);
		return t;
	}

	public int DcrStart(final TempKey t) throws Verr {
		vega.ChkDate();

		// vega.DcrTK receives a copy, so it works on tti rather than the caller's TempKey t.
		final TempKey tti = new TempKey();
		tti.SysId = t.SysId;
		tti.CN = t.CN;
		tti.CNR = t.CNR;
		TConv.B2B(tti.Id, 0, t.Id, 0, 8);
		TConv.B2B(tti.IdR, 0, t.IdR, 0, 8);
		TConv.I2I(tti.Key, t.Key, 8);
		TConv.I2I(tti.Sinh, t.Sinh, 2);

		int ret = vega.DcrTK(tti);
		gost.Init(tti.Key, tti.Sinh, vega.MT);
		Mode = (t.SysId & 0x80000000) != 0;
		return ret;
	}

	public void DcrStep(final byte[] BUF, final int offs, final int len) {
		for (int lc = (len + 7) >>> 3, l = offs; lc > 0; lc--, l += 8) {
			if (Mode)
				gost.GstBD1(BUF, l);
			else
				gost.GstBD0(BUF, l);
		}
	}

	public TempKey Crypt(final byte[] BUF, final int offs, final int len,
		final byte CN[], final byte UInd[]) throws Verr {
		CrStart();
		CrStep(BUF, offs, len);
		return GetTempKey(CN, UInd);
	}

	public void Decrypt(final TempKey tti, final byte[] BUF, final int offs,
		final int len) throws Verr {
		DcrStart(tti);
		DcrStep(BUF, offs, len);
	}
}
