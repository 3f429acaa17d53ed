package my.pack34;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import my.Vega.StandInProcess;

/** A test's stand-in bank, on its own process, and its working folder, made before it and removed after. */
public class Bank extends ExternalResource {

    public StandInProcess server;
    public File wdir;

    @Override
    protected void before() throws Exception {
        server = StandInProcess.start();
        wdir = Files.createTempDirectory("wdir").toFile();
        Resources.WDir = wdir + "/";
    }

    public File issue(String keyId, String password) throws Exception {
        return server.issue(keyId, wdir, password);
    }

    public static Activity launch() {
        return Host.settle(Host.start(ClientBankActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)), 1000);
    }

    /** The row of a KeyListAct table that shows text. */
    public static View row(Activity keyList, String text) {
        ViewGroup t = keyList.findViewById(R.id.mainT);
        for (int i = 0; i < t.getChildCount(); i++) {
            ViewGroup r = (ViewGroup) t.getChildAt(i);
            if (((TextView) r.getChildAt(1)).getText().toString().equals(text)) {
                return r;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Adds the key file from the company list; ends on the password form. */
    public static Activity addKey(Activity companies, String keyFile) {
        row(companies, "").performClick();
        Activity keys = Host.next();
        row(keys, keyFile).performClick();
        return Host.next();
    }

    /** From the company list: the company's server becomes this machine's stand-in; ends on the list. */
    public Activity setServer(Activity companies, String company) {
        row(companies, company).performLongClick();
        companies.onContextItemSelected(new RoboMenuItem(KeyListAct.IDM_EDIT));
        Activity form = Host.next();
        ((EditText) form.findViewById(R.id.tfIp)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.tfPort)).setText(String.valueOf(server.port));
        ((EditText) form.findViewById(R.id.additional_ip_edit)).setText("127.0.0.1");
        // the backup stays on this machine too, on a port where nothing listens
        ((EditText) form.findViewById(R.id.additional_port_edit)).setText("1");
        form.findViewById(R.id.save_setting_button).performClick();
        Host.click((AlertDialog) Host.dialog(), DialogInterface.BUTTON_NEGATIVE);
        Host.click((AlertDialog) Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        ((ConfigFormAct) form).back();
        return Host.next();
    }

    /** Enters the password on the form and connects; ends when ConnectAct's task is done. */
    public static ConnectAct connect(Activity form, String password) {
        ((EditText) form.findViewById(R.id.textPass)).setText(password);
        form.findViewById(R.id.connectButton).performClick();
        ConnectAct c = (ConnectAct) Host.next();
        Host.await(() -> c.getListAdapter() != null || Host.told());
        return c;
    }

    /** Issues keyId, adds it, points it at the stand-in and logs in with typed. */
    public ConnectAct login(String keyId, String password, String typed) throws Exception {
        String keyFile = issue(keyId, password).getName();
        Activity form = addKey(launch(), keyFile);
        Host.back(form);
        Activity companies = Host.next();
        Activity list = setServer(companies, keyFile);
        row(list, keyFile).performClick();
        return connect(Host.next(), typed);
    }

    @Override
    protected void after() {
        try {
            server.stop();
            for (File d : new File[]{wdir, server.dataDir}) {
                try (Stream<Path> s = Files.walk(d.toPath())) {
                    s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        new File(server.dataDir + ".log").delete();
    }
}
