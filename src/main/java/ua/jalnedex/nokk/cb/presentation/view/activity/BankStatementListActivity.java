/*
 * Shows the bank statements for the current account between two dates passed in the launching
 * intent, loading them off the UI thread and listing them in a sortable table. onCreate formats
 * the dates, builds the _VDate range and starts ExecuteTask. Its background step calls getSt,
 * which fills the shared vcnI array or returns a statement as text, and records any failure in
 * errMsg. onPostExecute then shows an error, fills the table or opens the detail screen. Row taps
 * and long presses set the shared position index and selection that the detail and send actions
 * read from vcnI, and the table's sort order is saved on pause and before a refresh, then reloaded
 * after each fill.
 */
package ua.jalnedex.nokk.cb.presentation.view.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import my.Vega.UserInfo;
import my.Vega.VcnInfo;
import my.Vega.Verr;
import my.Vega.VtDt;
import my.Vega._VDate;
import my.pack34.ConnectAct;
import my.pack34.Resources;
import my.pack34.UT;

import ua.jalnedex.nokk.cb.R;
import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.data.util.RequestDelay;
import ua.jalnedex.nokk.cb.presentation.view.custom.sortabletable.SortableTableLayout;

public class BankStatementListActivity extends Resources {
	public static final String EXTRA_DATES = "dates";
	private static final String KEY_SORTING_PREFERENCES = "bankStatementTableSortingSettings";
	/**
	 * Id passed to showDialog and dismissDialog for the loading dialog that onCreateDialog builds.
	 */
	private final int PROGRESS_DLG_ID = 10;
	private SortableTableLayout bankStatementsTableLayout;
	private RequestDelay requestDelay;
	/**
	 * Index into vcnI of the row last tapped or made current. Rows carry their vcnI index as view
	 * id, so sorting the table does not break this mapping.
	 */
	private int position;
	private _VDate endVDate;
	private _VDate startVDate;
	/**
	 * Statements from the last request to a server at version 304 or above. Row ids and
	 * selected-row indices point into this array.
	 */
	private VcnInfo[] vcnI;
	/**
	 * Set by getSt on failure and read by onPostExecute to choose between the error dialog and the
	 * results.
	 */
	private String errMsg = null;

	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context in the stored locale before any resources are read, so getString
		// returns text in the chosen language.
		LocaleManager localeManager = LocaleManager.getInstance();
		Locale currentLanguage = localeManager.getCurrentLocale(base);
		super.attachBaseContext(localeManager.setLocale(base, currentLanguage));
	}

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_statement_list);
		setTitle(getString(R.string.bank_statements));

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Index 0 holds the start and index 1 the end, both in epoch milliseconds.
		long[] datesTimeMillis = getIntent().getLongArrayExtra(EXTRA_DATES);
		Date startDate = new Date(datesTimeMillis[0]);
		Date endDate = new Date(datesTimeMillis[1]);

		String pattern = "dd/MM/yy";
		// Locale.US keeps the digits and the two-digit day, month and year fixed whatever the app
		// language is.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
		String formattedStartDate = simpleDateFormat.format(startDate);
		String formattedEndDate = simpleDateFormat.format(endDate);

		TextView startDateTextView = findViewById(R.id.start_date_text_view);
		startDateTextView.setText(formattedStartDate);

		TextView endDateTextView = findViewById(R.id.end_date_text_view);
		endDateTextView.setText(formattedEndDate);
		// Gates the refresh action: a new request is sent only once isDelayEnded reports that this
		// 30000 ms delay has run out.
		requestDelay = new RequestDelay(30000);
		startVDate = new _VDate(startDate);
		endVDate = new _VDate(endDate);
		new ExecuteTask().execute(new _VDate[]{startVDate, endVDate});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (bankStatementsTableLayout != null) {
			// Persists the user's column sort so that the next fillDateTable can restore it.
			bankStatementsTableLayout.saveTableSortingSetting(this, KEY_SORTING_PREFERENCES);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_bank_statement_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.main_menu:
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), ConnectAct.class);
				// Clearing the task leaves the main screen as the only activity, and finish closes
				// this one as well.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
				return true;
			case R.id.mark_all:
				// The table is null until a load has returned statements (see onPause).
				if (bankStatementsTableLayout != null) bankStatementsTableLayout.selectAllRow();
				return true;
			case R.id.refresh:

				if (requestDelay.isDelayEnded()) {
					// Child 0 is the header row, so only the data rows from index 1 on are
					// removed. The table's row and selection lists are cleared to match before the
					// new load.
					if (bankStatementsTableLayout != null && bankStatementsTableLayout.getChildCount() > 1) {
						bankStatementsTableLayout.removeViews(1, bankStatementsTableLayout.getChildCount() - 1);
						bankStatementsTableLayout.getTableRows().clear();
						bankStatementsTableLayout.getSelectedRows().clear();
					}

					if (bankStatementsTableLayout != null) bankStatementsTableLayout.saveTableSortingSetting(this, KEY_SORTING_PREFERENCES);
					new ExecuteTask().execute(new _VDate[]{startVDate, endVDate});

				} else {

					// While the delay is still running, only a half-second progress dialog is
					// shown and no request is sent.
					final ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.сommunicating_wait));
					progressDialog.show();

					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							progressDialog.dismiss();
						}
					}, 500);
				}

				return true;
			case R.id.send_bank_statement:
				if (bankStatementsTableLayout == null || bankStatementsTableLayout.getSelectedRows().isEmpty()) {
					new AlertDialog.Builder(this)
							.setMessage(getString(R.string.do_not_selected_any_document))
							.setPositiveButton(R.string.ok, null)
							.show();
				} else {
					StringBuilder subject = new StringBuilder();
					subject.append(String.format("%s: ", getString(R.string.bank_statements)));

					StringBuilder stringBuilder = new StringBuilder();
					// Selected rows are vcnI indices. Each adds its date to the subject and its
					// decompressed text to the body, separated by blank lines.
					for (int i : bankStatementsTableLayout.getSelectedRows()) {
						subject.append(vcnI[i].VcnDate.toString());
						subject.append(", ");
						stringBuilder.append(UT.DecompressByteArrayToStr(vcnI[i].Vcn, false))
								.append("\n\n\n");
					}

					// Drops the trailing comma and space, so two statements give a subject ending
					// in "date1, date2". The list is non-empty here, so the subject always has at
					// least two characters to drop.
					subject.delete(subject.length() - 2, subject.length());

					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject.toString());
					sendIntent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());

					startActivity(Intent.createChooser(sendIntent, getString(R.string.send_bank_statement_to)));
				}
				return true;
			case R.id.show_help:
				intent = new Intent(this, NewHelpActivity.class);
				intent.putExtra("key help", "STATEMENTS");
				intent.putExtra("transition from", getString(R.string.bank_statements));
				startActivity(intent);
				return true;
			case R.id.unmark_all:
				if (bankStatementsTableLayout != null) bankStatementsTableLayout.unselectAllRow();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Opens the statement at position, decompressing its stored bytes into text for the detail
	 * screen.
	 */
	private void showDetailsBankStatement() {
		Intent intent = new Intent(this, BankStatementDetailActivity.class);
		intent.putExtra(BankStatementDetailActivity.EXTRA_BANK_STATEMENT_TEXT,
				UT.DecompressByteArrayToStr(vcnI[position].Vcn, false));
		intent.putExtra(BankStatementDetailActivity.EXTRA_DATE, vcnI[position].VcnDate.toString());
		startActivity(intent);
	}

	/**
	 * Pressing OK runs the superclass back handling and leaves this screen. Any key dismisses the
	 * dialog and passes the key on to onKeyDown.
	 */
	private void alertDialog(String str) {
		new AlertDialog.Builder(this)
				.setMessage(str)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						BankStatementListActivity.super.onBackPressed();
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						dialog.dismiss();
						onKeyDown(keyCode, event);
						return true;
					}
				})
				.show();
	}

	/**
	 * Runs on the background thread. It returns text only in demo mode or for servers below
	 * version 304. For 304 and above it sets vcnI and returns an empty string, and a null result
	 * is reported through Verr.Err as the no-statement error.
	 */
	private String getSt(_VDate dateFrom, _VDate dateTo) {

		String s = "";
		// A refresh must not show the failure of an earlier load.
		errMsg = null;

		try {
			if (UT.demoVer) {
				// In demo mode no request is made, and a fixed demo text is returned instead.
				s = "Демонстрационная выписка ! В полной версии будет отображена стандартная выписка вашего банка.";
			} else {
				if (UserInfo.Version >= 304) {

					// Requests all statements for the current account over the whole date range.
					vcnI = RQ.R_GetVcnK(Id, UI.A[cfg.getNumCurrentAcc()].Acc, dateFrom, dateTo);

					if (vcnI == null) {
						Verr.Err(Verr.V_R_NOVCN);
					}

				} else {
					// Older servers take only the start date and return a single statement as
					// text.
					s = RQ.R_GetVcn(Id, UI.A[cfg.getNumCurrentAcc()].Acc, dateFrom);
				}
			}
		} catch (Verr E) {
			// Only the low 12 bits are compared with the error code, so higher bits are ignored.
			// For example, 0x1005 & 0xFFF gives 0x005.
			if ((E.V_Err & 0xFFF) == Verr.V_R_NOVCN) {
				errMsg = getString(R.string.there_is_no_discharge);
			} else {
				errMsg = VegaErrorSt(E);
			}
			wLog.Write("DischargeAct getSt() E=" + errMsg);
		} catch (Exception e) {
			errMsg = getString(R.string.the_operation_is_not_completed_successfully);
			wLog.Write("DischargeAct getSt() e=" + e.toString());
		} catch (Error er) {
			errMsg = getString(R.string.no_free_memory) + "\n" + getString(R.string.you_need_to_restart_the_application);
			wLog.Write("DischargeAct getSt() er1=" + er.toString());
		}

		return s;
	}

	/**
	 * Builds the same loading dialog for any id passed to showDialog. This activity only ever
	 * shows PROGRESS_DLG_ID.
	 */
	protected Dialog onCreateDialog(int paramInt) {

		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.сommunicating_wait));
		progressDialog.setMax(PROGRESS_DLG_ID);

		return progressDialog;
	}

	private class ExecuteTask extends AsyncTask<_VDate, Void, String> {

		@Override
		protected String doInBackground(_VDate... dates) {
			// Calls onProgressUpdate on the UI thread so that the progress dialog opens before the
			// request.
			publishProgress();
			// Waits RequestDelay.REQUEST_EXECUTION_DELAY before calling getSt.
			UT.Sleeping(RequestDelay.REQUEST_EXECUTION_DELAY);
			return getSt(dates[0], dates[1]);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			showDialog(BankStatementListActivity.this.PROGRESS_DLG_ID);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			BankStatementListActivity.this.dismissDialog(BankStatementListActivity.this.PROGRESS_DLG_ID);
			// The root view stays hidden unless there was no error and vcnI is non-null. A statement
			// returned as text (demo mode, server below 304) opens in the statement screen.
			if (BankStatementListActivity.this.errMsg != null) {
				BankStatementListActivity.this.alertDialog(errMsg);
			} else {
				if (BankStatementListActivity.this.vcnI != null) {
					BankStatementListActivity.this.findViewById(R.id.root_view).setVisibility(View.VISIBLE);
					BankStatementListActivity.this.fillDateTable();
				} else if (!s.isEmpty()) {
					Intent intent = new Intent(BankStatementListActivity.this, BankStatementDetailActivity.class);
					intent.putExtra(BankStatementDetailActivity.EXTRA_BANK_STATEMENT_TEXT, s);
					// The text path has no per-statement date, so the start of the range is shown
					// as the date.
					intent.putExtra(BankStatementDetailActivity.EXTRA_DATE, new VtDt(startVDate).toString());
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * The header row is inflated only on the first fill, and a refresh reuses it. Each row takes
	 * its vcnI index as view id, the date in column 1 and yes or no in column 2, where an Empty
	 * flag of true shows "no".
	 */
	private void fillDateTable() {
		if (bankStatementsTableLayout == null) {
			bankStatementsTableLayout = findViewById(R.id.bank_statements_table_layout);
			View headerView = getLayoutInflater().inflate(R.layout.item_header_bank_statements, bankStatementsTableLayout, false);

			bankStatementsTableLayout.addHeaderRow(headerView);
		}

		for (int i = 0; i < vcnI.length; i++) {
			TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.item_row_bank_statement, bankStatementsTableLayout, false);
			row.setId(i);

			String date = vcnI[i].VcnDate.toString();
			String empty = getString(vcnI[i].Empty ? R.string.no : R.string.yes);

			TextView dateTextView = (TextView) row.getChildAt(1);
			dateTextView.setText(date);

			TextView emptyTextView = (TextView) row.getChildAt(2);
			emptyTextView.setText(empty);


			bankStatementsTableLayout.addRow(row);

			final int finalI = i;
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					position = finalI;
					// A tap on the row that is already highlighted opens its details. A first tap
					// only highlights it and sets position.
					if (bankStatementsTableLayout.isRowEqualWithLastSelectedRow(v)) {
						showDetailsBankStatement();
					} else {
						bankStatementsTableLayout.setBackgroundColorTableRow(Color.WHITE, Color.BLACK, v);
						bankStatementsTableLayout.setLastSelectedTableRow(v);
					}
				}
			});

			row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {

					// A long press highlights the row if it is not already highlighted, then adds
					// it to the multi-selection that the send action uses.
					if (!bankStatementsTableLayout.isRowEqualWithLastSelectedRow(v)) {
						bankStatementsTableLayout.setBackgroundColorTableRow(Color.WHITE, Color.BLACK, v);
						bankStatementsTableLayout.setLastSelectedTableRow(v);
						position = finalI;
					}
					bankStatementsTableLayout.selectRow(v, finalI);

					return true;
				}
			});
		}

		// Restores the saved sort, which defaults to column 1 in descending order.
		bankStatementsTableLayout.loadTableSortingSetting(this, KEY_SORTING_PREFERENCES, 1, SortableTableLayout.SortOrder.DESC);
		// After sorting, the first data row at index 1 is highlighted and position is taken from
		// its id, so the detail action always has a current statement.
		if (bankStatementsTableLayout.getChildCount() > 1) {
			bankStatementsTableLayout.setBackgroundColorTableRow(Color.WHITE, Color.BLACK, bankStatementsTableLayout.getChildAt(1));
			bankStatementsTableLayout.setLastSelectedTableRow(bankStatementsTableLayout.getChildAt(1));
			position = bankStatementsTableLayout.getChildAt(1).getId();
		}
	}
}
