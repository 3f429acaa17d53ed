/*
 * Drives the main screen after login. On first creation it runs ConnectTask, whose background
 * connect() tries the primary and backup addresses from the config, reads the key identity and
 * configuration, registers the key, and loads the user's accounts into Resources. Any failure code
 * becomes a localized errMsg. onPostExecute then runs on the UI thread and reads the fields
 * connect() left behind (errMsg, LetterFlag, errFlag, deletionNoticeFlag, rebuildAccounts,
 * applicationVersion) to show alerts and build the ten-item menu. During connection, AutoMail
 * answers file-request letters by attaching log or keys.ini files. Much of the state lives in
 * static fields of Resources shared with other screens, and the steps of connect() must run in
 * order because each reads what the previous one stored.
 */
package my.pack34;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import listAdapter.IconifiedText;
import listAdapter.IconifiedTextListAdapter;

import my.EvreLor.EvreLor;
import my.Request.Request;
import my.Request.SendRecv;
import my.Vega.DocumentV;
import my.Vega.Gst;
import my.Vega.MailAtt;
import my.Vega.MailFile;
import my.Vega.SKInfo;
import my.Vega.SKfile;
import my.Vega.TConv;
import my.Vega.UserInfo;
import my.Vega.Vega;
import my.Vega.Verr;
import my.Vega.VtDt;
import my.Vega.VtTm;
import my.Vega._VDate;

import ua.jalnedex.nokk.cb.data.ApplicationVersion;
import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.data.service.UpdateManager;
import ua.jalnedex.nokk.cb.presentation.androidservice.UpdateServiceAndroid;
import ua.jalnedex.nokk.cb.presentation.view.activity.ExchangesRateActivity;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;
import ua.jalnedex.nokk.cb.presentation.view.custom.TwoDatePickerRetainingDateFragment;

import my.IxveRa.Shablon;

/**
 * Extends ListActivity so the menu is the activity's own list; the adapter itla is attached both
 * after a fresh connection and when the activity is created while a session already exists.
 */
public class ConnectAct extends ListActivity {
	

	/**
	 * LetterFlag selects the notice shown in onPostExecute: 0 none, 2 old letters, 3 new and old
	 * letters, 4 to 7 key-expiry stages from CheckKeyTime, 8 clock difference, and 10 plus the
	 * password check result for values above 10. deletionNoticeFlag becomes 1 when an unread
	 * letter is a payment deletion notice.
	 */
	private int LetterFlag, deletionNoticeFlag;
	/**
	 * Absolute clock difference in minutes, derived as rez[1]-1000 in connect(); it is printed by
	 * the LetterFlag 8 notice.
	 */
	private int timeDiffMin;
	/**
	 * Days left on the key from CheckKeyTime, or -1 in demo mode or when bit 0 of the LoadSecKey
	 * result was clear; printed by the LetterFlag 4 and 5 notices.
	 */
	private int keyDaysLeft;
    /**
     * Subject of the automatic reply letter; AutoMail sets it just before ProcSendMail reads it.
     */
    private String msgSubject = "";	
	/**
	 * One-element flag array filled by IdentifyID from bit 0 of the LoadSecKey result; being
	 * static, it keeps the value of the latest registration.
	 */
	private static boolean[] StarsMas;
	/**
	 * Adapter for the main menu list; createMenu fills it and both onCreate and onPostExecute
	 * attach it.
	 */
	private IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this);
	/**
	 * Set to 1 by AutoMail when there are unread letters but no old ones; onPostExecute shows a
	 * new-mail alert for it, separately from the LetterFlag switch.
	 */
	private int errFlag = 0;
    /**
     * Paths of files to attach to the next reply; AutoMail adds to it for each request letter and
     * clears it after each ProcSendMail call.
     */
    private List mailFilePath = new ArrayList();	
	/**
	 * Static identity bytes from GetID; their length is stored in bIDleng, and GetCFG later sends
	 * both. tdCfg holds the reply GetCFG receives, which IdentifyID passes to Open.
	 */
	private static byte bIDCard[];
	private static int bIDleng;
	private static byte tdCfg[];
	
	/**
	 * Id passed to showDialog and dismissDialog; onCreateDialog does not look at the id and builds
	 * the registration progress dialog for any value.
	 */
	final int PROGRESS_DLG_ID = 10;  //Поиск зарегистрированного
	/**
	 * A non-empty errMsg marks a failed connection: createMenu then adds nothing, and
	 * onPostExecute shows the text in an alert. The OK handler of every showAlert dialog resets
	 * errMsg to empty.
	 */
	private String errMsg = "";
	/**
	 * When errMsg equals this text, onPostExecute drops the error and rebuilds the accounts
	 * instead of showing an alert.
	 */
	private String retryMsg = "";	
	/**
	 * Set by CheckClientAcc when the stored account list no longer matches the server's;
	 * onPostExecute then calls rebuildAccountsAndMenu instead of createMenu.
	 */
	private boolean rebuildAccounts = false;
	private ProgressDialog progress = null;
	
	private ConnectTask connectTask;
	/**
	 * Filled in connect() from the update manager; it stays null if that call throws, and then
	 * onPostExecute offers no update.
	 */
	private ApplicationVersion applicationVersion;

	/**
	 * Back never leaves directly. With a registered user it asks to end the session; otherwise it
	 * returns to the authorization screen. showAlert forwards its dialog key presses here, so Back
	 * inside those alerts follows the same path.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		   switch (keyCode) {
           case KeyEvent.KEYCODE_BACK:
				   if(Resources.UI!=null)endSession();
				   else goToAuthorization();
   		           return true;      
		   }
		   return super.onKeyDown(keyCode, event);	   
	}
	
	/**
	 * Wraps the base context in the locale the locale manager reports as current, so every
	 * getString here, including those called by connect() on the worker thread, returns text in
	 * that language.
	 */
	protected void attachBaseContext(Context base) {
	    LocaleManager lang = LocaleManager.getInstance();
	    super.attachBaseContext(lang.setLocale(base, lang.getCurrentLocale(base)));
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_name);
		
        ActionBar actionBar = getActionBar();
		if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
		// A null Resources.UI means no user is registered yet, so the connection runs in the
		// background. Otherwise a session already exists and the menu is built at once.
		if(Resources.UI==null){
			connectTask = new ConnectTask();
			connectTask.execute();
		}else{
			createMenu();
			setListAdapter(itla);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	  Intent intent2 = null;
	  
	  // The cases follow the order of the addItem calls in createMenu (0 is balances, 9 is exit),
	  // so reordering one list means renumbering the other.
	  switch((int)itla.getItemId(position)){ //Главное меню
		  case 0: intent2 = new Intent(this, GetRealOstAct.class);
			      startActivity(intent2);
			      break;
		  case 1: intent2 = new Intent(this, PlatAct.class);
		          startActivity(intent2);
  	              break;
		  case 2: intent2 = new Intent(this, DischargeAct.class); 
		          startActivity(intent2);
 		          break;
		  case 3: intent2 = new Intent(this, GetAccountsAct.class);
		          startActivity(intent2);
  		          break;
          case 4:
        	  intent2 = new Intent(this, ExchangesRateActivity.class);
        	  startActivity(intent2);
        	  break;
		  case 5: intent2 = new Intent(this, MailAct.class);
		          startActivity(intent2);
		          break;
        case 6: intent2 = new Intent(this, KeyMenuAct.class);
                startActivity(intent2);
                break;
		  case 7: intent2 = new Intent(this, SettingsAct.class);
		          startActivity(intent2);
 		          break;
		  case 8: intent2 = new Intent(this, ClientAct.class);
		          startActivity(intent2);
  		          break;
		  case 9: //Exit application
				    exitApplication();
				   break;
	  }   
	}
	
	public void endSession() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Yes sits on the negative button and No on the positive one, and only the negative
		// listener acts. Confirming clears the session data, opens the key list and finishes this
		// screen.
		builder.setMessage(R.string.do_you_want_to_end_the_session)
		.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
		  Resources.clearUserSessionData();
			Resources.perehod = "ResultActivity";
			Intent filesList = new Intent();
			filesList.setClass(ConnectAct.this, KeyListAct.class);
			startActivity(filesList);
			finish();
		
		  }
		}).setPositiveButton(R.string.no, null);
	  builder.show();
	}
	
	private void exitApplication(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.quit_the_application)
		.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
		  Resources.clearUserSessionData();
          // finish() runs 100 ms after the session data is cleared, through a Handler created on
          // the UI thread.
          new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                 finish();
              }
          }, 100);
          
          
        }
		}).setPositiveButton(R.string.no, null);
	    builder.show();	
	}
	
	
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.help_exit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {            
        int id = item.getItemId();            
                
        switch(id){
        // Opening the about screen finishes this activity, whereas the help item leaves it on the
        // back stack.
        case R.id.about:
            Intent intent2 = new Intent();
            intent2.setClass(this, ProgInfoAct.class);
	        startActivity(intent2);
	        finish();
                    return true; 

        // The action bar Up arrow, enabled in onCreate, asks to end the session just as Back does.
        case android.R.id.home:
       	  endSession();
       	  return true;

        case R.id.show_help:
            // NewHelpActivity receives the help key and the current screen title under the extras
            // "key help" and "transition from".
            String key = "MAIN_MENU";
	        String currentScreen = getString(R.string.main);
	        Intent intent = new Intent(this, NewHelpActivity.class);
            intent.putExtra("key help", key);
            intent.putExtra("transition from", currentScreen);
            startActivity(intent);
                    return true;               
        }        
        return super.onOptionsItemSelected(item); 
    }
	
	/**
	 * true maps to command 0, whose OK returns to authorization. false maps to command 1, which no
	 * case handles, so OK only dismisses the alert and clears errMsg.
	 */
	private void showAlert(String stErr, boolean flKey){
		    if(flKey) showAlert(stErr,0);
		    else {
		         showAlert(stErr,1);
		    }
	}
	
	
	/**
	 * Builds a non-cancelable alert whose OK clears errMsg and then acts on comand: 0 goes to
	 * authorization, 212 opens ChangePassAct, and any other value only closes the dialog.
	 */
	private void showAlert(String errMsg, final int comand){
		AlertDialog.Builder builder = new AlertDialog.Builder(ConnectAct.this);
		// Key-down events inside the alert go to onKeyDown, so Back runs endSession or
		// goToAuthorization; a true result consumes the event.
		builder.setMessage(errMsg).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return event.getAction() == KeyEvent.ACTION_DOWN && onKeyDown(keyCode, event);
			}			
		});
 		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
  		 @Override
		   public void onClick(DialogInterface dialog, int which) {
			   ConnectAct.this.errMsg = "";
				switch(comand){
				case 0:
					goToAuthorization();
					break;
				
				// Reached when connect() stored 212 in Resources.BufCommand2 for an expired key;
				// this screen finishes, so Back from the password change does not lead here.
				case 212:
					Resources.perehod = "changeSK1";
					Intent intent2 = new Intent();
					intent2.setClass(ConnectAct.this, ChangePassAct.class);
					ConnectAct.this.startActivity(intent2);
					finish();
					break;
				}
		   }
	  });
	  builder.show();
	}	

	/**
	 * Opens ResultActivity and finishes this activity, so the menu is not left on the back stack.
	 */
	private void goToAuthorization() {
		Intent intent = new Intent(ConnectAct.this, ResultActivity.class);
		startActivity(intent);
		finish();
	}

