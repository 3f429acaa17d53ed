/*
 * Shows exchange rates for one date, both taken from the launching intent: the date as a
 * serialized Date and the rates as a list of strings. Each rate is drawn as its own styled text
 * box, added in list order to the linear layout. The options menu goes back, resets the task to
 * the main screen, or opens help for this view.
 */
package ua.jalnedex.nokk.cb.presentation.view.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import my.pack34.ConnectAct;

import ua.jalnedex.nokk.cb.R;
import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.presentation.util.AndroidUtilities;

public class ExchangeRateDetailActivity extends Activity {
	public static final String EXTRA_DATE = "date";
	public static final String EXTRA_EXCHANGES_RATE = "exchanges rate";

	@Override
	protected void attachBaseContext(Context base) {
		// Applies the stored locale before resources are read, so titles and labels use the chosen
		// language.
		LocaleManager localeManager = LocaleManager.getInstance();
		Locale currentLanguage = localeManager.getCurrentLocale(base);
		super.attachBaseContext(localeManager.setLocale(base, currentLanguage));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchanges_rate_detail);
		setTitle(R.string.exchange_rates_nbu);

		ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		Date date = (Date) getIntent().getSerializableExtra(EXTRA_DATE);

		TextView tv = findViewById(R.id.date_title_text_view);
		// The %2$t specifiers all read the date argument, giving the label followed by
		// day/month/four-digit year.
		tv.setText(String.format(Locale.getDefault(), "%s: %2$td/%2$tm/%2$tY", getString(R.string.exchange_rate_for), date));

		List<String> exchangesRate = getIntent().getStringArrayListExtra(EXTRA_EXCHANGES_RATE);

		LinearLayout ll = findViewById(R.id.linear);

		// Adds one TextView per rate string, in list order; an empty list leaves the layout empty.
		for (int i = 0; i < exchangesRate.size(); i++) {
			TextView textView = new TextView(this);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Margins and padding are given in dp and converted to pixels by AndroidUtilities.dp.
			lp.setMargins(AndroidUtilities.dp(5.5F), AndroidUtilities.dp(7.0F), AndroidUtilities.dp(5.5F), AndroidUtilities.dp(3.0F));

			textView.setPadding(AndroidUtilities.dp(4.0F), AndroidUtilities.dp(4.0F), AndroidUtilities.dp(4.0F), AndroidUtilities.dp(4.0F));
			textView.setLayoutParams(lp);
			textView.setBackgroundResource(R.drawable.drawable);
			textView.setTextColor(Color.parseColor("#282828"));
			textView.setTextSize(17F);
			textView.setText(exchangesRate.get(i));

			ll.addView(textView);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_currency_exchange_details, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.go_to_main_menu:
				Intent intent = new Intent();
				intent.setClass(this, ConnectAct.class);
				// Clearing the task leaves the main screen as the only activity, and finish closes
				// this one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
				break;
			case R.id.help:
				intent = new Intent(this, NewHelpActivity.class);
				intent.putExtra("key help", "VIEW_EXCHANGE_RATES");
				intent.putExtra("transition from", getString(R.string.exchange_rates_nbu));
				startActivity(intent);
				break;
		}

		// Returns true for every item, including ids not handled above, so no item is passed on to
		// the superclass.
		return true;
	}
}
