/*
 * Holds one payment document (client and correspondent, amounts, dates, status and up to four
 * signatures) and converts it to and from a fixed-layout byte record through Save and Load.
 * Signing and checking both serialize the document with Save and work on its first
 * Const.DocSignLen bytes, so a field change after signing alters what CheckDoc verifies. Keys '1'
 * to '4' sign into S, while keys '4' to '8' can instead add 16-byte key entries packed into the
 * saved bytes of S[3], which IsSignedB and GetSignName read back as slots 5 to 8. PDate.D doubles
 * as the document status, read by Status and set by SetMode, and Sort orders arrays of documents
 * by a chosen key.
 */
package my.Vega;

public class DocumentV implements Struct {

    public Client Cli;
    public Client Cor;
    public byte[] IdC;
    public String Rem;
    public String Np;
    public String Sum;
    public String Ndoc;
    public String Sub;
    public String Val;
    public short Reserv;
    public short ChCnt;
    public short DK;
    public short BNum;
    public short TypeDoc;
    public VtDt RDate;
    public VtDt PDate;
    public VtDt BDate;
    public VtDt VDate;
    public VtTm[] TimeDoc;
    public Sign[] S;
    public byte[] AccDI;
    public byte[] IdDI;

    /**
     * Article is -1 when absent; otherwise Save stores it in the last four bytes of the client
     * area behind a zero marker byte.
     */
    public int Article =-1;
    public int idDoc;

    public DocumentV() {
       Allc();
    }
    public DocumentV(byte[] buf, int offs) {
       Allc();
       Load(buf, offs);
    }
    @Override
    public int Size() {
        return 1126;
    }
    /**
     * Shorter strings come first, then character order decides, so unpadded digit strings sort
     * numerically: "99" comes before "100" because length 2 is less than 3.
     */
    static int SortCmpSI(String s1, String s2){
        int l =  s1.length();
        int l2 =  s2.length();
        if(l!=l2)return l-l2;
        return s1.compareTo(s2);
    }
    /**
     * ind picks the key: 1 is Sum ascending, 2 is Sum descending, 3 is Ndoc, 4 is correspondent
     * name then Ndoc, and 5 is PDate then Ndoc; 0 and any other value give -1.
     */
    static int SortFn(int ind, DocumentV d1, DocumentV d2)
    {
        int r=-1;
            switch(ind)
            {
            case 1:
                r = SortCmpSI(d1.Sum,d2.Sum); break;
            case 2:
                r = - SortCmpSI( d1.Sum,d2.Sum); break;
            case 3:
                r = SortCmpSI(d1.Ndoc,d2.Ndoc); break;
            case 4:
                r = d1.Cor.Name.compareTo(d2.Cor.Name);
                if(r==0) r= SortCmpSI(d1.Ndoc,d2.Ndoc);
                break;
            case 5:
                r = d1.PDate.Cmp(d2.PDate);
                if(r==0) r= SortCmpSI(d1.Ndoc,d2.Ndoc);
                break;
            case 0:
            default:
                break;
            }
            return r;
    }
    
    /**
     * Hoare-style quicksort over p[left..right] with the middle element as pivot; the pivot is
     * held as an object, so its values stay fixed while swaps move it, and the unsigned shift
     * keeps the midpoint right even if left+right overflows.
     */
    static void  QSort(DocumentV[] p,  int left, int right, int ff )
    {
        int i=left, j=right;
        DocumentV  tmp;
        DocumentV  pivot = p[ (left+right) >>>1];

        do
        {
            while ( SortFn(ff, p[i], pivot) < 0)i++;
            while ( SortFn(ff, p[j], pivot ) > 0)j--;

            // Equal elements are swapped too, which keeps i and j moving so each scan ends and the
            // range shrinks.
            if (i<=j)
            {
                tmp = p[i];
                p[i] = p[j];
                p[j] = tmp;
                i++;
                j--;
            }
        } while (i<=j);

        if (i>j)
        {
            // After the scans, p[left..j] holds items not above the pivot and p[i..right] items
            // not below it, and each side is sorted further only if it has more than one element.
            if (left<j) QSort(p, left, j, ff);
            if (i<right) QSort(p, i, right, ff);
        }
    }
      
