/*
 * Exercises the key menu, which is item 6 of the main menu: its item 0 changes the key's password
 * and its item 1 requests a new key. Each test logs in through the Bank rule and drives the form.
 * It then logs in again to see which password or key now works, so the server's state carries from
 * the change into the second login. The helpers type into fields, press Save and read the dialog
 * that answers.
 */
package my.pack34;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KeyChangeTest {

    @Rule
    public final Bank bank = new Bank();

    private static void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    /** types into the change form and presses Save; the message it tells, or null */
    private static String save(Activity form, String oldPass, String new1, String new2) {
        type(form, R.id.tfOldPass, oldPass);
        type(form, R.id.tfNewPass1, new1);
        type(form, R.id.tfNewPass2, new2);
        form.findViewById(R.id.save_button).performClick();
        // Null means Save raised no dialog, as happens with the right old password and blank new
        // ones.
        return Host.dialog() == null ? null : Host.message();
    }

    /** logs in again from the password form */
    private static ConnectAct login(String password) {
        // ResultActivity, started with an empty intent, serves as the password form here.
        return Bank.connect(Host.start(ResultActivity.class, new Intent()), password);
    }

    /** the key change form: password, Save, 32 keystrokes for the generator, Save, Yes; what it tells */
    private static String changeKey(Activity form) {
        type(form, R.id.tfOldPass, "Test5931");
        form.findViewById(R.id.save_button).performClick();
        // Thirty-two characters, appended one at a time, go into the generator field between the
        // two Saves.
        for (int i = 0; i < 32; i++)
            ((EditText) form.findViewById(R.id.genKey)).append("k");
        form.findViewById(R.id.save_button).performClick();
        // Presses the negative button of the dialog after the second Save; the wait then skips any
        // progress dialog until the final alert shows.
        Host.click((AlertDialog) Host.dialog(), AlertDialog.BUTTON_NEGATIVE);
        Host.await(() -> Host.dialog() instanceof AlertDialog && !(Host.dialog() instanceof android.app.ProgressDialog));
        return Host.message();
    }

    @Test
    public void passwordIsCheckedAndChangedAndOnlyTheNewOneLogsIn() throws Exception {
        Activity form = Host.item(Host.item(bank.login("IPTEST01", "Test5931", "Test5931"), 6), 0);
        assertEquals(Host.string(R.string.incorrect_password), save(form, "Wrong777", "", ""));
        Host.ok();
        assertNull(save(form, "Test5931", "", ""));
        // Five characters, under the six-character minimum.
        assertEquals(Host.string(R.string.password_can_not_be_less_than_6_characters), save(form, "Test5931", "Nova7", "Nova7"));
        Host.ok();
        assertEquals(Host.string(R.string.error_re_typing), save(form, "Test5931", "Nova7777", "Nova7778"));
        Host.ok();
        assertEquals(Host.string(R.string.password_changed_successfully), save(form, "Test5931", "Nova7777", "Nova7777"));
        Host.ok();
        // After the change succeeds, the key menu is started again.
        assertTrue(Host.next() instanceof KeyMenuAct);

        // The old password now fails with the repeat-input message. After OK the password form
        // comes back, and there the new password opens the 10-item main menu.
        login("Test5931");
        assertEquals(Host.string(R.string.incorrect_password_repeat_input), Host.message());
        Host.ok();
        assertEquals(10, Bank.connect(Host.next(), "Nova7777").getListAdapter().getCount());
    }

    @Test
    public void newKeyIsRequestedCertifiedAndUsedAtTheNextLogin() throws Exception {
        Activity form = Host.item(Host.item(bank.login("IPTEST01", "Test5931", "Test5931"), 6), 1);
        String t = Host.texts(form);
        // texts puts each text on its own line, so each label is directly followed by its value.
        assertTrue(t, t.contains(Host.string(R.string.company) + "\nТОВ \"ТЕСТ\"")
                && t.contains(Host.string(R.string.key_owner) + "\nПетренко Петро Петрович"));
        assertEquals(Host.string(R.string.request_to_change_the_key_was_successfully_sent), changeKey(form));
        // The request leaves a public key file under OPK and a certification text under
        // CERTIFICATION in the working folder.
        assertTrue(new File(bank.wdir, "OPK/PublicKeyIPTEST01.dat").exists());
        assertTrue(new File(bank.wdir, "CERTIFICATION/PublicKeyIPTEST01.txt").exists());
        Host.ok();
        assertTrue(Host.next() instanceof KeyMenuAct);

        // Logging in with the unchanged password still works after the key change.
        assertEquals(10, login("Test5931").getListAdapter().getCount());
        // the client took the new key's certificate and archived the old key (op 6)
        assertTrue(new File(bank.server.dataDir, "archive.txt").exists());
    }

    @Test
    public void anExpiredKeyLeadsToTheKeyChange() throws Exception {
        Path props = new File(bank.server.dataDir, "bank.properties").toPath();
        String p = Files.readString(props);
        // With keyDays at -1, the issued key counts as expired at login.
        Files.writeString(props, p.replace("keyDays=365", "keyDays=-1"));
        bank.login("IPTEST01", "Test5931", "Test5931");
        assertEquals(Host.string(R.string.the_selected_key_has_expired_change_the_key), Host.message());
        // The original properties are written back before OK, so the key change and the next login
        // run with keyDays at 365 again.
        Files.writeString(props, p);
        Host.ok();

        // After OK the app starts the key change form, which Host.next() takes.
        assertEquals(Host.string(R.string.request_to_change_the_key_was_successfully_sent), changeKey(Host.next()));
        Host.ok();
        // The same password opens the 10-item main menu after the change.
        assertEquals(10, Bank.connect(Host.next(), "Test5931").getListAdapter().getCount());
    }
}
