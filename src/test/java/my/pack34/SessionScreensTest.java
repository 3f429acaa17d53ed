package my.pack34;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import ua.jalnedex.nokk.cb.presentation.androidservice.UpdateServiceAndroid;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens around the login: keys, settings, language, help, update, client info, end of session. */
@RunWith(RobolectricTestRunner.class)
public class SessionScreensTest {

    /**
     * JUnit makes the test class anew for each test, so each test gets its own Bank; its wdir and
     * server.dataDir are the folders the helpers below read and write.
     */
    @Rule
    public final Bank bank = new Bank();

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps item position of a list screen and shows the screen it starts. */
    private static int rows(Activity keyList) {
        // Counts the child views of the mainT container, which the tests take as the number of
        // listed keys or companies.
        return ((ViewGroup) keyList.findViewById(R.id.mainT)).getChildCount();
    }

    /**
     * Selects the options item with this id through a fake menu item and returns Host.next(), the
     * screen that item is expected to start.
     */
    private static Activity menu(Activity a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        return Host.next();
    }

    private String data(String name) throws Exception {
        return Files.readString(new File(bank.server.dataDir, name).toPath());
    }

    /**
     * Overwrites the named data file; the tests call it before bank.login or Bank.connect, so the
     * next answers already use the new content.
     */
    private void write(String name, String text) throws Exception {
        Files.writeString(new File(bank.server.dataDir, name).toPath(), text);
    }

    /**
     * The app's keys.ini in the working folder; tests search it for CR-separated entries such as
     * SK1= and MyName1=.
     */
    private String keysIni() throws Exception {
        return Files.readString(new File(bank.wdir, "keys.ini").toPath());
    }

    @Test
    public void keysAreAddedChosenSwitchedAndCompaniesDeleted() throws Exception {
        bank.issue("IPTEST01", "Test5931");
        bank.issue("IPTEST02", "Test5932");
        bank.issue("IPDEMO01", "pppppp");
        // Adding IPTEST01.key on the launched company list and going back leaves a row for that
        // key, which opens the login form.
        Host.back(Bank.addKey(Bank.launch(), "IPTEST01.key"));
        Bank.row(Host.next(), "IPTEST01.key").performClick();
        Activity form = Host.next();
        assertEquals("IPTEST01.key", text(form, R.id.textKey));

        // the other keys of the same client: chars 2..5 match, the demo key's don't
        Activity keys = menu(form, R.id.add_new_key);
        // Two rows: IPTEST01 and IPTEST02 share TEST at those positions, while IPDEMO01 has DEMO
        // and is left out.
        assertEquals(2, rows(keys));
        Bank.row(keys, "IPTEST02.key").performClick();
        form = Host.next();
        assertEquals("IPTEST02.key", text(form, R.id.textKey));

        // Backing out of the form shows the company list, now with one row for each chosen key.
        Host.back(form);
        Activity companies = Host.next();
        assertEquals(2, rows(companies));
        Bank.row(companies, "IPTEST01.key").performLongClick();
        companies.onContextItemSelected(new RoboMenuItem(KeyListAct.IDM_DelFirm));
        // Clicking BUTTON_NEGATIVE is what confirms here: afterwards the row and its keys.ini
        // entry are gone.
        Host.click((AlertDialog) Host.dialog(), BUTTON_NEGATIVE);
        // The list is read through Host.settle with 1000 because it is rebuilt after the delete.
        companies = Host.settle(Host.next(), 1000);
        Bank.row(companies, "IPTEST02.key");
        assertEquals(1, rows(companies));
        assertFalse(keysIni().contains("IPTEST01"));
    }

