package my.Vega;

/**
 * T counts seconds from 01/01/1990 as if every month had 31 days. Bit 31 is set on every stored
 * time, so T == 0 means no time.
 */
public class VtTm implements Struct {
public static int Corr = 0; // system time correction Vega-system

/**
 * tAlert is in seconds, like Corr.
 */
public static final int tAlert = 1800;
// Возвращает число минут расхождения времени Вега с системным временем,
// округленное в сторону нуля, если расхождение выходит за пределы +-tAlert, иначе 0
public static int Alert() {return ((Corr<-tAlert) || (Corr>tAlert))? (Corr/60): 0;}
// Возвращает текущее Вега-время (упакованные дата и время, отсчет от 1990 г.)
public static int VegaTime() {return (new VtTm(new _VDate(new _VDate().getTime()+1000*(long)Corr)).T);}
// Возвращает строку текущего Вега-времени
public static String Current() {return new VtTm(VegaTime()).toString();}

public int T;

public VtTm() {T = 0;}
public VtTm(_VDate t) {fromDate(t);}
public VtTm(int v) {T = v;}

public int fromDate(_VDate v) {
  if (v == null) T = 0;
  else {
    int y = v.getYear()-90;
    // Years outside 1990..2056 store 0 instead of a time.
    if ((y < 0) || (y > 66)) {
      T = 0;
      return T;
    }
    long t = v.getMonth(); t += y*12L; t *= 31L; t += (v.getDate()-1); t*=24L; t+= v.getHours();
    // For example, 01/01/1990 00:00:01 packs to 0x80000001. A count past 31 bits (late 2056)
    // would run into bit 31, so it stores 0 as well.
    t = (t*60L + v.getMinutes())*60L + v.getSeconds();
    T = t > 0x7FFFFFFFL ? 0 : (int)(t | 0x80000000L);
  }
  return T;
}
private int[] toIntA() {
  // Clearing bit 31 gives back the seconds count. The array holds seconds, minutes, hours, day,
  // month and year, in that order.
  if (T == 0) return null;
  long k = (long)T & 0x7FFFFFFFL;
  int  x[] = new int[6];
  long m;
  x[0] = (int)(k % 60L); m = k/60L;
  x[1] = (int)(m % 60L); m = m/60L;
  x[2] = (int)(m % 24L); m = m/24L;
  x[3] = (int)(m % 31L+1);
  m = m/31L;
  x[4] = (int)(m % 12L+1);
  m = m/12L; x[5] = (int)(m+1990);
  return x;
}
private int GetX(int index) {
  int[] x = toIntA();
  if (x == null) return 0;
  return x[index];
}
public String toString() {
  int[] x = toIntA();
  if (x == null) return "  /  /       :  :  ";
  return TConv.I2dec(x[3],2)+'/'+TConv.I2dec(x[4],2)+'/'+TConv.I2dec(x[5],4)+' '+
          TConv.I2dec(x[2],2)+':'+TConv.I2dec(x[1],2)+':'+TConv.I2dec(x[0],2);
}
public _VDate toDate() {
  int[] x = toIntA();
  // Calendar is lenient, so day 0 of January 1900 rolls back to 31 December 1899.
  if (x == null)  return new _VDate(0,0,0, 0,0,0);
  else            return new _VDate(x[5]-1900,x[4]-1,x[3], x[2],x[1],x[0]);
}
public int GetSec()   {return GetX(0);}
public int GetMin()   {return GetX(1);}
public int GetHour()  {return GetX(2);}
public int GetDay()   {return GetX(3);}
public int GetMonth() {return GetX(4);}
public int GetYear()  {return GetX(5);}
@Override public void Save(byte x[], int ofs) {TConv.I2B(x, ofs, T);}
@Override public void Load(byte x[], int ofs) {T = TConv.B2I(x, ofs);}
@Override public int Size() {return 4;}
@Override public int ErrC() {return 0;}
}
