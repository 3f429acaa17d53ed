/*
 * Checks the line numbers IniFile reports after lookups, and CheckDir key file loading with each
 * kind of line end.
 */
package my.fileLib;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class FileLibTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * ErrL is expected to throw, and its Lnum is the result.
     */
    private static int line(IniFile ini) {
        try {
            ini.ErrL();
        } catch (Ierr e) {
            return e.Lnum;
        }
        fail("ErrL did not throw");
        return 0;
    }

    /** ErrL points at the line of the variable last looked up, or at its section's header. */
    @Test
    public void iniErrorsPointAtTheirLines() throws Ierr {
        IniFile ini = new IniFile("a=1\n; note\n[S1]\nx=2\n[S2]\ny=3\n", 0);
        assertEquals("2", ini.GetVal("S1", "x"));
        assertEquals(4, line(ini));
        assertEquals("3", ini.GetVal0("S2", "y"));
        assertEquals(6, line(ini));
        assertEquals(null, ini.GetVal0("S2", "z"));
        // z is absent from S2, so the line is S2's header, 5.
        assertEquals(5, line(ini));
        assertEquals(null, ini.GetVal0("S3", "x"));
        // A missing section leaves no line, so Lnum is -1.
        assertEquals(-1, line(ini));
        ini.GetSec("S1").GetVal0("z");
        try {
            ini.GetSec("S1").ErrL();
            fail();
        } catch (Ierr e) {
            assertEquals(3, e.Lnum);
        }
    }

    /** A key file keeps each key on its own line whatever the line ends are. */
    @Test
    public void keyFileLinesEndInCrLfOrLf() throws Exception {
        // A lone CR, CRLF and LF are each tried, with a fresh file for each.
        for (String end : new String[]{"\r", "\r\n", "\n"}) {
            File f = tmp.newFile();
            Files.write(f.toPath(), ("SK1=IPTEST01" + end + "MyName1=Firm" + end + "StartSK=0" + end)
                    .getBytes(StandardCharsets.UTF_8));
            CheckDir cfg = new CheckDir(f.getPath());
            // load returns 0 when the file was read.
            assertEquals(0, cfg.load());
            assertEquals(end, "IPTEST01", cfg.get("SK1"));
            assertEquals(end, "Firm", cfg.get("MyName1"));
            assertEquals(end, "0", cfg.get("StartSK"));
            cfg.unload();
        }
    }
}
