/*
 * Holds one named attachment and serialises it as a one-byte name length, the name, a four-byte
 * data length and the data. The path is stripped to its last '/' or '\\' segment. Error replaces
 * malformed input with a marker name.
 */
package my.Vega;

public class MailAtt implements Struct
{
    public String Name;
    public byte[] Data;
    
    public MailAtt() { Name = ""; Data = null; }

    public MailAtt(String FName, byte[] D)
    {
	int p = FName.lastIndexOf('/');
	int pb = FName.lastIndexOf('\\');
	if(p<pb) p = pb;
	Name = FName.substring(p + 1);
	Data = D;
    }

    public MailAtt(byte[] bt, int p) { Load(bt, p); }
    

    public int Size()
    {
	return Name.length() + 1 + 4 + (Data == null ? 0 : Data.length);
    }

    public void Error()
    {
	Name = "!!!Message structure error";
	Data = null;
    }

    public void Save(byte[] bt, int p)
    {
	int L = Name.length();
	// Only one length byte exists, so names longer than 255 characters are cut.
	if(L > 255) L = 255;
	bt[p] = (byte)L;
	TConv.Str2BL(bt, p + 1, Name, L);
	L++;
	p += L;
	if(Data == null) TConv.I2B(bt, p, 0);
	else
	{
	    TConv.I2B(bt, p, Data.length);
	    TConv.B2B(bt, p + 4, Data, 0, Data.length);
	}
    }

    public void Load(byte[] bt, int p)
    {
	int l = bt.length - p;
	// Fewer than 6 bytes cannot hold a length byte, a one-byte name and the four-byte data length.
	if(l - 5 < 1){ Error(); return; }
	Data = null;
	l--;
	int lN = bt[p] & 0xFF;
	if(l - lN < 4){ Error(); return; }
	Name = TConv.B2Str(bt, p + 1, lN);
	l = p + lN + 1;
	int lB = TConv.B2I(bt, l);
	// The declared data length must fit in what is left after the name and both length fields.
	if(bt.length - p - 5 - lN < lB){ Error(); return; }
	if(lB > 0)
	{
	    Data = new byte[lB];
	    TConv.B2B(Data, 0, bt, l + 4, lB);
	}
    }

    public int ErrC() { return 0; }
}
