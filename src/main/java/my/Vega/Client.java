/*
 * Packs a counterparty (account, MFO, name, Okpo, bank, IBAN) into a fixed 146-byte record at
 * offsets 0, 19, 25, 63, 77 and 117, and reads it back. Okpo alone is written with Str2BR. Save
 * and Load must keep identical offsets.
 */
package my.Vega;

public class Client implements Struct {
    public String Acc, Mfo, Name, Okpo, Bank, Iban;

    public Client() {
        Allc();
    }

    public Client(byte buf[], int ofs) {
        Allc();
        Load(buf, ofs);
    }

    private void Allc() {
        Iban = Bank = Okpo = Name = Mfo = Acc = "";
    }

    @Override
    public int Size() {
        return 146;
    }

    @Override
    public void Save(byte buf[], int ofs) {
        TConv.Str2BL(buf, ofs + 0, Acc, 19);
        TConv.Str2BL(buf, ofs + 19, Mfo, 6);
        TConv.Str2BL(buf, ofs + 25, Name, 38);
        TConv.Str2BR(buf, ofs + 63, Okpo, 14);
        TConv.Str2BL(buf, ofs + 77, Bank, 40);
        TConv.Str2BL(buf, ofs + 117, Iban, 29);
    }

    @Override
    public void Load(byte buf[], int ofs) {
        Acc = TConv.B2Str(buf, ofs + 0, 19);
        Mfo = TConv.B2Str(buf, ofs + 19, 6);
        Name = TConv.B2Str(buf, ofs + 25, 38);
        Okpo = TConv.B2Str(buf, ofs + 63, 14);
        Bank = TConv.B2Str(buf, ofs + 77, 40);
        Iban = TConv.B2Str(buf, ofs + 117, 29);
    }

    @Override
    public int ErrC() {
        return 0;
    }
}
