/*
 * Robolectric tests of the launcher start. Resources.WDir names the working folder and is set
 * before ClientBankActivity starts with a MAIN/LAUNCHER intent. A folder that can be made leads to
 * the company list and a new keys.ini. One that can't be made leads through a dialog to a file
 * explorer, where picking a folder sets Resources.WDir and the company list opens after that.
 */
package my.pack34;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Activity launch() {
        return Host.start(ClientBankActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void emptyWorkingFolderShowsTheCompanyList() throws Exception {
        // WDir values here end in a slash, as the value set by picking in the other test does.
        Resources.WDir = tmp.getRoot() + "/";
        Activity a = Host.settle(launch(), 1500);
        assertTrue(a instanceof KeyListAct);
        assertTrue(new File(tmp.getRoot(), "keys.ini").exists());
        // the screen turns: Android makes the list anew, with no key chosen yet
        a.recreate();
        // idle() runs the queued recreation, and the test passes if no exception is thrown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void folderThatCantBeMadeLeadsToExplorerWherePickingGoesOn() throws Exception {
        // A plain file stands where the parent folder would go, so BankOnline under it can't be
        // created.
        Resources.WDir = tmp.newFile("plain") + "/BankOnline/";
        File picked = new File(Environment.getExternalStorageDirectory(), "bank");
        assertTrue(picked.mkdirs());
        launch();
        // The positive button of the start dialog opens the explorer.
        Host.click((AlertDialog) Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        ExplorerActivity e = (ExplorerActivity) Host.next();
        ListView list = e.getListView();
        list.performItemClick(null, position(list, "bank"), 0);
        // After bank is opened, tapping the . item picks the shown folder, and WDir becomes its
        // path plus a slash.
        list.performItemClick(null, position(list, "."), 0);
        assertEquals(picked.getAbsolutePath() + "/", Resources.WDir);
        assertTrue(Host.settle(Host.next(), 1500) instanceof KeyListAct);
    }

    /**
     * Gives the index of the item whose File name equals name, since the explorer's adapter holds
     * File objects; an absent name fails with the name as message.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }
}