    @Test
    public void keysIniEntriesWithoutAKeyOrANameLoadAndKeepTheirPlaces() throws Exception {
        bank.issue("IPTEST01", "Test5931");
        bank.issue("IPTEST02", "Test5932");
        // settings saved on the empty company list, before any key: keys.ini gets an entry without a key
        Activity companies = Bank.launch();
        // Even with no key, the empty list has one row, found by its empty text, and its context
        // menu offers editing.
        Bank.row(companies, "").performLongClick();
        companies.onContextItemSelected(new RoboMenuItem(KeyListAct.IDM_EDIT));
        Activity form = Host.next();
        ((EditText) form.findViewById(R.id.tfShortCliName)).setText("Stand");
        form.findViewById(R.id.save_setting_button).performClick();
        Host.click((AlertDialog) Host.dialog(), BUTTON_NEGATIVE);
        assertEquals(Host.string(R.string.operation_completed_successfully), Host.message());
        // The expected text fixes the format: entries are separated by a lone CR, a blank line
        // follows NumberSK, and SK1 stays empty because no key was chosen yet.
        assertTrue(keysIni().contains("NumberSK=1\r\rSK1=\rMyName1=Stand\r"));
        // the program starts again, reads it and takes the first key into that entry
        assertEquals("IPTEST01.key", text(Bank.addKey(Bank.launch(), "IPTEST01.key"), R.id.textKey));

        // an entry without a name keeps its row, so the next row chooses the next entry
        Files.writeString(new File(bank.wdir, "keys.ini").toPath(),
                "NumberSK=2\r\rSK1=IPTEST01.key\rMyName1=\r\rSK2=IPTEST02.key\rMyName2=Second\r\r");
        // MyName1 is empty but its row still exists, so the row titled Second is the second entry
        // and opens IPTEST02.key.
        Bank.row(Bank.launch(), "Second").performClick();
        assertEquals("IPTEST02.key", text(Host.next(), R.id.textKey));
    }

    @Test
    public void connectionSettingsAreSavedAndUsedByTheNextLogin() throws Exception {
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        // Item 7 of the main menu leads to the settings, and item 0 of those leads to the
        // connection form.
        Activity form = Host.item(Host.item(c, 7), 0);
        // nothing listens on port 1: the next login has to take the backup address
        ((EditText) form.findViewById(R.id.tfPort)).setText("1");
        ((EditText) form.findViewById(R.id.additional_ip_edit)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.additional_port_edit)).setText(String.valueOf(bank.server.port));
        ((EditText) form.findViewById(R.id.tfShortCliName)).setText("Stand");
        form.findViewById(R.id.save_setting_button).performClick();
        Host.click((AlertDialog) Host.dialog(), BUTTON_NEGATIVE);
        assertEquals(Host.string(R.string.operation_completed_successfully), Host.message());
        String ini = keysIni();
        assertTrue(ini, ini.contains("MyName1=Stand\rIpHTTP1=127.0.0.1\rPortHTTP1=1\rIpHTTP21=127.0.0.1\rPortHTTP21="
                + bank.server.port + "\r"));

