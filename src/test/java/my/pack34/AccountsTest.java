/*
 * Drives the balance, accounts, bank statements and exchange rates screens end to end against the
 * bank server the Bank rule starts, and every test logs in with an issued key first. Tests shape
 * the server's answers by writing or editing CSV files in its data folder, some before the login
 * and some after it, so that later requests see changed data. Screens are reached by tapping menu
 * rows through Host, which also runs the looper while requests go on and collects shown texts and
 * dialog messages for the assertions. The private helpers find table rows and cells by text and
 * build the sums and dates the screens show.
 */
package my.pack34;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import my.Vega.DocumentV;
import my.Vega.StandInBank;
import my.Vega.VtDt;
import my.Vega._VDate;
import ua.jalnedex.nokk.cb.presentation.view.custom.DatePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main-menu items 0, 2, 3, 4: balance, bank statements, accounts, exchange rates. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Gives each test a fresh server process, data folder and working folder, all removed after
     * the test; server.dataDir is where the CSV files edited below live.
     */
    @Rule
    public final Bank bank = new Bank();

    /**
     * Every dot becomes the hryvnia string and the kopeck string is appended, so 14875.50 turns
     * into 14875, the grn string, a dot, then 50, the cop string and a dot. A sum without a dot
     * gets only the kopeck suffix.
     */
    private static String uah(String sum) {
        return sum.replace(".", " " + Host.string(R.string.grn) + ". ") + " " + Host.string(R.string.cop) + ".";
    }

    /** replaces text in a file of the stand-in's data folder */
    private void edit(String file, String from, String to) throws Exception {
        // A missing file reads as empty text, so the assertion below fails unless from is empty.
        // Every occurrence of from is replaced, not only the first.
        File f = new File(bank.server.dataDir, file);
        String t = f.exists() ? Files.readString(f.toPath()) : "";
        // A fixture string that doesn't match fails here instead of leaving the data unchanged.
        assertTrue(t.contains(from));
        Files.writeString(f.toPath(), t.replace(from, to));
    }

    /**
     * Moves the current moment by whole days in the default time zone and keeps the time of day;
     * day(-2) is two days before now.
     */
    private static Date day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTime();
    }

    /**
     * The pattern is built from sep, so '/' gives dd/MM/yyyy and '.' gives dd.MM.yyyy.
     */
    private static String ddmmyyyy(Date d, char sep) {
        return new SimpleDateFormat("dd" + sep + "MM" + sep + "yyyy").format(d);
    }

    /** the table row (of a SortableTableLayout) that has a cell containing text */
    private static ViewGroup row(Activity a, int table, String text) {
        // Returns the first matching row. Every cell is cast to TextView, so a row holding another
        // kind of view throws ClassCastException.
        ViewGroup t = a.findViewById(table);
        // Child 0 of the table is never searched. Matching is by substring, so a shorter text can
        // match inside a longer account number.
        for (int i = 1; i < t.getChildCount(); i++)
            for (int j = 0; j < ((ViewGroup) t.getChildAt(i)).getChildCount(); j++)
                if (((TextView) ((ViewGroup) t.getChildAt(i)).getChildAt(j)).getText().toString().contains(text))
                    return (ViewGroup) t.getChildAt(i);
        // Reached only when no row from index 1 on has a matching cell.
        throw new AssertionError("no row with " + text);
    }

    private static String cell(ViewGroup row, int i) {
        return ((TextView) row.getChildAt(i)).getText().toString();
    }

    @Test
    public void balanceShowsTheBanksCurrentBalancesOfTheAccount() throws Exception {
        // Issues key IPTEST01 protected by the second argument and types the third at login; both
        // are the same here.
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        // a payment executed after the login: the bank's balances moved, and an overdraft was granted
        edit("accounts.csv", "26005000000011;980;;ТОВ \"ТЕСТ\";12345678;101;1500000;1500000;1500000;0;",
                "26005000000011;980;;ТОВ \"ТЕСТ\";12345678;101;1500000;1487550;1480000;500000;");
        // Item 0 is the balance screen. The wait below runs the looper until its layout is
        // visible.
        Activity a = Host.item(c, 0);
        Host.await(() -> a.findViewById(R.id.linear_layout).getVisibility() == View.VISIBLE);
        String t = Host.texts(a);
        // The sums come from the edited row, where amounts are in kopecks: 1500000 shows as
        // 15000.00, 1487550 as 14875.50 and 1480000 as 14800.00.
        assertTrue(t, t.contains(uah("15000.00")) && t.contains(uah("14875.50")) && t.contains(uah("14800.00")));
        // 500000 shows as 5000.00 and is added to the two lower balances: 14875.50 + 5000.00 =
        // 19875.50 and 14800.00 + 5000.00 = 19800.00.
        assertTrue(t, t.contains(uah("5000.00")) && t.contains(uah("19875.50")) && t.contains(uah("19800.00")));
        assertTrue(t, t.contains("UA") && t.contains("26005000000011") && t.contains("АТ \"СТЕНД-БАНК\""));
    }

    @Test
    public void balanceRequestThatFailsSaysSoAndALaterRefreshShowsTheBalances() throws Exception {
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        // the bank can't be reached for a while (network error 299), and the login was long ago,
        // so a refresh asks the bank again
        Resources.SR.setPort(1);
        Resources.TimeInMilS = 0;
        // Port 1 has nothing listening, so the balance request fails and the await below ends on
        // the no-connection alert.
        Activity a = Host.item(c, 0);
        Host.await(Host::told);
        assertEquals(Host.string(R.string.there_is_no_connection_with_the_bank_please_register_again_in_2_minutes), Host.message());
        Host.ok();
        // The real port is restored and the balances are changed only after the failure, so the
        // sums checked next can only come from the refresh.
        Resources.SR.setPort(bank.server.port);
        edit("accounts.csv", "1500000;1500000;1500000;0;1;++++++++++++;", "1500000;1487550;1480000;0;1;++++++++++++;");
        // The wait also stops on an alert, so a failed refresh ends it and fails on the texts
        // instead of timing out.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Host.await(() -> a.findViewById(R.id.linear_layout).getVisibility() == View.VISIBLE || Host.told());
        String t = Host.texts(a);
        assertTrue(t, t.contains(uah("14875.50")) && t.contains(uah("14800.00")));
        Host.back(a);
        // the account was closed at the bank: its request fails, and the last balances are not shown as current
        edit("accounts.csv", "TEST;26005000000011;", "TEST;26005000000099;");
        Activity b = Host.item(c, 0);
        Host.await(() -> b.findViewById(R.id.linear_layout).getVisibility() == View.VISIBLE || Host.told());
        // The wait must have ended on an alert, not on the balance layout.
        assertTrue(Host.texts(b), Host.told());
        assertEquals(Host.string(R.string.the_operation_is_not_completed_successfully), Host.message());
    }

    @Test
    public void accountWithoutTheBalanceRightShowsNoRights() throws Exception {
        // Edited before the login, so the client receives this rights string; its fourth character
        // turns from + to -.
        edit("accounts.csv", "1500000;1500000;1500000;0;1;++++++++++++;", "1500000;1500000;1500000;0;1;+++-++++++++;");
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        Activity accounts = Host.item(c, 3);
        // In the accounts list (item 3), cell 2 shows the no-rights text with a trailing space
        // where a sum would be.
        assertEquals(Host.string(R.string.no_rights) + " ", cell(row(accounts, R.id.payments_table_layout, "26005000000011"), 2));
        Host.back(accounts);
        Activity a = Host.item(c, 0);
        // The balance screen for that account answers with an access-rights dialog instead of
        // balances.
        Host.await(() -> Host.dialog() != null && Host.texts(a).contains(Host.string(R.string.no_access_rights)));
    }

    @Test
    public void accountsListDetailsAndChoiceOfTheCurrentAndDefaultAccount() throws Exception {
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        Activity a = Host.item(c, 3);
        ViewGroup usd = row(a, R.id.payments_table_layout, "26008000000029");
        // Cell 0 carries the * mark, which at first is on the account ending 011.
        assertEquals("*", cell(row(a, R.id.payments_table_layout, "26005000000011"), 0));
        assertEquals("2500.00 ", cell(usd, 2));
        // The row held in usd is clicked twice, and the screen taken after the second click is its
        // details screen, showing the company, the 2500.00 sum and the key owner.
        usd.performClick();
        usd.performClick();
        String details = Host.texts(Host.next());
        assertTrue(details, details.contains("ТОВ \"ТЕСТ\"") && details.contains("2500.00") && details.contains("Петренко Петро Петрович"));
        // After the default-account menu item the accounts list is started again and taken with
        // Host.next(); the * has moved to the row ending 029.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.def_acc));
        a = Host.next();
        assertEquals("*", cell(row(a, R.id.payments_table_layout, "26008000000029"), 0));
        // The row is clicked before chosenBalance, which checks that the balance screen then shows
        // this account with 2500.00.
        row(a, R.id.payments_table_layout, "26008000000029").performClick();
        String t = chosenBalance(a);
        assertTrue(t, t.contains("26008000000029") && t.contains(uah("2500.00")));
    }

    /** the accounts list's Choose, then the main menu's Balance; its texts */
    private static String chosenBalance(Activity accounts) {
        // Choose starts the main menu anew, and the cast holds because that screen is a
        // ConnectAct.
        accounts.onOptionsItemSelected(new RoboMenuItem(R.id.choose));
        // Item 0 of the new main menu opens the balance for the chosen account.
        Activity balance = Host.item((ConnectAct) Host.next(), 0);
        Host.await(() -> balance.findViewById(R.id.linear_layout).getVisibility() == View.VISIBLE);
        return Host.texts(balance);
    }

    @Test
    public void accountsTreeListsEachClientsAccountsOnceAndChoosesTheTappedOne() throws Exception {
        // a head company of the same client beside the sub-client ТОВ "ТЕСТ"; each owns two accounts
        edit("accounts.csv", "TEST;26008000000029;", "TEST;26000000000063;980;;ПАТ \"ГОЛОВНА\";87654321;1;700000;700000;700000;0;1;++++++++++++;0\n"
                + "TEST;26003000000077;840;;ПАТ \"ГОЛОВНА\";87654321;1;100000;100000;100000;0;1;++++++++++++;0\nTEST;26008000000029;");
        // The replacement keeps the original row text at its end, so the two new rows are inserted
        // in front of it, not swapped in.
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        // the accounts list as a tree (MyCFG's LoadTreeMenu setting)
        Field tree = MyCFG.class.getDeclaredField("loadTreeMenu");
        tree.setAccessible(true);
        tree.setBoolean(Resources.cfg, true);
        Activity a = Host.item(c, 3);
        // Cell 1 names a client on its first account only, prefixed with two spaces and a dash
        // here.
        assertEquals("  -ТОВ \"ТЕСТ\"", cell(row(a, R.id.payments_table_layout, "26005000000011"), 1));
        // The same client's second account leaves cell 1 empty.
        assertEquals("", cell(row(a, R.id.payments_table_layout, "26008000000029"), 1));
        // A long click chooses the other client's account, and the balance then shows its 700000
        // as 7000.00.
        row(a, R.id.payments_table_layout, "26000000000063").performLongClick();
        String t = chosenBalance(a);
        assertTrue(t, t.contains("ПАТ \"ГОЛОВНА\"") && t.contains("26000000000063") && t.contains(uah("7000.00")));
    }

    @Test
    public void statementsOfAPeriodAreListedSharedAndShown() throws Exception {
        // Builds a payment document in memory, dated two days ago, and stores it hex-encoded as
        // the server's only document row.
        DocumentV d = new DocumentV();
        d.Cli.Acc = "26005000000011";
        d.Cor.Acc = "26001000000037";
        d.Cor.Name = "ТОВ \"ДЕМО\"";
        d.Cor.Mfo = "300001";
        d.Ndoc = "101";
        // The sum is in kopecks, so 12550 appears as a debit of 125.50 in the statement.
        d.Sum = "12550";
        d.Np = "Оплата за товар";
        d.PDate.D = 5; // executed
        d.BDate = new VtDt(new _VDate(day(-2)));
        // The buffer is sized by Size(), and Save fills it from offset 0 before the hex helper
        // turns the bytes into the last column.
        byte[] b = new byte[d.Size()];
        d.Save(b, 0);
        // The row is written as a leading 1, the account, 980, then the hex document; writing it
        // replaces any documents.csv the server had.
        Files.writeString(new File(bank.server.dataDir, "documents.csv").toPath(), "1;26005000000011;980;" + StandInBank.hex(b) + "\n");
        Files.writeString(new File(bank.server.dataDir, "statements.csv").toPath(), "");
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        Activity a = Host.item(c, 2);
        ((DatePicker) a.findViewById(R.id.start_date_picker)).setTime(day(-3));
        ((DatePicker) a.findViewById(R.id.end_date_picker)).setTime(day(-1));
        // The period set above, day -3 to day -1, contains the document's day -2.
        a.findViewById(R.id.dischargeButton).performClick();
        Activity list = Host.next();
        Host.await(() -> list.findViewById(R.id.root_view).getVisibility() == View.VISIBLE);
        // The list shows dates with '/', while the statement text uses '.', as the expected lines
        // below show.
        String day = ddmmyyyy(day(-2), '/');
        ViewGroup r = row(list, R.id.bank_statements_table_layout, day);
        // Cell 2 of the statement's row reads the yes string.
        assertEquals(Host.string(R.string.yes), cell(r, 2));
        // A long click marks the row with * in cell 0, which makes it the statement Send shares.
        r.performLongClick();
        assertEquals("*", cell(r, 0));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.send_bank_statement));
        // Send starts a chooser, and the share intent with its subject and text is the chooser's
        // EXTRA_INTENT.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Host.string(R.string.bank_statements) + ": " + day, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // A short click opens the statement, whose texts must contain the shared text (trimmed)
        // and each expected line.
        r.performClick();
        String t = Host.texts(Host.next());
        // Expected figures: the outgoing 15000.00 plus the 125.50 debit gives the incoming
        // 15125.50.
        for (String line : new String[]{send.getStringExtra(Intent.EXTRA_TEXT).trim(), "ВИПИСКА З ОСОБОВОГО РАХУНКУ за " + ddmmyyyy(day(-2), '.'),
                "Вхідний залишок: 15125.50", "N 101  дебет 125.50  ТОВ \"ДЕМО\", 26001000000037, МФО 300001", "Вихідний залишок: 15000.00"})
            assertTrue(t, t.contains(line));
    }

    /** a date picker's field typed into and then left */
    private static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    @Test
    public void statementPeriodIsCheckedAndAPeriodWithoutStatementsSaysSo() throws Exception {
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        Activity a = Host.item(c, 2);
        DatePicker start = a.findViewById(R.id.start_date_picker), end = a.findViewById(R.id.end_date_picker);
        // a month or year typed over a day it lacks keeps that month; an emptied month is January
        start.setTime(new GregorianCalendar(2025, Calendar.JANUARY, 31).getTime());
        EditText month = start.findViewById(R.id.month);
        // January 31 with month 04: April has 30 days, so the day becomes 30 and the date is
        // 30.04.2025.
        type(month, "04");
        assertEquals("30.04.2025", ddmmyyyy(start.getTime(), '.'));
        // An emptied month gives January, and the day stays at the 30 from the previous step,
        // giving 30.01.2025.
        type(month, "");
        assertEquals("30.01.2025", ddmmyyyy(start.getTime(), '.'));
        start.setTime(new GregorianCalendar(2024, Calendar.FEBRUARY, 29).getTime());
        EditText year = start.findViewById(R.id.year);
        // February 29, 2024 with year 2025: February 2025 has no 29th, so the day becomes 28 and
        // the date is 28.02.2025.
        type(year, "2025");
        assertEquals("28.02.2025", ddmmyyyy(start.getTime(), '.'));
        start.setTime(day(-1));
        end.setTime(day(-2));
        // An end date (day -2) before the start date (day -1) brings the date-check dialog, which
        // is dismissed before the next try.
        a.findViewById(R.id.dischargeButton).performClick();
        assertTrue(Host.texts(a).contains(Host.string(R.string.check_that_the_date_field_is_correct)));
        Host.dialog().dismiss();
        // A start 400 days back, with the end still at day -2, spans more than 12 months.
        start.setTime(day(-400));
        a.findViewById(R.id.dischargeButton).performClick();
        assertTrue(Host.texts(a).contains(Host.string(R.string.selected_more_than_12_months)));
        Host.dialog().dismiss();
        // Neither refused period started the statements list.
        assertNull(Host.next());
        // A valid ten-day range without documents starts the list screen, which then shows the
        // no-statements dialog.
        start.setTime(day(-300));
        end.setTime(day(-290));
        a.findViewById(R.id.dischargeButton).performClick();
        Activity list = Host.next();
        Host.await(() -> Host.dialog() != null && Host.texts(list).contains(Host.string(R.string.there_is_no_discharge)));
    }

    @Test
    public void exchangeRatesOfTheNewestDayOnOrBeforeTheDate() throws Exception {
        String d5 = ddmmyyyy(day(-5), '.'), d2 = ddmmyyyy(day(-2), '.');
        // Each row is date;code;units;rate. Day -5 has three currencies, with 392 quoted per 10
        // units, while day -2 has only 840 and 978.
        Files.writeString(new File(bank.server.dataDir, "rates.csv").toPath(), d5 + ";840;1;41.7305\n" + d5 + ";978;1;43.8810\n"
                + d5 + ";392;10;2.6914\n" + d2 + ";840;1;41.8205\n" + d2 + ";978;1;44.0117\n");
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        Activity a = Host.item(c, 4);
        android.widget.Spinner spinner = a.findViewById(R.id.currencies_spinner);
        // The wait runs the looper until the spinner has an adapter.
        Host.await(() -> spinner.getAdapter() != null);
        // today the newest rates are of day -2, which has no yen
        assertEquals(3, spinner.getAdapter().getCount());
        // The spinner has three items, though day -2 has only two currencies; the euro is at index
        // 2.
        assertEquals("Євро (978)", spinner.getAdapter().getItem(2));
        DatePicker picker = a.findViewById(R.id.date_picker);
        // Tomorrow is refused with a toast, and no screen starts.
        picker.setTime(day(1));
        a.findViewById(R.id.show_exchange_rate).performClick();
        assertEquals(Host.string(R.string.the_entered_date_is_not_correct),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
        assertNull(Host.next());
        // Day -3 has no rates of its own. The newest earlier day is -5, so its date and rates are
        // shown.
        picker.setTime(day(-3));
        a.findViewById(R.id.show_exchange_rate).performClick();
        // follow() waits for the rates screen to be started, then shows it.
        String t = Host.texts(Host.follow());
        assertTrue(t, t.contains(Host.string(R.string.exchange_rate_for) + ": " + ddmmyyyy(day(-5), '/')));
        // the currencies are those of the spinner
        assertTrue(t, t.contains("1 Долар США (840) = 41.7305 " + Host.string(R.string.grn) + ".") && t.contains("1 Євро (978) = 43.8810 "));
        // a day before any rate has none, and asking again for that day asks the bank again
        picker.setTime(day(-10));
        // Two passes at day -10, before every rate in the file; each must end in the empty-list
        // toast without starting a screen.
        for (int i = 0; i < 2; i++) {
            // Clearing the toast on each pass makes the await below see only this pass's toast.
            ShadowToast.reset();
            a.findViewById(R.id.show_exchange_rate).performClick();
            assertNull(Host.next());
            Host.await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(Host.string(R.string.list_currencies_is_empty),
                    ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
        }
        // Still no screen after both passes.
        assertNull(Host.next());
    }

    @Test
    public void demoStatementIsShownAndTheListsMenuFindsNothingMarked() throws Exception {
        // Logs in with the demo key IPDEMO01 and its own password.
        ConnectAct c = bank.login("IPDEMO01", "pppppp", "pppppp");
        Activity a = Host.item(c, 2);
        // Pressed without setting either picker.
        a.findViewById(R.id.dischargeButton).performClick();
        Activity list = Host.next();
        // The demo statement text is read from the screen the list starts.
        String t = Host.texts(Host.follow());
        assertTrue(t, t.contains("Демонстрационная выписка !"));
        // Even after Mark all, Send finds no selected document in the demo list.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.mark_all));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.send_bank_statement));
        assertEquals(Host.string(R.string.do_not_selected_any_document), Host.message());
    }
}