    public static void Sort(DocumentV[] packet, int ff )
    {
        // ff 0 means no ordering; arrays with zero or one document are left as they are.
        if(ff==0) return;
        int dcnt = packet.length ;
        if (dcnt >1 )  QSort(packet,0,dcnt-1, ff);

    }
    /**
     * True only for a real signature time, so both null (unsigned) and the blank placeholder count
     * as unsigned.
     */
    public static boolean IsSignedBool( int n, Sign[] Signs)
    {
        String ret = IsSigned(n, Signs);
         return ret != null && !constSign.equals(ret);
    }
    /**
     * Blank date/time pattern returned for slots 5 to 8 when S[3] holds an ordinary signature
     * instead of a key table.
     */
    private static final String constSign="  /  /       :  :  ";

    /**
     * n is 1-based. For 1 to 4 it returns the time of Signs[n-1] as text, or null when that slot
     * has no CN or a zero time, and below 1 it returns null. Above 4 it reads the key table in
     * Signs[3] when that slot's CN is zero, and otherwise returns the placeholder.
     */
    public static String IsSigned( int n, Sign[] Signs)
    {
        String str=null;
        if(n > 4)
           if(Signs[3].CN==0)
                 str = IsSignedB(n,Signs);
           else
                 str =constSign;
         else
          {
            if(n < 1)
                return null;
            if(Signs[n-1].CN==0)
                return null;
            VtTm dt = new VtTm(Signs[n-1].UId);
            if(dt.T==0)
                return str;
            str =dt.toString();
          }
        return str;
    }

    public static String IsSignedB(int n, Sign[] Signs)
    {
      byte [] bb = new byte[90 ];
       Signs[3].Save(bb, 0);
       // Table entries are 16 bytes starting at offset 8 (8 key bytes, CN, time), so the time of
       // slot n sits at 20+(n-4)*16: 36 for slot 5 and 84 for slot 8.
       int u_id = TConv.B2I(bb, 8+12+(n-4)*16 );
       if(u_id==0)
            return null;
        return new VtTm(u_id).toString();
    }


     /**
      * Gives every field a fresh non-null value so that Save and the checks in SignDoc find no
      * null fields; the currency defaults to "980".
      */
     private void Allc()
      { 
	   int i;
	   Cli=new Client();
	   Cor= new Client();
	   IdC= new byte[4];
           IdDI = new byte[8];
           AccDI= new byte[8];
	   Rem= "";
	   Np= "";
	   Sum= "";
	   Ndoc= "";
	   Sub= "";
           Val = "980";
	   Reserv= 0;
	   ChCnt= 0;
	   DK =0;
	   BNum= 0;
	   TypeDoc= 0;
           RDate= new VtDt();
           PDate= new VtDt();
           BDate= new VtDt();
           VDate = new VtDt( );

	   TimeDoc= new VtTm[5];
	   for(i=0; i<5;i++)
             TimeDoc[i]= new VtTm();
	   S= new Sign[4];
	   for(i=0; i<4;i++)
             S[i]= new Sign();
           byte [] bb = new byte[90 ];
           for(i=0;i<90 ;i++ )bb[i]=0;
           // S[3] is loaded from 90 zero bytes, so the key table that IsSignedB reads starts out
           // zeroed.
           S[3].Load(bb, 0);

           idDoc = 0;
      }            
   
    /**
     * Statuses 1, 2 and 5 are final and are returned unchanged. Otherwise a one-character '#' sets
     * status 3, '$' sets 0, and any other text sets 4 and is kept in Rem; for example SetMode("#")
     * on status 0 returns 3.
     */
    public int SetMode(String mode)
    {
       int n, state = Status();
       if(state==1 ||state==2 ||state==5)
           return state;
 
       switch(mode.length())
       {
         case 1:
            switch(mode.charAt(0))
            {
             case '#':n = 3;break;
             case '$':n = 0;break;
            default: n=4;break;
            } 
          break;    
         default:n=4;break;
        }  
        // The status lives in the day field of PDate, so it is saved and loaded with the document.
        PDate.D = (short) n;
        if(n == 4)
           Rem = mode;
       return Status();
    }

