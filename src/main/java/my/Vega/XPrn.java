/*
 * Stores a print mode and file name in static fields shared by every instance.
 */
package my.Vega;

public class XPrn {
  static String Fn;
  static int L;
  static int Mode;
public XPrn() {Mode = 0;}
public XPrn(String fn) {Mode = 1; Fn = fn;}
}
