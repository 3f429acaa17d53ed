/*
 * Holds one record made of a numeric code, a three-character code, a name and a 2×4 grid of name
 * strings. Save and Load store the record in a fixed 356-byte layout. The static Find overloads
 * search an array by number or by string. GetValDsc falls back to a record filled with the query
 * string when no entry matches.
 */
package my.Vega;

public class ValName implements Struct {

	public String Name;
	public String[][] Nm;
	public int  dCod;
	public String  cCod;

	public ValName() {
		Allc();
	}

	public ValName(final byte[] BUF, final int offs) {
		Allc();
		Load(BUF, offs);
	}

	/**
	 * Scans linearly and returns the first entry whose dCod equals num, or null when there is
	 * none.
	 */
	static public ValName Find(final ValName[] tab, final int num) {
		for (int i = 0; i < tab.length; i++)
			if (num == tab[i].dCod)
				return tab[i];
		return null;
	}

	static public ValName Find(final ValName[] tab, final String str) {
		// The string is looked up by dCod only when it has exactly three characters and
		// TConv.dec2I yields a positive value. Any other string, including one whose value is 0 or
		// negative, is matched against cCod.
		int k = (str.length() == 3) ? TConv.dec2I(str, 0, 3) : -1;
		if (k > 0)
			return Find(tab, k);
		for (int i = 0; i < tab.length; i++)
			if (str.equals(tab[i].cCod))
				return tab[i];

		return null;
	}

	static public ValName GetValDsc(final ValName[] tab, final String str) {
		ValName ret = Find(tab, str);

		if (ret == null) {
			// No match gives a fresh record whose Name, cCod and all eight Nm entries repeat str,
			// with dCod left at 0, so the caller never receives null.
			ret = new ValName();
			ret.Name = ret.cCod = str;
			for (int i = 0; i < 2; i++)
				for (int j = 0; j < 4; j++)
					ret.Nm[i][j] = str;
		}
		return ret;
	}

	private void Allc() {
		Nm = (new String[2][4]);
		dCod = 0;
		// The chained assignment sets every string field to "", so Save never writes a null
		// string.
		Name = cCod = 
			Nm[0][0] = Nm[1][0] =
			Nm[0][1] = Nm[1][1] =
			Nm[0][2] = Nm[1][2] =
			Nm[0][3] = Nm[1][3] = "";
	}

	public int ErrC() {
		return 0;
	}

	public void Save(final byte[] BUF, final int offs) {
		TConv.S2B(BUF, offs, (short) dCod);
		TConv.Str2BL(BUF, offs + 2, cCod, 3);
		// Byte 5 is a zero pad between the 3-byte cCod and Name, and Load skips it.
		BUF[offs + 5] = 0;
		TConv.Str2BL(BUF, offs + 6, Name, 30);
		TConv.Str2BL(BUF, offs + 36, Nm[0][0], 40);
		TConv.Str2BL(BUF, offs + 76, Nm[1][0], 40);
		TConv.Str2BL(BUF, offs + 116, Nm[0][1], 40);
		TConv.Str2BL(BUF, offs + 156, Nm[1][1], 40);
		TConv.Str2BL(BUF, offs + 196, Nm[0][2], 40);
		TConv.Str2BL(BUF, offs + 236, Nm[1][2], 40);
		TConv.Str2BL(BUF, offs + 276, Nm[0][3], 40);
		TConv.Str2BL(BUF, offs + 316, Nm[1][3], 40);
	}

	public void Load(final byte[] BUF, final int offs) {
		dCod = TConv.B2S(BUF, offs);
		cCod = TConv.B2Str(BUF, offs + 2, 3);
		Name = TConv.B2Str(BUF, offs + 6, 30);
		Nm[0][0] = TConv.B2Str(BUF, offs + 36, 40);
		Nm[1][0] = TConv.B2Str(BUF, offs + 76, 40);
		Nm[0][1] = TConv.B2Str(BUF, offs + 116, 40);
		Nm[1][1] = TConv.B2Str(BUF, offs + 156, 40);
		Nm[0][2] = TConv.B2Str(BUF, offs + 196, 40);
		Nm[1][2] = TConv.B2Str(BUF, offs + 236, 40);
		Nm[0][3] = TConv.B2Str(BUF, offs + 276, 40);
		Nm[1][3] = TConv.B2Str(BUF, offs + 316, 40);
	}

	/**
	 * 356 bytes = 2-byte dCod + 3-byte cCod + 1 pad byte + 30-byte Name + eight 40-byte Nm
	 * entries. Offsets in Save and Load must stay within this size.
	 */
	public int Size() {
		return 6 + 30 + 40 * 8;
	}
}
