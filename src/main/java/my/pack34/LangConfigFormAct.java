/*
 * Lets the user pick the app language from three radio buttons whose tags hold language codes.
 * showCurrentLanguage checks the button matching LocaleManager's current language. A tap asks
 * whether to restart: yes clears session data, saves the tapped tag as the locale and restarts
 * ClientBankActivity in a fresh task, and no checks the current language again. Back and the home
 * arrow return to SettingsAct, and the main-menu item, hidden while UI is null, opens ConnectAct
 * in a cleared task.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Locale;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;

public class LangConfigFormAct extends Resources {

    private RadioGroup languageRadioGroup;
    /**
     * Holds the three buttons in layout order; showCurrentLanguage walks it, so it must be filled
     * before that call.
     */
    private RadioButton[] languageRadioButtons;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back() starts SettingsAct and finishes this activity, and the key event is still passed
        // on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void back() {
        Intent intent = new Intent();
        intent.setClass(this, SettingsAct.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    protected void attachBaseContext(Context base) {
        LocaleManager localeManager = LocaleManager.getInstance();
        Locale currLocale = localeManager.getCurrentLocale(base);
        Context wrappedContext = localeManager.setLocale(base, currLocale);
        super.attachBaseContext(wrappedContext);
    }

    private void showCurrentLanguage() {
        LocaleManager localeManager = LocaleManager.getInstance();
        Locale currLocale = localeManager.getCurrentLocale(this);
        String currLocaleLang = currLocale.getLanguage();
        // Compares each button's tag with the current locale's language code, e.g. language "en"
        // checks the button tagged "en"; with no match the group's selection stays as it was.
        for (RadioButton rb : languageRadioButtons) {
            String lang = (String) rb.getTag();
            if (currLocaleLang.equals(lang)) {
                languageRadioGroup.check(rb.getId());
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lang_config_form);
        setTitle(getString(R.string.switch_language));

        ActionBar ab = getActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);


        languageRadioGroup = (RadioGroup) findViewById(R.id.langRadioGr);
        RadioButton rb0 = (RadioButton) findViewById(R.id.langRadio0);
        RadioButton rb1 = (RadioButton) findViewById(R.id.langRadio1);
        RadioButton rb2 = (RadioButton) findViewById(R.id.langRadio2);

        languageRadioButtons = new RadioButton[]{rb0, rb1, rb2};
        showCurrentLanguage();

        // One listener serves all three buttons; the tapped view's tag is read only after yes is
        // chosen.
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog ad = new AlertDialog.Builder(LangConfigFormAct.this)
                        .setMessage(
                                String.format("%s?",
                                        getString(R.string.restart_the_application))
                        )
                        .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Session data is cleared before the new locale is saved and the
                                // task restarted, so the restarted app starts without the old
                                // session.
                                Resources.clearUserSessionData();
                                LocaleManager localeManager = LocaleManager.getInstance();
                                localeManager.saveLocale(LangConfigFormAct.this, (String) v.getTag());
                                Intent intent = new Intent(LangConfigFormAct.this, ClientBankActivity.class);
                                // Clearing the task removes every open screen, so each one is
                                // created again and goes through attachBaseContext with the new
                                // locale.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                        ).setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The tap has already checked the new button, so declining checks
                                // the current language's button again.
                                showCurrentLanguage();
                            }
                        }
                        ).show();
            }
        };
        rb0.setOnClickListener(ocl);
        rb1.setOnClickListener(ocl);
        rb2.setOnClickListener(ocl);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_language_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                back();
                return true;
            case R.id.help:
                Intent intent = new Intent(this, NewHelpActivity.class);
                intent.putExtra("key help", "LANGUAGE_SELECTION");
                intent.putExtra("transition from", getString(R.string.switch_language));
                startActivity(intent);
                return true;
            case R.id.main_menu:
                intent = new Intent();
                intent.setClass(this, ConnectAct.class);
                // The flags drop the whole back stack and start ConnectAct in a new task without
                // animation.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (UI == null) {
            MenuItem itemMainMenu = menu.findItem(R.id.main_menu);
            itemMainMenu.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
