/*
 * Checks that EvreLor, opened on a path in a temporary folder, writes a key block once its key
 * name is set.
 */
package my.EvreLor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import my.Vega.Verr;

import static org.junit.Assert.assertEquals;

public class EvreLorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A key block is written once a key name is given. */
    @Test
    public void keyBlockIsWrittenUnderTheGivenName() throws Verr {
        File f = new File(tmp.getRoot(), "abc.key");
        EvreLor sk = new EvreLor(f.getPath(), "");
        sk.setKeyName("abc");
        // The block is 360 zero bytes; only the file's length is checked.
        sk.WriteSKF(new byte[360]);
        assertEquals(360, f.length());
    }
}
