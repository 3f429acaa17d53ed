/*
 * Drives the payment screens from the main menu against files in bank.server.dataDir.
 * documents.csv rows hold an id, account, currency code and a hex-encoded DocumentV; accounts.csv
 * keeps each account's next document number, balance in kopecks and a flag string;
 * templates.properties keeps templates. Helpers move through the Payments list (payments, open,
 * row), fill and save the new-payment form, wait for the toast or alert that background work ends
 * with (outcome), and read or rewrite stored documents (doc, status, waiting). Each test logs in
 * first, since every path begins at the ConnectAct menu.
 */
package my.pack34;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

import my.Vega.DocumentV;
import my.Vega.StandInBank;
import my.Vega.VtDt;
import my.Vega._VDate;
import ua.jalnedex.nokk.cb.data.util.RequestDelay;
import ua.jalnedex.nokk.cb.presentation.view.custom.DatePicker;
import ua.jalnedex.nokk.cb.presentation.view.custom.sortabletable.SortableTableLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Payments against the stand-in: new, edit, unsent (sign, send, delete), sent, deleted, templates. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    /**
     * A valid recipient IBAN, whose MFO the form resolves to 300012, and a valid EDRPOU code; the
     * check test changes one of them at a time to be refused.
     */
    static final String IBAN = "UA953000120000026000000000103", OKPO = "14360570";
    @Rule
    public final Bank bank = new Bank();

    /** the main menu's Payments list, item i */
    private static Activity payments(Activity a, int item) {
        // From the main menu, item 1 opens the Payments list first; any other activity is taken to
        // be that list already. Its items as used here are 0 new payment, 1 sent, 2 unsent, 3
        // deleted and 4 templates.
        if (a instanceof ConnectAct) {
            ((ListActivity) a).getListView().performItemClick(null, 1, 1);
            a = Host.next();
        }
        ((ListActivity) a).getListView().performItemClick(null, item, item);
        return Host.next();
    }

    private static void menu(Activity a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** waits for a toast or an alert after background work; its text */
    private static String outcome() {
        // ProgressDialog is itself an AlertDialog, so it is excluded, or the busy spinner would be
        // read as the answer.
        Host.await(() -> ShadowToast.getLatestToast() != null
                || Host.dialog() instanceof AlertDialog && !(Host.dialog() instanceof ProgressDialog));
        Toast t = ShadowToast.getLatestToast();
        // Reset so the next call does not return this toast again.
        ShadowToast.reset();
        if (t != null)
            return ((TextView) t.getView().findViewById(R.id.message)).getText().toString();
        String m = ((TextView) Host.dialog().findViewById(android.R.id.message)).getText().toString();
        // Dismissed for the same reason, so the next wait needs a new alert.
        Host.dialog().dismiss();
        return m;
    }

    /** fills the new payment form; the MFO comes from the IBAN and the bank from op 24 */
    private static void fill(Activity p, String iban, String okpo, String grn, String purpose) {
        set(p, R.id.acct, iban);
        // The other fields are filled only after the bank name appears, that is once the lookup
        // from the IBAN has finished.
        Host.await(() -> text(p, R.id.bank).length() > 0);
        set(p, R.id.org, "ТОВ \"ОДЕРЖУВАЧ\"");
        set(p, R.id.egr, okpo);
        set(p, R.id.sumG, grn);
        set(p, R.id.sumcop, "50");
        set(p, R.id.nazplat, purpose);
    }

    /** a new payment from the main menu, saved; ends on the cleared form */
    private static Activity newPayment(ConnectAct c, String grn, String purpose) {
        Activity p = payments(c, 0);
        fill(p, IBAN, OKPO, grn, purpose);
        // Saving keeps the same activity, ready for another payment under the next number.
        p.findViewById(R.id.sendPlat).performClick();
        assertEquals(Host.string(R.string.payment_successfully_saved), outcome());
        return p;
    }

    private List<String[]> stored(String file) throws Exception {
        // A new StandInBank over the data directory on each read, so each call sees what the app
        // has written since.
        return new StandInBank(bank.server.dataDir).rows(file);
    }

    private DocumentV doc(int i) throws Exception {
        // Column 3 of row i is the hex DocumentV; rows keep the order in which documents were
        // stored.
        return new DocumentV(StandInBank.unhex(stored("documents.csv").get(i)[3]), 0);
    }

    private static SortableTableLayout table(Activity a) {
        // Waits for at least one row, so it suits only lists expected to be non-empty.
        Host.await(() -> a.findViewById(R.id.payments_table_layout) != null
                && ((SortableTableLayout) a.findViewById(R.id.payments_table_layout)).getTableRows().size() > 0);
        return a.findViewById(R.id.payments_table_layout);
    }

    /** the stored document i, given status s as the bank would */
    private void status(int i, int s) throws Exception {
        List<String[]> rows = stored("documents.csv");
        DocumentV d = doc(i);
        // PDate.D carries the status that Status() reports, as the tests read it: 3 unsent, 4
        // deleted, 5 executed.
        d.PDate.D = (short) s;
        byte[] b = new byte[d.Size()];
        d.Save(b, 0);
        rows.get(i)[3] = StandInBank.hex(b);
        // The whole file is rewritten with the changed row.
        new StandInBank(bank.server.dataDir).write("documents.csv", rows);
    }

    /** the list's refresh item once its wait is over; the list it restarts */
    private static Activity refresh(Activity list, int id) throws Exception {
        java.lang.reflect.Field f = list.getClass().getDeclaredField("requestDelay");
        f.setAccessible(true);
        // The list's private requestDelay is replaced through reflection by a zero delay, so the
        // refresh item acts at once instead of being held back.
        f.set(list, new RequestDelay(0, 0));
        menu(list, id);
        return Host.next();
    }

    @Test
    public void newPaymentIsSignedStoredAndNumbered() throws Exception {
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        Activity p = payments(c, 0);
        // The first number offered is 101; after the save the account's next number is 102.
        assertEquals("101", text(p, R.id.docnum));
        fill(p, IBAN, OKPO, "250", "Оплата за послуги у т.ч. НДС 40 грн. 00 коп.");
        assertEquals("300012", text(p, R.id.mfo));
        // The bank name comes from the lookup that fill waited for.
        assertEquals("АТ \"ПЕРШИЙ ТЕСТОВИЙ БАНК\"", text(p, R.id.bank));
        // with VAT, and the sum edited: the older VAT note gives way to the new one
        p.findViewById(R.id.radio0).performClick();
        set(p, R.id.sumG, "250");
        // With VAT the note is recomputed from 250.50: 250.50 × 20 / 120 = 41.75, hence 41 грн. 75
        // коп.
        assertEquals("оплата за послуги у т.ч. ПДВ  41 грн. 75 коп.", text(p, R.id.nazplat));
        ((CheckBox) p.findViewById(R.id.data_t)).setChecked(true);
        ((android.widget.DatePicker) p.findViewById(R.id.datePicker)).updateDate(2030, 4, 17);
        // updateDate takes a zero-based month, so 4 is May and the stored value date reads
        // 17/05/2030.
        p.findViewById(R.id.sendPlat).performClick();
        assertEquals(Host.string(R.string.payment_successfully_saved), outcome());
        assertEquals("102", text(p, R.id.docnum));
        DocumentV d = doc(0);
        assertEquals(3, d.Status());
        assertEquals("101", d.Ndoc);
        // The sum is stored in kopecks: 250 and 50 give 25050.
        assertEquals("25050", d.Sum);
        assertEquals("17/05/2030", d.VDate.toString());
        // The saved document already carries the first signature.
        assertTrue(d.IsSigned(1) != null);
        // Column 6 of the account row is its next document number.
        assertEquals("102", stored("accounts.csv").get(0)[6]);
    }

    /** a second tap on a row opens it */
    /** a tap makes the row current, a tap on the current row opens it */
    private static Activity open(SortableTableLayout t, int row) {
        t.getTableRows().get(row).performClick();
        Activity a = Host.next();
        // A tap on the current row opens it at once; otherwise the first tap only selects and
        // Host.next gives null.
        if (a != null)
            return a;
        t.getTableRows().get(row).performClick();
        return Host.next();
    }

    @Test
    public void unsentPaymentIsEdited() throws Exception {
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        newPayment(c, "250", "Оплата за послуги");
        Activity e = open(table(payments(c, 2)), 0);
        assertEquals(Host.string(R.string.view_edit), e.getTitle().toString());
        assertEquals("Оплата за послуги", text(e, R.id.nazplat));
        set(e, R.id.nazplat, "Оплата за послуги зв'язку");
        e.findViewById(R.id.sendPlat).performClick();
        assertEquals(Host.string(R.string.payment_successfully_saved), outcome());
        DocumentV d = doc(0);
        assertEquals("Оплата за послуги зв'язку", d.Np);
        // The edit changes the stored document in place, counting one change, instead of adding a
        // row.
        assertEquals(1, d.ChCnt);
        assertEquals(1, stored("documents.csv").size());
    }

    /** the row of the unsent table showing document number n */
    private static View row(SortableTableLayout t, String n) {
        // Cell index 5 of each row holds the document number.
        for (View r : t.getTableRows())
            if (((TextView) ((ViewGroup) r).getChildAt(5)).getText().toString().equals(n))
                return r;
        throw new AssertionError("no document " + n);
    }

    /** menu item id, then Yes on the question it asks; the outcome */
    private static String confirm(Activity a, int id) {
        menu(a, id);
        Host.click((AlertDialog) Host.dialog(), AlertDialog.BUTTON_NEGATIVE);
        return outcome();
    }

    @Test
    public void unsentPaymentsAreSignedSentExecutedSharedAndDeleted() throws Exception {
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        newPayment(c, "250", "Оплата за послуги");
        newPayment(c, "100", "Оплата за оренду");
        Activity u = payments(c, 2);
        menu(u, R.id.unmark_all);  // while the list loads
        SortableTableLayout t = table(u);
        assertEquals(2, t.getTableRows().size());
        // Both saved payments show as deferred in the unsent list.
        assertTrue(Host.texts(u).contains(Host.string(R.string.deferred)));

        // The long click marks 102 only; send_payments starts a chooser whose wrapped intent
        // carries the payment's text.
        row(t, "102").performLongClick();
        menu(u, R.id.send_payments);
        Intent share = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("Оплата за оренду"));
        // The marked payment is signed, then deleted after Yes, which restarts the list.
        assertEquals(Host.string(R.string.operation_completed_successfully), confirm(u, R.id.set_sign));
        menu(u, R.id.delete);
        Host.click((AlertDialog) Host.dialog(), AlertDialog.BUTTON_NEGATIVE);
        u = Host.follow();
        t = table(u);
        assertEquals(1, t.getTableRows().size());
        // Row 1 of documents.csv is 102, kept with status 4 and the remark that the deleted list
        // shows rather than removed.
        assertEquals(4, doc(1).Status());
        assertEquals("Удален клиентом", doc(1).Rem);

        row(t, "101").performLongClick();
        assertEquals(Host.string(R.string.operation_completed_successfully), confirm(u, R.id.set_sign));
        assertEquals(Host.string(R.string.operation_completed_successfully), confirm(u, R.id.to_bank));
        DocumentV sent = doc(0);
        // Sent to the bank it is executed at once, status 5 with today's bank date.
        assertEquals(5, sent.Status());
        assertEquals(new VtDt(new _VDate()).D, sent.BDate.D);
        // Balance column 8 falls by the payment: 1500000 − 25050 = 1474950 kopecks.
        assertEquals("1474950", stored("accounts.csv").get(0)[8]);
        assertTrue(Host.texts(u).contains(Host.string(R.string.carried_out)));
    }

    /** a payment made in the app, its edit screen left through Main menu, then sent (to_bank) or deleted from the unsent list */
    private static void madeAnd(ConnectAct c, int action) {
        newPayment(c, "250", "Оплата за послуги");
        // Opening the unsent payment and leaving through Main menu makes the main menu the next
        // activity.
        menu(open(table(payments(c, 2)), 0), R.id.main_menu);
        Activity u = payments(Host.next(), 2);
        row(table(u), "101").performLongClick();
        menu(u, action);
        Host.click((AlertDialog) Host.dialog(), AlertDialog.BUTTON_NEGATIVE);
        // Deleting restarts the list without a toast; sending ends in a success message.
        if (action == R.id.delete)
            Host.follow();
        else
            assertEquals(Host.string(R.string.operation_completed_successfully), outcome());
    }

    /** the view of a listed document, then a new payment based on it (menu item id) */
    private static void viewAndReuse(Activity list, int viewTitle, int newOnOld) {
        Activity v = open(table(list), 0);
        assertEquals(Host.string(viewTitle), v.getTitle().toString());
        assertEquals("Оплата за послуги", text(v, R.id.nazplat));
        // A sent or deleted payment opens read-only.
        assertTrue(!v.findViewById(R.id.nazplat).isEnabled());
        menu(list, newOnOld);
        Activity n = Host.next();
        assertEquals(Host.string(R.string.new_payment_based_on), n.getTitle().toString());
        // The new payment copies the recipient; its sum is then changed to 75.
        assertEquals(IBAN, text(n, R.id.acct));
        set(n, R.id.sumG, "75");
        n.findViewById(R.id.sendPlat).performClick();
        assertEquals(Host.string(R.string.payment_successfully_saved), outcome());
    }

    /** the period's end picked as today (login preset the pickers to the last statement days) */
    private static Activity today(Activity a) {
        ((DatePicker) a.findViewById(R.id.end_date_picker)).setTime(new Date());
        return a;
    }

    @Test
    public void sentPaymentsOfAPeriodAreListedViewedAndReused() throws Exception {
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        madeAnd(c, R.id.to_bank);
        today(payments(c, 1)).findViewById(R.id.get_carried_out_payments_button).performClick();
        Activity g = Host.next();
        menu(g, R.id.mark_all);  // while the list loads
        assertEquals(1, table(g).getTableRows().size());
        assertTrue(Host.texts(g), Host.texts(g).contains("250.50"));
        viewAndReuse(g, R.string.made_view, R.id.new_on_old);
        // The reused payment is stored second, with 75 grn as 7500 kopecks.
        assertEquals("7500", doc(1).Sum);
        // executed since the list was loaded: the refresh loads it, though a payment was opened
        status(1, 5);
        assertEquals(2, table(refresh(g, R.id.refresh)).getTableRows().size());
    }

    @Test
    public void deletedPaymentsOfAPeriodShowTheReason() throws Exception {
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        madeAnd(c, R.id.delete);
        today(payments(c, 3)).findViewById(R.id.get_deleted_payments_button).performClick();
        Activity g = Host.next();
        menu(g, R.id.mark_all);  // while the list loads
        assertEquals(1, table(g).getTableRows().size());
        assertTrue(Host.texts(g).contains("Удален клиентом"));
        viewAndReuse(g, R.string.deleted_view, R.id.new_payment);
        // The payment made from the deleted one is saved unsent, status 3.
        assertEquals(3, doc(1).Status());
        // deleted since the list was loaded: the refresh loads it, though a payment was opened
        status(1, 4);
        assertEquals(2, table(refresh(g, R.id.refresh_payments_list)).getTableRows().size());
    }

    /** the form saved as a template: the answer's text, after Yes to overwriting one of that name */
    private static String saveTemplate(Activity p, String name) {
        menu(p, R.id.save_to_templates);
        ((EditText) Host.dialog().findViewById(R.id.template_name_edit_text)).setText(name);
        Host.click((AlertDialog) Host.dialog(), AlertDialog.BUTTON_NEGATIVE);
        // Waits past the progress dialog for the answer or the overwrite question.
        Host.await(() -> Host.dialog() instanceof AlertDialog && !(Host.dialog() instanceof ProgressDialog));
        // On a second save under the same name the overwrite question appears, and it is answered
        // Yes with the negative button.
        if (Host.texts(p).contains(Host.string(R.string.template_with_name_already_exists)))
            Host.click((AlertDialog) Host.dialog(), AlertDialog.BUTTON_NEGATIVE);
        return outcome();
    }

    @Test
    public void templatesAreSavedListedOpenedAndDeleted() throws Exception {
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        // none yet: a key closes the message, and the list's menu finds nothing marked
        Activity e = payments(c, 4);
        Host.await(Host::told);
        assertEquals(Host.string(R.string.template_list_is_empty), Host.message());
        Host.dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        menu(e, R.id.mark_all);
        menu(e, R.id.delete);
        assertEquals(Host.string(R.string.do_not_selected_any_template), outcome());
        Activity p = payments(c, 0);
        fill(p, IBAN, OKPO, "250", "Оплата за послуги");
        assertEquals(Host.string(R.string.template_successfully_saved), saveTemplate(p, "Оренда"));
        set(p, R.id.nazplat, "Оплата за оренду");
        assertEquals(Host.string(R.string.template_successfully_saved), saveTemplate(p, "Оренда"));
        // The overwrite keeps one template, number 1, with the new purpose.
        assertEquals("Оплата за оренду", new StandInBank(bank.server.dataDir).props("templates.properties").getProperty("IPTEST01.1.Nazn"));

        Activity l = payments(c, 4);
        Host.await(() -> l.findViewById(R.id.horizontal_scroll_view).getVisibility() == View.VISIBLE);
        SortableTableLayout t = l.findViewById(R.id.payment_tamplates_table_layout);
        assertEquals(1, t.getTableRows().size());
        assertTrue(Host.texts(l).contains("Оренда"));
        Activity n = open(t, 0);
        // Opening a template row starts a new payment prefilled from it.
        assertEquals(Host.string(R.string.new_from_template), n.getTitle().toString());
        assertEquals(IBAN, text(n, R.id.acct));
        assertEquals("Оплата за оренду", text(n, R.id.nazplat));

        t.getTableRows().get(0).performLongClick();
        menu(l, R.id.delete);
        Host.click((AlertDialog) Host.dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Host.string(R.string.template_successfully_deleted), outcome());
        // The row leaves the table as soon as the delete succeeds.
        assertEquals(0, t.getTableRows().size());
        // Deleting removes the template's keys from templates.properties.
        assertEquals(null, new StandInBank(bank.server.dataDir).props("templates.properties").getProperty("IPTEST01.1.Name"));
    }

    /** an unsigned waiting payment, number 1, stored as idDoc id on the account */
    private void waiting(int id, String acc, String val) throws Exception {
        DocumentV d = new DocumentV();
        d.Cli.Acc = acc;
        d.Val = val;
        d.Cli.Mfo = "300001";
        d.Cli.Bank = d.Cor.Bank = "БАНК";
        d.Cli.Name = d.Cor.Name = d.Np = "ТОВ";
        d.Cli.Okpo = d.Cor.Okpo = OKPO;
        d.Cor.Acc = "26000000000103";
        d.Cor.Mfo = "300012";
        d.Ndoc = "1";
        d.Sum = "10000";
        d.IdC = "TEST".getBytes();
        // Status 3 and no signature make it an unsent payment waiting for signing.
        d.PDate.D = 3;
        // idDoc matches the id written in the row's first column.
        d.idDoc = id;
        d.RDate = new VtDt(new _VDate());
        byte[] b = new byte[d.Size()];
        d.Save(b, 0);
        // Appended after any rows already there, so it comes before the payments the test saves
        // later.
        new StandInBank(bank.server.dataDir).append("documents.csv", id + ";" + acc + ";" + val + ";" + StandInBank.hex(b));
    }

    @Test
    public void sendingIsRefusedWithoutMoneyOrAllSignatures() throws Exception {
        // waiting: on the USD account that needs two signatures and on the hryvnia one
        waiting(1, "26008000000029", "840");
        // Seeded before login so the unsent list loads them.
        waiting(2, "26005000000011", "980");
        // the USD account forbids payments to other banks
        List<String[]> acc = stored("accounts.csv");
        acc.get(1)[12] = "++++++-+++++";
        new StandInBank(bank.server.dataDir).write("accounts.csv", acc);
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");

        // 20000.50 grn, 2000050 kopecks, exceeds the balance of 1500000, so sending it is refused.
        newPayment(c, "20000", "Оплата обладнання");
        newPayment(c, "100", "Оплата зв'язку");
        Activity u = payments(c, 2);
        SortableTableLayout t = table(u);
        row(t, "101").performLongClick();
        assertTrue(confirm(u, R.id.to_bank).contains(Host.string(R.string.no_money_on_the_account)));
        // Row 2 is that payment, still unsent, and the balance is unchanged.
        assertEquals(3, doc(2).Status());
        assertEquals("1500000", stored("accounts.csv").get(0)[8]);
        // then on the same list: 102 is executed, the unsigned 1 is told and stays marked
        row(t, "1").performLongClick();
        row(t, "102").performLongClick();
        // Of the two marked, 102 is executed while the waiting document 1 is refused for missing
        // signatures and stays marked.
        assertEquals(Host.string(R.string.the_document_was_not_signed_by_all_signatures) + "\n" + Host.string(R.string.document_no) + "1",
                confirm(u, R.id.to_bank));
        assertEquals(5, doc(3).Status());
        assertEquals(List.of(0), t.getSelectedRows());
        menu(u, R.id.unmark_all);

        // Main menu item 3 lists the accounts; marking the USD one and choosing it leads to an
        // activity whose items are then used as the Payments list's.
        c.getListView().performItemClick(null, 3, 3);
        Activity a = Host.next();
        for (View r : table(a).getTableRows())
            if (((TextView) ((ViewGroup) r).getChildAt(5)).getText().toString().contains("USD"))
                r.performLongClick();
        menu(a, R.id.choose);
        Activity m = Host.next();
        u = payments(m, 2);
        row(table(u), "1").performLongClick();
        assertEquals(Host.string(R.string.operation_completed_successfully), confirm(u, R.id.set_sign));
        // Signing adds the first signature only; the USD account needs two, so sending is still
        // refused and the status stays 3.
        assertTrue(doc(0).IsSigned(1) != null);
        assertEquals(Host.string(R.string.the_document_was_not_signed_by_all_signatures) + "\n" + Host.string(R.string.document_no) + "1",
                confirm(u, R.id.to_bank));
        assertEquals(3, doc(0).Status());

        // a payment to another bank from the USD account: refused with the reason, nothing stored
        Activity p = payments(m, 0);
        fill(p, IBAN, OKPO, "10", "Оплата");
        p.findViewById(R.id.sendPlat).performClick();
        assertTrue(outcome().endsWith(Host.string(R.string.it_is_forbidden_to_create_documents_in_the_direction_of_the_correspondent_of_another_bank)));
        // Four rows: the two waiting documents, 101 and 102; the refused payment is not stored.
        assertEquals(4, stored("documents.csv").size());
    }

    @Test
    public void newPaymentChecksIbanOkpoAndMfo() throws Exception {
        ConnectAct c = bank.login("IPTEST01", "Test5931", "Test5931");
        Activity p = payments(c, 0);
        // This IBAN differs from the valid one in its last digit and fails the IBAN check.
        fill(p, "UA953000120000026000000000104", OKPO, "10", "Оплата");
        p.findViewById(R.id.sendPlat).performClick();
        assertEquals(Host.string(R.string.iban_not_valid), outcome());

        set(p, R.id.acct, IBAN);
        set(p, R.id.egr, "12345670");
        // An EDRPOU code that the form's check rejects.
        p.findViewById(R.id.sendPlat).performClick();
        assertEquals(Host.string(R.string.error_in_the_egrpou_field), outcome());

        set(p, R.id.egr, OKPO);
        set(p, R.id.acct, "UA333999990000026000000000104");
        // An unknown MFO in the IBAN makes the bank field show the non-existent-MFO text.
        Host.await(() -> text(p, R.id.bank).equals(Host.string(R.string.non_existent_mfo)));
        p.findViewById(R.id.sendPlat).performClick();
        assertEquals(Host.string(R.string.a_nonexistent_mfo_of_the_bank_was_entered), outcome());
        // None of the three refusals stored a document.
        assertTrue(stored("documents.csv").isEmpty());

        // each alert above was left without its Ok: a valid payment is then saved
        set(p, R.id.acct, IBAN);
        Host.await(() -> text(p, R.id.bank).equals("АТ \"ПЕРШИЙ ТЕСТОВИЙ БАНК\""));
        p.findViewById(R.id.sendPlat).performClick();
        assertEquals(Host.string(R.string.payment_successfully_saved), outcome());
    }
}
