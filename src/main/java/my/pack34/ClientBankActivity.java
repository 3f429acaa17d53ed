/*
 * Makes sure the working directory WDir exists, then hands over to the key list in ResultActivity.
 * If the directory cannot be made, an alert sends the user to ExplorerActivity instead.
 */
package my.pack34;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;

public class ClientBankActivity extends Resources {

    @Override
    protected void attachBaseContext(Context newBase) {
        LocaleManager localeManager = LocaleManager.getInstance();
        super.attachBaseContext(localeManager.loadLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i;

        File workDir = new File(WDir);
        // mkdirs also creates missing parent folders. exists() is checked afterwards because
        // mkdirs returns false when the directory is already there.
        workDir.mkdirs();
        if (workDir.exists()) {
            i = new Intent(this, ResultActivity.class);
            i.putExtra("showListKeys", true);
            startActivity(i);
            // Finishing removes this screen, so going back from ResultActivity does not return
            // here.
            this.finish();
        } else {
            noDirAlert();
        }
    }

    private void noDirAlert() {
        AlertDialog.Builder B = new AlertDialog.Builder(this);
        B.setTitle("Уведомление");
        B.setMessage("Рабочий каталог не задан!");
        B.setIcon(android.R.drawable.ic_dialog_alert);
        B.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent explorer = new Intent();
                explorer.setClass(ClientBankActivity.this, ExplorerActivity.class);
                startActivity(explorer);
                finish();
            }
        });
        B.show();
    }
}
