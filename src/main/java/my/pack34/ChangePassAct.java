/*
 * Runs two multi-click flows on one screen: changing the password of the current SK, and replacing
 * the key itself. onCreate and every save click use perehod to pick a flow, and the state of the
 * views picks the stage. A null tfOldPass means stage one, hidden new-password fields or a hidden
 * genKey mean stage two, and otherwise the final check runs. The key flow collects 32 random bytes
 * while the user types, asks for confirmation, then runs saveSK on an AsyncTask. saveSK reports
 * back only through errFlag, which alert reads on the UI thread to show the result and pick where
 * to go next.
 */
package my.pack34;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import my.Vega.SKfile;
import my.Vega.Verr;
import my.Vega._VDate;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;

public class ChangePassAct extends Resources {
    /**
     * Used by SaveKeyTask for both showDialog and dismissDialog; onCreateDialog ignores the id, so
     * the value only has to match between those two calls.
     */
    private final int PROGRESS_DLG_ID = 10;
    /**
     * tfOldPass stays null until stage one binds it, and changeSKP and newSK treat that null as
     * the first-click marker.
     */
    private EditText tfOldPass, tfNewPass1, tfNewPass2, genKey;
    private TextView passTitle, tfNewPass1T, tfNewPass2T, orgT, org, ownT, own;
    private Button saveButton;
    /**
     * Started in stage two of the key flow; its KeyPressCounter is the write index into
     * randomBytes.
     */
    private RandBytePick randomBytePicker = null;
    /**
     * Written by saveSK on the worker thread and read by alert and alertDialog after
     * onPostExecute. 0 means nothing to report, 1 a completed change, 2 a changed key whose
     * certificate file failed, 3 an exception, 4 an Error, and 545 or 547 a specific Verr code.
     */
    private int errFlag = 0;
    private ProgressDialog progress = null;
    /**
     * Allocated anew each time stage two of the key flow starts, filled by the genKey text
     * watcher, then passed to ChangeSK.
     */
    private byte[] randomBytes;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // back() starts the next activity and finishes this one; the event still goes on to
            // super afterwards.
            case KeyEvent.KEYCODE_BACK:
                back();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void back() {
        Intent intent = new Intent();
        // Only "ResultActivity" and "changeSK1" return to ResultActivity; any other perehod,
        // including "", returns to KeyMenuAct. alertDialog uses the same rule.
        if (!"ResultActivity".equals(perehod) && !"changeSK1".equals(perehod)) {
            intent.setClass(ChangePassAct.this, KeyMenuAct.class);
        }
        else{
            intent.setClass(ChangePassAct.this, ResultActivity.class);
        }
        perehod = "";
        startActivity(intent);
        finish();
    }

