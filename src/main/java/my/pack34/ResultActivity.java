/*
 * Decides where the app goes at start-up for the selected key, and shows the password form for
 * that key. onCreate takes one of two paths. If keys.ini exists, the current key name trims to
 * exactly 12 characters and the showListKeys extra is false, it builds the connect form at once.
 * Otherwise it makes sure keys.ini exists and runs DownloadTask, which loads images, the log, the
 * config and owner info off the UI thread, then opens KeyListAct or shows an error. Most state
 * lives in fields inherited from Resources (cfg, wLog, WDir, perehod, tfPassword, tfKey, command),
 * while errFlag carries the load result from the worker thread to onPostExecute.
 */
package my.pack34;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.presentation.util.AndroidUtilities;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;

public class ResultActivity extends Resources
{
	private EditText ttfPassword;
	/**
	 * Result of load(): 0 means success, 1 a config or keys.ini failure and 3 a log failure.
	 * onPostExecute turns 1, 2 and 3 into separate alerts that close the screen.
	 */
	private int errFlag=0;
	private boolean keysIniCreateFlag=false;
	/**
	 * Intent extra. When it is true, onCreate skips the direct connect form and takes the load
	 * path to the key list, even if a valid key is configured.
	 */
	public static final String EXTRA_SHOW_LIST_KEYS = "showListKeys";
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back goes to KeyListAct through back() rather than only closing this screen;
		// super.onKeyDown still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			back(); 
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Records the transition in perehod and replaces this screen with KeyListAct. finish() drops
	 * it from the back stack.
	 */
	public void back()
	{
		perehod="ResultActivity";		
		Intent intent = new Intent();  			
		intent.setClass(ResultActivity.this, KeyListAct.class); 
		startActivity(intent);		
		finish();
	}
	
