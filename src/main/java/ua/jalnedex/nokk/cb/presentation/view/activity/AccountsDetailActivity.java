/*
 * Shows the details of one account, passed in as a string array extra, in a context wrapped with
 * the locale chosen through LocaleManager. The menu goes up, restarts the main screen in a fresh
 * task, or opens the help page for this screen.
 */
package ua.jalnedex.nokk.cb.presentation.view.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import my.pack34.ConnectAct;

import ua.jalnedex.nokk.cb.R;
import ua.jalnedex.nokk.cb.data.service.LocaleManager;

public class AccountsDetailActivity extends Activity {
	/**
	 * The extra is a String array read at indexes 1 to 7 (client, balance, balance date, key
	 * owner, customer account, key, bank), so it needs at least eight elements; index 0 is not
	 * read here.
	 */
	public static final String EXTRA_ACCOUNTS = "account";

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context before super makes every resource lookup here, the title and
		// labels included, use the stored locale.
		LocaleManager localeManager = LocaleManager.getInstance();
		super.attachBaseContext(localeManager.setLocale(newBase,
				localeManager.getCurrentLocale(newBase)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accounts_detail);
		setTitle(R.string.account_details);

		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		final Intent startingIntent = getIntent();
		// Without this extra the array is null, and the reads below fail.
		final String[] accounts = startingIntent.getStringArrayExtra(EXTRA_ACCOUNTS);

		((TextView) findViewById(R.id.client_title_text_view)).setText(
				String.format("%s:", getString(R.string.client)));
		((TextView) findViewById(R.id.client_text_view)).setText(accounts[1]);
		((TextView) findViewById(R.id.balance_title_text_view)).setText(
				String.format("%s:", getString(R.string.remainder)));
		((TextView) findViewById(R.id.balance_text_view)).setText(accounts[2]);
		((TextView) findViewById(R.id.balance_date_title_text_view)).setText(
				String.format("%s:", getString(R.string.balance_date)));
		((TextView) findViewById(R.id.balance_date_text_view)).setText(accounts[3]);
		((TextView) findViewById(R.id.key_owner_title_text_view)).setText(
				String.format("%s:", getString(R.string.key_owner)));
		((TextView) findViewById(R.id.key_owner_text_view)).setText(accounts[4]);
		((TextView) findViewById(R.id.customer_account_title_text_view)).setText(
				String.format("%s:", getString(R.string.customer_account)));
		((TextView) findViewById(R.id.customer_account_text_view)).setText(accounts[5]);
		((TextView) findViewById(R.id.key_title_text_view)).setText(
				String.format("%s:", getString(R.string.key)));
		((TextView) findViewById(R.id.key_text_view)).setText(accounts[6]);
		((TextView) findViewById(R.id.bank_title_text_view)).setText(
				String.format("%s:", getString(R.string.bank)));
		((TextView) findViewById(R.id.bank_text_view)).setText(accounts[7]);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_accounts_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			// NEW_TASK with CLEAR_TASK clears the whole task and starts ConnectAct as its only
			// activity; finish also ends this screen.
			case R.id.main_menu:
				final Intent intent = new Intent();
				intent.setClass(this, ConnectAct.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
				return true;
			case R.id.show_help:
				// The extra names are plain string literals, so they must match exactly where the
				// help screen reads them. ACCOUNT_DETAIL picks this screen's help entry.
				Intent helpIntent = new Intent(this, NewHelpActivity.class);
				helpIntent.putExtra("key help", "ACCOUNT_DETAIL");
				helpIntent.putExtra("transition from", getString(R.string.account_details));
				startActivity(helpIntent);
				return true;
		}
		// Any item not handled above goes to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
