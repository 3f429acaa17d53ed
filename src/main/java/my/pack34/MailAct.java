/*
 * Shows the mail menu as a three-row icon list: create, received and sent. Tapping a row opens the
 * compose screen or the letter list for the chosen direction. The menu offers up-navigation and
 * help. The activity context is wrapped in the stored locale before creation, so every string it
 * loads is localised.
 */
package my.pack34;

import android.app.ActionBar;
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

/** Экран почты **/
public class MailAct extends ListActivity {
    /**
     * Holds the intent for the compose row; it is rebuilt on each such tap.
     */
    private Intent i;
    /**
     * Built when the field is set up, but rows are only added in onCreate.
     */
    private IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this);


    @Override
    protected void attachBaseContext(Context newBase) {
        // Swaps in a context set to the saved locale before super runs, so later getString calls
        // resolve in that language.
        LocaleManager localeManager = LocaleManager.getInstance();
        final Context context = localeManager.setLocale(newBase,localeManager.getCurrentLocale(newBase));
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.mail);
        ActionBar bar = getActionBar();

        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // A zero cache colour hint stops the list from painting a solid colour while it scrolls.
        getListView().setCacheColorHint(0);
        // The order of these three rows fixes positions 0, 1 and 2, which onListItemClick relies
        // on.
        itla.addItem(new IconifiedText(getString(R.string.create_new), getResources().getDrawable(Resources.mImg[24])));
        itla.addItem(new IconifiedText(getString(R.string.received), getResources().getDrawable(Resources.mImg[14])));
        itla.addItem(new IconifiedText(getString(R.string.sent), getResources().getDrawable(Resources.mImg[13])));
        // Stores 54 in the static Resources.command field, which any class that reads that field
        // will see.
        Resources.command = 54;
        setListAdapter(itla);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.back_help,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else if (item.getItemId() == R.id.help) {
            Intent intent = new Intent(this, NewHelpActivity.class);
            // Tells the help screen which topic to show and the title of the screen it was opened
            // from.
            intent.putExtra("key help", "MAIL_MENU");
            intent.putExtra("transition from",getString(R.string.mail));
            startActivity(intent);
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch(position){	//	Вызов соответсвующего окна в зависимости от Вашего выбора.
            case 0 :

                i = new Intent();
                i.setClass(MailAct.this, SendMailAct.class);
                startActivity (i);
                // Only the compose row closes this menu, so Back from compose skips it; the two
                // list rows leave it on the stack.
                finish();
                break;
            case 1 : {
                Intent intent = new Intent(MailAct.this, GetMailListAct.class);
                // Both list rows open the same screen, and the TypeLetters value picks the
                // direction; positions beyond 2 do nothing.
                intent.putExtra("type letters", GetMailListAct.TypeLetters.INCOMING);
                startActivity (intent);
                break;
            }
            case 2 : {
                Intent intent = new Intent(MailAct.this, GetMailListAct.class);
                intent.putExtra("type letters", GetMailListAct.TypeLetters.OUTGOING);
                startActivity (intent);
                break;
            }
        }

    }
}