//Progress	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The same dialog is built for every id; setCancelable(false) keeps it on screen until
		// onPostExecute dismisses it.
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.registration)+" ...");
		progress.setMax(10);
		progress.setCancelable(false);
		return progress;
	}

	/**
	 * Runs on the ConnectTask worker thread. On success it leaves Resources.command at 107 and
	 * errMsg empty. Each early return sets errMsg and Resources.command (29 or 11) and skips all
	 * the steps after it.
	 */
	private void connect(){
		// Cleared so that only a 212 result below leaves it set for the change-key alert in
		// onPostExecute.
		Resources.BufCommand2 = 0;
		
		// Drops any previous link and the cached document and mail lists before a new
		// registration.
		disconnect();
        
        int[] rez;
		// -1 means no current account yet; changeAccPositions later sets it from the remembered
		// account.
		Resources.cfg.setNumCurrentAcc(-1);
		// Holds the start time here; after success it is replaced by the elapsed milliseconds.
		Resources.connectTimeRezult = System.currentTimeMillis();
		rez = startConnect();
        
        // rez[0] is the result code and rez[1] is the clock value from IdentifyID plus 1000, as
        // startConnect builds it.
        if(rez[0] != 0){
        	int errorCode = rez[0];
        	String errText;
        	switch(errorCode){        	
        	case 204: errText = getString(R.string.certificate_base_error_check_your_connection_settings); break;
         	case 212: Resources.BufCommand2 = 212;errText = getString(R.string.the_selected_key_has_expired_change_the_key); break;
         	case 299: errText = getString(R.string.there_is_no_connection_with_the_bank_please_register_again_in_2_minutes); break;
        	// Example: IdentifyID measured 1500, so rez[1] is 2500 and the message shows 2500-1000
        	// = 1500 min.
        	case -2: errText = String.format("%s %s %s\n%s", getString(R.string.the_system_time_of_the_device_differs_from_the_time_on_the_server_of_the_bank_on), String.valueOf(rez[1]-1000), getString(R.string.min), getString(R.string.set_the_correct_date_and_time)); break;
        	case 6: errText = getString(R.string.registration_error_check_the_connection_settings_and_the_presence_of_an_internet_connection); break;
        	case 2: errText = getString(R.string.error_reading_secret_key); break;
        	case 3: errText = getString(R.string.configuration_file_error); break;
        	case 15: errText = getString(R.string.free_up_resources_and_try_again); break;
            case 216: errText = getString(R.string.certificate_not_found_you_must_check_the_system_date); break;
            case 12: errText = String.format("%s\n%s", getString(R.string.you_are_trying_to_register_from_an_illegal_sk_media), getString(R.string.contact_bank_support)); break;
            case 214: errText = getString(R.string.the_secret_key_with_the_specified_identifier_is_not_loaded); break;
            case 5: errText = getString(R.string.error_in_the_key_field); break;
            case 7: errText = getString(R.string.the_working_directory_is_not_set); break;
            case 8: errText = getString(R.string.the_key_field_is_empty); break;
            case 9: errText = getString(R.string.password_field_is_empty); break;
            case 10: errText = getString(R.string.the_address_field_is_empty); break;
            case 11: errText = getString(R.string.port_field_is_empty); break;
            case 215: errText = getString(R.string.incorrect_password_repeat_input); break;
            case 281:
            case 282: errText = getString(R.string.registration_is_prohibited_anti_phishing_is_enabled_for_this_key); break;
            // Any unlisted code, including 4 for an exception inside IdentifyID, shows the generic
            // text followed by the number.
            default: errText = String.format(Locale.getDefault(), "%s\n%s %d.", getString(R.string.the_operation_is_not_completed_successfully), getString(R.string.error_code), rez[0]); break;
        	}
        	Resources.command = 29;
            errMsg = errText;
        	return;
        }
            // Reached only with rez[0] equal to 0.
            Resources.is_loading = true;
            Resources.registerModel(true);

            Resources.command = 107;

            // IdentifyID sets both Resources.UI and Resources.Id when it succeeds.
            if(Resources.UI!=null && Resources.Id!=null ){    	
    	        if (Resources.UI.A==null || Resources.UI.A.length==0) {
		             Resources.command = 11; // Нет счетов
		             errMsg = String.format("%s\n%s", getString(R.string.no_account_is_associated_with_the_selected_user), getString(R.string.contact_bank_support));
		             return;
			    }
                	
			    // Character 7 of the identity bytes is a digit, and subtracting '0' gives its
			    // value, so '6' gives 6. If that value is above 4 and larger than the NSign of any
			    // account, registration stops.
			    int nSign = Resources.Id[7]-'0';
				for(int i=0; i<Resources.UI.A.length; i++) {
				     if (nSign > new Integer(Resources.UI.A[i].NSign).intValue() && nSign > 4) {
		              String errMsgSign = getString(R.string.the_downloaded_signature_does_not_match_the_required_one); 
				      Resources.command = 29;
			  	      errMsg = errMsgSign;
				      return;
				     }
				}
			
				// Version 11 clears Budg on all accounts. Other versions keep it but overwrite
				// characters 0 and 7 of Right with '-', which needs Right to be at least 8
				// characters long.
				if(UserInfo.Version==11){
			       for(int i=0; i<Resources.UI.A.length; i++) Resources.UI.A[i].Budg = false;
				}else{        
			       for(int i=0; i<Resources.UI.A.length; i++) {
			    	    if(Resources.UI.A[i].Budg){
					        char[] chA = Resources.UI.A[i].Right.toCharArray();
						    chA[0] = '-';
						    chA[7] = '-';
						    Resources.UI.A[i].Right = new String(chA);
			    	    }
				   }
				}
				// help.zip is checked in the working directory of the current key.
				Resources.checkFileForLoad("help.zip", Resources.WDir + Resources.cfg.getMyDir(Resources.cfg.getNumCurrentSK()));
				
				try {
					applicationVersion = UpdateManager.getInstance().getAndroidApplicationVersion();
				} catch (Verr e) {
					WriteLogFile.getInstance().Write("ConnectAct.connect An error occurred while retrieving an application version. Error: " + e + ". Error code: " + e.V_Err);
				}
				
			}

			// -1 stamps the SumTime of every account with the current time.
			reNewOstTime(-1);
			keyDaysLeft = -1;
			// Expiry is counted only outside demo mode and when bit 0 of the LoadSecKey result was
			// set; otherwise keyDaysLeft stays -1.
			if(!UT.demoVer && StarsMas[0]) {
				keyDaysLeft = CheckKeyTime();	
			}
	
			int myAccFlag=0;
			
			Resources.connectTimeInString = UT.Time(null, true);

			Resources.connectTime = System.currentTimeMillis();
			Resources.TimeInMilS = Resources.connectTime;
			// Example: a start of 10000 ms and a current time of 12500 ms make connectTimeRezult
			// 2500 ms.
			Resources.connectTimeRezult = Resources.TimeInMilS - Resources.connectTimeRezult;
			
			int NumCurrentSK = Resources.cfg.getNumCurrentSK();
			// If the display name still equals the key file name, ignoring case, the user name
			// from registration replaces it.
			if(Resources.cfg.getMyName(NumCurrentSK, false).equalsIgnoreCase(Resources.cfg.getSK(NumCurrentSK))){
				Resources.cfg.setMyName(Resources.UI.UsrName,NumCurrentSK);
			}
	
			// Runs before CheckClientAcc, so the config arrays and the current account index
			// already follow the server's list.
			changeAccPositions();
			
			// CheckClientAcc returns false once the account is resolved, so myAccFlag 1 means
			// success.
			if(!CheckClientAcc()){
				myAccFlag=1;
			}
	        
			if(myAccFlag == 1){
				Resources.storeAccountsInConfig(Resources.cfg.getNumCurrentSK(), Resources.cfg.getNumCurrentAcc());
				
    			checkDataOst(Resources.cfg.getNumCurrentAcc());
		
				timeDiffMin = 0;
		
				// The password and clock checks run only when CheckKeyTime set no expiry notice (4
				// to 7), so such a notice is not overwritten.
				if(LetterFlag<4 || LetterFlag>7){
		         	int Lflag = UT.checkPassword(Resources.cfg.getLevels(Resources.cfg.getNumCurrentSK()), Resources.tfPassword.toCharArray());
        	        // This gives values of 11 and above. They fall to the default branch in
        	        // onPostExecute, which shows no alert and clears rebuildAccounts.
        	        if(Lflag>0) LetterFlag = 10+Lflag;
					// Example: rez[1] of 1015 gives 15 minutes, which is above 10, so LetterFlag
					// becomes 8 and replaces any password result.
					timeDiffMin = Math.abs(rez[1]-1000);
     	            if(timeDiffMin>10) LetterFlag = 8;
				}
			
				Resources.ownerInfo.checkKeyInfFile(Resources.tfKey, false);
			}
	}
	
	/**
	 * Fixed counterparty data that addDemoDoc copies into each sample document.
	 */
	private Shablon getDemoTemplate(){
		Shablon template = new Shablon();
		template.Acc = "26002004538002";
		template.Mfo = "380764";
		template.Name = "ТОВ \"ПРЕДПРИЯТИЕ\"";
		template.Bank = "АКБ \"ДЕМОБАНК\", М.КИЇВ";
		template.Okpo = "34047188";
		template.Nazn = "Оплата за товар... (демонстрационный платеж)";
		template.N_shablon = "Фирма, Интернет-магазин";

		return template;
	}

	/**
	 * Called from the Verr handler in IdentifyID to log the key file's administrator part, two key
	 * slots and the request key. A date whose D field is 20479 or more is written as the
	 * AllignToMax filler instead of toString. Verr, Exception and Error are caught here, so a
	 * failure while logging is itself only logged.
	 */
	private void SkInfoToFile(String password, Vega V){
		SKfile KFL;
        String stLog="";
		try{
			 KFL = new SKfile(password,V);
		     stLog += "\n\nSKInfo";
		     stLog += "\nAdmCN1:"+KFL.AdmRootCN+" Id:"+new String(KFL.Id);
		     stLog += "   SysId:"+TConv.I2hex(KFL.SysId)+" KrcId:"+new String(KFL.KrcId);
             stLog += "\n   Adm:";	   
		     stLog += "  Db="+ (KFL.AdmDb.D<20479? KFL.AdmDb.toString(): UT.AllignToMax(" ", 10, ' '));
		     stLog += " De="+ (KFL.AdmDe.D<20479? KFL.AdmDe.toString(): UT.AllignToMax(" ", 10, ' '));
		     stLog += " CN="+TConv.I2hex(KFL.AdmCN);
		     stLog += "\n SK[0]: "; 
		     stLog += " Db="+(KFL.SK[0].Db.D<20479? KFL.SK[0].Db.toString(): UT.AllignToMax(" ", 10, ' '));
		     stLog += " De="+(KFL.SK[0].De.D<20479? KFL.SK[0].De.toString(): UT.AllignToMax(" ", 10, ' '));
		     stLog += " CN="+TConv.I2hex(KFL.SK[0].CN);
		     stLog += " KN="+TConv.I2hex(KFL.SK[0].KN);
		     stLog += "\n SK[1]: "; 
		     stLog += " Db="+(KFL.SK[1].Db.D<20479? KFL.SK[1].Db.toString(): UT.AllignToMax(" ", 10, ' '));
		     stLog += " De="+(KFL.SK[1].De.D<20479? KFL.SK[1].De.toString(): UT.AllignToMax(" ", 10, ' '));
		     stLog += " CN="+TConv.I2hex(KFL.SK[1].CN);
		     stLog += " KN="+TConv.I2hex(KFL.SK[1].KN);
		     stLog += "\nReqKey: "; 
		     stLog += " Db="+(KFL.ReqKey.Db.D<20479? KFL.ReqKey.Db.toString(): UT.AllignToMax(" ", 10, ' '));
		     stLog += " De="+(KFL.ReqKey.De.D<20479? KFL.ReqKey.De.toString(): UT.AllignToMax(" ", 10, ' '));
		     stLog += " CN="+TConv.I2hex(KFL.ReqKey.CN);
		     stLog += " KN="+TConv.I2hex(KFL.ReqKey.KN);
		     stLog += "\n\n";
		     Resources.wLog.Write(stLog);
			
		}catch(Verr err){
            Resources.wLog.Write("Error SkInfoToFile() E="+Resources.VegaErrorSt(err));
		}catch(Exception e){
            Resources.wLog.Write("Error SkInfoToFile() e1="+e.toString());
		}catch(Error er){
            Resources.wLog.Write("Error SkInfoToFile() e2="+er.toString());
 		}
		
	}
	

			
	/**
	 * Adds the ten entries only when errMsg is empty; after a failed connection nothing is added
	 * and the alert takes the user elsewhere.
	 */
	private void createMenu(){
	  if("".equals(errMsg)){
		setTitle(R.string.main);	
		getListView().setPadding(0, 1, 0, 0);
		
		itla.addItem( new IconifiedText(getString(R.string.account_balance1), getResources().getDrawable(Resources.mImg[1])) ); //Остатки	
		itla.addItem( new IconifiedText(getString(R.string.payments), getResources().getDrawable(Resources.mImg[0])) ); //Платежи
		itla.addItem( new IconifiedText(getString(R.string.bank_statements), getResources().getDrawable(Resources.mImg[24])) ); //Выписки
		itla.addItem( new IconifiedText(getString(R.string.list_accounts), getResources().getDrawable(Resources.mImg[23])) ); //Счета клиента
		itla.addItem( new IconifiedText(getString(R.string.exchange_rates), getResources().getDrawable(Resources.mImg[3])) ); //Курсы валют
		itla.addItem( new IconifiedText(getString(R.string.mail), getResources().getDrawable(Resources.mImg[4])) ); //Письма
        itla.addItem( new IconifiedText(getString(R.string.keys), getResources().getDrawable(Resources.mImg[5])) ); //Ключи
        itla.addItem( new IconifiedText(getString(R.string.settings), getResources().getDrawable(Resources.mImg[6])) ); //Настройки
		itla.addItem( new IconifiedText(getString(R.string.client), getResources().getDrawable(Resources.mImg[7])) ); //Клиентов
		itla.addItem( new IconifiedText(getString(R.string.exit), getResources().getDrawable(Resources.mImg[9])) ); //Выход
        setListAdapter(itla);
		
	    // In demo mode with no sent documents, one waiting, one sent and one deleted sample
	    // document are created, in that order (3, 5, 4).
	    if(UT.demoVer && (Resources.SendDocs==null || Resources.SendDocs.length==0)){
            addDemoDoc(3);
            addDemoDoc(5);
            addDemoDoc(4);
	    }
 	  }
		
	}

	
    /**
     * Builds one sample document from the current account and the demo template, and stores it as
     * the only element of the array for refDoc: 3 waiting, 4 deleted, 5 sent. Any earlier array is
     * replaced. Requires Resources.UI and a valid current account index.
     */
    private void addDemoDoc(int refDoc){
    	DocumentV docV; 
        int rnd=refDoc;
        // Seeding with the clock plus refDoc gives the three calls different sequences even when
        // the clock reads the same; rnd then takes a value from 0 to 99.
        Random generator = new Random(System.currentTimeMillis()+rnd);
        rnd = generator.nextInt(100);
        UT.Sleeping(refDoc+rnd);
       
        
    	docV = new DocumentV();
    	
    	docV.Cli.Mfo=Resources.UI.Mfo;
    	docV.Cli.Acc=Resources.UI.A[Resources.cfg.getNumCurrentAcc()].Acc.Acc;
    	docV.Cli.Name=Resources.UI.A[Resources.cfg.getNumCurrentAcc()].CliName;
    	docV.Cli.Okpo=Resources.UI.A[Resources.cfg.getNumCurrentAcc()].Okpo;
    	docV.Cli.Bank=Resources.UI.BankName;
    	
    	Shablon template = getDemoTemplate();
    	docV.Cor.Mfo=template.Mfo;
    	docV.Cor.Acc=template.Acc;
    	docV.Cor.Name=template.Name;
    	docV.Cor.Okpo=template.Okpo;
    	docV.Cor.Bank=template.Bank;
    	
        docV.Np=template.Nazn;
    	docV.Val = Resources.UI.A[Resources.cfg.getNumCurrentAcc()].Acc.Val;
	    docV.Sub = Resources.UI.A[Resources.cfg.getNumCurrentAcc()].Acc.Sub;
	    
	    // The document number falls in 0..999 and the sum in 0..2999, both drawn from the same
	    // generator.
	    docV.Ndoc=String.valueOf(generator.nextInt(1000));
	    

  	    docV.DK=0;
		docV.RDate = new VtDt(new _VDate());
	    docV.Sum=String.valueOf(generator.nextInt(3000));

	    docV.IdC = "DEMO".getBytes();

		switch(refDoc){
	    case 3:
	    	   docV.PDate.D=3;
	    	   docV.TimeDoc[0] = new VtTm(new _VDate());
	    	   docV.TimeDoc[1] = new VtTm(new _VDate());
	    	   docV.TimeDoc[2] = new VtTm(new _VDate());
	    	   docV.TimeDoc[3] = new VtTm(new _VDate());
	    	   Resources.WaitingDocs = new DocumentV[1];
	    	   Resources.WaitingDocs[0]=docV;
	    	   break;
	    case 4:
	    	   docV.Rem="Удален по причине ...";
	    	   Resources.DelDocs = new DocumentV[1];
	    	   Resources.DelDocs[0]=docV;
	    	   break;
	    case 5:
	    	   Resources.SendDocs = new DocumentV[1];
	    	   Resources.SendDocs[0]=docV;
	    	   break;
		}
    }

	
    /**
     * Copies one account's formatted balance and balance time into the config of the current key
     * when they differ from the stored values, and returns true if either was written. It returns
     * false at once when there is no account array.
     */
    private boolean checkDataOst(int tAcc){
		if(Resources.UI.A==null ) return false;
	    boolean kFlag=false;
	   
	    String tstStr = Resources.convert.SumConv(Resources.UI.A[tAcc].Summa).trim();
 	    
  		int numCurrentSK = Resources.cfg.getNumCurrentSK();
  		
	    if(!Resources.cfg.getSumAccFor(numCurrentSK, tAcc).equals(tstStr)){
	       Resources.cfg.setSumAccFor(tstStr, numCurrentSK, tAcc);
	       kFlag = true;
	    }
        tstStr = Resources.UI.A[tAcc].SumTime.toString().trim();
        
	    if(!Resources.cfg.getDateForSumAcc(numCurrentSK, tAcc).equals(tstStr)){
		    // A time string starting with '/' is replaced by the current date and time.
		    if(tstStr.charAt(0)!='/'){ 
		         Resources.cfg.setDateForSumAcc(tstStr, numCurrentSK, tAcc);
		    }else{
		      Resources.cfg.setDateForSumAcc(UT.Date(new _VDate())+" "+UT.Time(null, true), numCurrentSK, tAcc);
		    }
	        kFlag = true;
	    }
	    
        return kFlag;
	}

    
    /**
     * Rewrites the config's account arrays for the current key from Resources.UI.A and saves the
     * config. The label is the account number when Iban is blank; otherwise it is Iban, currency
     * and sub-account, so Iban "X1", Val "980" and Sub "0" give "X1 (980) 0". CheckClientAcc
     * builds the same label, so the two formulas must stay identical.
     */
    private void changeAccPositions(){
		int sumAcc=Resources.UI.A.length;
		String myBindAcc = Resources.cfg.getAcc(Resources.cfg.getNumCurrentSK());
		Resources.cfg.ReNewArrays(sumAcc);
		
		// Cleared so the check after the loop can tell whether any label matched the old bound
		// account.
		Resources.cfg.setAcc("", Resources.cfg.getNumCurrentSK());
		Resources.cfg.setNumAllAcc(String.valueOf(sumAcc), Resources.cfg.getNumCurrentSK());

		
		for(int i=0;i<sumAcc;i++){
	      	String stRead = (Resources.UI.A[i].Iban.trim().isEmpty()? Resources.UI.A[i].Acc.Acc : Resources.UI.A[i].Iban.trim() + " (" + Resources.UI.A[i].Acc.Val + ") " + Resources.UI.A[i].Acc.Sub).trim();   
			int numCurrentSK = Resources.cfg.getNumCurrentSK();
	      	
	      	Resources.cfg.setAccFor(stRead, numCurrentSK, i);
	    	Resources.cfg.setAccOKPO(Resources.UI.A[i].Okpo, numCurrentSK, i);
	    	Resources.cfg.setAccOwner(Resources.UI.A[i].CliName, numCurrentSK, i);
	    	Resources.cfg.setSumAccFor(Resources.convert.SumConv(Resources.UI.A[i].Summa), numCurrentSK, i);
	    	String tstStr = Resources.UI.A[i].SumTime.toString().trim();
			// Uses the same '/' rule as checkDataOst.
			if(tstStr.charAt(0)!='/'){Resources.cfg.setDateForSumAcc(tstStr, numCurrentSK, i);}
			else {
			     Resources.cfg.setDateForSumAcc(UT.Date(new _VDate()) + " " + UT.Time(null,true), numCurrentSK, i);
			}

			// The account whose label equals the remembered bound account becomes current and
			// stays bound.
			if(stRead.equals(myBindAcc)){
				 Resources.cfg.setAcc(myBindAcc, Resources.cfg.getNumCurrentSK()); 
				 Resources.cfg.setNumCurrentAcc(i);
			}
       	}

      
		// No label matched, so account 0 becomes both bound and current.
		if("".equals(Resources.cfg.getAcc(Resources.cfg.getNumCurrentSK()))){
			    Resources.cfg.setAcc(Resources.cfg.getAccFor(Resources.cfg.getNumCurrentSK(), 0), Resources.cfg.getNumCurrentSK());
			    Resources.cfg.setNumCurrentAcc(0);
		}      

	    Resources.cfg.saveConfig();

	}
	


	/**
	 * Repeats the account steps connect() runs after a successful CheckClientAcc, without the
	 * balance and password checks, and then builds the menu.
	 */
	private void rebuildAccountsAndMenu(){
		changeAccPositions();
		Resources.storeAccountsInConfig(Resources.cfg.getNumCurrentSK(), Resources.cfg.getNumCurrentAcc());
		Resources.ownerInfo.checkKeyInfFile(Resources.tfKey, false);
		createMenu();        
	}
	
	/**
	 * Returns false once the current account index is resolved. Returns true when there are no
	 * accounts (with errMsg set), on any exception, or when the account list must be rebuilt
	 * (rebuildAccounts).
	 */
	private boolean CheckClientAcc(){
		try{
	      // Reset on every call, so a true left from an earlier run does not trigger a rebuild.
	      rebuildAccounts = false;
	       	 if(Resources.UI.A==null) {
	 		   Resources.command = 11; //Нет счетов
	 		   errMsg = String.format("%s\n%s", getString(R.string.no_account_is_associated_with_the_selected_user), getString(R.string.contact_bank_support));
	 	       return true;
	 		 }

	       	 int dLen = Resources.UI.A.length;
	       	 if(dLen==0) {
		        Resources.command = 11; // Нет счетов
		        errMsg = String.format("%s\n%s", getString(R.string.no_account_is_associated_with_the_selected_user), getString(R.string.contact_bank_support));
		        return true;
		      }

           	// With no current account, the server list must have the stored length and every label
           	// must appear among the stored ones. Example: 3 stored and 2 from the server returns
           	// true; a rebuild is requested only when exactly 1 was stored.
           	if(Resources.cfg.getNumCurrentAcc()<=-1){
	      	    int nA = Resources.cfg.getNumAllAcc(Resources.cfg.getNumCurrentSK());
			    if(dLen!=nA) {
				   if(nA==1) rebuildAccounts = true;
			       return true;
			    }
			    for(int i=0;i<dLen;i++){
			      	String stRead = (Resources.UI.A[i].Iban.trim().isEmpty()? Resources.UI.A[i].Acc.Acc : Resources.UI.A[i].Iban.trim() + " (" + Resources.UI.A[i].Acc.Val + ") " + Resources.UI.A[i].Acc.Sub).trim();   
	      		    boolean flagLs = false;
					for(int j=0;j<dLen;j++){
					    if(stRead.equals(Resources.cfg.getAccFor(Resources.cfg.getNumCurrentSK(), j))) {
						   flagLs = true;
						   // Setting j to dLen ends the inner loop after the first match.
						   j=dLen;
						}
					}
			    	if(!flagLs) {
			    		rebuildAccounts = true;
			    		return true;
					}
			    }
			}
       	   
       	   
       	    int numA = -1;
       	    // With a single account no match is needed, and index 0 is used.
       	    if(dLen!=1) {
        	    int cnt = 0;
        	    String str;
        	    while(cnt < dLen){
        	        // With a current index, each label is compared with the stored label at that
        	        // index; with none, it is compared with the bound account. Both comparisons
        	        // ignore case.
        	        if(Resources.cfg.getNumCurrentAcc()>-1){
	        	    	str = (Resources.UI.A[cnt].Iban.trim().isEmpty()? Resources.UI.A[cnt].Acc.Acc : Resources.UI.A[cnt].Iban.trim() + " (" + Resources.UI.A[cnt].Acc.Val + ") " + Resources.UI.A[cnt].Acc.Sub).trim();   
	        	    	if(str.equalsIgnoreCase(Resources.cfg.getAccFor(Resources.cfg.getNumCurrentSK() ,Resources.cfg.getNumCurrentAcc()))) {
	       	               numA = cnt;
	        	    	   break;
	        	    	}
        	       }else{
	        	       	str = (Resources.UI.A[cnt].Iban.trim().isEmpty()? Resources.UI.A[cnt].Acc.Acc : Resources.UI.A[cnt].Iban.trim() + " (" + Resources.UI.A[cnt].Acc.Val + ") " + Resources.UI.A[cnt].Acc.Sub).trim();   
	        	    	if(str.equalsIgnoreCase(Resources.cfg.getAcc(Resources.cfg.getNumCurrentSK()))) {
	        	    		numA = cnt;
	        	    		break;  
	        	    	}
        	       }
       	           cnt++;
       	        }
              	// No server account matches the remembered one, so the list must be rebuilt.
              	if(numA==-1){
            		rebuildAccounts = true;
            		return true;
              	}	        	
       	    }else{
       	    	numA = 0;
       	    }
       	    Resources.cfg.setNumCurrentAcc(numA);
       	    return false;
       	 } catch(Exception e){
         	Resources.wLog.Write("CheckClientAcc() e="+e);
       	 }catch(Error er){
             Resources.wLog.Write("CheckClientAcc() er="+er);
       	 }
	 return true;
			
	}
	
	/**
	 * Maps days left to LetterFlag: 5 to 10 gives 4, 2 to 4 gives 5, 1 gives 6 and 0 gives 7; any
	 * other value leaves LetterFlag unchanged. Example: 7 days gives 4, and the notice prints 7.
	 */
	private int CheckKeyTime(){
        int dl = Resources.V.VegaDaysLeft();
        if (dl<11 && dl>4){ LetterFlag=4; }
        if (dl<5 && dl>1){ LetterFlag=5; }
        if (dl==1){ LetterFlag=6; }
        if (dl==0){ LetterFlag=7; }
        return dl; 
	}
	
	/**
	 * numAcc -1 updates all accounts, and any other value updates only that index; nothing happens
	 * when there is no account array.
	 */
	private void reNewOstTime(int numAcc){
		if(Resources.UI.A==null)return;
		if(numAcc>-1) {
			   Resources.UI.A[numAcc].SumTime = new VtTm(VtTm.VegaTime());
		}else{
			for(int i=0;i<Resources.UI.A.length;i++) Resources.UI.A[i].SumTime = new VtTm(VtTm.VegaTime());
		}
	}
	
	/**
	 * Skips disConnect when Resources.SR is null, as before the first connection, but always
	 * clears the cached data and the loading flag.
	 */
	private void disconnect(){
		if(Resources.SR!=null) Resources.SR.disConnect();
		ClearMemory();
		Resources.is_loading = false;		
	}
	
	/**
	 * Resets the connection time and drops the cached deleted, sent and waiting documents and the
	 * mail data.
	 */
	private void ClearMemory(){
		Resources.TimeInMilS = 0;
		Resources.DelDocs = null;
		Resources.SendDocs = null;
		Resources.WaitingDocs = null;
		Resources.MailList = null;
		Resources.MailFile = null;
	}
	
	/**
	 * Runs the connection steps in order and stops at the first failure. It returns 299 when no
	 * address answers or the configuration request fails, 2 when the key cannot be read, and
	 * otherwise the IdentifyID code. rezult[1] carries the IdentifyID clock value plus 1000, and
	 * connect() subtracts the 1000 again.
	 */
	private int[] startConnect(){
		int [] rezult = new int[2];
		rezult[1]=0;
		String st;
		
		try {
			// A key name beginning with "ipdemo", ignoring case and surrounding spaces, turns on
			// the demo flag; any other name turns it off.
			if(Resources.tfKey.trim().toLowerCase().startsWith("ipdemo")){
				UT.demoVer = true; 
				System.out.println(" !!! АКТИВИРОВАН ДЕМО РЕЖИМ !!!");
			    st = " ....  Demo Mode !!!!!"; Resources.wLog.Write(st);
			}else{
				UT.demoVer = false; 
			}
			
			// The entered key becomes both the current and the starting key, and is saved before
			// connecting.
			Resources.cfg.setSK(Resources.tfKey, Resources.cfg.getNumCurrentSK());	
			Resources.cfg.setStartSK(Resources.cfg.getNumCurrentSK());
			
	    	Resources.cfg.saveConfig();
			
			if(!ConnectToDataBase()) {
				rezult[0]=299;
				st = "ConnectToDataBase error! rez[0]="+rezult[0]; Resources.wLog.Write(st);
			}else if(!GetID()){
				rezult[0]=2;
				st="GetID error! rez[0]=2"; Resources.wLog.Write(st);
			}else if(!GetCFG()){
				rezult[0]=299;
				st="GetCFG error! rez[0]="+rezult[0]; Resources.wLog.Write(st);
			}else{
			  int[] idRez = IdentifyID();
			  int id2 = idRez[0];		
			  // -1, an exception inside IdentifyID, becomes 4; every other code passes through
			  // unchanged.
			  switch (id2){
			  case -1: rezult[0]=4; break;
		      case 0: rezult[0]=0; break;
			  case 212: rezult[0]=212; break;
			  case 216: rezult[0]=216; break;
			  case 214: rezult[0]=214; break;
			  case 215: rezult[0]=215; break;			  
			  case 299: rezult[0]=299; break;			  
			  case -2: rezult[0]=id2; break;
			  default: rezult[0]=id2; break;			  
			  }
			  rezult[1]=idRez[1]+1000;
		      if(id2==0){
	     		// A '-' at character 13 of RMail rejects the key with code 12 even though
	     		// identification succeeded; RMail must be at least 14 characters long.
	     		if(Resources.UI.RMail.charAt(13)=='-'){
	    		     rezult[0]=12; return rezult;
	    	    }
			    // Same digit conversion as in connect(): character 7 of Resources.Id minus '0'.
			    Resources.nSign = Resources.Id[7]-'0';
			    System.out.println("UI.Version "+UserInfo.Version);
			    System.out.println("UI.Mfo "+Resources.UI.Mfo);
			    if(Resources.UI!=null){
		    	  // For version 11, the version number is replaced for the listed Mfo values, and
		    	  // the checks below compare against the new number.
		    	  if(UserInfo.Version==11 && ("319092".equals(Resources.UI.Mfo) || Resources.UI.Mfo.equals("322302") || Resources.UI.Mfo.equals("380612"))) UserInfo.Version=192;
		    	  if(UserInfo.Version==11 && ("300000".equals(Resources.UI.Mfo) || "320003".equals(Resources.UI.Mfo) || "380764".equals(Resources.UI.Mfo))) UserInfo.Version=323;
		    	  // A '+' as the first RMail character enables AutoMail. With version 11 or 292
		    	  // and above, it runs only when Resources.UI.NewMail is set and then returns at
		    	  // once; versions 12 to 291 run it regardless.
		    	  if(Resources.UI.RMail.charAt(0)=='+'){
		    		 if(UserInfo.Version==11 || UserInfo.Version>=292)if(Resources.UI.NewMail) { 
		    			 AutoMail(); 
		    			 rezult[0]=0; 
		    			 return rezult;
		    		 }
		    		 if(UserInfo.Version>11 && UserInfo.Version<292) { 
		    			 AutoMail();
		    		 }
		    	 }
			    }
		     }
		  }
		}  catch (Exception e){
		rezult[0]=6;
	  	 st = "ConnectAct startConnect() e="+e.toString(); Resources.wLog.Write(st);
		}catch (Error er){
	  	  st = "ConnectAct startConnect() er="+er.toString();
		  Resources.wLog.Write(st);
		  rezult[0]=15;
		}
		return rezult;
	}
	
    /**
     * Creates Resources.SR on first use, then tries the primary and then the backup address from
     * the config. The first that does not return 21 is stored as the working address and port.
     * disConnect is called before returning in both outcomes. A non-numeric port throws
     * NumberFormatException, which startConnect turns into code 6.
     */
    private boolean ConnectToDataBase(){
		if(Resources.SR==null) Resources.SR = new SendRecv();
		
        String primaryIP = Resources.cfg.getIpHTTP(Resources.cfg.getNumCurrentSK());
        int primaryPort = Integer.parseInt(Resources.cfg.getPortHTTP(Resources.cfg.getNumCurrentSK()));
		String backupIP = Resources.cfg.getAdditionalIpAddressById(Resources.cfg.getNumCurrentSK());
		int backupPort = Integer.parseInt(Resources.cfg.getAdditionalPortById(Resources.cfg.getNumCurrentSK()));
		
		String[] ipAddress = {primaryIP, backupIP};
		int[] port = {primaryPort, backupPort};		
        boolean connected = false;

        // 21 means the connection could not be established; try the backup address next
        for (int i=0; i < ipAddress.length; i++)
        {
            // A failed attempt is disconnected before the next try; after the last attempt the
            // disConnect below the loop covers it.
            if(Resources.SR.Connect(ipAddress[i], port[i]) != 21) {
                connected = true;
				Resources.SR.setIpAddress(ipAddress[i]);
                Resources.SR.setPort(port[i]);
                break;
            }else if (i+1 != ipAddress.length) Resources.SR.disConnect();
        }

		Resources.SR.disConnect();
        return connected;
	}

	
    /**
     * Opens the current key file under Resources.WDir with a new Vega on Resources.SR, reads the
     * identity bytes with CheckSK, keeps them in bIDCard and bIDleng, and passes them to
     * setClientID. It logs any Verr or Exception and returns false, which startConnect maps to
     * code 2.
     */
    private boolean GetID(){
    	try{
	        String stKey = Resources.WDir + Resources.cfg.getSK(Resources.cfg.getNumCurrentSK()).trim();
			EvreLor.KeyName=Resources.cfg.getSK(Resources.cfg.getNumCurrentSK()).trim();
			Resources.V = new Vega(Resources.SR, stKey, null);
	    	bIDCard = Resources.V.CheckSK(null);
			bIDleng = bIDCard.length;
			Resources.SR.setClientID(bIDCard);
			Resources.wLog.Write("GetID() OK!");
	    	return true;   	    
	    }catch (Verr err){
	        Resources.wLog.Write("Error GetID() stKey="+Resources.tfKey+" E="+Resources.VegaErrorSt(err));
	    }catch (Exception e){
	        Resources.wLog.Write("Error GetID() stKey="+Resources.tfKey+" e="+e.toString());
	    }
	  return false;
	}
	
	/**
	 * Sends the identity bytes as package type 107 and keeps the reply in tdCfg for IdentifyID. A
	 * null reply also sets Resources.SR to null, so the next ConnectToDataBase creates a new one;
	 * startConnect maps false to 299.
	 */
	private boolean GetCFG(){
		Resources.SR.TypeOfPackage = 107;
		tdCfg = Resources.SR.Transfer(bIDCard, bIDleng);
		if(tdCfg == null) {
			Resources.SR = null;
			return false; 
		}else{
			Resources.wLog.Write("GetCFG() OK!");
			return true; 
		}
	}
	
	/**
	 * Returns {code, clock value}. The code is 0 on success, the low 12 bits of a Verr code, -1
	 * for any other exception, or -2 when the clock value exceeds 1440. Resources.UI is set to
	 * null first, so a failed run leaves no user from an earlier registration.
	 */
	private int[] IdentifyID() {
	   String nMail = null;
	   int [] idRez = new int[2]; idRez[1]=0;

	   try{
	      Resources.UI = null;  
          Resources.Id = new byte[8];
	      Resources.RQ = new Request(Resources.V);
	      Resources.SR.TypeOfPackage = 105;
	      Resources.V.Open(tdCfg);
		  byte[] I = {'M','A','S','K','M','A','R','K'};
		  Gst gst = Resources.V.GetGst();
		  int mask[] = Resources.cfg.getMaskInt(Resources.cfg.getNumCurrentSK());
		  // A stored mask of two non-zero ints goes through GstADI and is compared with the 8
		  // bytes of I. Equality resets the stored mask to "0,0" and raises Verr 204, which
		  // connect() reports as a certificate base error.
		  if(mask[0]!=0 && mask[1]!=0){
			  gst.GstADI(mask, 0);
			  if(Vega.CmpByte(I, TConv.I2B(mask, 2), 8))  { 
				  Resources.cfg.setMask("0,0", Resources.cfg.getNumCurrentSK());
				  Verr.Err(204);
			  }
		  }

		  idRez[1] = VtTm.Alert();
		  // Example: VtTm.Alert() returns 1500, which is above 1440, so identification stops with
		  // -2 and connect() shows 1500 minutes.
		  if(idRez[1]>1440){idRez[0]=-2; return idRez; }

		  String stKey = Resources.WDir + Resources.cfg.getSK(Resources.cfg.getNumCurrentSK()).trim();
		  // The last 12 characters of the key path are taken as the file name, the rest as its
		  // directory, and the first two letters of the name as the prefix; a shorter path throws
		  // and ends as -1.
		  String keyFileName = stKey.substring(stKey.length()-12, stKey.length());
		  String keyDir = stKey.substring(0, stKey.length()-12);
		  String keyPrefix = keyFileName.substring(0, 2);
		  
		  // A name without the IP prefix goes through FirstRegN with the password. A non-null
		  // result replaces the key: the old file is deleted, and the config points at the
		  // returned name plus ".key".
		  if(!"IP".equalsIgnoreCase(keyPrefix)){
				Resources.wLog.Write("Show MyDialWindow " + "stKey="+stKey+" stReN_="+keyPrefix);
		      byte[] nKey =  Resources.V.FirstRegN(keyDir, Resources.tfPassword);
		      if(nKey != null){
		    	  File fd = new File(stKey); try{ fd.delete();}catch(Exception ee){}
		    	  Resources.cfg.setSK(new String(nKey) + ".key", Resources.cfg.getNumCurrentSK());
		    	  Resources.cfg.saveConfig();
		    	  Resources.wLog.Write("FirstRegN Ok !");
		      }
		  }
		  
	      // LoadSecKey receives the new 8-byte Resources.Id; bit 0 of its result fills
	      // StarsMas[0], which later enables the expiry check in connect().
	      int verK = Resources.V.LoadSecKey(Resources.tfPassword, Resources.Id);
		  StarsMas = new boolean[1];
		  StarsMas[0] = false;
		  if((verK&0x1)!=0) {
			 StarsMas[0] = true;
		  }else{
			  StarsMas[0] = false;
		  }
		  
	      // " Android " and the OS release are appended to the version string; a failure there is
	      // only logged.
	      Resources.SR.vers = "(Ver."+UT.vers;
		  try{
	  		  Resources.platform = " Android " + android.os.Build.VERSION.RELEASE;
			  Resources.SR.vers += Resources.platform;
		  }catch(Exception e){
              Resources.wLog.Write("Error IdentifyID() e="+e.toString());
		  }

		  TConv.B2I(mask, 2, I, 0);
		  gst.GstAI(mask, 0);
		  Resources.cfg.setMask(String.valueOf(mask[0])+","+String.valueOf(mask[1]), Resources.cfg.getNumCurrentSK());

	      // Registration result; from here on Resources.UI is non-null.
	      Resources.UI = Resources.RQ.R_Registr(Resources.Id);

		  // The statement dates are optional: a Verr leaves nMail null, and no date is set.
		  try{ nMail = Resources.RQ.R_GetTwoLastStatementDates(Resources.Id); }catch(Verr er){}
		  if(nMail != null){
			  // Expected form is two dd.MM.yyyy dates joined by '_'. The first becomes the end of
			  // the saved range and the second its start; if either fails to parse, neither is
			  // set.
			  String[] arrD=nMail.split("_");
			  if(arrD.length>=2){
				  SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
				  try {
					  Date date1 = sdf.parse(arrD[0]);
			          Date date2 = sdf.parse(arrD[1]);
			          TwoDatePickerRetainingDateFragment.setDatePickerEndSavedDate(date1);
			          TwoDatePickerRetainingDateFragment.setDatePickerStartSavedDate(date2);
				  } catch (ParseException e) {}
			  }
		  }
	      Resources.SKI = new SKInfo(Resources.V);    Resources.SKI.SKFN();
	      
         Resources.wLog.Write("IdentifyID OK!");
         
	   } catch(Verr err){
	     SkInfoToFile(Resources.tfPassword, Resources.V);
	    
         Resources.wLog.Write("ConnectAct IdentifyID() E="+Resources.VegaErrorSt(err));
         // The mask keeps the low 12 bits, so V_Err 0x10D4 becomes 0x0D4, which is 212, the
         // expired-key code in connect().
         idRez[0] = err.V_Err&0xfff;
         return idRez;
       } catch(Exception e){
          Resources.wLog.Write("ConnectAct IdentifyID() e= "+e.toString());
	   	  idRez[0] = -1;
	   	  return idRez;
	   } 
	  idRez[0] = 0;
	  return idRez;
	}


    /**
     * Makes two passes over the server mail list. The first answers request letters: a subject
     * containing a request word is checked for a log, keys.ini or a dated log, and each letter
     * with at least one such item is deleted and answered by one reply with whatever files exist.
     * If any reply was sent, the list is fetched again. The second pass then sets the notice flags
     * from unread and old letters.
     */
    private void AutoMail(){
    	String subject;
	    GetMailList();
	
	    // Cleared so only this run's mail state reaches onPostExecute; CheckKeyTime may still
	    // overwrite it later in connect().
	    LetterFlag = 0;
	
	if(Resources.MailList!=null){
		boolean flagRepl=false;
		
		for(int i=0;i<Resources.MailList.length;i++){
		   subject = Resources.MailList[i].Rem.toLowerCase();
			 
		   ArrayList missingFiles = new ArrayList();
		   ArrayList foundFiles = new ArrayList();
		   Object[] fileNames;
			  
		   int k=0;
		   if(subject.indexOf("запрос ")!=-1 || subject.indexOf(" запит ")!=-1){
			 
			 if(subject.indexOf(" лога")!=-1){
				 k++;
				 String stPartFile = Resources.WDir+"/Logs/client.llg";
				 if(new File(stPartFile).exists()){
					 mailFilePath.add(stPartFile);
					 foundFiles.add(" client.llg"); 
				 }else{
					 missingFiles.add("client.llg");
				 }
			 }

			 if(subject.indexOf(" keys.ini")!=-1) {
				 k++;
				 String stPartFile = Resources.WDir+"/keys.ini";
				 if(new File(stPartFile).exists()){
					 mailFilePath.add(stPartFile);
					 foundFiles.add(" keys.ini");
				 }else{
					 missingFiles.add("keys.ini");
				 }
			 }
				  
			 // sl is the length of the request marker (18) plus 10 characters for the date text,
			 // so letMonth is the 10 characters right after "client.llg_".
			 int sl = 28;	        
		     String letMonth;
		     Date fLogDate = null;

			 if ((subject.indexOf("запрос client.llg_")) != -1) {
			    // The date part is read only when all 10 characters fit inside the subject.
			    if ((subject.indexOf("запрос client.llg_") + sl) <= subject.length()) {
			       letMonth = subject.substring(
					    subject.indexOf("запрос client.llg_") + 18,
						subject.indexOf("запрос client.llg_") + sl)
							.toLowerCase();
		           fLogDate = UT.GetDateFromString(letMonth, true);
			        if(fLogDate != null) {
				       k++;
				       Date lDD = new Date();
				       String rez;
					   // A request for the current month and year maps to the live client.llg.
					   // Earlier months use the name with the month text and the four-digit year,
					   // since getYear() counts from 1900.
					   if(lDD.getMonth()==fLogDate.getMonth() && (lDD.getYear()==fLogDate.getYear())){
					        rez = "client.llg";
					   }else{
							rez = "client.llg_"+ Resources.wLog.months[fLogDate.getMonth()]+"_"+(fLogDate.getYear()+1900);
						}
				       String path = Resources.WDir + "/Logs/";
				       String stPartFile = path + rez;
				       if(new File(stPartFile).exists()){
				    	   mailFilePath.add(stPartFile); 
				    	   foundFiles.add(" "+rez);
						}else{
				    	   missingFiles.add(rez);
				    	}	        
				    }
		         }
			   }  
		   }
		   String mRem=null;       
		   // k counts the requested items. missingFiles holds names that were not found, and foundFiles holds
		   // names that were found (with a leading space). The request letter is deleted, and a
		   // single reply lists either the found or the missing files.
		   if(k>0) {
			   Resources.DeleteMailFile(Resources.MailList[i]);
			   String from = new String(Resources.Id); 
			   // Example: the log and keys.ini are requested (k is 2) and neither exists, so the
			   // plural missing-files text lists both.
			   if(foundFiles.isEmpty()){
			         if(k==1){
			        	  mRem = "У клиента "+from+" нет запрашиваемого файла "+missingFiles.get(0);
			         }else{
			        	  k=0;
			        	  String add="";
			        	  fileNames = missingFiles.toArray();
			        	  while(k < fileNames.length){
			        		  add += " "+fileNames[k];
			        		  k++;
			              }
			        	  add += ".";
			        	  mRem = "У клиента "+from+" нет запрашиваемых файлов:"+add;
			         }
			        
			    }else{
			         // Either a single requested item or a single found file gives the singular
			         // text with foundFiles.get(0).
			         if(k==1 || foundFiles.size()==1){
			        	  mRem = "От клиента "+from+" получен файл "+foundFiles.get(0);
			         }else{
			        	  k=0;
			        	  String add="";
			        	  fileNames = foundFiles.toArray();
			        	  while(k < fileNames.length){
			        		  add += " "+fileNames[k];
			        		  k++;
			              }
			        	  add += ".";
			        	  mRem = "От клиента "+from+" получены файлы "+add;
			         }
			    }
			    msgSubject = mRem;
			    // delMail true makes ProcSendMail zip each file before reading it.
			    ProcSendMail(false, true);
			    mailFilePath.clear();
			    flagRepl=true;
		   }
		}
		
		// Fetched again so the second pass does not count the request letters that were just
		// deleted.
		if(flagRepl) GetMailList();
	}
	
	if(Resources.MailList!=null){	
		boolean hasNewMail=false, hasOldMail=false, deletedFlag=false;
		int newMailCount=0;
		for(int i=0;i<Resources.MailList.length;i++){
		   VtDt VT0 = UT.CreateVtDt(new _VDate());
		   VtDt VT1 = new VtDt(Resources.MailList[i].Time.toDate()); 
	       // A letter counts as old when VtDt.Sub against the current date gives 60 or more.
	       if(VT0.Sub(VT1)>=60) { hasOldMail=true; }
		   if(Resources.MailList[i].NotRead) {
			   hasNewMail=true; newMailCount++;
			   // Only unread letters whose subject contains the deletion notice text set
			   // deletedFlag.
			   if(Resources.MailList[i].Rem.indexOf("Уведомление об удалении платежа") != -1){
				   deletedFlag = true;
			   }
		   }
		}
	    Resources.wLog.Write("New letter: "+newMailCount);
		if(deletedFlag)deletionNoticeFlag=1;
		// New mail alone sets errFlag rather than LetterFlag, so its alert appears after the
		// LetterFlag switch in onPostExecute.
		if(hasNewMail==false && hasOldMail==false) { //nonNew
			LetterFlag = 0; 
		}else if(hasNewMail==true && hasOldMail==false) { //newMail
			 errFlag = 1;
		}else if(hasNewMail==false && hasOldMail==true) { //oldMail
			 LetterFlag = 2; 
		}else if(hasNewMail==true && hasOldMail==true) { //newAndOldMail
			 LetterFlag = 3; 
		}
           System.out.println("LetterFlag "+LetterFlag);
	}
	}
     
    private void GetMailList(){

	 try{
	    Resources.MailList = Resources.RQ.R_MailList(Resources.Id);
	      
	 } catch(Verr err){
         Resources.wLog.Write("ConnectAct GetMailList() E="+Resources.VegaErrorSt(err));
         Resources.MailList = null;
     } catch(Exception e){
          Resources.wLog.Write("ConnectAct GetMailList() e="+e.toString());
          Resources.MailList = null;
	 }catch(Error er){
 		  Resources.wLog.Write("ConnectAct GetMailList() er="+er.toString());
          Resources.MailList = null;
     }

	}
	
    /**
     * Builds a letter from msgSubject and the files in mailFilePath and hands it to SendMail. The
     * letter is not sent when subject, body and attachments together exceed Resources.UI.MailLimit
     * times 1024, or when an Error was raised while reading a file.
     */
    protected boolean ProcSendMail(boolean rez, boolean delMail) {
    	 String st;
   	     String l="";
   	     
		 boolean res=false;
	
		 String M = "";

		 int cntSymb = M.length();
		 for(int i=0;i<cntSymb;i++){
		   char cc=l.charAt(i);
		   if(cc=='\n'){
			 M+="\r";
			 M+=cc;
		   }else{
		     M+=cc;
		   }
		 }

		 
		 
		 int attCount = mailFilePath.size();
		 MailAtt[] A = new MailAtt[attCount];
		 
   	     String sub = "" + msgSubject;
 		 RandomAccessFile flFile;
 		 String stName = null;
 		 String filePath;
 		 int fileSize;
 		 byte[] buf;
 		 long finSize = sub.length() + M.length();
 		 
         for(int i=0;i<attCount;i++){
           try{
        	 filePath = mailFilePath.get(i).toString();
        	 // With delMail each file is zipped beside the original and the archive is read as the
        	 // attachment.
        	 if(delMail){
	           try{
	        	   String path = filePath.replace('\\', '/');
	        	   String[] ADD=path.split("/");
	        	   
	        	   String fileName=ADD[ADD.length-1];
	        	   // Example: /w/Logs/client.llg has the name client.llg; dropping its last 4
	        	   // characters and adding .zip gives /w/Logs/client.zip.
	        	   stName=fileName.substring(0, fileName.length()-4)+".zip"; 
	        	   
	        	    st = path.substring(0,path.lastIndexOf("/")+1)+stName;

	                UT.zip(filePath, fileName, st);
	                // From here on filePath points at the zip. The delete further down removes the
	                // temporary archive, not the requested file.
	                filePath = st;
		  			flFile = new RandomAccessFile(st, "r");
      			}catch(Exception e){
      	            st = "ConnectAct ProcSendMail() e="+e.toString();
    		        Resources.wLog.Write(st);		      

		            // If the first zip fails, the fallback appends ".zip" to the full path instead
		            // of replacing the extension, and filePath then points at that archive.
		            UT.zip(filePath, filePath, filePath+".zip");
		            filePath += ".zip";
		  			flFile = new RandomAccessFile(filePath, "r");
      			}  
        	 }else{
    			 flFile = new RandomAccessFile(filePath, "r");
        	 }
    			// Each attachment is held whole in memory, and its size counts towards finSize.
    			fileSize = (int)flFile.length();
    			buf = new byte[fileSize];
    			flFile.read(buf);
    			flFile.close();
    			
       	    	if(delMail){
     				 File fd = new File(filePath); if(fd.exists()) fd.delete();
       	    	}
   				finSize += fileSize;
  			    A[i]=new MailAtt(filePath, buf);
           }catch(IOException e){
            st = "ConnectAct AutoMail() e="+e.toString();
  		    Resources.wLog.Write(st);
           }catch(Error er){
   		 	res=true;
            st = "ConnectAct AutoMail() er1="+er.toString();
  		    Resources.wLog.Write(st);
	       }

         }
        // Example: MailLimit 100 allows 102400 bytes in total, with the subject and body lengths
        // included.
        if(finSize>Resources.UI.MailLimit*1024L || res) return false;
               
        SendMail(new MailFile(sub, M, A));

		return false;
	}

	
	
	/**
	 * Does nothing in demo mode; otherwise it passes the letter to R_PutMail with Resources.Id.
	 * Failures are only logged, so AutoMail continues with the next letter.
	 */
	private void SendMail(MailFile MF){
		 try{
   		    if(UT.demoVer) return;
			Resources.RQ.R_PutMail(Resources.Id, MF);
		      
		 } catch(Verr err){
         Resources.wLog.Write("ConnectAct SendMail E="+Resources.VegaErrorSt(err));
	     } catch(Exception e){
             Resources.wLog.Write("ConnectAct SendMail e="+e.toString());
	    }catch(Error er){
	    	Resources.wLog.Write("ConnectAct SendMail er="+er.toString());
		}

	}	

	/**
	 * Starts UpdateServiceAndroid with the update file name from resources and the public
	 * Downloads directory as the save path; the extra keys are string resources too.
	 */
	public void startServiceForDownloadUpdate(){
		Intent intent = new Intent(this, UpdateServiceAndroid.class);
		intent.putExtra(getString(R.string.EXTRA_FILE_NAME_FOR_DOWNLOAD), getString(R.string.application_file_name_for_update));
		intent.putExtra(getString(R.string.EXTRA_PATH_FOR_SAVE), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
		startService(intent);
	}

	/**
	 * doInBackground returns null; only the fields and Resources values that connect() sets matter
	 * to onPostExecute.
	 */
	class ConnectTask extends AsyncTask<String, Void, Bitmap> {
		
		@Override
		protected Bitmap doInBackground(String... params) {
			// publishProgress makes onProgressUpdate show the progress dialog on the UI thread
			// before the long connect() call starts.
			this.publishProgress();
			connect();
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			showDialog(PROGRESS_DLG_ID);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			// Runs on the UI thread after connect() and chooses between the error alert, the
			// account rebuild and the normal menu.
			dismissDialog(PROGRESS_DLG_ID);
			setListAdapter(itla);
			System.out.println("errMsg="+ errMsg);
			System.out.println("rebuildAccounts="+ rebuildAccounts);
		  if(!"".equals(errMsg)){
			 // An error equal to retryMsg is not shown; the accounts are rebuilt and the method
			 // returns before the notices below.
			 if(errMsg.equals(retryMsg)){
			   errMsg = "";
			   rebuildAccountsAndMenu();
			   return;
		     }else{
			    // 212 opens the password change on OK; every other error returns to authorization.
			    if(Resources.BufCommand2==212) showAlert(errMsg, 212);
				else showAlert(errMsg, true);
			 }
		  }else{
			 errMsg = "";
			 // A deletion notice replaces the plain mail notices: LetterFlag 1 to 3 and errFlag
			 // are cleared, so only the deletion alert below appears.
			 if(deletionNoticeFlag == 1){
			 	 if(LetterFlag > 0 && LetterFlag < 4) LetterFlag = 0;
				 errFlag = 0;
			 }
			 switch(LetterFlag){
				case 0: break;    
				case 1:       
				case 3:  showAlert(getString(R.string.received_a_new_email_go_to_the_mail_menu), false); break;
				case 2:  showAlert(getString(R.string.attention_you_have_letters_that_were_created_more_than_2_months_ago_it_is_required_to_delete_them), false); break;
				case 4:  showAlert(getString(R.string.until_the_expiration_of_the_key_remains) + " " + String.valueOf(keyDaysLeft) + " " + getString((R.string.days)) + "!", false); break;
				case 5:  showAlert(getString(R.string.until_the_expiration_of_the_key_remains) + " " + String.valueOf(keyDaysLeft) + " " +getString((R.string.day))  + " !", false); break;
				case 6:	 showAlert(getString(R.string.until_the_expiration_date_of_the_key_is_1_day), false); break;
				case 7:	 showAlert(getString(R.string.today_the_key_is_the_last_day_change_the_key), false); break;					
				case 8:  showAlert(getString(R.string.the_system_time_of_the_device_differs_from_the_time_on_the_server_of_the_bank_on) + " " + String.valueOf(timeDiffMin) + " " + getString(R.string.min) + " " + getString(R.string.set_the_correct_date_and_time), false); break;
				default: rebuildAccounts = false;		break;					
			 }
		    
			 if(applicationVersion != null){
				 // An important version code above 10 makes the update prompt non-cancelable, and
				 // both answers lead to authorization. Otherwise a version code above 10 offers an
				 // optional download, and the user stays on this screen.
				 if(applicationVersion.getImportantVersionCode() > 10){
					 new AlertDialog.Builder(ConnectAct.this)
							 .setMessage(R.string.an_update_is_available_to_continue_install_the_update_do_you_want_to_start_downloading_the_installation_file)
							 .setCancelable(false)
							 .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
								 @Override
								 public void onClick(DialogInterface dialog, int id) {
									 startServiceForDownloadUpdate();
									 goToAuthorization();
								 }
							 }).setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
								 @Override
								 public void onClick(DialogInterface dialog, int id) {
									 goToAuthorization();
								 }
						 }).show();
				 } else if(applicationVersion.getVersionCode() > 10){
					 new AlertDialog.Builder(ConnectAct.this)
							 .setMessage(R.string.an_update_is_available_do_you_want_to_start_downloading_the_installation_file)
							 .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
								 @Override
								 public void onClick(DialogInterface dialog, int which) {
									 startServiceForDownloadUpdate();
								 }
							 }).setPositiveButton(R.string.no, null).show();
				 }
			 }
		  }
		  // These alerts come after the switch, so they can appear on top of a notice from it, and
		  // they are shown on the error path as well.
		  if(errFlag==1) showAlert(getString(R.string.received_a_new_email_go_to_the_mail_menu), false);
		  if(deletionNoticeFlag==1) showAlert(getString(R.string.received_a_message_about_the_removal_of_the_document_go_to_the_mail_section), false);
		  // rebuildAccountsAndMenu rebuilds the account list before building the menu. Otherwise the menu is built
		  // directly.
		  if(rebuildAccounts){
			   rebuildAccountsAndMenu(); 
		  }else{
			   createMenu();        
		  }


		}
	}
}
