/*
 * Tests the mail screens against letters kept as semicolon-separated rows of mail.csv in
 * bank.server.dataDir. seed appends rows, letters decodes them back, and list, row and open reach
 * a GetMailListAct's rows the way taps do. The tests cover listing and opening letters, the read
 * flag, deleting, sending, attachments judged by size, a letter withdrawn after listing, and the
 * letters login answers or reports.
 */
package my.pack34;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.Vega.MailAtt;
import my.Vega.MailFile;
import my.Vega.StandInBank;
import ua.jalnedex.nokk.cb.presentation.view.custom.sortabletable.SortableTableLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MailTest {

    @Rule
    public final Bank bank = new Bank();

    /** an unread letter of client TEST, written now, in the stand-in's mail.csv */
    private void seed(String box, int name, String subject, String text, MailAtt... att) throws Exception {
        // An empty att array becomes null, so a letter without attachments has no attachment list
        // at all.
        MailFile f = new MailFile(subject, text, att.length == 0 ? null : att);
        byte[] b = new byte[f.Size()];
        f.Save(b, 0);
        String time = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
        // Columns are client, box, letter number, time, read flag 0 and the hex letter; APPEND
        // keeps earlier seeds in order and CREATE lets the first one make the file.
        Files.writeString(new File(bank.server.dataDir, "mail.csv").toPath(), String.join(";", "TEST", box, "" + name, time,
                "0", StandInBank.hex(b)) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** the letters the stand-in holds: "box read subject[ +first attachment]" */
    private List<String> letters() throws Exception {
        List<String> l = new ArrayList<>();
        for (String line : Files.readAllLines(new File(bank.server.dataDir, "mail.csv").toPath())) {
            if (line.startsWith("#"))
                continue;
            String[] r = line.split(";");
            MailFile f = new MailFile(StandInBank.unhex(r[5]), 0);
            // For example an opened letter 1 in the inbox gives "in 1 Нові тарифи", and one with
            // an attachment adds " +akt.txt".
            l.add(r[1] + " " + r[4] + " " + f.Rem + (f.A == null ? "" : " +" + f.A[0].Name));
        }
        return l;
    }

    /** MailAct item 1 (received) or 2 (sent), once its list is shown or its task has told something */
    private static GetMailListAct list(Activity mail, int position) {
        GetMailListAct l = (GetMailListAct) Host.item(mail, position);
        // Also stops when a message is told, so a list whose loading task fails is still returned
        // and its message can be checked.
        Host.await(() -> l.findViewById(R.id.root_view).getVisibility() == View.VISIBLE || Host.told());
        return l;
    }

    private static View row(GetMailListAct l, String subject) {
        for (View r : ((SortableTableLayout) l.findViewById(R.id.letters_table_layout)).getTableRows())
            if (((TextView) ((ViewGroup) r).getChildAt(2)).getText().toString().equals(subject))
                return r;
        throw new AssertionError("no letter " + subject);
    }

    /** the second tap on a letter opens it */
    private static void open(GetMailListAct l, String subject) {
        View r = row(l, subject);
        // A row that is already the selected one opens with one tap; any other takes two.
        if (!((SortableTableLayout) l.findViewById(R.id.letters_table_layout)).isRowEqualWithLastSelectedRow(r))
            r.performClick();
        r.performClick();
    }

    private ConnectAct login() throws Exception {
        return bank.login("IPTEST01", "Test5931", "Test5931");
    }

    @Test
    public void lettersAreListedOpenedMarkedReadAndDeleted() throws Exception {
        seed("in", 1, "Нові тарифи", "Тарифи змінюються з 1 числа.");
        seed("out", 2, "Питання щодо рахунку", "Прошу відкрити рахунок.");
        seed("in", 3, "Відкликаний лист", "");
        ConnectAct c = login();
        // Unread received letters make login announce new mail, and Ok closes that before the main
        // menu's item 5, the mail menu, is used.
        assertEquals(Host.string(R.string.received_a_new_email_go_to_the_mail_menu), Host.message());
        Host.ok();
        Activity mail = Host.item(c, 5);

        // Item 2 lists the sent letters and item 1 the received ones.
        String sent = Host.texts(list(mail, 2));
        assertTrue(sent, sent.contains("Питання щодо рахунку"));
        GetMailListAct in = list(mail, 1);
        String t = Host.texts(in);
        // The read column precedes the subject, so an unread letter shows no right before it.
        assertTrue(t, t.contains("Нові тарифи\n") && t.contains(Host.string(R.string.no) + "\nНові тарифи"));

        // the bank withdraws a listed letter: opening it fails, and the next letter still opens
        File mailCsv = new File(bank.server.dataDir, "mail.csv");
        // Dropping letter 3's row while it is still listed leaves the server without that letter
        // when it is opened.
        Files.write(mailCsv.toPath(), Files.readAllLines(mailCsv.toPath()).stream()
                .filter(l -> !l.startsWith("TEST;in;3;")).toList());
        open(in, "Відкликаний лист");
        Host.await(Host::told);
        // That failure reaches the user as the uncertain-error message with code 999.
        assertEquals(Host.string(R.string.uncertain_error) + " 999!", Host.message());
        Host.ok();
        open(in, "Нові тарифи");
        Activity msg = Host.follow();
        assertEquals("Нові тарифи", ((EditText) msg.findViewById(R.id.title)).getText().toString());
        assertTrue(((EditText) msg.findViewById(R.id.msg)).getText().toString().startsWith("Тарифи змінюються з 1 числа."));
        // Opening a letter sets its read column to 1 on the server and yes in the list.
        assertTrue(letters().contains("in 1 Нові тарифи"));
        assertTrue(Host.texts(in).contains(Host.string(R.string.yes) + "\nНові тарифи"));

        row(in, "Нові тарифи").performLongClick();
        in.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        // The negative button is the yes of the delete question here, as in the other tests.
        Host.click((AlertDialog) Host.dialog(), AlertDialog.BUTTON_NEGATIVE);
        Host.await(Host::told);
        assertEquals(Host.string(R.string.operation_completed_successfully), Host.message());
        // Letter 1 is deleted and letter 3 was removed before, so only the sent one is left.
        assertEquals(List.of("out 0 Питання щодо рахунку"), letters());
    }

    @Test
    public void aLetterIsSentAndShowsAmongTheSentOnes() throws Exception {
        // Mail menu item 0 is the form for a new letter.
        Activity send = Host.item(Host.item(login(), 5), 0);
        EditText subject = send.findViewById(R.id.titleText), text = send.findViewById(R.id.msgText);
        text.setText("Прошу надіслати довідку.");
        send.findViewById(R.id.send_message_button).performClick();
        // An empty subject is refused before anything reaches the server.
        assertEquals(Host.string(R.string.not_all_fields_are_filled_in) + "!", Host.message());
        Host.ok();

        subject.setText("Довідка");
        send.findViewById(R.id.send_message_button).performClick();
        Host.click((AlertDialog) Host.dialog(), AlertDialog.BUTTON_NEGATIVE);
        Host.await(Host::told);
        assertEquals(Host.string(R.string.operation_completed_successfully), Host.message());
        assertEquals(List.of("out 0 Довідка"), letters());
        Host.ok();
        // Back from the form leaves the mail menu as the next activity, whose sent list now has
        // the letter.
        Host.back(send);
        assertTrue(Host.texts(list(Host.next(), 2)).contains("Довідка"));
    }

    @Test
    public void anAttachmentIsOfferedByItsSizeAndTooLargeOneRefused() throws Exception {
        // 25000 bytes are offered as 25000 / 1024 = 24.4 kb; 100001 bytes are refused as too big.
        seed("in", 1, "Акт звірки", "Акт у додатку.", new MailAtt("akt.txt", new byte[25000]));
        seed("in", 2, "Архів", "", new MailAtt("arch.zip", new byte[100001]));
        ConnectAct c = login();
        Host.ok();
        GetMailListAct in = list(Host.item(c, 5), 1);
        open(in, "Архів");
        assertEquals(Host.string(R.string.saving_is_canceled_attachment_is_too_big), Host.message());
        Host.ok();

        open(in, "Акт звірки");
        assertTrue(Host.message(), Host.message().startsWith(Host.string(R.string.the_message_contains_an_attached_file_size) + " 24.4 " + Host.string(R.string.kb)));
        // The negative button answers the size question and the letter opens.
        Host.click((AlertDialog) Host.dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Акт у додатку.\n       ", ((EditText) Host.follow().findViewById(R.id.msg)).getText().toString());
        assertTrue(letters().contains("in 1 Акт звірки +akt.txt"));
    }

    @Test
    public void loginTellsOfNewLettersAndAnswersTheBanksRequests() throws Exception {
        seed("in", 1, "Запрос файла keys.ini", "");
        seed("in", 2, "Нові тарифи", "");
        login();
        assertEquals(Host.string(R.string.received_a_new_email_go_to_the_mail_menu), Host.message());
        // The keys.ini request is answered by a sent letter carrying keys.zip and itself leaves
        // mail.csv, while the ordinary letter stays unread.
        assertEquals(List.of("in 0 Нові тарифи", "out 0 От клиента IPTEST01 получен файл  keys.ini +keys.zip"), letters());

        seed("in", 3, "Уведомление об удалении платежа № 12", "");
        Host.ok();
        // A letter seeded after login is found at the next connect from ResultActivity, and a
        // removal notice gets its own message instead of the new-mail one.
        Bank.connect(Host.start(ResultActivity.class, new android.content.Intent()), "Test5931");
        assertEquals(Host.string(R.string.received_a_message_about_the_removal_of_the_document_go_to_the_mail_section), Host.message());
    }
}