    /**
     * Matches the client account and currency against the user's accounts and copies IBAN, name,
     * Okpo and IdC from the match, with the last match winning if there are several. Bank code and
     * name are copied even when nothing matches, and the result says whether anything did.
     */
    public boolean FillCli( UserInfo UI)
    {
        boolean res = false;
	for( int n = 0; n< UI.NumAccs; n++)
            if( UI.A[n].Acc.Acc.equals(Cli.Acc ) &&
                UI.A[n].Acc.Val.equals(Val))
            {
		Cli.Iban= UI.A[n].Iban;
		Cli.Name= UI.A[n].CliName;
		Cli.Okpo= UI.A[n].Okpo;
		TConv.B2B(this.IdC, 0, UI.A[n].IdC, 0, 4);
		res = true;
            }
        Cli.Mfo = UI.Mfo;
        Cli.Bank = UI.BankName;
        return res;
    }

    /**
     * Same rules as the static IsSigned, applied to this document's own S.
     */
    public String IsSigned( int n)
    {
        String str = null;
        if(n > 4)
           if(S[3].CN==0)
                 str = IsSignedB(n);
           else
                 str =constSign;
         else
          {
            if(n < 1)
                return null;
            if(S[n-1].CN==0)
                return null;
            VtTm dt = new VtTm(S[n-1].UId);
            if(dt.T==0)
                return str;
            str = dt.toString();
          }
        return str;
    }

    private String IsSignedB(int n)
    {
       byte[] bb =new byte[90] ;
       S[3].Save(bb, 0);
       int u_id = TConv.B2I( bb, 8+12+(n-4)*16);
       if(u_id==0)
            return null;
        return new VtTm(u_id).toString();
    }

    public String GetSignName( int n, Vega astral)
    {
        String str="";
        // The second test drops slots 5 to 8 when S[3] is an ordinary signature, where IsSigned
        // gives only the placeholder.
        if(IsSigned(n) != null && (n <= 4 || S[3].CN == 0))
        {
           // Slots 5..8 take the CN of their key table entry in S[3], 4 bytes before the time
           // IsSignedB reads. A cache lookup failure leaves the name empty.
           byte[] bb = new byte[90];
           S[3].Save(bb, 0);
           int cn = n > 4 ? TConv.B2I(bb, 8+8+(n-4)*16) : S[n-1].CN;
           try{ str= TConv.B2Str( astral.CCache.Get(cn).Nm, 40);}
           catch(Verr e){ }
        }
        return str;
    }

    /**
     * Resets UId and CN of all four slots; zeroing S[3].CN makes slots 5 to 8 read S[3] as a key
     * table again.
     */
    public void ClearSigns()
    {
       for (int i = 0; i < 4; i++) {
           S[i].UId = S[i].CN = 0;
       }       
        
    }

    /**
     * n is a 0-based index into S, unlike the 1-based n of IsSigned, and values outside 0 to 3 are
     * ignored.
     */
    public void ClearSign(int n)
    {
       if(n>3 || n < 0)return;
       S[n].UId = S[n].CN = 0;

    }


