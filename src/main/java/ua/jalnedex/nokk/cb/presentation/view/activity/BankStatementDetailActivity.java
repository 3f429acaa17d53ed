/*
 * Shows a bank statement's date and full text from intent extras, in a context localized through
 * LocaleManager. The menu goes up, restarts the main screen in a fresh task, shares the statement
 * text through a chooser, or opens this screen's help.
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

public class BankStatementDetailActivity extends Activity {
	public static final String EXTRA_DATE = "date";
	/**
	 * The extra key contains spaces, so a sender must use this constant or the exact same string.
	 */
	public static final String EXTRA_BANK_STATEMENT_TEXT = "bank statement text";

	/**
	 * Kept in a field so the share menu item can send the same text that the view shows.
	 */
	private String bankStatementText;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context before super makes the title and labels here use the stored
		// locale.
		LocaleManager localeManager = LocaleManager.getInstance();
		super.attachBaseContext(localeManager.setLocale(newBase,
				localeManager.getCurrentLocale(newBase)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_statement_detail);
		setTitle(R.string.bank_statement);

		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		final String date = getIntent().getStringExtra(EXTRA_DATE);

		((TextView) findViewById(R.id.date_title_text_view)).setText(
				String.format("%s:", getString(R.string.date)));
		((TextView) findViewById(R.id.date_text_view)).setText(date);
		// A missing extra leaves this null, so the view is empty and the share action sends no
		// text.
		bankStatementText = getIntent().getStringExtra(EXTRA_BANK_STATEMENT_TEXT);
		((TextView) findViewById(R.id.bank_statement_detail_edit_text)).setText(bankStatementText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_bank_statement_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.main_menu:
				// NEW_TASK with CLEAR_TASK clears the task and makes ConnectAct its only activity.
				final Intent intent = new Intent();
				intent.setClass(this, ConnectAct.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
				return true;
			case R.id.send_bank_statement_to:
				// Sent as plain text with the statement title as subject. The chooser asks the
				// user for the target app on each share.
				final Intent sendTextIntent = new Intent(Intent.ACTION_SEND);
				sendTextIntent.setType("text/plain");
				sendTextIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.bank_statement));
				sendTextIntent.putExtra(Intent.EXTRA_TEXT, bankStatementText);
				startActivity(Intent.createChooser(sendTextIntent, getString(R.string.send_bank_statement_to)));
				return true;
			case R.id.show_help:
				// The help extra names are literals that must match what the help screen reads;
				// VIEW_STATEMENT picks this screen's entry.
				Intent helpIntent = new Intent(this, NewHelpActivity.class);
				helpIntent.putExtra("key help", "VIEW_STATEMENT");
				helpIntent.putExtra("transition from", getString(R.string.bank_statement));
				startActivity(helpIntent);
				return true;
		}
		// Any item not handled above goes to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
