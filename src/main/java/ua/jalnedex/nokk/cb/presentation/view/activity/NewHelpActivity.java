/*
 * Shows the help text for one screen. It reads a help key and an optional caller title from the
 * launching Intent, and fetches the text with Utils.getHelpFromFileByKey using the help file name,
 * that key and the current locale's three-letter language code. The text then goes into a
 * TextView. The title joins the caller title and the help string with a backslash, and the action
 * bar home arrow acts as back.
 */
package ua.jalnedex.nokk.cb.presentation.view.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Locale;

import ua.jalnedex.nokk.cb.R;
import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.data.util.Utils;

public class NewHelpActivity extends Activity {
    /**
     * The constants from here through EXTRA_LIST_KEYS name help sections. As ExchangesRateActivity
     * shows, a caller sends one as the value of EXTRA_HELP_KEY, and it reaches the file lookup
     * unchanged.
     */
    public static final String EXTRA_EXCHANGE_RATES_DATE_SELECTION = "EXCHANGE_RATES_DATE_SELECTION";
    public static final String EXTRA_NEW_PAYMENT_BASED_ON = "NEW_PAYMENT_BASED_ON";
    public static final String EXTRA_STATEMENTS_DATE_SELECTION = "STATEMENTS_DATE_SELECTION";
    public static final String EXTRA_PAYMENTS_MADE_DATE_SELECTION = "PAYMENTS_MADE_DATE_SELECTION";
    public static final String EXTRA_DELETED_PAYMENTS_DATE_SELECTION = "DELETED_PAYMENTS_DATE_SELECTION";
    public static final String EXTRA_KEY_SETTINGS = "KEY_SETTINGS";
    public static final String EXTRA_ADD_NEW_COMPANY_LIST = "ADD_NEW_COMPANY_LIST";
    public static final String EXTRA_NEW_LETTER = "NEW_LETTER";
    public static final String EXTRA_MAIN_MENU = "MAIN_MENU";
    public static final String EXTRA_SETTINGS_MENU = "SETTINGS_MENU";
    public static final String EXTRA_CHANGE_PASSWORD = "CHANGE_PASSWORD";
    public static final String EXTRA_PAYMENTS_MADE = "PAYMENTS_MADE";
    public static final String EXTRA_VIEW_LETTER = "VIEW_LETTER";
    public static final String EXTRA_NEW_PAYMENT = "NEW_PAYMENT";
    public static final String EXTRA_KEYS_MENU = "KEYS_MENU";
    public static final String EXTRA_VIEW_DELETED_PAYMENT = "VIEW_DELETED_PAYMENT";
    public static final String EXTRA_VIEW_EXCHANGE_RATES = "VIEW_EXCHANGE_RATES";
    public static final String EXTRA_VIEW_MADE_PAYMENT = "VIEW_MADE_PAYMENT";
    public static final String EXTRA_CLIENT_INFO = "CLIENT_INFO";
    public static final String EXTRA_AUTHORIZATION = "AUTHORIZATION";
    public static final String EXTRA_ACCOUNTS = "ACCOUNTS";
    public static final String EXTRA_EDITING_UNPAID_PAYMENTS = "EDITING_UNPAID_PAYMENTS";
    public static final String EXTRA_DELETED_PAYMENTS = "DELETED_PAYMENTS";
    public static final String EXTRA_TEMPLATES = "TEMPLATES";
    public static final String EXTRA_VIEW_UNPAID_PAYMENT = "VIEW_UNPAID_PAYMENT";
    public static final String EXTRA_PAYMENTS_MENU = "PAYMENTS_MENU";
    public static final String EXTRA_ACCOUNT_DETAIL = "ACCOUNT_DETAIL";
    public static final String EXTRA_ABOUT = "ABOUT";
    public static final String EXTRA_INCOMING_LETTERS = "INCOMING_LETTERS";
    public static final String EXTRA_MAIL_MENU = "MAIL_MENU";
    public static final String EXTRA_KEY_CHANGE = "KEY_CHANGE";
    public static final String EXTRA_LANGUAGE_SELECTION = "LANGUAGE_SELECTION";
    public static final String EXTRA_OUTGOING_LETTERS = "OUTGOING_LETTERS";
    public static final String EXTRA_STATEMENTS = "STATEMENTS";
    public static final String EXTRA_VIEW_STATEMENT = "VIEW_STATEMENT";
    public static final String EXTRA_BALANCE = "BALANCE";
    public static final String EXTRA_LIST_KEYS = "LIST_KEYS";
    /**
     * These two are Intent extra names: EXTRA_HELP_KEY carries a section constant, and
     * EXTRA_TRANSITION_FROM carries the calling screen's title.
     */
    public static final String EXTRA_HELP_KEY = "key help";
    public static final String EXTRA_TRANSITION_FROM = "transition from";
    /**
     * Name of the file the login saves in the key's folder, handed to getHelpFromFileByKey.
     */
    public static final String NAME_HELP_FILE = "help.zip";

    /**
     * Applies the locale LocaleManager reports as current before anything is inflated, so
     * R.string.help and the layout resolve in that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        LocaleManager localeManager = LocaleManager.getInstance();
        super.attachBaseContext(localeManager.setLocale(newBase,
                localeManager.getCurrentLocale(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        String titleActionBar = getString(R.string.help);
        // This is null when the caller leaves out the extra, and then the title is the help string
        // alone.
        String transitionFrom = getIntent().getStringExtra(EXTRA_TRANSITION_FROM);
        if (transitionFrom != null) {
            // The Java literal is a single backslash, so a caller title of Rates with a help
            // string of Help gives Rates\Help.
            titleActionBar = transitionFrom + "\\" + titleActionBar;
        }
        setTitle(titleActionBar);

        String helpKey = getIntent().getStringExtra(EXTRA_HELP_KEY);
        Locale currentLocale = LocaleManager.getInstance().getCurrentLocale(this);
        // ISO 639-2 three-letter code, such as eng for English or ukr for Ukrainian, passed to the
        // lookup together with the key.
        String language = currentLocale.getISO3Language();
        String help = Utils.getHelpFromFileByKey(this, NAME_HELP_FILE, helpKey, language);
        TextView textView = findViewById(R.id.help);
        textView.setText(help);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow is handled, and it acts as back; every other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