 // Func return status   
    public String SignDoc(   byte [] KEYAB, Vega Astral, int mode)  throws Verr
    {
       // Every required field must be non-blank, DK must be 0 and the first IdC byte must be
       // non-zero; otherwise the trimmed lengths are printed and V_DOCEMPTY is reported through
       // Verr.Err.
       boolean err =false;
       if(Cli.Acc.trim().length()==0) err=true;
       if(Cor.Acc.trim().length()==0) err=true;
       if(Cli.Mfo.trim().length()==0) err=true;
       if(Cor.Mfo.trim().length()==0) err=true;
       if(Cli.Bank.trim().length()==0) err=true;
       if(Cor.Bank.trim().length()==0) err=true;
       if(Cli.Name.trim().length()==0) err=true;
       if(Cor.Name.trim().length()==0) err=true;
       if(Cli.Okpo.trim().length()==0) err=true;
       if(Cor.Okpo.trim().length()==0) err=true;
       if(Val.trim().length()==0) err=true;
       if(Ndoc.trim().length()==0) err=true;
       if(Sum.trim().length()==0) err=true;
       if(Np.trim().length()==0) err=true;
       if(DK !=0)err=true;
       if(IdC[0]==0)err=true;


      if(err)
      {
        System.out.println("Cli.Acc.trim().length()="+Cli.Acc.trim().length());
        System.out.println("Cor.Acc.trim().length()="+Cor.Acc.trim().length());
        System.out.println("Cli.Mfo.trim().length()="+Cli.Mfo.trim().length());
        System.out.println("Cor.Mfo.trim().length()="+Cor.Mfo.trim().length());
        System.out.println("Cli.Bank.trim().length()="+Cli.Bank.trim().length());
        System.out.println("Cor.Bank.trim().length()="+Cor.Bank.trim().length());
        System.out.println("Cli.Name.trim().length()="+Cli.Name.trim().length());
        System.out.println("Cor.Name.trim().length()="+Cor.Name.trim().length());
        System.out.println("Cli.Okpo.trim().length()="+Cli.Okpo.trim().length());
        System.out.println("Cor.Okpo.trim().length()="+Cor.Okpo.trim().length());
        System.out.println("Val.trim().length()="+Val.trim().length());
        System.out.println("Ndoc.trim().length()="+Ndoc.trim().length());
        System.out.println("Sum.trim().length()="+Sum.trim().length());
        System.out.println("Np.trim().length()="+Np.trim().length());
        System.out.println("DK="+DK);
        System.out.println("IdC[0]="+IdC[0]);
        Verr.Err(Verr.V_DOCEMPTY);
      }
       // signature slot taken from the key's 8th byte ('1' -> 0)
       int keyNum = KEYAB[7]-0x31;
       // Key digits above '8' are reported as a bad signature number, and digits below '1' end
       // signing with an empty result.
       if(keyNum>7) Verr.Err(Verr.V_SIGNNUM);
       if(keyNum<0)
       {
          return "";
       }
       // Keys '1' to '3', and '4' when mode is at most 4, sign the serialized document into
       // S[keyNum] and return the new signature time from IsSigned(keyNum+1); key '4' with a
       // higher mode and keys '5' to '8' go to SignDocB instead.
       if(keyNum<=3 )
       {
          if((keyNum!=3)||(mode<=4))
          {
                Astral.ProtInfo(TConv.B2Str(IdC,0,4)+ " Doc N "+Ndoc.trim());
                byte[] bb  = new byte[this.Size()];
                // The signature covers the first Const.DocSignLen bytes of Save's output, so it
                // has to be made after all field changes.
                this.Save(bb,0);
                Vsign sgn = new Vsign(Astral);
                Sign sgn1 = sgn.Ensign(bb,0,Const.DocSignLen, Astral.CSid, KEYAB);
                S[keyNum].Copy( sgn1);
                return IsSigned(keyNum+1 );
          }
       }


       SignDocB(KEYAB, Astral);
       return "";
    }
 
    /**
     * Adds a key entry to the table packed in S[3]. If S[3] carries an ordinary signature (CN
     * non-zero), the table starts from zeros and that signature is dropped; otherwise the existing
     * entries are kept.
     */
    private void SignDocB( byte[] KEYAB,Vega Astral)   throws Verr
    {
        Astral.ProtInfo(TConv.B2Str(IdC,0,4)+ " Doc N "+Ndoc.trim());
        byte bb[]= new byte[90];
        int offs;
        if(S[3].CN !=0)
            for(int i=0; i<90;i++)
                bb[i]=0;
        else
            S[3].Save(bb, 0);
        // Entry offset comes from the key digit: '4' gives 8, '5' gives 24 and '8' gives 72; the
        // entry holds 8 key bytes, the signer CN from Astral.SecKey[0] and the current time.
        offs=8+((KEYAB[7])-0x34)*16;
        TConv.B2B(bb, offs, KEYAB, 0,8);
        TConv.I2B(bb, offs+8, Astral.SecKey[0].CN);
        TConv.I2B(bb, offs+12, VtTm.VegaTime());
        S[3].Load( bb, 0);
     }

