/*
 * Holds a calendar date packed into one 16-bit short: day in bits 0–4, month in bits 5–8 and year
 * minus 1980 in bits 9–15. Dates come in from _VDate, from dd/mm/yyyy strings or from two raw
 * bytes, and day arithmetic runs through a Julian day number made by G2J and turned back by J2G.
 */
package my.Vega;

public class VtDt implements Struct {
    public short D;
public VtDt() {D=0;}
public VtDt(_VDate v) {GetDate(v);}
public VtDt(int t) {D = (short)t;}

public static long Timer() {return new _VDate().getTime();}

public int GetD() {return (D&31);}
public int GetM() {return ((D>>>5)&15);}
public int GetY() {return (((D>>>9)&127)+1980);}
public void SetD(int v) {D&=~31;  D |= (short)(v&31);}
public void SetM(int v) {D&=~480;  D |= (short)((v&31)<<5);}
public void SetY(int v) {D&=511;  D |= (short)(((v-1980)&127)<<9);}
public void Add(int days) {J2G(G2J()+days);}
public int  Sub(VtDt dt) {return (int)(G2J() - dt.G2J());}
/**
 * Masking to 16 bits compares unsigned; the year sits highest, then month, then day, so the
 * difference follows date order.
 */
public int Cmp (VtDt dt) {return (D&65535) - (dt.D&65535);}

public short GetDate(_VDate t) {
  if (t == null) D=0;
  else {
    SetD(t.getDate());
    SetM(t.getMonth()+1);
    SetY(t.getYear()+1900);
  }
  return D;
}
public short GetDate() {return GetDate(new VtTm(VtTm.VegaTime()).toDate());}
public _VDate toVDate() {return new _VDate(GetY()-1900,GetM()-1,GetD());}
public String toString() {
  // Every real date has day and month of at least 1, so 01/01/1980 packs to 33; 32 or less, zero
  // included, prints as ten blanks.
  if ((D&65535) <= 32) return "          ";
  else return TConv.I2dec(GetD(),2)+"/"+TConv.I2dec(GetM(),2)+"/"+TConv.I2dec(GetY(),4);
}
public boolean fromString(String s) {
    D = 0;
    String s0 = s.trim();
    int l0 = s0.length();
    // A blank string clears the date and still succeeds; malformed or out-of-range text also
    // leaves D at zero but returns false.
    if (l0 == 0) return true;
    if ((l0 == 10) && (s0.charAt(2) == '/') && (s0.charAt(5) == '/')) {
      int d = TConv.dec2I(s0, 0, 2);
      int m = TConv.dec2I(s0, 3, 2);
      int y = TConv.dec2I(s0, 6, 4);
      if ((1 <= d) && (d <= 31) && (1 <= m) && (m <= 12) && (1980 <= y) && (y <= 2043)) {
        SetD(d); SetM(m); SetY(y);
        return true;
      }
    }
    return false;
}
private long G2J() { // Gregorian date to Julian day number
    long Y, M, D, C;
    D = GetD();
    M = GetM();
    Y = GetY();
    // The year is counted from March so the leap day falls last: January and February become
    // months 10 and 11 of the year before. For 01/03/2000, M=0, C=20, Y=0, giving
    // 730485+0+0+1+1721119 = 2451605.
    if (M > 2) M -= 3;
    else {M += 9; Y--;}
    C = Y/100;
    Y -= 100*C;
    return ((C*146097 >>> 2)+(Y*1461 >>> 2)+(M*153+2)/5+D+1721119);
}
private void J2G(long j) { // Julian day number to Gregorian date
    long c,m,d,y;
    m = 4*j - 6884477;
    c = m/146097;
    d = (m - c*146097) | 3;
    y = d/1461;
    d = ((d - y*1461 + 4)>>>2)*5 - 3;
    m = (int)d / 153;
    SetD((int)((d - 153*m + 5)/5));
    y = y + c*100;
    if (m < 10) m += 3; else {m -= 9; y++;}
    SetM((int)m);
    SetY((int)y);
}
@Override public void Save(byte x[], int ofs) {TConv.S2B(x, ofs, D);}
@Override public void Load(byte x[], int ofs) {D = TConv.B2S(x, ofs);}
@Override public int Size() {return 2;}
@Override public int ErrC() {return 0;}
}
