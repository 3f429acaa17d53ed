/*
 * Lets the user pick a start and end date in a date-picker fragment. When the range passes two
 * checks, it opens the bank statement list with both dates. The button handler reads the dates
 * from the fragment created in onCreate, so that field is set before any click can reach it. The
 * action bar's up item goes back, and the help item opens the help screen keyed to date selection.
 */
package my.pack34;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;
import java.util.Date;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.presentation.view.activity.BankStatementListActivity;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;
import ua.jalnedex.nokk.cb.presentation.view.custom.TwoDatePickerRetainingDateFragment;

public class DischargeAct extends Resources {
    private TwoDatePickerRetainingDateFragment twoDatePickerFragment;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is swapped for one carrying the stored locale before super receives it,
        // so the title, button and dialog texts this activity loads resolve in that language.
        LocaleManager localeManager = LocaleManager.getInstance();
        super.attachBaseContext(localeManager.setLocale(base, localeManager.getCurrentLocale(base)));
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.discharge);
        setTitle(R.string.bank_statements);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A new fragment replaces whatever the container holds each time onCreate runs, so the
        // field refers to the fragment put on screen, also after the activity is recreated.
        twoDatePickerFragment = new TwoDatePickerRetainingDateFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.two_date_picker_container, twoDatePickerFragment);
        transaction.commit();

        Button dischargeButton = (Button) findViewById(R.id.dischargeButton);
        dischargeButton.setText(R.string.get);
        dischargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date startDate = twoDatePickerFragment.getDatePickerStart().getTime();
                Date endDate = twoDatePickerFragment.getDatePickerEnd().getTime();

                // Only a start strictly later than the end is rejected; equal dates pass this
                // check.
                if (startDate.after(endDate)) {
                    new AlertDialog.Builder(DischargeAct.this)
                            .setMessage(R.string.check_that_the_date_field_is_correct)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    return;
                }

                // The earliest allowed start is the end moved back one calendar year. Because
                // before() is strict, a start exactly one year before the end passes, while one a
                // millisecond earlier shows the 12-month message.
                Calendar cal = Calendar.getInstance();
                cal.setTime(endDate);
                cal.add(Calendar.YEAR, -1);
                Date earliestAlowedDate = cal.getTime();

                if (startDate.before(earliestAlowedDate)) {
                    new AlertDialog.Builder(DischargeAct.this)
                            .setMessage(R.string.selected_more_than_12_months)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    return;
                }

                // The receiver gets both dates as epoch milliseconds in a long array, with the
                // start at index 0 and the end at index 1.
                long[] dates = new long[]{startDate.getTime(), endDate.getTime()};
                Intent intent = new Intent(DischargeAct.this, BankStatementListActivity.class);
                intent.putExtra("dates", dates);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu mm) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.back_help, mm);
        return super.onCreateOptionsMenu(mm);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.help) {
            Intent intent = new Intent(this, NewHelpActivity.class);
            intent.putExtra("key help", "STATEMENTS_DATE_SELECTION");
            intent.putExtra("transition from", getString(R.string.bank_statements));
            startActivity(intent);
            return true;
        }

        // Unhandled items return false without being passed to super.
        return false;
    }

}
