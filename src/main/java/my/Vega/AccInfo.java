/*
 * Packs one account summary into a fixed 176-byte record and reads it back. The nested AccExt
 * supplies the first 28 bytes. Text, money strings, time, date and flags follow in a fixed order,
 * and Save and Load must advance ofs by the same widths. Right, a 12-character string of '+' and
 * '-', is stored as a 12-bit mask. Iban is never written or read. IBANcrc is only derived on Load.
 */
package my.Vega;

public class AccInfo implements Struct {
    public static final int MaxRt = 12;
    public AccExt Acc;
    public VtTm SumTime;
    public VtDt SumDate;
    public int IBANcrc;
    public boolean Budg;
    public short NSign, DopFlags;
    public String Ndoc, Okpo, CliName, Over, SummaC, Summa, Summa0,
            Right, Iban;
    public byte IdC[];

    public AccInfo() {
        Allc();
    }

    public AccInfo(byte buf[], int ofs) {
        Allc();
        Load(buf, ofs);
    }

    private void Allc() {
        Acc = new AccExt();
        SumTime = new VtTm();
        SumDate = new VtDt();
        Budg = false;
        Ndoc = Okpo = CliName = "";
        Over = SummaC = Summa = Summa0 = "0";
        IdC = new byte[4];
        Right = "";
        for (int i = 0; i < MaxRt; i++)
            Right = Right + "-";
        Iban = "";
        IBANcrc = 0;
    }

    @Override
    public int Size() {
        return 176;
    }


    @Override
    public void Save(byte buf[], int ofs) {
        Acc.Save(buf, ofs);
        ofs += Acc.Size();
        TConv.B2B(buf, ofs, IdC, 0, 4);
        ofs += 4;
        TConv.Str2BL(buf, ofs, CliName, 40);
        ofs += 40;
        // Okpo and the four money fields are written with Str2BR, while the text fields use
        // Str2BL.
        TConv.Str2BR(buf, ofs, Okpo, 14);
        ofs += 14;
        TConv.Str2BL(buf, ofs, Ndoc, 10);
        ofs += 10;
        TConv.Str2BR(buf, ofs, Summa0, 16);
        ofs += 16;
        TConv.Str2BR(buf, ofs, Summa, 16);
        ofs += 16;
        TConv.Str2BR(buf, ofs, SummaC, 16);
        ofs += 16;
        TConv.Str2BR(buf, ofs, Over, 16);
        ofs += 16;
        SumTime.Save(buf, ofs);
        ofs += 4;
        SumDate.Save(buf, ofs);
        ofs += 2;
        TConv.S2B(buf, ofs, NSign);
        ofs += 2;
        short i;
        // Each '-' sets bit 12 before the shift, so after twelve shifts character j ends up in bit
        // j. For example, "+-++++++++++" gives 0x0002.
        for (int j = i = 0; j < MaxRt; j++) {
            if (Right.charAt(j) == '-')
                i |= 0x1000;
            i >>>= 1;
        }

        TConv.S2B(buf, ofs, i);
        // The mask takes only 2 bytes but ofs moves by 4, leaving a 2-byte gap. Load matches this
        // by reading Budg at ofs + 4.
        ofs += 4;
        TConv.S2B(buf, ofs, (short) (Budg ? 1 : 0));
        ofs += 2;
        TConv.S2B(buf, ofs, DopFlags);
    }

    @Override
    public void Load(byte buf[], int ofs) {
        Acc.Load(buf, ofs);
        ofs += Acc.Size();
        TConv.B2B(IdC, 0, buf, ofs, 4);
        ofs += 4;
        CliName = TConv.B2Str(buf, ofs, 40);
        ofs += 40;
        Okpo = TConv.B2Str(buf, ofs, 14);
        ofs += 14;
        Ndoc = TConv.B2Str(buf, ofs, 10);
        ofs += 10;
        Summa0 = TConv.B2Str(buf, ofs, 16);
        ofs += 16;
        Summa = TConv.B2Str(buf, ofs, 16);
        ofs += 16;
        SummaC = TConv.B2Str(buf, ofs, 16);
        ofs += 16;
        Over = TConv.B2Str(buf, ofs, 16);
        ofs += 16;
        SumTime.Load(buf, ofs);
        ofs += 4;
        SumDate.Load(buf, ofs);
        ofs += 2;
        NSign = TConv.B2S(buf, ofs);
        ofs += 2;
        short i = TConv.B2S(buf, ofs);
        Right = "";
        // This reverses Save: bit j set gives '-' at position j. Only the low 12 bits are used, so
        // a sign-extended short does no harm.
        for (int j = 0; j < MaxRt; j++) {
            if ((i & 0x0001) != 0)
                Right = Right + "-";
            else
                Right = Right + "+";
            i >>>= 1;
        }

        // When UserInfo.Version is 11, the stored Budg word is ignored and Budg is always false.
        if (UserInfo.Version == 11)
            Budg = false;
        else
            Budg = (TConv.B2S(buf, ofs + 4) != 0);
        ofs += 6;
        DopFlags = TConv.B2S(buf, ofs);
        // Takes bits 9 to 15 of DopFlags. For example, 0x8200 gives 0x41 = 65. Save writes
        // DopFlags unchanged and does not fold IBANcrc back in.
        IBANcrc = DopFlags >>> 9 & 0x7F;
    }

    @Override
    public int ErrC() {
        return 0;
    }
}