        // the program starts again and reads keys.ini
        Bank.row(Bank.launch(), "Stand").performClick();
        c = Bank.connect(Host.next(), "Test5931");
        // Ten menu items after connecting show that the login reached the server through the
        // backup port.
        assertEquals(10, c.getListAdapter().getCount());
    }

    @Test
    public void chosenLanguageRestartsTheProgramAndShowsItsStrings() throws Exception {
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        Activity lang = Host.item(Host.item(c, 7), 1);
        lang.findViewById(R.id.langRadioGr).findViewWithTag("ru").performClick();
        Host.click((AlertDialog) Host.dialog(), BUTTON_NEGATIVE);
        // Confirming the language brings back the company list, and it is read only after
        // Host.settle.
        Activity companies = Host.settle(Host.next(), 1000);
        Configuration ru = new Configuration();
        ru.setLocale(new Locale("ru"));
        // Expected strings come from a context built with a Russian locale, so the test checks
        // against whatever the app's Russian resources contain.
        Context r = RuntimeEnvironment.getApplication().createConfigurationContext(ru);
        assertEquals(r.getString(R.string.login), companies.getTitle());

        // The first entry's name from Resources.cfg finds its row whatever language the list now
        // shows.
        Bank.row(companies, Resources.cfg.getMyName(0, false)).performClick();
        Activity form = Host.next();
        assertEquals(r.getString(R.string.authorization), form.getTitle());
        c = Bank.connect(form, "Test5931");
        // Item 7 is checked twice, in the list adapter's text and in the title of the screen it
        // opens.
        assertEquals(r.getString(R.string.settings), ((listAdapter.IconifiedText) c.getListAdapter().getItem(7)).getText());
        assertEquals(r.getString(R.string.settings), Host.item(c, 7).getTitle());
        Activity help = menu(c, R.id.show_help);
        // The help text is Russian as well, so the language choice also reaches the help.
        assertTrue(text(help, R.id.help).startsWith("Главное меню:"));
    }

    @Test
    public void helpShowsTheScreensTextFromTheDownloadedFile() throws Exception {
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        // The login leaves help.zip in a folder named after the key id.
        assertTrue(new File(bank.wdir, "IPTEST01/help.zip").exists());
        Activity help = menu(c, R.id.show_help);
        // The title joins the main and help strings with a backslash.
        assertEquals(Host.string(R.string.main) + "\\" + Host.string(R.string.help), help.getTitle());
        assertEquals("Main menu: balances, payments, statements, accounts, exchange rates, mail, keys.",
                text(help, R.id.help));
    }

    @Test
    public void helpKeyMissingFromTheFileShowsNoHelpForThisIdentifier() throws Exception {
        // The (?m) flag makes ^ and $ match at each line, so only the MAIN_MENU line of the
        // English help is blanked.
        write("help/eng", data("help/eng").replaceAll("(?m)^MAIN_MENU=.*$", ""));
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        Activity help = menu(c, R.id.show_help);
        assertEquals(Host.string(R.string.no_help_for_this_identifier), text(help, R.id.help));
    }

    @Test
    public void updateAboveTheInstalledVersionIsDownloadedAndNotified() throws Exception {
        // Robolectric reports no external storage unless told: a device has it mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // props is kept unchanged, so the second write below starts again from the original file
        // without importantVersionCode=11.
        String props = data("bank.properties");
        // An importantVersionCode of 11, above the installed 10, brings up the download question
        // at login.
        write("bank.properties", props.replace("importantVersionCode=0", "importantVersionCode=11"));
        bank.login("IPTEST01", "Test5931", "Test5931");
        assertEquals(Host.string(
                R.string.an_update_is_available_to_continue_install_the_update_do_you_want_to_start_downloading_the_installation_file),
                Host.message());
        Host.click((AlertDialog) Host.dialog(), BUTTON_NEGATIVE);
        // Confirming starts the update service, and its start intent is taken before the next
        // screen is read.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Activity form = Host.next();
        assertTrue(form instanceof ResultActivity);

        // no Downloads folder yet: the download makes it
        assertTrue(new File(start.getStringExtra(Host.string(R.string.EXTRA_PATH_FOR_SAVE))).delete());
        // Runs the service by hand with flags 0 and start id 1.
        Robolectric.buildService(UpdateServiceAndroid.class, start).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The download completes after startCommand returns, so the test polls through Host.await
        // until notification 1 is posted.
        Host.await(() -> shadowOf(nm).getNotification(1) != null);
        assertEquals(Host.string(R.string.file_successfully_downloaded) + ".",
                shadowOf(shadowOf(nm).getNotification(1)).getContentText());
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ClientBank.apk");
        assertEquals(data("files/ClientBank.apk"), Files.readString(apk.toPath()));

        // version codes not above the installed 10 (both 10 here) bring no dialog
        write("bank.properties", props.replace("versionCode=0", "versionCode=10"));
        ConnectAct c = Bank.connect(form, "Test5931");
        assertEquals(10, c.getListAdapter().getCount());
        assertNull(Host.dialog());
    }

    @Test
    public void clientInfoAndAboutShowTheSession() throws Exception {
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        // Item 8 opens the client info; it is matched as consecutive lines of company name, owner
        // label and owner name, and as the account with its currency.
        String client = Host.texts(Host.item(c, 8));
        assertTrue(client, client.contains("ТОВ \"ТЕСТ\"\nKey owner: \nПетренко Петро Петрович\n")
                && client.contains("UA313000010000026005000000011 (UAH)"));
        String about = Host.texts(menu(c, R.id.about));
        assertTrue(about, about.contains("2.0.11 (27.01.2021)"));
    }

    @Test
    public void endSessionReturnsToTheCompaniesAndQuitEnds() throws Exception {
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        Host.back(c);
        // Back from the main menu asks whether to end the session; confirming it returns to the
        // company list with Resources.UI cleared.
        assertEquals(Host.string(R.string.do_you_want_to_end_the_session), Host.message());
        Host.click((AlertDialog) Host.dialog(), BUTTON_NEGATIVE);
        Activity companies = Host.next();
        assertEquals(Host.string(R.string.login), companies.getTitle());
        assertNull(Resources.UI);

        Bank.row(companies, Resources.cfg.getMyName(0, false)).performClick();
        c = Bank.connect(Host.next(), "Test5931");
        // Item 9 asks to quit; a null view is enough, with the position and the id both 9.
        c.getListView().performItemClick(null, 9, 9);
        assertEquals(Host.string(R.string.quit_the_application), Host.message());
        Host.click((AlertDialog) Host.dialog(), BUTTON_NEGATIVE);
        // Idling the main looper for 100 ms lets the quit run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(c.isFinishing());
        assertNull(Resources.UI);
    }
}