    /**
     * Verifies slot n (1 to 4) over the same bytes SignDoc signed, and returns the signature time
     * followed by the text of the 8-byte and 40-byte buffers that Check fills.
     */
    public String CheckDoc( int n, Vega Astral) throws Verr 
    {
        String str = IsSigned(n);
        // Slots 5..8 hold only a key table entry in S[3], with no signature to check.
        if(str==null || n > 4) Verr.Err(Verr.V_SIGNNUM);
        byte [] dig = new byte[8];
        byte [] buf = new byte[40];
        byte[] bb  = new byte[this.Size()];
        this.Save(bb,0);
        Vsign sgn = new Vsign(Astral);
        sgn.Check(S[n-1], bb,0, Const.DocSignLen, Astral.CSid, dig, buf);
        return str+TConv.B2Str(dig,8)+" "+TConv.B2Str(buf,40);
    }
    /**
     * Empty when neither the BDate day nor BNum is set; otherwise it joins "^@", the four IdC
     * characters, the 2-digit day, a dot and the 3-digit BNum.
     */
    public String BFname()
     {
        if(BDate.D ==0 && BNum == 0)
          return "";
        return "^@"+TConv.B2Str(IdC,4)
            +TConv.I2dec(BDate.GetD(),2)+"."+TConv.I2dec(BNum, 3);
    }
    
    /**
     * The status is PDate.D itself, with any value above 32 folded to 5.
     */
    public int Status()
    {
        return PDate.D>32?5:PDate.D;
    }

    // Implementation of Struct
    @Override
	public void Save(byte[] buf, int offs)
	{
                Cli.Save(buf,offs);
                byte nn = 0;

              // When Article is set, the last five bytes of the client area are overwritten by a
              // zero marker byte and the Article int, and Load recognizes this by the zero byte.
              if(Article != -1)
              {
                buf[offs+Cli.Size()-5]=nn;
                TConv.I2B(buf,offs+Cli.Size()-4, Article);
              }
                offs +=Cli.Size();
                Cor.Save(buf,offs);
                offs +=Cor.Size();
		// Field order and widths here must match Load exactly; Sum is written right-aligned and
		// the other strings left-aligned.
		TConv.Str2BL( buf, offs, Val, 3 );
		offs +=3;
		TConv.Str2BL( buf, offs, Sub, 11);
		offs +=11;
		TConv.B2B( buf, offs, IdC, 0, 4);
		offs +=4;
		TConv.Str2BL( buf, offs, Ndoc, 10);
		offs +=10;
		TConv.Str2BR( buf, offs, Sum, 16);
		offs +=16;
		TConv.Str2BL( buf, offs, Np, 160);
		offs +=160;
		TConv.S2B( buf, offs, TypeDoc);
		offs +=2;
		RDate.Save( buf, offs);
		offs +=2;
		PDate.Save( buf, offs);
		offs +=2;
		BDate.Save( buf, offs);
		offs +=2;
		TConv.S2B( buf, offs, BNum);
		offs +=2;
		TConv.S2B( buf, offs, DK);
		offs +=2;
		TConv.S2B( buf, offs, ChCnt);
		offs +=2;
		TConv.Str2BL( buf, offs, Rem, 212);
		offs +=212;
                // An unset VDate is written as 0x2020, which Load turns back into 0.
                if(VDate.D!=0)
                      VDate.Save(buf,offs);
                else
                      TConv.S2B( buf, offs, (short)0x2020 );

		offs +=2;
		for( int i=0; i<5; i++ )
		{
                   TimeDoc[i].Save(buf,offs);
		   offs +=4;
		}
		TConv.B2B( buf, offs, AccDI, 0, 8);
		offs +=8;
		TConv.B2B( buf, offs, IdDI, 0, 8);
		offs +=8;
		TConv.S2B( buf, offs, Reserv);
		offs +=2;
                TConv.I2B( buf, offs, idDoc);
                offs +=4;
		for( int i=0; i<4; i++ )
		{
                   S[i].Save(buf,offs);
		   offs +=S[i].Size();
		}
		return ;
	}

