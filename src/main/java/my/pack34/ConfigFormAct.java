/*
 * Edits the connection settings of one key slot: a short client name, a main and an additional
 * server address and port, with the working directory shown read-only. onCreate picks the slot
 * number. ConfigForm copies that slot's values from cfg into the fields and makes it the current
 * slot. Saving, from the button or the menu, goes through a confirmation dialog to doSave, which
 * writes the fields back to the current slot and persists cfg. Leaving, by back key or up arrow,
 * goes through back(), which opens the next screen explicitly and finishes this one.
 */
package my.pack34;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.presentation.util.AndroidUtilities;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;

public class ConfigFormAct extends Resources {
    private TextView Ip, Port;
    private EditText tfShortCliName, tfIp, tfPort;
    EditText additionalServerAddressEdit, additionalServerPortEdit;
    /**
     * Static, so one slot number is shared by every instance of this screen; onCreate sets it
     * before ConfigForm reads it.
     */
    private static Integer num;
    Intent intent;

    /**
     * The back key is routed through back() before the default key handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void back() {
        // When the previous step is recorded as "KeyListAct", the marker is reset to
        // "ResultActivity" and the user returns to the key list; from any other step the target is
        // SettingsAct.
        if (Resources.perehod == "KeyListAct") {
            Resources.perehod = "ResultActivity";
            intent = new Intent();
            intent.setClass(ConfigFormAct.this, KeyListAct.class);
            startActivity(intent);
            finish();
        } else {
            intent = new Intent();
            intent.setClass(ConfigFormAct.this, SettingsAct.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        LocaleManager localeManager = LocaleManager.getInstance();
        super.attachBaseContext(localeManager.setLocale(newBase, localeManager.getCurrentLocale(newBase)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_f);
        setTitle(R.string.key_settings);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // An extras bundle without a "num" key makes getInt return 0, so slot 0 is edited. With no
        // extras at all, the current slot from cfg is used.
        if (this.getIntent().getExtras() != null) {
            num = getIntent().getExtras().getInt("num");
        } else {
            num = cfg.getNumCurrentSK();
        }
        System.out.println("num2=" + num);

        ConfigForm(num);
    }

    private void ConfigForm(int num) {
        try {
            if (command == 3 || command != 4) {
            }

            ((TextView) ConfigFormAct.this.findViewById(R.id.ShortCliName))
                    .setText(String.format("%s:", getString(R.string.customer_short_name)));

            Ip = ((TextView) ConfigFormAct.this.findViewById(R.id.Ip));
            Ip.setText(String.format("%s:", getString(R.string.server_address)));

            Port = ((TextView) ConfigFormAct.this.findViewById(R.id.Port));
            Port.setText(String.format("%s:", getString(R.string.port)));

            ((TextView) ConfigFormAct.this.findViewById(R.id.additional_ip_text))
                    .setText(String.format("%s:", getString(R.string.additional_server_address)));

            ((TextView) ConfigFormAct.this.findViewById(R.id.additional_port_text))
                    .setText(String.format("%s:", getString(R.string.additional_port)));

            tfShortCliName = (EditText) ConfigFormAct.this.findViewById(R.id.tfShortCliName);
            tfIp = (EditText) ConfigFormAct.this.findViewById(R.id.tfIp);
            tfPort = (EditText) ConfigFormAct.this.findViewById(R.id.tfPort);
            additionalServerAddressEdit = (EditText) ConfigFormAct.this.findViewById(R.id.additional_ip_edit);
            additionalServerPortEdit = (EditText) ConfigFormAct.this.findViewById(R.id.additional_port_edit);

            ((TextView) ConfigFormAct.this.findViewById(R.id.WDir))
                    .setText(String.format("%s:", getString(R.string.working_directory)));

            TextView tfWDir = (TextView) ConfigFormAct.this.findViewById(R.id.tfWDir);
            Button save_setting_button = ((Button) ConfigFormAct.this.findViewById(R.id.save_setting_button));
            // The save button and the save menu item both open the same confirmation dialog.
            save_setting_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSaveSettingAlertDialog();
                }
            });
            // A negative slot leaves every field empty and leaves the current slot unchanged.
            // Otherwise setNumCurrentSK(num) below lets doSave write to this same slot, because
            // doSave reads the slot back from cfg.
            if (num > -1) {
                tfShortCliName.setText(cfg.getMyName(num, false));
                tfIp.setText(cfg.getIpHTTP(num));
                tfPort.setText(cfg.getPortHTTP(num));
                additionalServerAddressEdit.setText(cfg.getAdditionalIpAddressById(num));
                additionalServerPortEdit.setText(cfg.getAdditionalPortById(num));
                cfg.setNumCurrentSK(num);
                tfWDir.setText(WDir);
            }


        } catch (Exception e) {
            // Any exception is logged and reported through showAlert with code 999.
            wLog.Write("Exception ConfigFormAct ConfigForm() e" + e.toString());
            showAlert(999, "", false, 2, false, ConfigFormAct.this);
        } catch (Error e) {
            // An Error is reported with code 100 and is not logged.
            showAlert(100, "", false, 2, false, ConfigFormAct.this);
        }
    }

    private void doSave() {
        // The result dialog's OK button has an empty handler, so it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(ConfigFormAct.this);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        // The slot written to is the current one from cfg, which ConfigForm set when the screen
        // opened.
        int num = cfg.getNumCurrentSK();
        String ShortCliName = tfShortCliName.getText().toString().trim();
        String Ip = tfIp.getText().toString().trim();
        String Port = tfPort.getText().toString().trim();

        String AdditionalIp = additionalServerAddressEdit.getText().toString().trim();
        String AdditionalPort = additionalServerPortEdit.getText().toString().trim();

        // All five trimmed fields must be non-empty, the additional address and port included. If
        // any is blank, nothing is written to cfg and only the warning is shown.
        if (!Ip.isEmpty() && !Port.isEmpty() && !ShortCliName.isEmpty() && !AdditionalIp.isEmpty() && !AdditionalPort.isEmpty()) {
            cfg.setMyName(ShortCliName, num);
            cfg.setPortHTTP(Port, num);
            cfg.setIpHTTP(Ip, num);
            cfg.setAdditionalIpAddressById(AdditionalIp, num);
            cfg.setAdditionalPortById(AdditionalPort, num);

            // The new values are already in cfg before saveConfig runs. If the save fails they
            // stay changed in memory, and only the message differs.
            if (cfg.saveConfig()) {
                builder.setMessage(R.string.operation_completed_successfully);
            } else {
                builder.setMessage(R.string.the_operation_is_not_completed_successfully);
            }

            builder.show();

        } else {
            builder.setMessage(String.format("%s!", getString(R.string.not_all_fields_are_filled_in)));
            builder.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The main menu item is hidden while UI is null.
        if (UI == null) {
            menu.findItem(R.id.main_menu).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        cfg.getNumCurrentSK();

        item.getItemId();
        switch (item.getItemId()) {
            case android.R.id.home:
                back();
                return true;
            case R.id.main_menu: {
                Intent intent = new Intent(this, ConnectAct.class);
                // These flags clear the task so ConnectAct starts on a fresh task, and this screen
                // is finished as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return true;
            }
            case R.id.show_help: {
                Intent intent = new Intent(this, NewHelpActivity.class);
                // Help opens NewHelpActivity with the topic key KEY_SETTINGS and the key settings
                // title as the screen it came from.
                intent.putExtra("key help", "KEY_SETTINGS");
                intent.putExtra("transition from", getString(R.string.key_settings));
                startActivity(intent);
                return true;
            }
            case R.id.save:
                showSaveSettingAlertDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showSaveSettingAlertDialog() {
        // The keyboard is hidden first, with the name field as the view passed to the call.
        AndroidUtilities.hideKeyboard(tfShortCliName);
        AlertDialog.Builder builder = new AlertDialog.Builder(ConfigFormAct.this);
        builder.setMessage(R.string.update_settings);
        // The yes label is on the negative button and no is on the positive one. So doSave runs
        // from the negative button, while the no button has no listener and only dismisses the
        // dialog.
        builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                doSave();
            }
        });
        builder.setPositiveButton(R.string.no, null);
        builder.show();
    }
}
