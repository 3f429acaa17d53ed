/*
 * Shows a settings list with two entries, one for key settings and one for switching language, and
 * routes each tap to another activity before closing itself. A tap records the item id in
 * Resources.position. It then looks up the stored key matching Resources.tfKey and makes it
 * current. The key-settings entry opens the configuration form for that key's index.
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

import listAdapter.IconifiedText;
import listAdapter.IconifiedTextListAdapter;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;

public class SettingsAct extends ListActivity {
	
    /**
     * Item order matters: onListItemClick treats id 0 as key settings and id 1 as language.
     */
    IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this);
	
    @Override
    protected void attachBaseContext(Context context) {
        LocaleManager mgr = LocaleManager.getInstance();
        // Wraps the base context so this screen uses the locale LocaleManager reports as current.
        super.attachBaseContext(mgr.setLocale(context, mgr.getCurrentLocale(context)));
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }        
        getListView().setCacheColorHint(0);
        itla.addItem(new IconifiedText(getString(R.string.key_settings), getResources().getDrawable(Resources.mImg[21])));
        itla.addItem(new IconifiedText(getString(R.string.switch_language), getResources().getDrawable(Resources.mImg[10])));
        setListAdapter(itla);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Resources.position=(int)itla.getItemId(position);
        // The language branch does not return, so the key lookup below still runs and can change
        // the current key.
        if(itla.getItemId(position) == 1){
        	Intent intent1 = new Intent();
	        intent1.setClass(this, my.pack34.LangConfigFormAct.class);
            startActivity(intent1);
	        finish();
        }
        for(int i=0;i<Resources.cfg.getNumberSK();i++){
            // Only an exact, case-sensitive match with Resources.tfKey selects a key; if none
            // matches, no key is made current and id 0 opens nothing.
            if(!Resources.tfKey.equals(Resources.cfg.getSK(i))){
				continue;
			}
			Resources.cfg.setNumCurrentSK(i);
        	if(itla.getItemId(position) == 0){
		        // For id 0, Resources.command is set to 3 before the form opens, and the form is
		        // given the matching key's index under "num", e.g. 2 for the third stored key.
		        Resources.command=3;
		        Intent intent1 = new Intent();
		        Bundle bundle = new Bundle();
		        bundle.putInt("num", i);
		        intent1.setClass(this,  my.pack34.ConfigFormAct.class);
		        intent1.putExtras(bundle);
                startActivityForResult(intent1, 1);
		        finish();
	        }
            // Stops at the first matching key, so duplicate entries after it are never selected.
            break;
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.back_help, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.help:
				Intent intent = new Intent(this, NewHelpActivity.class);
				// The help screen is told which section to show and which title to go back to.
				intent.putExtra("key help", "SETTINGS_MENU");
				intent.putExtra("transition from", getString(R.string.settings));
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
