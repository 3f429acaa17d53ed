/*
 * Holds a fixed 128-byte index record for one mail: ids, name stamp, length, time, a 102-byte
 * remark and two flags. MailName builds a mail file name from either id and a hex time.
 */
package my.Vega;

public class MailInfo implements Struct
{
    public byte[] Id;
    public byte[] IdC;
    public VtTm Time;
    public boolean NotRead;

    public boolean ExAtt;
    public String Rem;
    public int Name;
    public int Len;
    
    public String Name(){ return MailName(IdC, Id, Name); }
    
    static String MailName(byte[] ID, byte[] UID, int T)
    {
	String s;
	// A time of 0 is replaced by the current time, which NewName always relies on.
	if(T == 0) T = VtTm.VegaTime();
	// Both prefixes come to 12 characters: 3+4+5 for the four-byte id, 3+8+1 for the eight-byte
	// one.
	if(ID != null && ID[0] != 0) s = "@C-" + TConv.B2Str(ID, 0, 4) + "-----";
	else s = "@U-" + TConv.B2Str(UID, 0, 8) + '-';
	return s + TConv.I2hex(T) + ".mail";
    }
    
    static String NewName(byte[] UID) { return MailName(null, UID, 0); }

    private void Allc()
    {
	Id = new byte[8];
	IdC = new byte[4];
	Time = new VtTm();
	Rem = "";
	ExAtt = NotRead = false;
	Len = Name = 0;
    }
    
    public MailInfo(){ Allc(); }
    public MailInfo(byte[] bt, int p){ Allc(); Load(bt, p); }

    public void SaveM(byte[] bt, int p)
    {
	TConv.B2B(bt, p, Id, 0, 8);
	p += 8;
	TConv.B2B(bt, p, IdC, 0, 4);
	p += 4;
	TConv.I2B(bt, p, Name);
    }

    public void Save(byte[] bt, int p)
    {
	SaveM(bt, p);
	// Skips the 16 bytes SaveM wrote: eight id bytes, four IdC bytes and the Name int.
	p += 16;
	TConv.I2B(bt, p, Len);
	p += 4;
        Time.Save(bt, p);
        p += 4;
        TConv.Str2BL(bt, p, Rem, 102);
        p += 102;
	bt[p++] = (byte)(NotRead ? 1 : 0);
	bt[p++] = (byte)(ExAtt ? 1 : 0);
	
    }

    public void Load(byte[] bt, int p)
    {
        TConv.B2B(Id, 0, bt, p, 8);
	p += 8;
	TConv.B2B(IdC, 0, bt, p, 4);
	p += 4;
	Name = TConv.B2I(bt, p);
	p += 4;
	Len = TConv.B2I(bt, p);
	p += 4;
	Time.Load(bt, p);
	p += 4;
	Rem = TConv.B2Str(bt, p, 102);
	p += 102;
	NotRead = bt[p++] != 0;
	ExAtt = bt[p++] != 0;
    }

    public int ErrC() { return 0; }

    public int Size() { return 128; }


}
