/*
 * Screen for writing and sending a new letter. SendMailMessage checks that the subject and the
 * text are non-empty, builds a MailFile into the inherited MailFile field and asks for
 * confirmation. ExecuteTask then shows a progress dialog and calls sendNewMessage on a worker
 * thread. The static errFlag carries the outcome (1 sent, 2 failed) to onPostExecute and
 * alertDialog, which clear the fields on success and return to MailAct otherwise.
 */
package my.pack34;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

import my.Vega.MailFile;
import my.Vega.Verr;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;

public class SendMailAct extends Resources {

	private final int PROGRESS_DLG_ID = 10;
	private ProgressDialog progress = null;

	/**
	 * Static, so it is shared by every instance and survives between sends. Only the success
	 * branch of alertDialog resets it to 0.
	 */
	private static int errFlag = 0;

	EditText titleText;
	EditText msgText;
	private Intent intent;

	/**
	 * Runs on the ExecuteTask worker thread. A normal return from the put call counts as success
	 * (errFlag 1), and so does demo mode, where the call is skipped. A Verr, any other exception
	 * or an Error is logged and sets command 68 and errFlag 2.
	 */
	private static void sendNewMessage(MailFile mail) {
		command = 67;
		try {
			if(!UT.demoVer) RQ.R_PutMail(Id, mail);
			errFlag = 1;
			return;

		} catch (Verr E) {
			wLog.Write("ConnectAct SendMail E=" + VegaErrorSt(E));
		} catch (Exception e) {
			wLog.Write("SaveMailAct SendNewMassage() e=" + e.toString());
		} catch (Error er) {
			wLog.Write("SaveMailAct SendNewMassage() er=" + er.toString());
		}
		command = 68;
		errFlag = 2;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void back() {
		intent = new Intent();
		intent.setClass(SendMailAct.this, MailAct.class);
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
		setContentView(R.layout.send_mail);
		setTitle(R.string.new_letter);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		TextView tvTitle = (TextView)findViewById(R.id.title);
		tvTitle.setText(R.string.subject);
		TextView tvMsg = (TextView)findViewById(R.id.msg);
		tvMsg.setText(R.string.message);

		titleText = (EditText) findViewById(R.id.titleText);
		msgText = (EditText) findViewById(R.id.msgText);

		Button sendMessageButton = (Button) findViewById(R.id.send_message_button);
		sendMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendMailMessage();
			}
		});
	}


	/**
	 * Both fields are checked after trimming. If either is blank, command becomes 103, alert 110
	 * is shown and nothing is sent.
	 */
	private void SendMailMessage() {
		command = 67;
		if ((titleText.getText().toString().trim().length() == 0) || (msgText.getText().toString().trim().length() == 0)) {
			command = 103;
			showAlert(110, "", true, 2, false, SendMailAct.this);
			return;
		}
		try {
			// The trimmed subject and text go into the shared MailFile field, which ExecuteTask
			// hands to sendNewMessage.
			MailFile = new MailFile(titleText.getText().toString().trim(), msgText.getText().toString().trim());
		} catch (Exception e) {
			wLog.Write("SaveMailAct SendMailMassage() e=" + e.toString());
			command = 68;
			showAlert(141, "", false, 2, false, SendMailAct.this);
		}
		// The yes label is on the negative button, so that button starts ExecuteTask; the button
		// labelled no only closes the dialog.
		new AlertDialog.Builder(this).setMessage(R.string.execute_the_query).setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				new ExecuteTask().execute();
			}
		}).setPositiveButton(R.string.no, null).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.send_mail_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			back();
			return true;
		case R.id.send_mail:
			SendMailMessage();
			return true;
		case R.id.main_menu:
			Intent intentConnectAct = new Intent();
			intentConnectAct.setClass(SendMailAct.this.getBaseContext(), ConnectAct.class);
			// CLEAR_TASK together with NEW_TASK empties the current task, so ConnectAct becomes
			// its only activity and this screen goes as well.
			intentConnectAct.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intentConnectAct);
			return true;
		case R.id.help:
			Intent intent = new Intent(this, NewHelpActivity.class);
			intent.putExtra("key help", "NEW_LETTER");
			intent.putExtra("transition from", this.getString(R.string.new_letter));
			startActivity(intent);
			return true;
		default:
			return false;
		}
	}



	class ExecuteTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			// publishProgress is called first, so the progress dialog appears on the UI thread
			// before the blocking send starts.
			publishProgress();
			sendNewMessage(MailFile);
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
			// The progress dialog is dismissed before the result alert is shown.
			dismissDialog(PROGRESS_DLG_ID);
			if (errFlag != 0) {
				String msg = "";
				switch (errFlag) {
					case 1:
						msg=SendMailAct.this.getString(R.string.operation_completed_successfully);
						alertDialog(msg);
						break;
					case 2:
						msg=SendMailAct.this.getString(R.string.the_operation_is_not_completed_successfully);
						alertDialog(msg);
						break;
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is not checked; the returned dialog is the progress dialog that ExecuteTask shows
		// and dismisses.
		progress = new ProgressDialog(SendMailAct.this);
		progress.setMessage(SendMailAct.this.getString(R.string.loading)+"...");
		progress.setMax(10);
		return progress;
	}

	/**
	 * On OK, success (errFlag 1) resets the flag and clears both fields so another letter can be
	 * written. Any other value opens MailAct and closes this screen.
	 */
	private void alertDialog(String msg) {
		new AlertDialog.Builder(this)
		.setMessage(msg)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (errFlag == 1) {
					errFlag = 0;
					titleText.setText("");
					msgText.setText("");
				}
				else
				{
					Intent intent = new Intent();
					intent.setClass(SendMailAct.this, MailAct.class);
					startActivity(intent);
					finish();
				}
			}
		}).show();
	}


}
