/*
 * Stores a mail message made of a remark, a body and optional attachments as one byte block. Save
 * writes a fixed header, the remark capped at 102 bytes, the body and then each attachment back to
 * back. Load reads the same layout, checks each length against the bytes left and checks the
 * stored header size against SizeH, calling Error on any mismatch.
 */
package my.Vega;

public class MailFile implements Struct
{
    static final String Mark = "#CSmail file #";
    static final short  MarkEnd = 2573;

    public String Mess;
    public String Rem;
    public MailAtt[] A;
    
    public MailFile() { Rem = Mess = ""; A = null; }
    
    public MailFile(String rem, String Body) { Rem = rem; Mess = Body; A = null; }
    
    public MailFile(String rem, String Body, MailAtt[] att) { Rem = rem; Mess = Body; A = att; }
    
    public MailFile(byte[] bt, int p) { Load(bt, p); }
    
    public int Size()
    {
	int r = SizeH();
	int n = attCount();
	for(int i=0; i<n; i++)
	{
	    r += A[i].Size();
	}
	return r;
    }
    
    /**
     * Fixed bytes: 14 mark + 2 + 4 count + 4 header size + 1 remark length + 4 message length =
     * 29, plus the remark as Save writes it (at most 102 bytes) and the message.
     */
    private int SizeH()
    {
	return Math.min(Rem.length(), 102) + 29 + Mess.length();
    }
    
    private int attCount() { return A == null ? 0 : A.length; }
    
    public void Error()
    {
	Rem = "!!!Message structure error";
	Mess = "";
	A = null;
    }
    
    public void Save(byte[] bt, int p){
	int n = attCount();
	TConv.Str2BL(bt, p, Mark, 14);
	p += 14;
	TConv.S2B(bt, p, MarkEnd);
	p += 2;
    	TConv.I2B(bt, p, n);
    	p += 4;
	TConv.I2B(bt, p, SizeH());
	p += 4;
	
	int LR = Rem.length();
	if(LR > 102) LR = 102;
	bt[p] = (byte)LR;
	p++;
	if(LR > 0)
	{
	    TConv.Str2BL(bt, p, Rem, LR);
	    p += LR;
	}
	int LM = Mess.length();
	TConv.I2B(bt, p, LM);
	p += 4;
	if(LM > 0){
	    TConv.Str2BLsp(bt, p, Mess, LM);
	    p += LM;
	}
	for(int i=0; i<n; i++){
	    A[i].Save(bt, p);
	    p += A[i].Size();
	}
    }
    
    public void Load(byte[] bt, int p){
	int l = bt.length - p - 29;
	if(l < 0) {Error(); return;}
	A = null;
	// The 14-byte mark and 2-byte end value are skipped without being checked.
	p += 16;
	int LA = TConv.B2I(bt, p);
	p += 4;
	int LH = TConv.B2I(bt, p);
	p += 4;
	
	byte Lr = bt[p];
	p++;
	if(Lr == 0) Rem = "";
	else
	{
	    l -= Lr;
	    // Lr is a signed byte, so a length byte above 127 reads as negative and is rejected.
	    if(l < 0 || Lr < 0) { Error(); return; }
	    Rem = TConv.B2Str(bt, p, Lr);
	    p += Lr;
	}
	int LM = TConv.B2I(bt, p);
	p += 4;
	if(LM == 0) Mess = "";
	else
	{
	    l -= LM;
	    if(l < 0 || LM < 0) { Error(); return; }
    	    Mess = TConv.B2Strsp(bt, p, LM);
	    p += LM;
	    
	}
	
	// The header size written by Save must equal the size recomputed from the loaded remark and
	// message.
	if(LH != SizeH()){ Error(); return; }

	if(LA > 0)
	{
	    // Every attachment takes at least 5 bytes, a name-length byte plus a data-length int,
	    // which bounds how many can fit.
	    if(LA > (bt.length - p) / 5){ Error(); return; }
	    A = new MailAtt[LA];
	    for(int i=0; i<LA; i++)
	    {
		A[i] = new MailAtt(bt, p);
		// Advances by the size of the attachment as loaded, so each one starts where the previous
		// one ended.
		p += A[i].Size();
	    }
    }
    }

    public int ErrC() { return 0; }
}
