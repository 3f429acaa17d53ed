/*
 * Static helpers for fixed-layout binary records. They pack and unpack little-endian shorts and
 * ints, convert between single-byte Cyrillic text and Java chars, and write strings into
 * fixed-width, space-padded fields. Struct Save and Load methods build their byte layouts from
 * these calls, so each writer here is paired with a reader that uses the same byte order and
 * width. No bounds are checked beyond Java's own array checks.
 */
package my.Vega;

public class TConv {
    protected static long time = 0;
    
    
    //***** Разбор поля SignNum
    public static int  SignNum(byte B[])     { return B[7]-'0'; }
    
    //***** 2 байта
    public static void S2B(byte B[], int i, short d){
        // The low byte comes first: d=0x1234 puts 0x34 at B[i] and 0x12 at B[i+1].
        B[i++]=(byte)d;
        B[i++]=(byte)(d>>>8);
    }
    
    //***** 4 байта (little-endian)
    public static void I2B(byte B[], int i, int d){
        // The least significant byte goes to B[i], so d=0x11223344 is written as 44 33 22 11.
        B[i++]=(byte)d;         d=d>>>8;
        B[i++]=(byte)d;         d=d>>>8;
        B[i++]=(byte)d;         d=d>>>8;
        B[i]  =(byte)d;
    }

    /**
     * Writes sz ints back to back at four bytes each, so B_ needs i+4*sz bytes.
     */
    public static void I2B(byte B_[], int i, int d_[], int sz) {
        for(int j=0;j<sz;j++,i+=4)
            I2B(B_,i,d_[j]);
    }

    public static byte[] I2B(int d) {
        byte B[]=new byte[4];
        I2B(B,0,d);
        return B;
    }

    public static byte[] I2B(int d_[], int sz) {
        byte B[]=new byte[sz<<2];
        I2B(B,0,d_,sz);
        return B;
    }
    
    public static short B2S(byte B[], int i) {
        // Only the high byte keeps its sign and the low byte is masked, so bytes 0x34,0x12 read as
        // 0x1234 and 0xFF,0xFF read as -1.
        return (short)((B[i+1]<<8)|(B[i+0]&0xFF));
    }

    public static int B2I(byte B_[], int i) {
        int d;
                
        // Starts from the top byte, which sign-extends, then shifts in the three lower masked
        // bytes, mirroring I2B.
        d=B_[i+3];
        d=(d<<8)|(B_[i+2]&0xFF);
        d=(d<<8)|(B_[i+1]&0xFF);        
        d=(d<<8)|(B_[i]&0xFF);
        
        return d;
    }

    public static int B2I(byte B_[]) { return B2I(B_,0); }

    public static void B2I(int d_[], int sz, byte B_[], int i) {
        for(int j=0;j<sz;j++,i+=4)
            d_[j]=B2I(B_,i);
    }

    public static int[] B2I(int sz, byte B_[], int i) {
        int d_[]=new int[sz];        
        B2I(d_,sz,B_,i);        
        return d_;
    }

    public static void B2B(byte dB_[], int di, byte sB_[], int si, int sz) {
            System.arraycopy(sB_,si,dB_,di,sz);
    }

    public static void I2I(int dI_[], int sI_[], int sz) {
            System.arraycopy(sI_,0  ,dI_,0 ,sz);
    }
    
    //***** Вспомогательные функции
    // перевод символа десятичного числа в число, или -1
    public static int           DigDec(char c){ return isDigit(c)? c-'0': -1; }
    public static char           DecDig(int d){ return (char)(d%10+'0'); }
    
    public static boolean 		isDigit(char c){ return (c>='0' && c<='9'); }
    
    // "I2H"

    public static char HexDig(int d) {
        // Only the low nibble counts, and 'A'-10 plus 10 yields 'A' for the value 10.
        d&=0x0F;
        return (char)(d+(d<=9? '0':'A'-10));
    }
    
    public static String I2hex(int d) { return I2hex(d,8); }

    public static String I2hex(int d, int dig) { // напечатать int hex в обратном порядке
        String r="";
        // Each pass prepends the lowest nibble and then shifts it away, so the text reads most
        // significant first and keeps dig digits: I2hex(0x1234,2) is "34" and I2hex(0x1A,4) is
        // "001A".
        for(int i=0;i<dig;i++,d>>>=4) 
            r=HexDig(d)+r;

        return r;
    }
    
    public static int 		RCL(int y, int n){
            // Rotates left by n bits; with n=0, Java takes the shift by 32 mod 32, so the result
            // is y|y, which is y.
            return (y<<n) | (y>>>(32-n));
    }
    
    // "I2D": - вывод целых
    public static String I2dec(int d, int dig){// напечатать целое в обратном порядке
        String r="";
        // Uses the same prepend scheme in base 10, zero-padded and cut to dig digits: I2dec(7,2)
        // is "07" and I2dec(123,2) is "23".
        for(int i=0;i<dig;i++,d/=10) 
            r=DecDig(d)+r;		

        return r;
    }
    
    public static int dec2I(String b,int si,int ns)	{// перевод декимального числа в двоичное, или -1
        int 	l,u=0;

        // Consumes exactly ns chars starting at si and stops at the first non-digit, which leaves
        // ns nonzero, so "12a" gives -1 and "042" gives 42. If ns is 0 or the string is empty, the
        // result is 0, and large values wrap in int arithmetic.
        while((ns>0) && (l=TConv.DigDec(b.charAt(si)))>=0){
            u=10*u+l;
            ns--;
            si++;
        }

        return ((ns!=0)? -1:u);
    }

