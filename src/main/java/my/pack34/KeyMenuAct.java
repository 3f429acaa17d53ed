/*
 * Lists two key actions, change password and change key, with icons taken from Resources.mImg, and
 * opens ChangePassAct for either one. The list position picks the action, so the adapter's add
 * order in onCreate decides which row is which. The change-key row differs only in setting
 * Resources.perehod to "changeSK" before the launch, and this activity finishes after either
 * launch.
 */
package my.pack34;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.Locale;

import listAdapter.IconifiedText;
import listAdapter.IconifiedTextListAdapter;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;

public class KeyMenuAct extends ListActivity {

    /**
     * Created with this activity at construction and filled in onCreate before setListAdapter.
     */
    IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this);

    @Override
    protected void attachBaseContext(Context base) {
        LocaleManager localeManager = LocaleManager.getInstance();
        Locale currLocale = localeManager.getCurrentLocale(base);
        Context wrappedContext = localeManager.setLocale(base, currLocale);
        super.attachBaseContext(wrappedContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.keys);

        ActionBar ab = getActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        ListView lst = getListView();
        // A cache color hint of 0 keeps the list background transparent while scrolling.
        lst.setCacheColorHint(0);

        itla.addItem(new IconifiedText(getString(R.string.change_password), getResources().getDrawable(Resources.mImg[11])));
        itla.addItem(new IconifiedText(getString(R.string.change_key), getResources().getDrawable(Resources.mImg[12])));
        Resources.command = 57;
        setListAdapter(itla);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.back_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.help:
                Intent intent = new Intent(this, NewHelpActivity.class);
                intent.putExtra("key help", "KEYS_MENU");
                intent.putExtra("transition from", getString(R.string.keys));
                startActivity(intent);
                return true;
            case android.R.id.home:
                // The home arrow behaves like the hardware back key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent;
        // Positions follow the add order in onCreate: 0 is change password and 1 is change key;
        // any other position does nothing.
        switch (position) {
            case 0: // Сменить пароль
                intent = new Intent();
                intent.setClass(this, ChangePassAct.class);
                startActivity(intent);
                this.finish();
                break;
            case 1:
                Resources.perehod = "changeSK";
                intent = new Intent();
                intent.setClass(this, ChangePassAct.class);
                startActivity(intent);
                this.finish();
                break;
            default:
                break;
        }
    }
}
