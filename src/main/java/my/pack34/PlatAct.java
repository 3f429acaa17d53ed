/*
 * Shows the payments menu as a five-row icon list and opens a separate screen for each tapped row.
 * onCreate fills the adapter in a fixed order, and onListItemClick maps row positions 0 to 4 to
 * target activities, so the two must stay in step. The locale is applied in attachBaseContext
 * before any string is loaded. The static fields Resources.command and Resources.perehod are set
 * here.
 */
package my.pack34;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import listAdapter.IconifiedText;
import listAdapter.IconifiedTextListAdapter;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;
import ua.jalnedex.nokk.cb.presentation.view.activity.TemplatesListActivity;

public class PlatAct extends ListActivity {

    /**
     * Holds the menu rows; the order in which onCreate adds them fixes the positions tested in
     * onListItemClick.
     */
    private IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this);

    @Override
    protected void attachBaseContext(Context newBase) {
        LocaleManager localeManager = LocaleManager.getInstance();
        // Wraps the incoming context in the stored locale before the base class keeps it, so every
        // getString call in onCreate returns text in that locale.
        super.attachBaseContext(localeManager.setLocale(newBase, localeManager.getCurrentLocale(newBase)));
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        // A cache colour hint of 0 is transparent, so rows draw over the window background while
        // scrolling instead of over a solid colour.
        getListView().setCacheColorHint(0);
        setTitle(R.string.payments);

        ActionBar actionBar = getActionBar();
        // getActionBar can return null when the theme has no action bar; when one exists, the Up
        // arrow is enabled and arrives as android.R.id.home in onOptionsItemSelected.
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        // Row order is new payment 0, made 1, unrouted 2, deleted 3, templates 4, matching the
        // cases in onListItemClick; the icons are Resources.mImg entries 15 to 18 and 22.
        itla.addItem(new IconifiedText(getString(R.string.new_payment), getResources().getDrawable(Resources.mImg[15])));
        itla.addItem(new IconifiedText(getString(R.string.made), getResources().getDrawable(Resources.mImg[16])));
        itla.addItem(new IconifiedText(getString(R.string.unrouted), getResources().getDrawable(Resources.mImg[17])));
        itla.addItem(new IconifiedText(getString(R.string.deleted), getResources().getDrawable(Resources.mImg[18])));
        itla.addItem(new IconifiedText(getString(R.string.templates), getResources().getDrawable(Resources.mImg[22])));
        // Stores this screen's code, 50, in the static Resources.command field.
        Resources.command = 50;
        setListAdapter(itla);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_payments_list, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back and returns to whatever lies below this activity in the
                // task.
                onBackPressed();
                return true;
            case R.id.import_payments:
                // Import only shows a message dialog; the null listener means OK simply closes it.
                new AlertDialog.Builder(this).setMessage(R.string.function_in_development).setPositiveButton(R.string.ok, null).show();
                return true;
            case R.id.show_help:
                Intent mHelpIntent = new Intent(this, NewHelpActivity.class);
                // The help screen receives a topic key and the title of the calling screen through
                // these extras.
                mHelpIntent.putExtra("key help", "PAYMENTS_MENU");
                mHelpIntent.putExtra("transition from", getString(R.string.payments));
                startActivity(mHelpIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent;
        // Positions outside 0 to 4 match no case, so the click does nothing.
        switch (position) {
            case 0: {
                Resources.perehod = "PlatAct";
                intent = new Intent();
                intent.setClass(this, NewPlatAct.class);
                startActivity(intent);
                // Rows 0 to 3 finish this activity after launching, so Back from those screens
                // does not return to this menu.
                finish();
                break;
            }
            case 1: {
                intent = new Intent();
                intent.setClass(this, SendPlatAct.class);
                startActivity(intent);
                finish();
                break;
            }
            case 2: {
                intent = new Intent();
                intent.setClass(this, GetNotPlatAct.class);
                startActivity(intent);
                finish();
                break;
            }
            case 3: {
                intent = new Intent();
                intent.setClass(this, DelPlatAct.class);
                startActivity(intent);
                finish();
                break;
            }
            // Templates open without finish, so this menu stays on the stack and Back from the
            // templates list returns here.
            case 4: {
                Resources.perehod = "PlatAct";
                intent = new Intent();
                intent.setClass(this, TemplatesListActivity.class);
                startActivity(intent);
                break;
            }
        }
    }
}
