/*
 * Shows the about screen by filling fixed text views with product, version, certification and
 * credit lines taken from string resources and literals. Leaving through the Back key or the Up
 * arrow goes through back(), which opens ConnectAct and finishes this activity. The class extends
 * Resources and uses command, showAlert and wLog without qualifying them. A failure while filling
 * the views is caught and reported through showAlert, so onCreate does not crash.
 */
package my.pack34;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;

public class ProgInfoAct extends Resources {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After back() has started ConnectAct and finished, the key is still passed to the base
		// class, so the default Back handling runs on an activity that is already finishing.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void back(){
		Intent intent = new Intent();
		// Opens ConnectAct explicitly instead of popping the stack, so the user lands there
		// whichever screen opened this one.
		intent.setClass(getBaseContext(), ConnectAct.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		LocaleManager localeManager = LocaleManager.getInstance();
		super.attachBaseContext(localeManager.setLocale(newBase, localeManager.getCurrentLocale(newBase)));
	}
	
	@Override
	public void onCreate(Bundle saveInstanceState){
		super.onCreate(saveInstanceState);
		setContentView(R.layout.prog_info);
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
		
		progInfo();
	}
	
	private void progInfo() {
		try{
			// Stores this screen's code, 26, in command.
			command = 26;
    		
    		setTitle(R.string.about);
    		
    		((TextView) findViewById(R.id.company)).setText(String.format("\"%s\" %s", getString(R.string.nokk_soft), getString(R.string.copyright)));
			// The substring starts at the first space, which it keeps, so the first word is
			// dropped: for "A B C" the view shows " B C". If there is no space, indexOf returns
			// -1, substring throws, and the catch below handles it.
			String tmp = getString(R.string.nokk_mobile_client_bank);
			((TextView) findViewById(R.id.mob)).setText(tmp.substring(tmp.indexOf(" "), tmp.length()));
			((TextView) findViewById(R.id.client)).setText(getString(R.string.customer_seat));
			((TextView) findViewById(R.id.ver)).setText(getString(R.string.version) + ": " + UT.vers);
			((TextView) findViewById(R.id.sec)).setText(String.format("%s:",(getString(R.string.information_security_system))));
			((TextView) findViewById(R.id.ser)).setText(getString(R.string.expert_review));
			((TextView) findViewById(R.id.ua)).setText("UA 05/02/02-1687");
			((TextView) findViewById(R.id.dct)).setText(getString(R.string.dstszi_sbu));
			((TextView) findViewById(R.id.ot)).setText(getString(R.string.from1)+" 17.04.2015");
			
			((TextView) findViewById(R.id.dev)).setText(getString(R.string.developers));
			((TextView) findViewById(R.id.RV)).setText("Петренко Олег,");
			((TextView) findViewById(R.id.SV)).setText("Коваль Ігор.");
			((TextView) findViewById(R.id.pb)).setText(getString(R.string.personal_gratitude));
			((TextView) findViewById(R.id.YAV)).setText("Бондар О. П.");
		}catch (Exception e) {
			// Exceptions are logged and then reported with code 999.
			wLog.Write("PrigInfoAct progInfo()  Exception e= " + e.toString());
			showAlert(999, "", false, 2, false, getBaseContext());
		} catch (Error e)  {
			// Errors such as OutOfMemoryError are not logged and are reported with code 100.
			showAlert(100, "", false, 2, false, getBaseContext());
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
                back();
                return true;
            case R.id.help:
                Intent mHelpIntent = new Intent(this, NewHelpActivity.class);
                mHelpIntent.putExtra("key help" ,"ABOUT");
                mHelpIntent.putExtra("transition from", getString(R.string.about));
                startActivity(mHelpIntent);
                return true;
            default:
                // Returning false leaves unhandled items to default processing.
                return false;
        }
	}

}