    //задаем локаль
    @Override
    protected void attachBaseContext(Context newBase) {
        LocaleManager localeManager = LocaleManager.getInstance();
        super.attachBaseContext(
                localeManager.setLocale(newBase, localeManager.getCurrentLocale(newBase)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_pass);

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        passTitle = (TextView) findViewById(R.id.passTitle);

        tfNewPass1 = (EditText) findViewById(R.id.tfNewPass1);
        tfNewPass2 = (EditText) findViewById(R.id.tfNewPass2);

        tfNewPass1T = (TextView) findViewById(R.id.tfNewPass1T);
        tfNewPass2T = (TextView) findViewById(R.id.tfNewPass2T);

        genKey = (EditText) findViewById(R.id.genKey);
        // Hidden at start; newSK later reads its visibility to tell whether the key flow has
        // reached stage two.
        genKey.setVisibility(View.GONE);

        orgT = (TextView) findViewById(R.id.orgT);
        org = (TextView) findViewById(R.id.org);
        ownT = (TextView) findViewById(R.id.ownT);
        own = (TextView) findViewById(R.id.own);

        saveButton = (Button) findViewById(R.id.save_button);
        // Each click reruns the same flow dispatch as onCreate, so one button moves the active
        // flow through all its stages.
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                save();
            }

        });

        System.out.println("1perehod=" + perehod);
        // Any perehod containing "changeSK" (such as "changeSK" or "changeSK1"), or exactly
        // "ResultActivity", opens the key flow, and all others open the password flow. tfOldPass
        // is still null here, so only stage one runs.
        if (perehod.indexOf("changeSK") != -1 || "ResultActivity".equals(perehod)) {
            newSK();
        } else {
            changeSKP();

        }
    }

    /**
     * Every call after the first checks the old password again. With correct input, the second
     * click shows the new-password fields and the third validates and commits. Returns true only
     * when the change succeeded.
     */
    private boolean changeSKP() {
        this.setTitle(R.string.change_password);
        if (tfOldPass == null) {
            changePass(true);
        } else {
            // The old password is trimmed before it is checked, and again before it is passed to
            // ChangePsw.
            if (CheckSKP(tfOldPass.getText().toString().trim())) {
                if (tfNewPass1.getVisibility() == View.GONE || tfNewPass2.getVisibility() == View.GONE) {
                    changePass(false);
                } else if (tfNewPass1.getText().toString().length() < 6) {
                    showAlert(35, "", false, 4, false, this);
                } else if (!tfNewPass1.getText().toString().equals(tfNewPass2.getText().toString())) {
                    showAlert(36, "", false, 2, false, this);
                } else {
                    // The level for the current SK is checked together with the new password.
                    // Results 1, 2 and 3 each show their own message and stop; any other result
                    // goes ahead with the change.
                    String level = cfg.getLevels(cfg.getNumCurrentSK());
                    char[] password = tfNewPass1.getText().toString().toCharArray();
                    switch (UT.checkPassword(level, password)) {
                        case 1: {
                            showAlert(1000, getString(R.string.password_must_contain_at_least_one_letter_and_at_least_one_digit), false, 1, false, this);
                            return false;
                        }
                        case 2: {
                            showAlert(1000, getString(R.string.the_password_must_not_contain_a_sequence_of_three_identical_characters), false, 1, false, this);
                            return false;
                        }
                        case 3: {
                            showAlert(1000, getString(R.string.the_password_must_not_contain_a_sequence_of_three_consecutive_characters), false, 1, false, this);
                            return false;
                        }
                        default: {
                            try {
                                // On success okAlert leads to KeyMenuAct. A Verr or any other
                                // exception is logged and falls through to alert 141.
                                V.ChangePsw(tfOldPass.getText().toString().trim(), tfNewPass1.getText().toString().trim());
                                okAlert(getString(R.string.password_changed_successfully));
                                return true;
                            } catch (Verr e) {
                                wLog.Write("ChangePassAct changeSKP() E=" + VegaErrorSt(e));
                            } catch (Exception e) {
                                wLog.Write("ChangePassAct changeSKP() e=" + e.toString());
                            }
                            showAlert(141, "", false, 4, false, this);
                            return false;
                        }
                    }
                }
            } else {
                showAlert(9, "", false, 2, false, this);
            }
        }
        return false;
    }

    /**
     * With passVisible true this is the first stage: it shows the key name and the company and owner rows
     * and hides the new-password fields. With passVisible false it swaps them.
     */
    private void changePass(boolean passVisible) {
        if (passVisible) {
            passTitle.setText(getString(R.string.password_to_key) + " " + cfg.getSK(cfg.getNumCurrentSK()));
            // Binding tfOldPass here makes it non-null, so the next click goes to the verification
            // branch instead of back to stage one.
            tfOldPass = (EditText) findViewById(R.id.tfOldPass);
            orgT.setVisibility(View.VISIBLE);
            org.setVisibility(View.VISIBLE);
            ownT.setVisibility(View.VISIBLE);
            own.setVisibility(View.VISIBLE);

            tfNewPass1.setVisibility(View.GONE);
            tfNewPass2.setVisibility(View.GONE);

            tfNewPass1T.setVisibility(View.GONE);
            tfNewPass2T.setVisibility(View.GONE);
            // Names come from UI when it exists and from ownerInfo for the current SK otherwise.
            // The owner row is filled only when the company name is non-empty; if it is empty, the
            // rows stay visible with the texts set in the layout.
            String name = UI == null ? ownerInfo.getClientName(cfg.getNumCurrentSK()) : UI.A[cfg.getNumCurrentAcc()].CliName;
            if (!"".equals(name)) {
                orgT.setText(getString(R.string.company));
                org.setText(name);
                name = UI == null ? ownerInfo.getAccOwner(cfg.getNumCurrentSK()) : UI.UsrName;
                if (!"".equals(name)) {
                    ownT.setText(getString(R.string.key_owner));
                    own.setText(name);
                }
            }

        } else {
            orgT.setVisibility(View.GONE);
            org.setVisibility(View.GONE);
            ownT.setVisibility(View.GONE);
            own.setVisibility(View.GONE);
            tfNewPass1.setVisibility(View.VISIBLE);
            tfNewPass2.setVisibility(View.VISIBLE);
            tfNewPass1T.setVisibility(View.VISIBLE);
            tfNewPass1T.setText(R.string.new_password);
            tfNewPass1.requestFocus();
            tfNewPass2T.setVisibility(View.VISIBLE);
            tfNewPass2T.setText(R.string.confirmation);
        }

    }

    /**
     * Success means only that ReadSK returned without throwing. A Verr or an Error is logged and
     * gives false; other exceptions are not caught here and reach the caller.
     */
    private boolean CheckSKP(String passwSK) {
        SKfile sKfile = new SKfile();
        try {
            sKfile.ReadSK(passwSK, V);
            return true;
        } catch (Verr e) {
            wLog.Write("ChangePassAct CheckSKP() E=" + VegaErrorSt(e));
        } catch (Error er) {
            wLog.Write("ChangePassAct CheckSKP() er=" + er);
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.change_pass_key_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (UI == null) {
            // With no UI there is nothing for the main-menu entry to return to, so the item is
            // hidden each time the menu is prepared.
            MenuItem item = menu.findItem(R.id.main_menu);
            item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                back();
                return true;
            case R.id.main_menu: {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), ConnectAct.class);
                // CLEAR_TASK together with NEW_TASK empties the current task, so ConnectAct
                // becomes its only activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
                return true;
            }
            case R.id.show_help: {
                Intent intent = new Intent(this, NewHelpActivity.class);
                String tag, transition;
                // Only the exact value "changeSK" selects the KEY_CHANGE help; every other
                // perehod, including "changeSK1" and "ResultActivity", gets CHANGE_PASSWORD.
                if(!"changeSK".equals(perehod)){
                    tag = "CHANGE_PASSWORD";
                    transition = getString(R.string.change_password);
                }else {
                    tag = "KEY_CHANGE";
                    transition = getString(R.string.change_key);
                }
                intent.putExtra("key help", tag);
                intent.putExtra("transition from", transition);
                startActivity(intent);
                return true;
            }
        }
        return false;
    }

    private void save() {
        // Must use the same test as onCreate, so that clicks continue the flow that onCreate
        // started.
        if (perehod.indexOf("changeSK") != -1 || "ResultActivity".equals(perehod)) {
            newSK();
        } else {
            changeSKP();
        }
    }

    /**
     * Always returns to KeyMenuAct whatever perehod holds, unlike back().
     */
    private void okAlert(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setClass(ChangePassAct.this, KeyMenuAct.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .show();
    }

    /**
     * Same staging as changePass, but for the key flow. Here a failure to read UI, such as UI
     * being null, falls back to the ownerInfo values for the current SK.
     */
    private void changeSK(boolean passVisible) {
        if (passVisible) {
            passTitle.setText(getString(R.string.password_to_key) + " " + cfg.getSK(cfg.getNumCurrentSK()));
            tfOldPass = (EditText) findViewById(R.id.tfOldPass);
            orgT.setVisibility(View.VISIBLE);
            org.setVisibility(View.VISIBLE);
            ownT.setVisibility(View.VISIBLE);
            own.setVisibility(View.VISIBLE);
            tfNewPass1.setVisibility(View.GONE);
            tfNewPass2.setVisibility(View.GONE);
            tfNewPass1T.setVisibility(View.GONE);
            tfNewPass2T.setVisibility(View.GONE);
            String name = null;
            try {
                name = UI.A[cfg.getNumCurrentAcc()].CliName;
            } catch (Exception e) {
                name = ownerInfo.getClientName(cfg.getNumCurrentSK());
            }
            // If UI fails and ownerInfo also returns an empty name, neither the company row nor
            // the owner row gets its text.
            if (!"".equals(name)) {
                orgT.setText(R.string.company);
                org.setText(name);
                try {
                    name = UI.UsrName;
                } catch (Exception e) {
                    name = ownerInfo.getAccOwner(cfg.getNumCurrentSK());
                }
                if (!"".equals(name)) {
                    ownT.setText(R.string.key_owner);
                    own.setText(name);
                }
            }

        } else {
            orgT.setVisibility(View.GONE);
            org.setVisibility(View.GONE);
            ownT.setVisibility(View.GONE);
            own.setVisibility(View.GONE);
            // Stage two of the key flow reuses the tfNewPass1T label for genKey; the two
            // new-password fields stay hidden.
            genKey.setVisibility(View.VISIBLE);
            tfNewPass1T.setVisibility(View.VISIBLE);
            tfNewPass1T.setText(getString(R.string.key_generator));
            genKey.requestFocus();
            // A picker left from an earlier pass is interrupted before being replaced, and the new
            // one starts with a fresh 32-byte buffer.
            if (randomBytePicker != null) {
                randomBytePicker.interrupt();
            }
            randomBytes = new byte[32];
            randomBytePicker = new RandBytePick();
            randomBytePicker.start();
            // afterTextChanged fires on deletions as well as insertions, so removing a character
            // also takes a byte while the counter is below 32.
            genKey.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // each keystroke contributes one random byte, up to 32
                    if (randomBytePicker.KeyPressCounter < 32) {
                        randomBytes[randomBytePicker.KeyPressCounter++] = randomBytePicker.RetByte();
                    }
                }
            });
        }
    }

    /**
     * The first call shows stage one. Later calls check the untrimmed old password, then open the
     * generator. After that the entry must be exactly 32 characters before the confirmation dialog
     * appears: 31 characters, for example, gives alert 38.
     */
    private void newSK() {
        this.setTitle(R.string.change_key);
        if (tfOldPass == null) {
            changeSK(true);
        } else if (!CheckSKP(tfOldPass.getText().toString())) {
            showAlert(9, "", false, 2, false, this);
        } else {
            if (genKey.getVisibility() == View.GONE) {
                changeSK(false);
            } else if (genKey.getText().length() != 32) {
                showAlert(38, "", false, 4, false, this);

            } else {
                sKalert();
            }
        }
    }

    /**
     * Runs on the SaveKeyTask worker thread, and its only output is errFlag.
     */
    private void saveSK() {
        try {
            // In demo mode ChangeSK is skipped, but logging, file writing and errFlag still follow
            // the normal path.
            if (!UT.demoVer) {
                V.ChangeSK(tfOldPass.getText().toString(), randomBytes);
            }
            wLog.Write("ChangeSK Ok!");

            // For the four listed Mfo values no files are written and the result is 1. Otherwise
            // saveKeyToFile decides between 1 and 2.
            if (UI != null && ("321983".equals(UI.Mfo) || "380838".equals(UI.Mfo) || "319092".equals(UI.Mfo) || "300120".equals(UI.Mfo))) {
                errFlag = 1;
            } else {
                System.out.println("ChangePassAct 1");
                if (saveKeyToFile(V.GetNewKeyPrn())) {
                    System.out.println("ChangePassAct 2");
                    errFlag = 1;
                    return;
                }
                errFlag = 2;
            }
        } catch (Exception exception) {
            System.out.println("ChangePassAct saveSK() e=" + exception.toString());
            wLog.Write("ChangePassAct saveSK() e=" + exception.toString());
            errFlag = 3;
            // A Verr keeps its own code only for 545 or 547, so alert can show the matching text;
            // every other exception stays at 3.
            if (exception instanceof Verr) {
                int V_Err = ((Verr) exception).V_Err;
                if (V_Err == 545 || V_Err == 547) {
                    errFlag = V_Err;
                }
            }
        } catch (Error error) {
            System.out.println("ChangePassAct saveSK() er=" + error.toString());
            wLog.Write("ChangePassAct saveSK() er=" + error.toString());
            errFlag = 4;
        }
    }

    /**
     * Returns true only when the CERTIFICATION text file is written. Failures in creating the
     * folders or writing the OPK file are only logged.
     */
    private boolean saveKeyToFile(String keyPrn) {
        try {
            String kInfo = "";
            String prIdS;
            String clName, okpo;
            String typeK;
            String owner = "";
            String dateS;
            char prIdC[] = new char[8];
            prIdS = "";
            int i;
            // Builds an 8-character id from the first eight entries of Id taken as chars. It is
            // emptied when UI is null, so the certificate then shows no id.
            for (i = 0; i < 8; i++) {
                prIdC[i] = (char) Id[i];
                prIdS = prIdS + prIdC[i];
            }
            // Drops the first 35 characters of the key printout and trims the rest. A shorter
            // string throws, and the method returns false.
            keyPrn = keyPrn.substring(35).trim();
            clName = okpo = typeK = "";
            if (UI == null) {
                prIdS = "";
            }

            // A failure here is logged and the method goes on; a missing folder then makes the
            // later write to it fail.
            try {
                File cFile = new File(WDir + "CERTIFICATION/");
                if (!cFile.exists()) {
                    cFile.mkdirs();
                }
            } catch (Exception ioe) {
                wLog.Write("saveKeyToFile eo=" + ioe.toString());
            }

            try {
                File cFile = new File(WDir + "OPK/");
                if (!cFile.exists()) {
                    cFile.mkdirs();
                }
            } catch (Exception ioe) {
                wLog.Write("saveKeyToFile ee=" + ioe.toString());
            }

            try {
                // If cfg.getSK returns "ABCDEFGH01", keyName is "PublicKeyABCDEFGH". A name
                // shorter than 8 characters throws, which this block only logs.
                final String keyName = "PublicKey" + cfg.getSK(cfg.getNumCurrentSK()).substring(0, 8);
                File oFile = new File(WDir + "OPK/" + keyName + ".dat");
                // An existing .dat is moved to .old, replacing any earlier .old, so only the last
                // two versions are kept.
                if (!oFile.exists()) {
                    oFile.createNewFile();
                } else {
                    File oFile1 = new File(WDir + "OPK/" + keyName + ".old");
                    if (oFile1.exists()) {
                        oFile1.delete();
                    }
                    oFile.renameTo(oFile1);
                    oFile = new File(WDir + "OPK/" + keyName + ".dat");
                    oFile.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(oFile);
                BufferedOutputStream outBuff = new BufferedOutputStream(fos);
                // The key text is written with one leading space.
                convert.writeUTF8(outBuff, " " + keyPrn);
                outBuff.flush();
                outBuff.close();

            } catch (Exception ioe) {
                wLog.Write("saveKeyToFile ey=" + ioe.toString());
            }

            // Without UI, the bank, client, Okpo, type and owner values stay empty in the
            // certificate.
            if (UI != null) {
                kInfo = UI.BankName;
                clName = UI.A[cfg.getNumCurrentAcc()].CliName;
                okpo = UI.A[cfg.getNumCurrentAcc()].Okpo;
                // Subtracting 48 turns a digit character code into its value: Id[7] = 51 gives
                // typeK "03".
                typeK = "0" + (Id[7] - 48);
                owner = UI.UsrName;
            }
            // dateS is the date followed by the time; the certificate header uses the date alone.
            dateS = UT.Date(new _VDate());
            dateS += " " + UT.Time(null, true);

            // A fixed template held in escaped characters, with values inserted in this order:
            // kInfo, date, clName, okpo, typeK, prIdS and owner, keyPrn, then dateS.
            String cBody = kInfo
                    + "\n                       \u0421\u0415\u0420\u0422\u0418\u0424\u0406\u041a\u0410\u0422 \n\u0432\u0456\u0434\u043a\u0440\u0438\u0442\u043e\u0433\u043e \u043a\u043b\u044e\u0447\u0430 \u0435\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u043e\u0433\u043e \u0446\u0438\u0444\u0440\u043e\u0432\u043e\u0433\u043e \u043f\u0456\u0434\u043f\u0438\u0441\u0443 \u043a\u043b\u0456\u0454\u043d\u0442\u0430\n                       \u0417\u0410\u041c\u041e\u0412\u041b\u0415\u041d\u041d\u042f\n       \u043d\u0430 \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0446\u0456\u044e \u0432\u0456\u0434\u043a\u0440\u0438\u0442\u043e\u0457 \u0447\u0430\u0441\u0442\u0438\u043d\u0438 \u043a\u043b\u044e\u0447\u0430 \u0415\u0426\u041f\n--------------------------------------------------------------\n\u041f\u0440\u043e\u0448\u0443 \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0443\u0432\u0430\u0442\u0438 \u0432\u0456\u0434\u043a\u0440\u0438\u0442\u0443 \u0447\u0430\u0441\u0442\u0438\u043d\u0443 \u043a\u043b\u044e\u0447\u0430 \u0415\u0426\u041f, \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u0438\n\u044f\u043a\u043e\u0433\u043e \u043d\u0430\u0432\u0435\u0434\u0435\u043d\u0456 \u043d\u0438\u0436\u0447\u0435. \u0415\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u0456 \u043f\u043b\u0430\u0442\u0456\u0436\u043d\u0456 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u0438,\n\u043f\u0456\u0434\u043f\u0438\u0441\u0430\u043d\u0456 \u0437\u0430 \u0434\u043e\u043f\u043e\u043c\u043e\u0433\u043e\u044e \u0441\u0435\u043a\u0440\u0435\u0442\u043d\u043e\u0457 \u0447\u0430\u0441\u0442\u0438\u043d\u0438 \u0434\u0430\u043d\u043e\u0433\u043e \u043a\u043b\u044e\u0447\u0430,\n\u0432\u0432\u0430\u0436\u0430\u0442\u0438 \u0434\u0456\u0439\u0441\u043d\u0438\u043c\u0438.\n--------------------------------------------------------------\n                                             \u0414\u0430\u0442\u0430 : "
                    + UT.Date(new _VDate())
                    + "\n1. \u041d\u0430\u0439\u043c\u0435\u043d\u0443\u0432\u0430\u043d\u043d\u044f \u043a\u043b\u0456\u0454\u043d\u0442\u0430: "
                    + clName
                    + "\n2. \u041a\u043e\u0434 \u0415\u0414\u0420\u041f\u041e\u0423 / (\u0406\u0434\u0435\u043d\u0442\u0438\u0444.\u043a\u043e\u0434 \u0434\u043b\u044f \u0424\u041e\u041f): "
                    + okpo
                    + "\n3. \u042e\u0440\u0438\u0434\u0438\u0447\u043d\u0430 \u0430\u0434\u0440\u0435\u0441\u0430 \u043a\u043b\u0456\u0454\u043d\u0442\u0430 ___________________________________\n4. \u0422\u0435\u043b\u0435\u0444\u043e\u043d ___________________\n5. \u0424\u0430\u043a\u0441 ______________________\n6. e-mail ____________________\n7. \u0412\u0456\u0434\u043e\u043c\u043e\u0441\u0442\u0456 \u043f\u0440\u043e \u0432\u043b\u0430\u0441\u043d\u0438\u043a\u0430 \u0432\u0456\u0434\u043a\u0440\u0438\u0442\u043e\u0433\u043e \u043a\u043b\u044e\u0447\u0430 \u0415\u0426\u041f\n    \u041f\u0440\u0456\u0437\u0432\u0438\u0449\u0435, \u0406\u043c'\u044f, \u041f\u043e \u0431\u0430\u0442\u044c\u043a\u043e\u0432\u0456 ______________________________\n    \u0406\u0434\u0435\u043d\u0442\u0438\u0444\u0456\u043a\u0430\u0446\u0456\u0439\u043d\u0438\u0439 \u043a\u043e\u0434 _____________________________________\n    \u041f\u043e\u0441\u0430\u0434\u0430 ____________________\n    \u0414\u043e\u043a\u0443\u043c\u0435\u043d\u0442,\u0449\u043e \u043f\u043e\u0441\u0432\u0456\u0434\u0447\u0443\u0454 \u043e\u0441\u043e\u0431\u0443 __________________\u0441\u0435\u0440\u0456\u044f_______\n    \u041d\u043e\u043c\u0435\u0440 __________ \u043a\u0438\u043c \u0432\u0438\u0434\u0430\u043d\u0438\u0439 _____________________________ \n    \u0414\u0430\u0442\u0430 \u0432\u0438\u0434\u0430\u0447\u0456 ________________\n8. \u041f\u0440\u0438\u043c\u0456\u0442\u043a\u0438 __________________________________________________\n\n           \u0412\u0456\u0434\u043a\u0440\u0438\u0442\u0438\u0439 \u043a\u043b\u044e\u0447 \u0426\u0415\u041f \u043a\u043b\u0456\u0454\u043d\u0442\u0430\n\u0422\u0438\u043f \u043a\u043b\u044e\u0447\u0430: "
                    + typeK + "\nId \u043a\u043b\u044e\u0447\u0430 : " + prIdS + "    " + owner
                    + "\n\u041a\u043b\u044e\u0447     : \n " + keyPrn
                    + "\n\u0417\u0433\u0435\u043d\u0435\u0440\u043e\u0432\u0430\u043d\u0438\u0439: " + dateS
                    + "\n--------------------------------------------------------------\n\u041a\u043b\u0456\u0454\u043d\u0442               /\u0412\u043b\u0430\u0441\u043d\u0438\u043a \u043a\u043b\u044e\u0447\u0430/\n\n\n\u041c.\u041f.                 /\u041a\u0435\u0440\u0456\u0432\u043d\u0438\u043a/\n\n--------------------------------------------------------------\n\u0412\u0456\u0434\u043c\u0456\u0442\u043a\u0438 \u0431\u0430\u043d\u043a\u0443:\n\n\u041d\u0430\u0434\u0430\u0442\u0438 \u043f\u0440\u0430\u0432\u043e \u043f\u0456\u0434\u043f\u0438\u0441\u0443\n(\u043f\u0435\u0440\u0448\u0438\u0439, \u0434\u0440\u0443\u0433\u0438\u0439, \u043f\u0435\u0440\u0435\u0433\u043b\u044f\u0434)______________\n\n\u0414\u0430\u0442\u0430 __________                           \u0428\u0442\u0430\u043c\u043f \u043e\u043f\u0435\u0440\u0430\u0446\u0456\u043e\u043d\u0456\u0441\u0442\u0430\n\n\u041f\u0456\u0434\u043f\u0438\u0441 \u043e\u043f\u0435\u0440\u0430\u0446\u0456\u043e\u043d\u0456\u0441\u0442\u0430 __________";
            // Uses the same PublicKey name as the OPK file but with .txt in CERTIFICATION; any
            // existing file is deleted first, so its content is replaced, not appended.
            File keyFile = new File(WDir + "CERTIFICATION/" + "PublicKey" + cfg.getSK(cfg.getNumCurrentSK()).substring(0, 8) + ".txt");
            if (keyFile.exists()) {
                keyFile.delete();
            }
            keyFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(keyFile);
            BufferedOutputStream outBuff = new BufferedOutputStream(fos);
            convert.writeUTF8(outBuff, cBody);
            outBuff.flush();
            outBuff.close();

            return true;
        } catch (Exception ioe) {
            wLog.Write("saveKeyToFile e=" + ioe.toString());
        } catch (Error er) {
            wLog.Write("saveKeyToFile er=" + er.toString());
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds a new progress dialog for any id; showDialog caches it, so it is normally built
        // once per activity.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading) + "...");
        progress.setMax(10);
        return progress;
    }

    private void sKalert() {
        new AlertDialog.Builder(this).setMessage(R.string.execute_the_query)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // SaveKeyTask starts only from the button labelled with R.string.yes; the
                        // other button just closes the dialog.
                        new SaveKeyTask().execute();
                    }
                })
                .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).
                show();
    }

    public void alert() {
        String s = null;
        // Maps errFlag to a message. A value of 0, or any code not listed, shows nothing.
        if (errFlag != 0) {
            switch (errFlag) {
                case 1:
                    s = getString(R.string.request_to_change_the_key_was_successfully_sent);
                    alertDialog(s);
                    break;
                case 2: {
                    // Code 2 shows the success text followed by the certification-form error,
                    // because the key was changed but the file step failed.
                    s = getString(R.string.request_to_change_the_key_was_successfully_sent) +
                            " " +
                            getString(R.string.an_error_was_detected_during_the_formation_of_the_application_for_certification);
                    alertDialog(s);
                    break;
                }
                case 3:
                    s = getString(R.string.error_sending_request_to_change_the_key);
                    alertDialog(s);
                    break;
                case 4:
                    s = getString(R.string.free_up_resources_and_try_again);
                    alertDialog(s);
                    break;
                case 545:
                    s = String.format("%s %s",
                            getString(R.string.the_temporary_key_can_not_be_changed),
                            getString(R.string.contact_bank_support));
                    alertDialog(s);
                    break;
                case 547:
                    s = String.format("%s %s",
                            getString(R.string.the_certificate_for_signing_the_request_was_canceled),
                            getString(R.string.contact_bank_support));
                    alertDialog(s);
                    break;
            }
        }
    }

    private void alertDialog(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        // Only code 1 leaves the screen, with the same return target as back().
                        // Any other code keeps the user here to retry, and errFlag is reset to 0
                        // in every case.
                        if (errFlag == 1) {
                            intent = new Intent();
                            if (!"ResultActivity".equals(perehod) && !"changeSK1".equals(perehod)) {
                                perehod = "";
                                intent.setClass(ChangePassAct.this, KeyMenuAct.class);
                            } else {
                                perehod = "";
                                intent.setClass(ChangePassAct.this, ResultActivity.class);
                            }
                            startActivity(intent);
                            finish();
                        }
                        errFlag = 0;
                    }

                })
                .show();
    }

    /**
     * publishProgress posts onProgressUpdate to the UI thread to show the dialog while saveSK runs
     * on the worker thread. onPostExecute runs on the UI thread after saveSK returns, so errFlag
     * is set by the time alert reads it.
     */
    class SaveKeyTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {
            publishProgress();
            saveSK();
            // The result is always null; onPostExecute does not use it.
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            showDialog(PROGRESS_DLG_ID);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            dismissDialog(PROGRESS_DLG_ID);
            alert();
        }

    }
}
