/*
 * Logs in through the Bank rule under Robolectric with a normal, a new and a demo key and with a
 * wrong password. It then checks the ten-item main menu, the user's name, the demo flag, the error
 * messages and the key files left in bank.wdir.
 */
package my.pack34;

import android.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final Bank bank = new Bank();

    @Test
    public void loginShowsTheMainMenuWithTheClientsName() throws Exception {
        // Key name and two passwords that match; the wrong-password test changes only the third.
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        assertEquals(10, c.getListAdapter().getCount());
        assertEquals("Петренко Петро Петрович", Resources.UI.UsrName.trim());
        // the company takes the bank's name of the key's user, as short as the list shows it
        assertTrue(Resources.UI.UsrName.startsWith(Resources.cfg.getMyName(0, false)));
        assertFalse(UT.demoVer);
    }

    @Test
    public void wrongPasswordAndNoConnectionShowTheCodesErrors() throws Exception {
        bank.login("IPTEST01", "Test5931", "Wrong777");
        assertEquals(Host.string(R.string.incorrect_password_repeat_input), Host.message());

        bank.server.stop();
        // With the server stopped, Ok on the password alert leads on, and connecting from the next
        // activity with the right password reports no connection.
        Host.click((AlertDialog) Host.dialog(), AlertDialog.BUTTON_POSITIVE);
        Bank.connect(Host.next(), "Test5931");
        assertEquals(Host.string(R.string.there_is_no_connection_with_the_bank_please_register_again_in_2_minutes), Host.message());
    }

    @Test
    public void newKeyIsCertifiedAndRenamedAtItsFirstLogin() throws Exception {
        ConnectAct c = bank.login("IPNEW001", "Newkey42", "Newkey42");
        assertEquals(10, c.getListAdapter().getCount());
        assertTrue(new File(bank.wdir, "IPNEW001.key").exists());
        // Only one .key file remains, so the new key is left under its login name alone.
        assertEquals(1, bank.wdir.list((d, n) -> n.endsWith(".key")).length);
    }

    @Test
    public void demoKeyLogsInInDemoMode() throws Exception {
        ConnectAct c = bank.login("IPDEMO01", "pppppp", "pppppp");
        assertEquals(10, c.getListAdapter().getCount());
        assertTrue(UT.demoVer);
    }

}
