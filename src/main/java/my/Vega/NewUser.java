/*
 * Holds a user record serialised as 176 bytes: a 40-byte name, two tables of 16 ints, the sign
 * count and the UID. Psw, sUID and RK are set up by Allc but never written or read by Save and
 * Load.
 */
package my.Vega;

public class NewUser implements Struct
{
    public String UsrName;
    public int UID;
    public String sUID;
    public String Psw;
    public int NSign;
    public byte[] RK;
    public int[] CS;
    public int[] CR;

    public NewUser() { Allc(); }

    public NewUser(byte[] Load, int Ofs) { Allc(); Load(Load, Ofs); }

    private void Allc()
    {
	UsrName = Psw = "";
	NSign = 0;
	RK = new byte[32];
	CS = new int[16];
	CR = new int[16];
    }

    public void Save(byte[] Save, int Ofs)
    {
	int p = Ofs;
	TConv.Str2BL(Save, p, UsrName, 40);  p += 40;
	// Each table of 16 ints takes 64 bytes, four per int.
	TConv.I2B(Save, p, CS, 16);  p += 64;
	TConv.I2B(Save, p, CR, 16);  p += 64;
	TConv.I2B(Save, p, NSign);  p += 4;
	TConv.I2B(Save, p, UID);
    }

    public void Load(byte[] Load, int Ofs)
    {
	int p = Ofs;
	UsrName = TConv.B2Str(Load, p, 40); p += 40;
	TConv.B2I(CS, 16, Load, p); p+= 64;
	TConv.B2I(CR, 16, Load, p); p+= 64;
	NSign = TConv.B2I(Load, p); p += 4;
	UID = TConv.B2I(Load, p);
    }

    public int ErrC() { return 0; }
    public int Size() { return 40 + 64 + 64 + 8; }
}
