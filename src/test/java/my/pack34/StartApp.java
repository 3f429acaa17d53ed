package my.pack34;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host's start: ClientBankActivity launched as Android would, in the folder -Dwdir names. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Resources.WDir = System.getProperty("wdir", Resources.WDir);
        Activity a = Host.start(ClientBankActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        System.out.println(Host.texts(Host.settle(a, 2000)));
    }
}
