/*
 * Captures the current time in milliseconds when built; Get does nothing.
 */
package my.Vega;

public class XTime {
private long T;
public XTime() {T = VtDt.Timer();}
public void Get(String prompt) {
}
}
