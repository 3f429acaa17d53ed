/*
 * Shows the deleted payment documents of the current account for a date range in a sortable table,
 * and lets the user open, mark and share them. onCreate reads the range from the intent and uses
 * the inherited perehod flag to choose a path. It either starts ExecuteTask, which fills DelDocs
 * and tableRows off the UI thread and sets errFlag, or it rebuilds the table straight from data
 * kept by an earlier load. After a load, onPostExecute shows an alert that leads back to
 * DelPlatAct, or it builds the table through getDelPlat(true). The selected row's index is kept in
 * the inherited position field, which NewPlatAct receives as delDocId.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import my.Vega.AccExt;
import my.Vega.Verr;
import my.Vega.VtTm;
import my.Vega._VDate;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.data.util.RequestDelay;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;
import ua.jalnedex.nokk.cb.presentation.view.custom.sortabletable.SortableTableLayout;

public class GetDelPlatAct extends Resources 
{
	/**
	 * Result of the last load, read in onPostExecute: 0 success, 1 no documents returned, 2 error
	 * code 299 (re-registration started), 3 other failure, 4 an Error caught while DelDocs was
	 * non-null.
	 */
	private int errFlag = 0;
	private ProgressDialog progress = null;

	private RequestDelay requestDelay;
	final int	PROGRESS_DLG_ID = 10;
	public final static String EXTRA_START_DATE = "startDate";
	public final static String EXTRA_END_DATE = "endDate";
    private final static String KEY_SORTING_PREFERENCES = "deletedPaymentTableSortingSettings";
	/**
	 * These are static, so they outlive this instance; a new instance reached on the quiet path
	 * reuses tableRows, and refresh passes the dates on again as extras.
	 */
	private static Date startDate;
	private static Date endDate;
	private static String[][] tableRows;
	private SortableTableLayout paymentsTableLayout;
	/**
	 * back() already starts DelPlatAct and finishes, yet the key is still passed to the
	 * superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Starts DelPlatAct explicitly instead of only popping the back stack, then closes this
	 * screen.
	 */
	public void back()
	{
		Intent intent = new Intent(); 
		intent.setClass(this, DelPlatAct.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		LocaleManager localeManager = LocaleManager.getInstance();
		Context contextForLocale = localeManager.setLocale(newBase, localeManager.getCurrentLocale(newBase));
		super.attachBaseContext(contextForLocale);
	}

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payments);
		setTitle(R.string.deleted);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
		// Missing extras give null here; getList then passes these into _VDate on the range
		// branch.
		startDate = (Date) getIntent().getSerializableExtra(EXTRA_START_DATE);
		endDate = (Date) getIntent().getSerializableExtra(EXTRA_END_DATE);
		// Coming from DelPlatAct clears tfDate1, so getList makes the start/end range request
		// rather than the month request.
		if(perehod == "DelPlatAct")
		{
			tfDate1 = null;
		}
		requestDelay = new RequestDelay(RequestDelay.PAYMENT_DELAY);
		// "GetDelPlatAct" is set before NewPlatAct opens, so on return the table is rebuilt from
		// kept data without a new request.
		if(perehod == "GetDelPlatAct")
			getDelPlat(true);
		else
			getDelPlat(false);
	}

	@Override
	protected void onPause() {
		// Stores the table's sort state under the key that getDelPlat loads it from.
		super.onPause();
		if(paymentsTableLayout != null)
			paymentsTableLayout.saveTableSortingSetting(this, KEY_SORTING_PREFERENCES);
	}

	public boolean onCreateOptionsMenu(Menu menu) { 
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_deleted_payments_table, menu);
		return super.onCreateOptionsMenu(menu);
	} 
	public boolean onOptionsItemSelected(MenuItem item) 
    { 
        switch(item.getItemId()) 
        { 
		case R.id.main_menu:
			Intent intent1 = new Intent(); 
			intent1.setClass(this, ConnectAct.class);
			intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent1);
			finish();
			return true;
		case android.R.id.home:
			back();
			return true;
		case R.id.refresh_payments_list:
			// Refresh reopens this screen only once the delay has passed; otherwise a wait dialog
			// shows and closes itself after REQUEST_EXECUTION_DELAY, and no request is sent.
			if(requestDelay.isDelayEnded()){
				// As from DelPlatAct, so onCreate loads the list again.
				perehod = "DelPlatAct";
				Intent intent = new Intent();
				intent.setClass(this, GetDelPlatAct.class);
				intent.putExtra(GetDelPlatAct.EXTRA_START_DATE, startDate);
				intent.putExtra(GetDelPlatAct.EXTRA_END_DATE, endDate);
				startActivity(intent);
				finish();
			} else{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.сommunicating_wait));
				progressDialog.show();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				}, RequestDelay.REQUEST_EXECUTION_DELAY);
			}
			return true;
		case R.id.show_help:
			Intent intent_help = new Intent(this, NewHelpActivity.class);
			intent_help.putExtra("key help","DELETED_PAYMENTS");
			intent_help.putExtra("transition from", this.getString(R.string.deleted));
			startActivity(intent_help);
			return true;
        // Passes the highlighted row's index as delDocId, wrapped in a "delPlat" bundle, with
        // NewOn true and OnlyView false.
        case R.id.new_payment: 
			perehod = "GetDelPlatAct";
			Intent intent_new_payment = new Intent(); 
			intent_new_payment.setClass(this, NewPlatAct.class);
			Bundle bundle = new Bundle();
			bundle.putInt("delDocId", position);
			bundle.putBoolean("NewOn", true);
			bundle.putBoolean("OnlyView", false);
			Bundle bundle1 = new Bundle();
			bundle1.putBundle("delPlat", bundle);
			intent_new_payment.putExtras(bundle1);
			startActivity(intent_new_payment);
            return true;
		case R.id.mark_all:
			if(paymentsTableLayout != null)
				paymentsTableLayout.selectAllRow();
			return true;
		case R.id.unmark_all:
			if(paymentsTableLayout != null)
				paymentsTableLayout.unselectAllRow();
			return true;
		case R.id.send_payments:
			// With nothing marked, or no table yet, only an alert is shown and nothing is sent.
			if(paymentsTableLayout == null || paymentsTableLayout.getSelectedRows().isEmpty()){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog dialog = builder
						.setMessage(getString(R.string.do_not_selected_any_document))
						.setPositiveButton(R.string.ok,
								null).show();
				return true;
			}
			String sending_body = "";
			// The indices are the rowIndex values given to selectRow, equal to the tableRows
			// index, and are used directly as DelDocs indices.
			for(int index : paymentsTableLayout.getSelectedRows()){
				if(DelDocs[index].TimeDoc != null && DelDocs[index].TimeDoc.length > 0){
					VtTm time = DelDocs[index].TimeDoc[0];
					// The date is the text of the first time entry up to its first space.
					String dateStr = time.toString().substring(0, time.toString().indexOf(" "));
					sending_body +=
							getString(R.string.date) + ": " + dateStr + '\n';
				}
				sending_body +=
						getString(R.string.document_number) + ": " + DelDocs[index].Ndoc + '\n' +
								getString(R.string.document_type) + ": " + getString((DelDocs[index].DK == 0) ? R.string.debit_document : R.string.credit_document) + '\n' +
								getString(R.string.account_of_the_correspondent) + ": " + ((DelDocs[index].Cor.Iban.trim().isEmpty()) ? DelDocs[index].Cor.Acc : DelDocs[index].Cor.Iban) + '\n' +
								(DelDocs[index].Cor.Iban.trim().isEmpty() ? (getString(R.string.mfo_correspondent) + ": " + DelDocs[index].Cor.Mfo + '\n') : "") +
								getString(R.string.correspondent_bank) + ": " + DelDocs[index].Cor.Bank + '\n' +
								getString(R.string.correspondents_company) + ": " + DelDocs[index].Cor.Name + '\n' +
								getString(R.string.egrpou_correspondent) + ": " + DelDocs[index].Cor.Okpo + '\n' +
								getString(R.string.sum) + ": " + convert.SumConv(DelDocs[index].Sum) + " " + getString(R.string.grn) + "." + '\n' +
								getString(R.string.purpose_of_payment) + ": " + DelDocs[index].Np + '\n' +
								'\n' +
								'\n';

			}
			String sending_subject = getString(R.string.deleted);
			Intent intent3 = new Intent(Intent.ACTION_SEND);
			intent3.setType("text/plain"); 
			intent3.putExtra(Intent.EXTRA_SUBJECT, sending_subject); 
			intent3.putExtra(Intent.EXTRA_TEXT, sending_body); 
			startActivity(Intent.createChooser(intent3, getString(R.string.send_payments))); 
			return true; 
			default: 
			return super.onOptionsItemSelected(item); 
        } 
    }
	/**
	 * quiet=false only starts the background load; quiet=true builds the UI from DelDocs and
	 * tableRows, and does nothing if DelDocs is null.
	 */
	private void getDelPlat(boolean quiet){
		if(!quiet) 
		{
			new ExecuteTask().execute();
		}else if(DelDocs != null){
			// The total text comes from UT.sumDK over all documents and uses a monospace font.
			TextView amountText = (TextView)findViewById(R.id.all_amounts_documents_text_view);
			String sum = UT.sumDK(DelDocs, this);
			amountText.setText(sum);
			amountText.setTypeface(Typeface.MONOSPACE);
			paymentsTableLayout = (SortableTableLayout) findViewById(R.id.payments_table_layout);
			final View headerPaymentTable = getLayoutInflater().inflate(R.layout.item_header_row_deleted_payments, paymentsTableLayout, false);
			paymentsTableLayout.addHeaderRow(headerPaymentTable);
			// View columns take tableRows columns 0, 1, 3–7, 2 and 8 in that order, so column 2 is
			// moved to the eighth view.
			for(int i = 0; i < tableRows.length; i++){
				final int rowIndex = i;
				final TableRow paymentTableRow = (TableRow) getLayoutInflater().inflate(R.layout.item_row_deleted_payments, paymentsTableLayout, false);
				// The row id holds the data index; click handlers read it back as position, so it
				// must still match after sorting.
				paymentTableRow.setId(rowIndex);
				((TextView)paymentTableRow.getChildAt(0)).setText(tableRows[rowIndex][0]);
				((TextView)paymentTableRow.getChildAt(1)).setText(tableRows[rowIndex][1]);
				((TextView)paymentTableRow.getChildAt(2)).setText(tableRows[rowIndex][3]);
				((TextView)paymentTableRow.getChildAt(3)).setText(tableRows[rowIndex][4]);
				((TextView)paymentTableRow.getChildAt(4)).setText(tableRows[rowIndex][5]);
				((TextView)paymentTableRow.getChildAt(5)).setText(tableRows[rowIndex][6]);
				((TextView)paymentTableRow.getChildAt(6)).setText(tableRows[rowIndex][7]);
				((TextView)paymentTableRow.getChildAt(7)).setText(tableRows[rowIndex][2]);

				((TextView)paymentTableRow.getChildAt(8)).setText(tableRows[rowIndex][8]);
				paymentsTableLayout.addRow(paymentTableRow);
				// The first tap only highlights a row; a tap on the row that is already
				// highlighted opens it in NewPlatAct in view-only mode.
				paymentTableRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						position = v.getId();
						if(paymentsTableLayout.isRowEqualWithLastSelectedRow(v)){
							perehod = "GetDelPlatAct";
							Intent intent = new Intent();
							intent.setClass(GetDelPlatAct.this, NewPlatAct.class);
							Bundle bundle = new Bundle();
							bundle.putInt("delDocId", position);
							bundle.putBoolean("NewOn", false);
							bundle.putBoolean("OnlyView", true);
							Bundle bundle1 = new Bundle();
							bundle1.putBundle("delPlat", bundle);
							intent.putExtras(bundle1);
							startActivity(intent);
						}else{
							paymentsTableLayout.setBackgroundColorTableRow(Color.WHITE, Color.BLACK, v);
							paymentsTableLayout.setLastSelectedTableRow(v);
						}
					}
				});
				// A long press also highlights the row if needed, then passes it with its index to
				// selectRow, and send_payments later reads that selection.
				paymentTableRow.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if(!paymentsTableLayout.isRowEqualWithLastSelectedRow(v)){
							paymentsTableLayout.setBackgroundColorTableRow(Color.WHITE, Color.BLACK, v);
							paymentsTableLayout.setLastSelectedTableRow(v);
							position = v.getId();
						}
						paymentsTableLayout.selectRow(v, rowIndex);
						return true;
					}
				});
			}

			// Loads the saved sort, passing column 1 descending as the other arguments, before the
			// first row is highlighted, so the highlight lands on the top row after sorting.
			paymentsTableLayout.loadTableSortingSetting(this, KEY_SORTING_PREFERENCES, 1, SortableTableLayout.SortOrder.DESC);
			// Child 0 is the header, so a count above 1 means at least one data row exists.
			if(paymentsTableLayout.getChildCount() > 1){
				paymentsTableLayout.setBackgroundColorTableRow(Color.WHITE, Color.BLACK, paymentsTableLayout.getChildAt(1));
				paymentsTableLayout.setLastSelectedTableRow(paymentsTableLayout.getChildAt(1));
				position = paymentsTableLayout.getChildAt(1).getId();
			}
		}
	}
	/**
	 * Every dialog id gets the same progress dialog; PROGRESS_DLG_ID is the only id used.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		progress=new ProgressDialog(this);
		progress.setMessage(getString(R.string.сommunicating_wait));
		progress.setMax(10);
		return progress;
	}
	class ExecuteTask extends AsyncTask<String, Void, Bitmap> 
	{
		@Override
		protected Bitmap doInBackground(String... params) 
		{
			// publishProgress with no values runs onProgressUpdate on the UI thread, so the dialog
			// appears before the blocking request.
			publishProgress();

			getList();

			return null;
		}
		@Override
		protected void onProgressUpdate(Void... values) 
		{
			super.onProgressUpdate(values);
			showDialog(PROGRESS_DLG_ID);
		}
		@Override
		protected void onPostExecute(Bitmap result)
		{  
			super.onPostExecute(result);
			// Closes the progress dialog before any alert is shown.
			dismissDialog(PROGRESS_DLG_ID);
			switch(errFlag)
			{
			case 0:
				break;
			case 1:
                alertDialog(getString(R.string.no_deleted_payments));
				break;
			case 2:
                alertDialog(getString(R.string.there_is_no_connection_with_the_bank_please_register_again_in_2_minutes));
				break;
            case 3:
                alertDialog(getString(R.string.the_operation_is_not_completed_successfully));
                break;
            case 4:
                alertDialog(getString(R.string.no_free_memory)
                                + "\n"
                                + getString(R.string.free_up_resources_and_try_again)
                );
                break;
			}
			// Only a load without errors builds the table; after an error DelDocs may still hold an
			// earlier load, and the alert's OK leaves the screen.
			if(errFlag == 0)
				getDelPlat(true);
		}
		/**
		 * Runs on the worker thread after a 500 ms pause, fills DelDocs, StarsMas and tableRows,
		 * and reports the outcome only through errFlag.
		 */
		private void getList() 
		{
			UT.Sleeping(500L);

			try 
			{


                // In demo mode no request is sent, and DelDocs keeps whatever it already held.
                if(!UT.demoVer)
				{ 
					SR.TypeOfPackage=105; 
				
					if(tfDate1 != null)
					{
						// With tfDate1 set, the month request uses year minus 1900, the calendar
						// month and day 0.
						DelDocs = RQ.R_GetDocsAN(Id, UI.A[cfg.getNumCurrentAcc()].Acc, new _VDate(tfDate1.get(Calendar.YEAR)-1900, tfDate1.get(Calendar.MONTH), 0));
					}
					else
					{
						AccExt[] accountNumbers = new AccExt[1];
						accountNumbers[0] = UI.A[cfg.getNumCurrentAcc()].Acc;
						// Without tfDate1, the range request covers only the current account,
						// given as a one-element array.
						DelDocs = RQ.R_GetDocsLA(Id, accountNumbers, new _VDate(startDate), new _VDate(endDate), 2, 1);
					}
				} 
                // One false flag is kept for each returned document.
                if (DelDocs != null) {
                    StarsMas = new boolean[DelDocs.length];
                    Arrays.fill(StarsMas, false);
                }
                if (DelDocs == null) 
				{
					command = 50; 

					errFlag = 1;
					return;
				} else {
					// Only the array's length, 10, is used here, as the column count for SetTable.
					int[] columnWeight = new int[] {
						0,
						0,
						1,
						1,
						2,
						0,
						2,
						0,
						0,
						0
					};
					tableRows =  SetTable(DelDocs, 2, columnWeight.length);
				}
			} 
			catch(Verr E)
			{
				// Only the low 12 bits of the code are compared, so for example 0x112B masks to
				// 0x12B, which is 299, and starts re-registration with errFlag 2.
				if((E.V_Err & 0xFFF) == 299)
				{
					doRegAgain();
					errFlag = 2;
				}
				else 
					errFlag = 3;
			}
			catch(Exception E1){errFlag = 3;}
			catch(Error E) 
			{
				if(DelDocs != null){
					errFlag = 4;
				}
			}
		}
	}

    /**
     * The alert cannot be cancelled, and its OK button returns to DelPlatAct. Any key dismisses it
     * and is passed to onKeyDown, so Back also returns through back().
     */
    private void alertDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(GetDelPlatAct.this);
        AlertDialog dialog = builder
                .setMessage(message)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Intent intent = new Intent();
                                intent.setClass(GetDelPlatAct.this, DelPlatAct.class);
                                startActivity(intent);
                                finish();
                            }
                        }).setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        dialog.dismiss();
                        onKeyDown(keyCode, event);
                        return true;
                    }
                }).show();
    }
}
