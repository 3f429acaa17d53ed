/*
 * Wraps a Calendar in the default time zone and locale behind java.util.Date-style accessors:
 * years are counted from 1900 and months from 0. Constructors that take fields start from the
 * current instant and overwrite only the fields given, so the three-field form keeps the present
 * time of day.
 */
package my.Vega;

import java.util.Calendar;
import java.util.Date;

/*
a partial emulation of java.util.Date
*/

public class _VDate {
  public Calendar cal;

  public _VDate() {cal = Calendar.getInstance();}
  public _VDate(Date d) {cal = Calendar.getInstance(); cal.setTime(d);}
  public _VDate(long t) {cal = Calendar.getInstance(); Date d = new Date(t); cal.setTime(d);}
  public _VDate(int y,int m,int d) {
    cal = Calendar.getInstance();
    cal.set(Calendar.DAY_OF_MONTH, d);
    cal.set(Calendar.MONTH, m);
    cal.set(Calendar.YEAR, y + 1900);
  }
  /**
   * Milliseconds stay as in the current instant, so two dates built from the same fields can
   * differ by under a second.
   */
  public _VDate(int y,int m,int d, int h,int min,int s) {
    cal = Calendar.getInstance();
    cal.set(Calendar.SECOND, s);
    cal.set(Calendar.MINUTE, min);
    cal.set(Calendar.HOUR_OF_DAY, h);
    cal.set(Calendar.DAY_OF_MONTH, d);
    cal.set(Calendar.MONTH, m);
    cal.set(Calendar.YEAR, y + 1900);
  }
  public long getTime() {return cal.getTime().getTime();}
  public int getYear() {return cal.get(Calendar.YEAR) - 1900;}
  public int getMonth() {return cal.get(Calendar.MONTH);}
  public int getDate() {return cal.get(Calendar.DAY_OF_MONTH);}
  public int getHours() {return cal.get(Calendar.HOUR_OF_DAY);}
  public int getMinutes() {return cal.get(Calendar.MINUTE);}
  public int getSeconds() {return cal.get(Calendar.SECOND);}
}