    public static int dec2I(String s){ return dec2I(s,0,s.length()); }
    
    // "SB2S": - Операции с строкой для работы с кодировкой UNICODE
    
//**************************************************************
//***	Строка на кирилицы с использованием кодировки WIN-1251
//**************************************************************
    public static char A2U(byte c){// Преобразование "А-кого" в символ UNICODE
        switch(c){
            case -88: return 'Ё';
            case -72: return 'ё';
            case -86: return 'Є';
            case -70: return 'є';
            case -78: return 'І';
            case -77: return 'і';
            case -81: return 'Ї';
            case -65: return 'ї';
            case -71: return '№';
            default:
                    // Bytes below 0xC0 pass through unchanged, and bytes from 0xC0 up are shifted
                    // by 0x350, so 0xC0 becomes U+0410 and 0xFF becomes U+044F.
                    return (char)((c&0x000000FF)<0xC0? (c&0x000000FF):((c&0x000000FF)+0x350));
        }
    }

    public static byte U2A(char c) {//Преобразование символа UNICODE в "А-шный"
        switch (c) {
                case 'Ё': return (byte)0xA8;
                case 'ё': return (byte)0xB8;
                case 'Є': return (byte)0xAA;
                case 'є': return (byte)0xBA;
                case 'І': return (byte)0xB2;
                case 'і': return (byte)0xB3;
                case 'Ї': return (byte)0xAF;
                case 'ї': return (byte)0xBF;
                case '№': return (byte)0xB9;

                // Reverses the shift: chars with bit 0x0400 set gain 0xB0, so U+0410 becomes
                // 0x4C0, which the cast cuts to 0xC0. Other chars keep only their low byte.
                default: 	return (byte)((c&0x0400)==0? c:c+0xB0);
        }
    }


    //--для работы с динам. строками и с учетом кодировки Unicode(пропуск)--
    public static String B2Strsp(byte B[], int i, int l) { // extract single-byte string
        // A length of zero or less returns an empty string without reading B.
        if(l<=0)
            return "";

        char C[]=new char[l];
        for(int j=0;j<l;j++) 
            C[j]=A2U(B[i++]);

        return new String(C);
    }

    public static String B2Str(byte B[], int i, int l){
        return B2Strsp(B,i,l).trim();
    }

    public static String B2Str(byte B[], int l) { return B2Str(B,0,l); }
    public static void Str2BLsp(byte B[],int i, String s,int l){// put at left and pad with spaces
        int u,j;
        // Longer strings are cut to l chars and shorter ones are space-filled, so exactly l bytes
        // are written.
        if((u=s.length())>l)
            u=l;

        for(j=0;j<u;j++)
            B[i++]=U2A(s.charAt(j));
        for(;j<l;j++)
            B[i++]=' ';
    }

    public static void Str2BL(byte B[],int i, String s,int l){// put at left and pad with spaces
        Str2BLsp(B,i,s.trim(),l);
    }

    public static void Str2BR(byte B[],int i, String s,int l){// put at right and pad with spaces
        s=s.trim();
        // Fills from the field's last byte backwards, chars first and then spaces. An overlong s
        // keeps its first l chars: "12345" in 3 bytes gives "123", and "7" gives "  7".
        int k=i+l-1;
        int u=s.length();

        if(u>l)
            u=l;

        for(;;k--){
            if(u>0) {
                B[k]=U2A(s.charAt(u-1));
                l--;
                u--;
            }else if(l>0){
                B[k]=' ';
                l--;
            }else
                break;
        }
    }

    public static String DT2Str(byte B[],int i){
        VtDt	DT=new VtDt();

        DT.Load(B,i);

        // A zero day field is printed as a blank mask of the same width as dd/mm/yyyy.
        if(DT.D==0)
            return "  /  /    ";

        return (I2dec(DT.GetD(),2)+"/"+I2dec(DT.GetM(),2)+"/"+I2dec(DT.GetY(),4));
    }

    public static _VDate DT2Date(byte B[],int i){
        VtDt	DT=new VtDt();

        DT.Load(B,i);
        return DT.toVDate();
    }

    public static String StrPad(String s, int si, boolean r){// dont pad if length already greater
        String t=s.trim();
        int u=t.length();

        // Trimmed text at or beyond si comes back unpadded; otherwise r pads on the left, so
        // StrPad(" ab",4,true) gives "  ab" and false gives "ab  ".
        if( u==si )
            return t;
        else if(u>si )
            return t;

        for(; u<si;u++) 
            t=(r? (" "+t):(t+" "));

        return t;
    }

    public static boolean isEmpty(String s) { return s.length()==0; }
    
    public static boolean ChkNum(String s) {// check if a string are digits
        int k=s.length();

        // An empty string counts as numeric.
        for(int i=0;i<k;i++)
            if(DigDec(s.charAt(i))<0)
                return false;

        return true;
    }

    public static String SelectVal(String s, boolean r) {// select value before | or after
        // Splits at the first bar only, so "a|b|c" gives "b|c" when r is true and "a" when false.
        int k=s.indexOf('|');
        if(k>=0)
            s=(r? s.substring(k+1)
                :s.substring(0,k));

        return s;
    }
}
