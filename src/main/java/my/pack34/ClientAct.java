/*
 * Shows a read-only summary of the current client session: client and key owner names, last
 * connection, key validity, signature right, connection time, session length, current account and
 * registration time. Every value comes from state inherited from Resources (UI, SKI, cfg and the
 * connection fields). Each value is written into the client layout once, in onCreate, so the
 * session length is a snapshot taken when the screen opens. The action bar has an up arrow that
 * acts as back and a help item that opens NewHelpActivity for this screen.
 */
package my.pack34;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;

public class ClientAct extends Resources {

    /**
     * The context passed to the superclass is the one setLocale returns for the stored current
     * locale, so the strings this activity reads later resolve in that locale.
     */
    @Override
    protected void attachBaseContext(Context base) {
        LocaleManager localeManager = LocaleManager.getInstance();
        super.attachBaseContext(localeManager.setLocale(base, localeManager.getCurrentLocale(base)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // All the labels and values are filled here, once, after the layout is set; nothing
        // refreshes them while the screen stays open.
        aboutClientForm();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.back_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Help opens NewHelpActivity with the topic key CLIENT_INFO and the information title
            // as the screen it came from.
            case R.id.help:
                Intent intent = new Intent(this, NewHelpActivity.class);
                intent.putExtra("key help", "CLIENT_INFO");
                intent.putExtra("transition from", getString(R.string.information));
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void aboutClientForm() {
        setTitle(R.string.app_name);
        try {
            String signature;
            final String endl = "\n";

            // Only values 1 to 4 are shown as the number itself, so 3 gives "3"; 0, negatives and
            // 5 or more show the no-signature-rights text instead.
            if (nSign > 0 && nSign < 5)
                signature = "" + nSign;
            else
                signature = getString(R.string.no_signature_rights);

            ((TextView) this.findViewById(R.id.title)).setText(R.string.mobile_client_bank);

            ((TextView) this.findViewById(R.id.clientT)).setText(getString(R.string.client) + ": ");
            ((TextView) this.findViewById(R.id.client)).setText(UI.A[cfg.getNumCurrentAcc()].CliName);

            ((TextView) this.findViewById(R.id.keyOwnerT)).setText(getString(R.string.key_owner) + ": ");
            ((TextView) this.findViewById(R.id.keyOwner)).setText(UI.UsrName);

            // A comma is inserted before the first space, so "A B" becomes "A, B". If there is no
            // space, indexOf returns -1 and substring throws. The catch below then ends the
            // method, and the later fields stay unfilled.
            String lastConString = UI.LastReg.toString();
            lastConString = lastConString.substring(0, lastConString.indexOf(" "))
                    + "," + lastConString.substring(lastConString.indexOf(" "));

            ((TextView) this.findViewById(R.id.lastConT)).setText(getString(R.string.last_connection) + ": ");
            ((TextView) this.findViewById(R.id.lastCon)).setText(lastConString);

            ((TextView) this.findViewById(R.id.keyExpT)).setText(getString(R.string.key_valid) + ": ");
            ((TextView) this.findViewById(R.id.keyExp)).setText(
                    getString(R.string.from) + "   " + SKI.Db.toString() + endl + getString(R.string.to) + " " + SKI.De.toString());

            ((TextView) this.findViewById(R.id.signT)).setText(getString(R.string.signature) + ": ");
            ((TextView) this.findViewById(R.id.sign)).setText(signature);

            int hr, min, s;

            // The long difference is cast to int before the division, so it must stay within int
            // range (about 24.8 days) to give a positive count.
            s = (int) (System.currentTimeMillis() - connectTime) / 1000;
            min = s / 60;
            // Splits the total into minutes and leftover seconds; for example, 125000 ms gives s
            // 125, min 2, then s 5. Below 60 s, min is 0 and s is kept as it is.
            if (s >= 60) s -= min * 60;
            String dlit;
            // From one hour on, hours and zero-padded minutes are shown and the seconds are
            // dropped: 3725 s gives min 62, then hr 1 and min 2, so the text reads "1 hour 02 min"
            // in the resource words. Under an hour, minutes and zero-padded seconds are shown, for
            // example "2 min 05 sec".
            if (min >= 60) {
                hr = min / 60;
                min = min - hr * 60;
                String tmps = String.valueOf(min);
                if (tmps.length() == 1) tmps = "0" + tmps;

                dlit = "" + hr + " " + getString(R.string.hour) + " " + tmps + " " + getString(R.string.min);
            } else {
                String tmps = String.valueOf(s);
                if (tmps.length() == 1) tmps = "0" + tmps;

                dlit = "" + min + " " + getString(R.string.min) + " " + tmps + " " + getString(R.string.sec);
            }

            ((TextView) this.findViewById(R.id.podklT)).setText(getString(R.string.connectivity) + ": ");
            ((TextView) this.findViewById(R.id.podkl)).setText(connectTimeInString);

            ((TextView) this.findViewById(R.id.dlitT)).setText(getString(R.string.session_duration) + ": ");
            ((TextView) this.findViewById(R.id.dlit)).setText(dlit);

            ((TextView) this.findViewById(R.id.schetT)).setText(getString(R.string.current_account) + ": ");
            ((TextView) this.findViewById(R.id.schet)).setText(UI.A[cfg.getNumCurrentAcc()].Iban.trim().isEmpty() ? UI.A[cfg.getNumCurrentAcc()].Acc.Acc :
                    UI.A[cfg.getNumCurrentAcc()].Iban.trim() + " (" + getCurrency(UI.A[cfg.getNumCurrentAcc()].Acc.Val) + ")");

            ((TextView) this.findViewById(R.id.regTimeT)).setText(getString(R.string.registration_speed) + ": ");
            ((TextView) this.findViewById(R.id.regTime)).setText(connectTimeRezult / 1000L + " " + getString(R.string.sec));
        } catch (Exception e) {
            // A failure while filling is only logged. Views already set keep their new text; the
            // rest keep what the layout gives them.
            wLog.Write("ClientAct e " + e.toString());
        }
    }
}
