/*
 * Lets the user pick a date range for payments already made and opens GetSendPlatAct for it.
 * onCreate resets the inherited tfDate1 and tfDate2, places a two-date picker fragment and wires
 * the Get button. The button checks the range and copies the picked dates into tfDate1 and tfDate2
 * before switching screens. Back and home both return to PlatAct.
 */
package my.pack34;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;
import ua.jalnedex.nokk.cb.presentation.view.custom.TwoDatePickerRetainingDateFragment;

public class SendPlatAct extends Resources{
	private Intent intent;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void back() {
		intent = new Intent();
		intent.setClass(getBaseContext(), PlatAct.class);
		startActivity(intent);
		finish();
	}
	
	// code for locale
	@Override
	protected void attachBaseContext(Context newBase) {
		LocaleManager localeManager = LocaleManager.getInstance();
		final java.util.Locale language = localeManager.getCurrentLocale(newBase);
		super.attachBaseContext(localeManager.setLocale(newBase, language));
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_plat);
		setTitle(R.string.made);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Fresh calendars, so the click handler can later set times on them. tfDate1 is replaced
		// again at the end of onCreate.
		tfDate1=new GregorianCalendar();
		tfDate2=new GregorianCalendar();

		// The picker fragment goes into its container by a committed transaction. The click
		// handler reads its start and end pickers only when the button is pressed.
		final TwoDatePickerRetainingDateFragment twoDatePickerFragment = new TwoDatePickerRetainingDateFragment();
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.two_date_picker_container, twoDatePickerFragment);
		fragmentTransaction.commit();

		Button getCarriedOutPaymentsButton = (Button) findViewById(R.id.get_carried_out_payments_button);
		getCarriedOutPaymentsButton.setText(R.string.get);
		getCarriedOutPaymentsButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v){
				Date dateStart = twoDatePickerFragment.getDatePickerStart().getTime();
				Date dateEnd = twoDatePickerFragment.getDatePickerEnd().getTime();
				// The start must not come after the end; equal dates pass.
				if (dateStart.after(dateEnd)) {
					new AlertDialog.Builder(SendPlatAct.this).setMessage(R.string.check_that_the_date_field_is_correct).setPositiveButton(R.string.ok, null).show();
					return;
				}

				// The lower bound is the end date moved back one calendar year. before() is
				// strict, so a start exactly one year before the end is accepted, while one a day
				// earlier is rejected.
				Calendar endCalendar = Calendar.getInstance();
				endCalendar.setTime(dateEnd);
				endCalendar.add(Calendar.YEAR, -1);
				Date dateYearAgo = endCalendar.getTime();
				if (dateStart.before(dateYearAgo)) {
					new AlertDialog.Builder(SendPlatAct.this).setMessage(R.string.selected_more_than_12_months).setPositiveButton(R.string.ok, null).show();
					return;
				}

				// Only a valid range gets here. The picked times are copied into the shared
				// calendars, and perehod records this screen before GetSendPlatAct replaces it.
				tfDate1.setTime(twoDatePickerFragment.getDatePickerStart().getTime());
				tfDate2.setTime(twoDatePickerFragment.getDatePickerEnd().getTime());
				perehod = "SendPlatAct";
				intent = new Intent();  			
				intent.setClass(getBaseContext(), GetSendPlatAct.class);
				startActivity(intent);
				finish();
			}
		});
		// This leaves tfDate1 one day before now while tfDate2 stays at now; the click handler
		// overwrites both.
		GregorianCalendar yesterdayCalendar = new GregorianCalendar();
		yesterdayCalendar.add(Calendar.DAY_OF_MONTH, -1);
		tfDate1 = yesterdayCalendar;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.back_help_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				back();
				return true;
			case R.id.main_menu:
				Intent intentConnectAct = new Intent();
				intentConnectAct.setClass(SendPlatAct.this.getBaseContext(), ConnectAct.class);
				// Clearing the task makes ConnectAct its only activity, and finish() also closes
				// this screen explicitly.
				intentConnectAct.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intentConnectAct);
				finish();
				return true;
			case R.id.help:
				Intent intent = new Intent(this, NewHelpActivity.class);
				intent.putExtra("key help", "PAYMENTS_MADE_DATE_SELECTION");
				intent.putExtra("transition from", this.getString(R.string.made));
				startActivity(intent);
				return true;
			default:
				return false;
		}
	}
	
}
