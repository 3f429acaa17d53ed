/*
 * Exchange rate record of 16 bytes: date, currency code, the power-of-ten exponent of Base, and
 * the rate text. Find returns the first entry with the given code, or null.
 */
package my.Vega;

public class ValCurs implements Struct{
	public _VDate	Dt;
	public int		dCod;
	public String	Curs,Base;
        
        public static ValCurs   Find(ValCurs Vs[],int cd){ // find curs in array Vs
            int i; ValCurs cs;

            for(i=0;i<Vs.length;i++)
                if( cd==(cs=Vs[i]).dCod ) 
                    return cs;

            return null;
        }
	public          ValCurs(){ Allc(); }
	public          ValCurs(byte B[],int i){ Allc(); Load(B,i); }

	private void Allc() {
		dCod=0;
		Dt=new _VDate();
		Curs="?";
		Base="?";
	}

	@Override
	public void Save(byte B[],int idx) {//save in byte-reversed mode
		new VtDt(Dt).Save(B,idx);
		idx+=2;
		TConv.S2B(B,idx,(short)dCod);
		idx+=2;

		// see if base is power of ten
		int k=Base.trim().length(),b=-1;

		// b counts the zeros after a leading "1", so "100" gives 2, while "" or "150" give -1.
		if(k>0 && Base.charAt(0)=='1'){
		    int l;
		    for(l=1;l<k && Base.charAt(l)=='0';l++);

	            if(l==k) b=k-1;
		}

		TConv.S2B(B,idx,(short)b);	idx+=2;
		TConv.Str2BL(B,idx,"",10);				// blank
		if(b>=0){
			String s=(Curs=Curs.trim());
			// The field stays blank unless b is valid and Curs has at least six chars; the
			// character at k-5 is dropped, so "27.1234" stores "27" and "1234".
			if((k=s.length())>=6){
				TConv.Str2BR(B,idx,s.substring(0,k-5),6);
				TConv.Str2BR(B,idx+6,s.substring(k-4),4);
			}
		}
	}
	@Override
	public void Load(byte B[],int idx){//load in byte-reversed mode
		Dt=TConv.DT2Date(B,idx);
		idx+=2;
		dCod=TConv.B2S(B,idx);
		idx+=2;

		int b=TConv.B2S(B,idx);
		idx+=2;

		// Only exponents 0 to 5 are accepted; anything else leaves Curs and Base empty.
		if(b<0 || b>5){
		    Curs=Base="";
		    return;
		}

		// load rate, construct base
		Base="1";
		for(;b>0;b--) 
                    Base+="0";

                Curs=TConv.B2Str(B,idx,6)+"."+TConv.B2Str(B,idx+6,4);
	}
        
        @Override
	public int Size() { return 12+4; }
	@Override
	public int ErrC() { return 0;}
}