	// code for locale
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context in the saved locale before any resource is read, so strings and
		// layouts here come out in that language.
		LocaleManager localeManager = LocaleManager.getInstance();
		final java.util.Locale language = localeManager.getCurrentLocale(newBase);
		super.attachBaseContext(localeManager.setLocale(newBase, language));
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File fKeys=new File(WDir+"keys.ini");
		// Fast path. It needs keys.ini present and a current key name of exactly 12 characters
		// after trimming, so a 12-character name with trailing spaces still qualifies. The
		// password passed is whatever tfPassword already holds.
		if( !getIntent().getBooleanExtra(EXTRA_SHOW_LIST_KEYS, false) && fKeys.exists() && cfg.getSK(cfg.getNumCurrentSK()).trim().length()==12 ){
			System.out.println("ResultActivity perehod="+perehod);
			// Only these three values of perehod are cleared here; any other value is kept as it
			// is.
			if(perehod=="KeyListAct" || perehod=="settings" || perehod=="ConnectAct") perehod="";			
			ConnectForm(tfPassword,cfg.getSK(cfg.getNumCurrentSK()));
		}
		else {
			// Without keys.ini an empty one is created so the load path can still run. A failure
			// here is only logged and leads to the missing-file dialog below.
			if (!fKeys.exists()){
				try {
					if(fKeys.createNewFile()) keysIniCreateFlag=true;
				}catch (Exception e) {
					if(wLog!=null) wLog.Write("ResultActivity onCreate( e "+e.toString());
				}
			}
			else {	
				// An existing file of zero length is handled the same way as a freshly created
				// one.
				if(fKeys.length()==0) keysIniCreateFlag=true;
			}
			if(fKeys.exists())
			{
				// convert is set before the background load starts.
				convert=new Conv();
				new DownloadTask().execute();
			}
			else {
				// Reached only when creating keys.ini failed; the dialog's OK button closes the
				// activity.
				AlertDialog.Builder builder=new AlertDialog.Builder(ResultActivity.this);
				builder.setTitle("Нет файла keys.ini");
					builder.setMessage("Скопируйте его в рабочий каталог.").setIcon(android.R.drawable.ic_dialog_alert);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					});
					builder.show();
			}
		}	
	}
	
	/**
	 * Runs on the DownloadTask worker thread in a fixed order: images, then the log instance, then
	 * config, then owner info. Each failure sets errFlag and returns early, so a later step runs
	 * only if the earlier ones succeeded. A config whose getConfig() returns false leaves cfg null
	 * with errFlag 1.
	 */
	private void load(){
		LoadImages();	
	    
    	try{
			wLog=WriteLogFile.getInstance();
		}	
		catch(Exception ex){
			wLog.Write("ResultActivity load() ex="+ex.toString());
			errFlag=3;
			return;
		}
	    
	    try { cfg = new MyCFG(WDir);}
	    catch(Exception e){
	    	wLog.Write("ResultActivity load() e="+e.toString());
	    	errFlag=1;
	    	return;
	    }
	    
	    if(!cfg.getConfig()){
	    	cfg=null;
	    	errFlag=1;
			return;
		}
	    else{
	    	// Logs the working directory, the start key and the version once the config has been
	    	// read.
	    	wLog.Write("ProgramStartPath="+WDir+"    "+cfg.getSK(cfg.getStartSK())+" Start Reg "+UT.vers);
	    }
	    
	    // Owner info is created last, only after the config succeeded; ConnectForm later looks
	    // names up in it by the current key index.
	    ownerInfo=new KeyOwnerInfo();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.connect_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// settings opens SettingsAct on top without finishing this screen. add_new_key goes to
		// KeyListAct like back(), but sets a different perehod value.
		switch (item.getItemId()) {
		case android.R.id.home:
			back();
			return true;
		case R.id.settings:
			Intent intentSettingsAct = new Intent( this, SettingsAct.class ); 			
			this.startActivity( intentSettingsAct );
			return super.onOptionsItemSelected(item);
		case R.id.show_help:
			Intent intentNewHelpActivity = new Intent(this, NewHelpActivity.class);
			intentNewHelpActivity.putExtra("key help", "AUTHORIZATION");
			intentNewHelpActivity.putExtra("transition from", this.getString(R.string.authorization));
			startActivity(intentNewHelpActivity);
			return true;
		case R.id.add_new_key:
			perehod="ResultActivity1";		
			Intent intent = new Intent();  			
			intent.setClass(ResultActivity.this, KeyListAct.class); 
			startActivity(intent);		
			finish();
			return true;	
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Full path of the current key file: the working directory followed by the trimmed key name.
	 */
	private String getKey(boolean rewrite){
		return  WDir+cfg.getSK(cfg.getNumCurrentSK()).trim();
	}
	
	/**
	 * Every alert from here has an OK button that closes this activity.
	 */
	private void alert(String s){
		AlertDialog.Builder builder=new AlertDialog.Builder(ResultActivity.this);
	    builder.setMessage(s);
	    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}
		});
	    builder.show();
	}
	
	/**
	 * Builds the authorization screen for key name sPartKey, with checks in order. The name must
	 * trim to 12 characters, then the file WDir plus that name must exist. The first failure
	 * leaves command as it was; the second sets it to 9. Either one shows a closing alert. On
	 * success it wires the password field and the connect button, shows the owner and organization
	 * names when they are non-empty, and sets command to 1.
	 */
	private void ConnectForm(String s,String sPartKey){
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setContentView(R.layout.result);
		setTitle(R.string.authorization);
		ttfPassword=null;
	    BufCommand2=-1;
	    File fKey;
	    
		try{
			if(sPartKey.trim().length()!=12) {
				alert(getString(R.string.error_in_the_key_field));
				return;
			}
			
	        fKey=new File(getKey(false));
	        
	        if(!fKey.exists()){
	        	command=9;
	        	alert(getString(R.string.file_not_found)+": "+sPartKey+"!\n"+getString(R.string.copy_it_to_the_directory)+" "+WDir+".");
				return;
			}
	     
	        TextView textViewPassword = (TextView)findViewById(R.id.passTitle);
	        textViewPassword.setText(this.getString(R.string.password)+":");	        
	        ttfPassword=(EditText)findViewById(R.id.textPass);
	        // A key name starting with ipdemo, in any letter case, gets a prefilled six-character
	        // password, the minimum length the connect button accepts.
	        if(sPartKey.trim().toLowerCase().startsWith("ipdemo")){
	        	ttfPassword.setText("pppppp");
	        }
	        
	        Button connectButton= (Button)findViewById(R.id.connectButton);
	        connectButton.setText(R.string.connect);
	        connectButton.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v){
					// The password is trimmed. Empty and shorter-than-6 values show different
					// alerts (207 and 35) and stay on this screen. Otherwise the keyboard is
					// hidden, session data is cleared and ConnectAct replaces this activity.
					tfPassword=ttfPassword.getText().toString().trim();
					
					if(tfPassword.length()==0)
					{	
						showAlert(207,"",false,2,false, ResultActivity.this);
						return;
					}						
					else
					{
						if(tfPassword.length()<6)
						{
							showAlert(35,"",false,2,false, ResultActivity.this);
							return;
						}
					}
					AndroidUtilities.hideKeyboard(v);
					clearUserSessionData();			
					Intent intent = new Intent();  			
					intent.setClass(ResultActivity.this, ConnectAct.class); 
					startActivity(intent);		
					finish();
				}
	        	
	        });     
	        TextView textViewKey = (TextView)findViewById(R.id.keyTitle);
	        textViewKey.setText(this.getString(R.string.key)+":");
	        TextView textVieKey = (TextView)findViewById(R.id.textKey);
	        textVieKey.setText(sPartKey);
	        // The shown key name is stored, trimmed, in the inherited tfKey.
	        tfKey=textVieKey.getText().toString().trim();
	    
	        
	        // The owner and organization lookups use the current key index. Any exception there is
	        // only logged, and the form stays usable without the names.
	        if (!"".equals(sPartKey)) {
				try {
					String accOwner = ownerInfo.getAccOwner(cfg.getNumCurrentSK());
					if (!"".equals(accOwner)) {
						TextView textViewKeyOwner = (TextView) findViewById(R.id.keyOwner);
						textViewKeyOwner.setText(getString(R.string.key_owner) + ":");
						TextView textViewName = (TextView) findViewById(R.id.name);
						textViewName.setText(accOwner);
					}
					String clientName = ownerInfo.getClientName(cfg.getNumCurrentSK());
					if (!"".equals(clientName)) {
						TextView organizationTitle = (TextView) findViewById(R.id.organization);
						organizationTitle.setText(this.getString(R.string.organization) + ":");
						TextView organizationName = (TextView) findViewById(R.id.organizationName);
						organizationName.setText(clientName);
					}
				} catch (Exception exp) {
					System.out.println("exp=" + exp.toString());
					wLog.Write("ResultActivity, ConnectForm() exp=" + exp.toString());
				}
			}
	        // command becomes 1 only after the whole form was built without an exception.
	        command=1; 
			
	    }catch(Exception e1){   		
	    	wLog.Write("ConnectForm() e="+e1.toString());
	    	alert("Неопределенная ошибка! Перезапустите программу!");
	    }
	    catch(Error e2){
	    	wLog.Write("ConnectForm() er="+e2.toString());
	    	System.gc();
	    	alert(getString(R.string.no_free_memory)+"\n"+getString(R.string.free_up_resources_and_try_again));
	    }	 
	}
	
	
	/**
	 * Fills mImg with 25 drawable ids at fixed positions, so the valid indexes are 0 to 24.
	 * Positions 6 and 21 both hold the config icon.
	 */
	private void LoadImages(){
		mImg=new int[25];
	    
	    mImg[0]=R.drawable.doc;
	    mImg[1]=R.drawable.check;    
	    
	    mImg[2]=R.drawable.change;
	    mImg[3]=R.drawable.currency;
	    mImg[4]=R.drawable.mail;
	    mImg[5]=R.drawable.key;
	    mImg[6]=R.drawable.config;
	    mImg[7]=R.drawable.user;
	    mImg[8]=R.drawable.info;
	    mImg[9]=R.drawable.exit;
	    
	    mImg[10]=R.drawable.lang;
	    mImg[11]=R.drawable.password;
	    mImg[12]=R.drawable.change_sk;
	    mImg[13]=R.drawable.new_mail;
	    mImg[14]=R.drawable.my_mail;
	    mImg[15]=R.drawable.new_doc;
	    mImg[16]=R.drawable.send_doc;
	    mImg[17]=R.drawable.wait_doc;
	    mImg[18]=R.drawable.del_doc;
	    mImg[19]=R.drawable.folder;
	    mImg[20]=R.drawable.file;
	    
	    mImg[21]=R.drawable.config;
	    mImg[22]=R.drawable.platx;
	    mImg[23]=R.drawable.overall;
	    mImg[24]=R.drawable.edit;
	}
	
	/**
	 * Runs load() in the background and returns no bitmap. onPostExecute runs on the UI thread and
	 * reads errFlag: 0 goes to KeyListAct with perehod set as in back(), and 1, 2 or 3 shows an
	 * alert that closes the activity.
	 */
	class DownloadTask extends AsyncTask<String, Void, Bitmap>{
		@Override
		protected Bitmap doInBackground(String... params) {
			load();	
			return null;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if(errFlag!=0){
				switch(errFlag){
					case 1:
						alert("Ошибка при работе с файлом keys.ini !");
						break;
					case 2:
						alert("Ошибка загрузки языков!");
						break;
					case 3:
						alert("Неопределенная ошибка №=1");
						break;
				}
			}
			else{
				perehod="ResultActivity";		
				Intent intent = new Intent();  			
				intent.setClass(ResultActivity.this, KeyListAct.class); 
				startActivity(intent);		
				finish();	
			}
			
		}
	}
}