    @Override
	public void Load(byte[] buf, int offs)
	{
            int i;
                // The marker byte and Article must be read before Cli.Load; the Article bytes are
                // then overwritten with 0x20202020 in the caller's buffer, so Cli loads them as
                // blanks.
                byte nn = buf[offs+Cli.Size()-5];


                if(nn == 0 )
                {
                    Article = TConv.B2I(buf,offs+Cli.Size()-4);
                    TConv.I2B(buf,offs+Cli.Size()-4,0x20202020 );
                }
                else
                    Article = -1;
                Cli.Load(buf,offs);
                offs +=Cli.Size();
                Cor.Load(buf,offs);
                offs +=Cor.Size();
		Val=TConv.B2Str( buf, offs, 3);
                offs +=3;
		Sub= TConv.B2Str( buf, offs, 11);;
		offs +=11;
		TConv.B2B(IdC, 0, buf, offs, 4);
		offs +=4;
		Ndoc=TConv.B2Str( buf, offs, 10);;
		offs +=10;
		Sum=TConv.B2Str( buf, offs, 16);;
		offs +=16;
		Np=TConv.B2Str( buf, offs, 160);
		offs +=160;
		TypeDoc=TConv.B2S( buf, offs);
		offs +=2;
                RDate.Load(buf,offs);
                offs +=2;
                PDate.Load(buf,offs);
                offs +=2;
                BDate.Load(buf,offs);
                offs +=2;
		BNum=TConv.B2S( buf, offs);
                offs +=2;
		DK=TConv.B2S( buf, offs);
		offs +=2;
		ChCnt=TConv.B2S( buf, offs);
		offs +=2;
		Rem=TConv.B2Str( buf, offs, 212);
		offs +=212;

                VDate.Load(buf,offs);
                 if(VDate.D==0x2020)
                       VDate.D=0;
		offs +=2;
		for( i=0; i<5; i++ )
		{
                   TimeDoc[i].Load(buf,offs);
		   offs +=4;
		}
		TConv.B2B(AccDI, 0, buf, offs, 8);
		offs +=8;
		TConv.B2B(IdDI, 0, buf, offs, 8);
		offs +=8;
		Reserv=TConv.B2S( buf, offs);
		offs +=2;
                idDoc=TConv.B2I( buf, offs);
                offs +=4;
		for( i=0; i<4; i++ )
		{
                   S[i].Load(buf,offs);
		   offs +=S[i].Size();
		}
		return ;
	}

    @Override
    public int ErrC() {
        return 0;
    }

    /**
     * Writes a 102-byte key (29+3+11+2+2+29+10+16) from client IBAN, currency, Sub, PDate, DK,
     * correspondent IBAN, Ndoc and Sum, and returns the offset just past it.
     */
    public int SaveKeyDoc0v1(byte[] buf, int offs) {
        TConv.Str2BL(buf, offs, this.Cli.Iban, 29);
        offs += 29;
        TConv.Str2BL(buf, offs, this.Val, 3);
        offs += 3;
        TConv.Str2BL(buf, offs, this.Sub, 11);
        offs += 11;
        this.PDate.Save(buf, offs);
        offs += 2;
        TConv.S2B(buf, offs, this.DK);
        offs += 2;
        TConv.Str2BL(buf, offs, this.Cor.Iban, 29);
        offs += 29;
        TConv.Str2BL(buf, offs, this.Ndoc, 10);
        offs += 10;
        TConv.Str2BR(buf, offs, this.Sum, 16);
        offs += 16;
        return offs;
    }
}
