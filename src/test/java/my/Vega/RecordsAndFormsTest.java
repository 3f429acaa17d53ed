/*
 * Round-trips records through their Save methods and byte constructors, and one record through a
 * Parcel. It also checks form field setup and value checks from an ini section. The records are
 * AccInfo, MailFile with and without an attachment, and VcnInfo.
 */
package my.Vega;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import my.fileLib.IniFile;
import my.fileLib.IniSec;

/** The record, mail and form classes of my.Vega on their own. */
@RunWith(RobolectricTestRunner.class)
public class RecordsAndFormsTest {

    @Test
    public void recordsReadBackWhatWasSaved() {
        AccInfo a = new AccInfo();
        a.Budg = true;
        // Each record's buffer is sized by its own Size(), and reading starts at the offset Save
        // wrote at.
        byte[] b = new byte[a.Size()];
        a.Save(b, 0);
        AccInfo r = new AccInfo(b, 0);
        assertTrue(r.Budg);

        String rem = "Contract 17/2024 of 12.01.2024: the signed copies and the annex with the schedule of deliveries for Q1 and Q2 2024";
        MailFile f = new MailFile(rem, "Please see the contract.");
        b = new byte[f.Size()];
        f.Save(b, 0);
        // A longer remark comes back cut to its first 102 characters.
        assertEquals(rem.substring(0, 102), new MailFile(b, 0).Rem);
        String name = "Contract 17-2024 with annexes".repeat(6) + ".pdf";
        byte[] data = {1, 2, 3, 4, 5};
        f = new MailFile("Contract", "Attached.", new MailAtt[] {new MailAtt("/sdcard/Download/" + name, data)});
        b = new byte[f.Size()];
        f.Save(b, 0);
        MailFile m = new MailFile(b, 0);
        // The 178-character file name comes back whole, while the folder part of the path is not
        // kept.
        assertEquals(name, m.A[0].Name);
        assertArrayEquals(data, m.A[0].Data);

        VcnInfo v = new VcnInfo();
        v.Vcn = new byte[] {7, 8};
        v.VcnDate = new VtDt(new _VDate(124, 0, 15, 0, 0, 0));
        Parcel p = Parcel.obtain();
        v.writeToParcel(p, 0);
        p.setDataPosition(0);
        VcnInfo w = VcnInfo.CREATOR.createFromParcel(p);
        p.recycle();
        b = new byte[w.Size()];
        w.Save(b, 0);
        assertEquals(v.VcnDate.D, new VcnInfo(b, 0).VcnDate.D);

        assertEquals("1234567", TConv.StrPad("  1234567", 5, true));
        assertEquals('?', ChkKey.ChkOkpo("* "));
    }

    @Test
    public void formFieldsTakeTheirDictionaryAndValues() throws Exception {
        // Sec[1] is the [Form01] section; its Var entries keep the order of the lines.
        IniSec s = new IniFile("[Form01]\nACC=Y,*,#ab.ACC.2,Account\nDT=d,Value date\n", 0).Sec[1];
        DopField acc = new DopField();
        assertTrue(acc.Setup(s.Var[0], false));
        // The dictionary id is the part after # and before the first dot.
        assertEquals("ab", acc.DicId);
        assertTrue(acc.Check("26005000000011"));
        DopField date = new DopField();
        assertTrue(date.Setup(s.Var[1], false));
        // A date mask with no digits is accepted, as is a full date.
        assertTrue(date.Check("  /  /    "));
        assertTrue(date.Check("15/01/2024"));
    }
}
