/*
 * Lets the user pick a start and an end date for listing deleted payments. A two-date picker
 * fragment is placed in the layout. The button checks that start is not after end and that the
 * range spans at most one year, then passes both dates to GetDelPlatAct and finishes. The back key
 * and up arrow return to PlatAct; the menu also offers help and a jump to ConnectAct that clears
 * the task.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;
import java.util.Date;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;
import ua.jalnedex.nokk.cb.presentation.view.custom.TwoDatePickerRetainingDateFragment;

public class DelPlatAct extends Resources {
    Intent intent;

    /**
     * The back key opens PlatAct through back() before the default key handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void back() {
        intent = new Intent();
        intent.setClass(this, PlatAct.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        LocaleManager localeManager = LocaleManager.getInstance();
        super.attachBaseContext(localeManager.setLocale(newBase, localeManager.getCurrentLocale(newBase)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.del_plat);
        setTitle(R.string.deleted);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Final so the click handler below reads the chosen dates from this same fragment
        // instance.
        final TwoDatePickerRetainingDateFragment twoDatePickerFragment = new TwoDatePickerRetainingDateFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.two_date_picker_container, twoDatePickerFragment);
        // commit schedules the replacement, so the fragment is attached a little later rather than
        // at once.
        ft.commit();

        Button getDeletedPaymentsButton = findViewById(R.id.get_deleted_payments_button);
        getDeletedPaymentsButton.setText(R.string.get);

        getDeletedPaymentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Date startDate = twoDatePickerFragment.getDatePickerStart().getTime();
                Date endDate = twoDatePickerFragment.getDatePickerEnd().getTime();

                // A start later than the end is refused; equal dates pass.
                if (startDate.after(endDate)) {
                    new AlertDialog.Builder(DelPlatAct.this)
                            .setMessage(R.string.check_that_the_date_field_is_correct)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    return;
                }

                // The lower limit is the end date moved back one year. A start before it is
                // refused, and a start exactly on it is accepted, so up to one full year is
                // allowed.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endDate);
                calendar.add(Calendar.YEAR, -1);
                if (startDate.before(calendar.getTime())) {
                    new AlertDialog.Builder(DelPlatAct.this)
                            .setMessage(R.string.selected_more_than_12_months)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    return;
                }

                // Records this screen as the step the next screen was reached from.
                Resources.perehod = "DelPlatAct";

                intent = new Intent();
                // Date is Serializable, so both dates travel as serializable extras.
                intent.putExtra("startDate", startDate);
                intent.putExtra("endDate", endDate);
                intent.setClass(DelPlatAct.this, GetDelPlatAct.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.back_help_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                back();
                return true;
            case R.id.help: {
                Intent intent = new Intent(this, NewHelpActivity.class);
                // Help opens NewHelpActivity with the topic key DELETED_PAYMENTS_DATE_SELECTION
                // and the deleted title as the screen it came from.
                intent.putExtra("key help", "DELETED_PAYMENTS_DATE_SELECTION");
                intent.putExtra("transition from", getString(R.string.deleted));
                startActivity(intent);
                return true;
            }
            case R.id.main_menu: {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), ConnectAct.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return true;
            }
            default:
                // Other items return false without calling the superclass.
                return false;
        }
    }
}
