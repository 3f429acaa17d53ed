/*
 * Holds an account reference (Acc, Val, Sub, Date) and converts it to and from a fixed 28-byte
 * record: 14 bytes Acc, 3 bytes Val, 11 bytes Sub. It can also be filled from an AnsObject, with
 * each text field trimmed. Date is never written or read by Save and Load, so it does not survive
 * a byte round trip.
 */
package my.Vega;

import my.IxveRa.AnsObject;

public class AccExt implements Struct {
    public String Acc, Val, Sub, Date;

    public AccExt() {
        Allc();
    }

    public AccExt(byte buf[], int ofs) {
        Allc();
        Load(buf, ofs);
    }

    public AccExt(AnsObject o) throws Verr {
        Allc();
        Acc = o.GetStringTrim("Acc");
        Val = o.GetStringTrim("Val");
        Sub = o.GetStringTrim("Sub");
        int i = o.GetInt("OverEndDate");
        // Only a positive OverEndDate sets Date; zero or negative leaves the empty string set by
        // Allc.
        if (i > 0) {
            Date = new VtDt(i).toString();
        }
    }

    /**
     * Date is ignored here. A null argument or a null field throws NullPointerException.
     */
    public static boolean equals(AccExt a, AccExt b) {
        return a.Acc.equals(b.Acc) &&
                a.Val.equals(b.Val) &&
                a.Sub.equals(b.Sub);
    }

    private void Allc() {
        Date = Sub = Acc = "";
        Val = "980"; //UAH
    }

    @Override
    public int Size() {
        return 28;
    }

    @Override
    public void Save(byte buf[], int ofs) {
        TConv.Str2BL(buf, ofs, Acc, 14);
        TConv.Str2BL(buf, ofs + 14, Val, 3);
        TConv.Str2BL(buf, ofs + 17, Sub, 11);
    }

    @Override
    public void Load(byte buf[], int ofs) {
        Acc = TConv.B2Str(buf, ofs, 14);
        Val = TConv.B2Str(buf, ofs + 14, 3);
        Sub = TConv.B2Str(buf, ofs + 17, 11);
    }

    @Override
    public int ErrC() {
        return 0;
    }
}
