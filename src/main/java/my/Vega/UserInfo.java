/*
 * Holds a user's bank profile and accounts, mapped to a byte layout of padded text fields, 14 mail
 * slots packed into one short, then the accounts. The account count is set at construction and is
 * not stored, so Load needs an instance built with the matching count. Version, CategoryNames,
 * CategoryNum and DF are static and shared; every construction clears the category arrays, and
 * Load overwrites Version.
 */
package my.Vega;

import my.lantefen.TemplatesList;

public class UserInfo implements Struct{
	public static short	Version;
	
	public static final int MaxRm=14;	// default max rm
	public int	NumAccs;
	public AccInfo	A[];
	public String	Mfo,BankName;
	public String	UsrName;
	public short	MailLimit;
	public String	RMail;				// '-'/'+' flag per slot
	public boolean	NewMail;
	public VtTm	LastReg;
	public int		HFini;
	public boolean  newUserInfo;
	public String   phoneSP;
    public int      liveKeyTime;
	public TemplatesList TL;
    
	public static String CategoryNames[];
	public static int CategoryNum[];

	public String ndsM[],ndsMOP[];

	public static DopForms DF;

	public UserInfo(int nac){
		Allc(nac);
	}

	public UserInfo(byte buf[],int i,int nac) throws Verr{
		Allc(nac);
		Load(buf,i);
	}

	private void Allc(int nac)	{// allocate structures
            RMail="";
            UsrName="";
            BankName="";
            Mfo="";
            NewMail=false;
            LastReg=new VtTm();

            // RMail starts with MaxRm characters, so Save can index every slot.
            for(int i=0;i<MaxRm;i++)
                RMail+="-";

            // With nac of zero or less, A is null and both Save and Load skip the accounts.
            if(nac<=0){
                A=null;
                NumAccs=0;
            }else{
                NumAccs=nac;
                A=new AccInfo[nac];
                for(int i=0;i<nac;i++)
                    A[i]=new AccInfo();
            }

            newUserInfo=false;
            phoneSP="";
            liveKeyTime=0;	
            CategoryNames=null;
            CategoryNum=null;
            ndsM=null;
            ndsMOP=null;
	}

	// save our info
	@Override
	public void Save(byte B[],int ofs){//save in byte-reversed mode
		TConv.Str2BL(B,ofs,Mfo,6);		ofs+=6;
		TConv.Str2BL(B,ofs,BankName,40);ofs+=40;
		TConv.Str2BL(B,ofs,UsrName,40);	ofs+=40;
		TConv.S2B(B,ofs,MailLimit);		ofs+=2;

		short mail=0;
		// first slot ends up in bit 0
		for(int i=0;i<MaxRm;i++) {
                    // A '-' slot sets bit 14, which then shifts 14-i times and lands at bit i, the
                    // bit Load reads for slot i.
                    if(RMail.charAt(i)=='-')
                        mail|=0x4000;

                    mail>>>=1;
		}

		TConv.S2B(B,ofs,mail);		ofs+=2;
		TConv.S2B(B,ofs,(short)(NewMail? 1:0)); ofs+=2;
		TConv.S2B(B,ofs,Version);	ofs+=4;
		TConv.I2B(B,ofs,HFini);		ofs+=4;

		LastReg.Save(B,ofs);			ofs+=4;
		AccInfo	ai;

		// number of accounts - not sent
		for(int i=0;i<NumAccs;ofs+=ai.Size(),i++)
			(ai=A[i]).Save(B,ofs);
	}

static final String FVal[]={"980","840","978","810","974"};

	// load our info
	@Override
	public void Load(byte Bx[],int ofs) {
		Mfo=TConv.B2Str(Bx,ofs,6);	     		ofs+=6;
		BankName=TConv.B2Str(Bx,ofs,40); 		ofs+=40;
		UsrName=TConv.B2Str(Bx,ofs,40);  ofs+=40;
		MailLimit=TConv.B2S(Bx,ofs);			ofs+=2;

		short j=1,mail=TConv.B2S(Bx,ofs);		ofs+=2;
		RMail="";

		for(int i=0;i<MaxRm;i++,mail>>>=1){
			// A set bit means '-', so mail 0x0001 yields "-" followed by thirteen "+".
			if((mail&j)!=0)
				RMail+="-";
			else
				RMail+="+";
		}

		NewMail=TConv.B2S(Bx,ofs)!=0;		    ofs+=2;	// flag
		Version=TConv.B2S(Bx,ofs);			    ofs+=4; // version
		HFini=TConv.B2I(Bx,ofs);			    ofs+=4;
		LastReg.Load(Bx,ofs);				    ofs+=4;

//
// accounts sorted by currency in FVal order
//		
		AccInfo	ai; int sz,k1=0;

		if(NumAccs==0) return;
                
                sz=A[0].Size();
		boolean found[]=new boolean[NumAccs];

		for(int i=0;i<NumAccs;i++)
                    found[i]=false;

		// Each pass rescans every account record for one currency code taken from bytes 14 to 16,
		// filling A in FVal order, and found marks the records already placed.
		for(int i=0;i<FVal.length;i++){
                    int p=ofs;
                    for(int i1=0;i1<NumAccs;i1++,p+=sz){
                        if(TConv.B2Str(Bx,p+14,3).equals(FVal[i])){
                                if(k1>=NumAccs) break;

                                (ai=A[k1++]).Load(Bx,p);
                                // IBAN assign
                                if(ai.IBANcrc>0)
                                    ai.Iban=IBANtools.GetIBAN(Mfo,ai.Acc.Acc,ai.IBANcrc);		
                                found[i1]=true;
                        }
                    }
		}

		// then accounts with other currencies
		for(int i=0;i<NumAccs && k1<NumAccs;i++,ofs+=sz){
                    if(found[i]) continue;

                    A[k1++].Load(Bx,ofs);
		}
	}

	@Override
	public int Size(){ return 96; }
	@Override
	public int ErrC() { return 0;}

}
