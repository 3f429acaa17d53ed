/*
 * Lists payment documents already sent for the current account in a sortable table, lets the user
 * view one, copy one into a new payment, share selected ones as text, and refresh the list.
 * onCreate either reuses SendDocs or starts ExecuteTask, whose background getList fetches
 * documents for the date range from SendPlatAct and turns them into tableRows. On success
 * onPostExecute calls getSendPlat again to build the rows; on failure errFlag picks an alert
 * message. Leaving through back, the alert or the menu always restarts SendPlatAct or ConnectAct
 * and finishes this screen.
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

import java.util.Calendar;

import my.Vega.Verr;
import my.Vega.VtTm;
import my.Vega._VDate;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.data.util.RequestDelay;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;
import ua.jalnedex.nokk.cb.presentation.view.custom.sortabletable.SortableTableLayout;

public class GetSendPlatAct extends Resources {
    /**
     * Preference key for the column and order the table sorts by; written in onPause and read
     * after the rows are built.
     */
    private static final String KEY_SORTING_PREFERENCES = "madePaymentTableSortingSettings";

    /**
     * Throttles the refresh menu item so a new request is not issued before the payment delay has
     * passed.
     */
    private RequestDelay requestDelay;

    private SortableTableLayout paymentsTableLayout;

    final int PROGRESS_DLG_ID = 10;
    private ProgressDialog progress = null;

    /**
     * Text cells for each document, produced by SetTable in getList; static, so it outlives the
     * activity and is reused when onCreate skips loading.
     */
    private static String[][] tableRows;

    /**
     * Start and end of the requested period; c2 stays unset when SendPlatAct has no second date.
     */
    private Calendar c1, c2;
    /**
     * Set on the background thread by getList and read in onPostExecute: 0 means success, 1 to 6
     * select the alert shown.
     */
    private int errFlag = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the locale chosen in LocaleManager, so every getString in this
        // screen resolves in that language.
        LocaleManager localeManager = LocaleManager.getInstance();
        java.util.Locale locale = localeManager.getCurrentLocale(newBase);
        super.attachBaseContext(localeManager.setLocale(newBase, locale));
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);

        setTitle(R.string.made);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        requestDelay = new RequestDelay(RequestDelay.PAYMENT_DELAY);

        // The list is reused without a request only when documents exist and perehod carries this
        // screen's own marker, as set before opening NewPlatAct from here; otherwise a load
        // starts.
        if (SendDocs != null && perehod == "GetSendPlatAct")
            getSendPlat(true, true);
        else
            getSendPlat(true, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The table exists only after a successful build, so there is nothing to save if loading
        // failed or is still running.
        if (paymentsTableLayout != null) {
            paymentsTableLayout.saveTableSortingSetting(this, KEY_SORTING_PREFERENCES);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.send_plat_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Returns to ConnectAct as the root of a fresh task, clearing every screen above it.
            case R.id.main_menu:
                intent = new Intent();
                intent.setClass(GetSendPlatAct.this, ConnectAct.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
                return true;
            case R.id.new_on_old:
                // Marking the return path lets onCreate reuse SendDocs when the user comes back
                // from NewPlatAct.
                Resources.perehod = "GetSendPlatAct";
                intent = new Intent();
                intent.setClass(GetSendPlatAct.this, NewPlatAct.class);
                Bundle bundle = new Bundle();
                // position is the SendDocs index of the highlighted row, so the new payment is
                // prefilled from that document with editing allowed.
                bundle.putInt("sendDocId", position);
                bundle.putBoolean("NewOn", true);
                bundle.putBoolean("OnlyView", false);
                Bundle bundle1 = new Bundle();
                bundle1.putBundle("sendPlat", bundle);
                intent.putExtras(bundle1);
                startActivity(intent);
                return true;
            case R.id.send_payments:
                // Sharing needs rows picked by long press; a tap only highlights and does not add
                // a row to the selection.
                if (paymentsTableLayout == null || paymentsTableLayout.getSelectedRows().isEmpty()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(GetSendPlatAct.this)
                            .setMessage(getString(R.string.do_not_selected_any_document))
                            .setPositiveButton(R.string.ok, null);
                    alertDialog.show();
                } else {
                    String theme = getString(R.string.made);
                    StringBuilder text = new StringBuilder();
                    // Each selected value indexes SendDocs, and rows keep their document index as
                    // id, so sorting does not change which document is shared.
                    for (int i : paymentsTableLayout.getSelectedRows()) {
                        VtTm[] vegaTimes = SendDocs[i].TimeDoc;
                        if (vegaTimes != null && vegaTimes.length > 0) {
                            // Keeps only the text before the first space of the first time stamp,
                            // so a value printed as date then time yields just the date.
                            String date = vegaTimes[0].toString().substring(0, vegaTimes[0].toString().indexOf(" "));
                            text.append(getString(R.string.date)).append(": ").append(date).append('\n');
                        }
                        text.append(getString(R.string.document_number)).append(": ").append(SendDocs[i].Ndoc).append('\n');
                        text.append(getString(R.string.document_type)).append(": ").append(SendDocs[i].DK == 0 ? getString(R.string.debit_document) : getString(R.string.credit_document)).append('\n');
                        // The IBAN is shown when non-blank; otherwise the plain account number is
                        // shown and the MFO line is added after it.
                        text.append(getString(R.string.account_of_the_correspondent)).append(": ").append(SendDocs[i].Cor.Iban.trim().isEmpty() ? SendDocs[i].Cor.Acc : SendDocs[i].Cor.Iban).append('\n');
                        if (SendDocs[i].Cor.Iban.trim().isEmpty())
                            text.append(getString(R.string.mfo_correspondent)).append(": ").append(SendDocs[i].Cor.Mfo).append('\n');
                        text.append(getString(R.string.correspondent_bank)).append(": ").append(SendDocs[i].Cor.Bank).append('\n');
                        text.append(getString(R.string.correspondents_company)).append(": ").append(SendDocs[i].Cor.Name).append('\n');
                        text.append(getString(R.string.egrpou_correspondent)).append(": ").append(SendDocs[i].Cor.Okpo).append('\n');
                        text.append(getString(R.string.sum)).append(": ").append(convert.SumConv(SendDocs[i].Sum)).append(" ").append(getString(R.string.grn)).append(".").append('\n');
                        text.append(getString(R.string.purpose_of_payment)).append(": ").append(SendDocs[i].Np).append("\n\n\n");
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, theme);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.send_payments)));
                }
                return true;
            case R.id.show_help:
                Intent intent1 = new Intent(this, NewHelpActivity.class);
                intent1.putExtra("key help", "PAYMENTS_MADE");
                intent1.putExtra("transition from", getString(R.string.made));
                startActivity(intent1);
                return true;
            case R.id.refresh:
                // When the delay is over, the screen restarts itself to load again; otherwise a
                // wait dialog is shown for the execution delay and closed, with no request made.
                if (requestDelay.isDelayEnded()) {
                    // As from SendPlatAct, so onCreate loads the list again.
                    Resources.perehod = "SendPlatAct";
                    intent = new Intent();
                    intent.setClass(GetSendPlatAct.this, GetSendPlatAct.class);
                    startActivity(intent);
                    finish();
                } else {
                    final ProgressDialog progress = new ProgressDialog(GetSendPlatAct.this);
                    progress.setMessage(getString(R.string.сommunicating_wait));
                    progress.show();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            progress.dismiss();
                        }
                    }, RequestDelay.REQUEST_EXECUTION_DELAY);
                }
                return true;
            case R.id.mark_all:
                if (paymentsTableLayout != null) paymentsTableLayout.selectAllRow();
                return true;
            case R.id.unmark_all:
                if (paymentsTableLayout != null) paymentsTableLayout.unselectAllRow();
                return true;
            case android.R.id.home:
                back();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Loads the documents in the background unless they are already loaded; otherwise fills the table.
    private void getSendPlat(boolean needRefresh, boolean dataLoaded) {
        if (!dataLoaded) {
            new ExecuteTask().execute();
        } else {
            if (SendDocs != null) {
                TextView sumsDocumentsTextView = findViewById(R.id.all_amounts_documents_text_view);
                // The totals line is set in a monospace face so the figures line up in columns.
                sumsDocumentsTextView.setText(UT.sumDK(SendDocs, GetSendPlatAct.this));
                sumsDocumentsTextView.setTypeface(Typeface.MONOSPACE);
                paymentsTableLayout = findViewById(R.id.payments_table_layout);
                View headerRow = getLayoutInflater().inflate(R.layout.item_header_row_made_payments, paymentsTableLayout, false);
                paymentsTableLayout.addHeaderRow(headerRow);
                for (int i = 0; i < tableRows.length; i++) {
                    TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.item_row_made_payments, paymentsTableLayout, false);
                    // The row id is the document index i; click handlers copy it into position,
                    // which NewPlatAct receives as sendDocId.
                    row.setId(i);
                    ((TextView) row.getChildAt(0)).setText(tableRows[i][0]);
                    ((TextView) row.getChildAt(1)).setText(tableRows[i][1]);
                    ((TextView) row.getChildAt(2)).setText(tableRows[i][2]);
                    ((TextView) row.getChildAt(3)).setText(tableRows[i][3]);

                    ((TextView) row.getChildAt(4)).setText(tableRows[i][5]);
                    ((TextView) row.getChildAt(5)).setText(tableRows[i][4]);
                    ((TextView) row.getChildAt(6)).setText(tableRows[i][6]);
                    ((TextView) row.getChildAt(7)).setText(tableRows[i][7]);

                    paymentsTableLayout.addRow(row);

                    row.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Resources.position = v.getId();
                            // A first tap only highlights the row; a second tap on the already
                            // highlighted row opens the document read-only.
                            if (paymentsTableLayout.isRowEqualWithLastSelectedRow(v)) {
                                Resources.perehod = "GetSendPlatAct";
                                Intent intent = new Intent();
                                intent.setClass(GetSendPlatAct.this, NewPlatAct.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("sendDocId", position);
                                bundle.putBoolean("NewOn", false);
                                bundle.putBoolean("OnlyView", true);
                                Bundle bundle1 = new Bundle();
                                bundle1.putBundle("sendPlat", bundle);
                                intent.putExtras(bundle1);
                                startActivity(intent);
                            } else {
                                paymentsTableLayout.setBackgroundColorTableRow(Color.WHITE, Color.BLACK, v);
                                paymentsTableLayout.setLastSelectedTableRow(v);
                            }
                        }
                    });
                    final int finalI = i;
                    // A long press highlights the row if needed and passes its index to selectRow,
                    // building the set that share uses.
                    row.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            if (!paymentsTableLayout.isRowEqualWithLastSelectedRow(v)) {
                                paymentsTableLayout.setBackgroundColorTableRow(Color.WHITE, Color.BLACK, v);
                                paymentsTableLayout.setLastSelectedTableRow(v);
                                Resources.position = v.getId();
                            }
                            paymentsTableLayout.selectRow(v, finalI);
                            return true;
                        }
                    });
                }

                // Applies the saved sort, defaulting to column 1 in descending order, before the
                // first row is chosen below.
                paymentsTableLayout.loadTableSortingSetting(this, KEY_SORTING_PREFERENCES, 1, SortableTableLayout.SortOrder.DESC);
                // Child 0 is the header, so more than one child means at least one document; the
                // first row after sorting becomes the highlighted one and its id becomes position.
                if (paymentsTableLayout.getChildCount() > 1) {
                    paymentsTableLayout.setBackgroundColorTableRow(Color.WHITE, Color.BLACK, paymentsTableLayout.getChildAt(1));
                    paymentsTableLayout.setLastSelectedTableRow(paymentsTableLayout.getChildAt(1));
                    position = paymentsTableLayout.getChildAt(1).getId();
                }
            }
        }
    }

    /**
     * Called through showDialog for PROGRESS_DLG_ID; the id is not checked, so every dialog
     * requested here is this wait dialog.
     */
    protected Dialog onCreateDialog(int id) {
        progress = new ProgressDialog(GetSendPlatAct.this);
        progress.setMessage(getString(R.string.сommunicating_wait));
        progress.setMax(10);
        return progress;
    }

    /**
     * Runs getList off the main thread; the Bitmap result is always null and only marks
     * completion.
     */
    class ExecuteTask extends AsyncTask<String, Void, Bitmap> {

        protected Bitmap doInBackground(String... args) {
            // Publishing first makes onProgressUpdate show the wait dialog on the main thread
            // before the request starts.
            this.publishProgress();
            getList();
            return null;
        }

        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            showDialog(PROGRESS_DLG_ID);
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // The dialog shown in onProgressUpdate is closed here whatever the outcome.
            dismissDialog(PROGRESS_DLG_ID);
            if (errFlag != 0) {
                switch (errFlag) {
                    case 1:
                        alertDialog(getString(R.string.check_that_the_date_field_is_correct));
                        break;
                    case 2:
                        alertDialog(getString(R.string.there_is_no_connection_with_the_bank_please_register_again_in_2_minutes));
                        break;
                    case 3:
                        alertDialog(getString(R.string.the_operation_is_not_completed_successfully));
                        break;

                    case 4:
                        alertDialog(getString(R.string.there_are_no_payments_made));
                        break;
                    case 5:
                        alertDialog(getString(R.string.the_operation_is_not_completed_successfully));
                        break;
                    case 6:
                        alertDialog(getString(R.string.no_free_memory) + "\n" + getString(R.string.free_up_resources_and_try_again));
                        break;
                }
            }
            // The table is built only after a load without errors, and only when SendDocs is
            // non-null; after an error SendDocs or tableRows may be stale or missing.
            if (errFlag == 0) getSendPlat(false, true);
        }
    }

    /**
     * The alert cannot be cancelled by touching outside; its OK button leaves for SendPlatAct.
     */
    private void alertDialog(String msg) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(GetSendPlatAct.this);
        alt_bld.setMessage(msg).setCancelable(
                false).setOnKeyListener(new Dialog.OnKeyListener() {

            // Any key closes the alert and is passed on to onKeyDown, so Back leaves the screen as
            // well.
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                arg0.dismiss();
                onKeyDown(keyCode, event);
                return true;
            }
        }).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        back();
                    }
                });
        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back starts SendPlatAct and finishes this screen; the default handling in super still
        // runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) back();
        return super.onKeyDown(keyCode, event);
    }

    public void back() {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), SendPlatAct.class);
        startActivity(intent);
        finish();
    }

    private void getList() {
        // UT.Sleeping(500) runs on the background thread before the dates are read.
        UT.Sleeping(500);
        try {
            c1 = Calendar.getInstance();
            // The period starts at SendPlatAct.tfDate1; Calendar copies let the fields be read
            // below.
            c1.setTime(SendPlatAct.tfDate1.getTime());
            if (tfDate2 != null) {
                c2 = Calendar.getInstance();
                c2.setTime(tfDate2.getTime());
                // A start after the end aborts with errFlag 1 before any request.
                if (c1.after(c2)) {
                    errFlag = 1;
                    return;
                }
                System.out.println("c1.get(Calendar.YEAR)-1900,c1.get(Calendar.MONTH) " + (c1.get(Calendar.YEAR) - 1900) + " " + c1.get(Calendar.MONTH));
                if (!UT.demoVer)
                    SendDocs = RQ.R_GetDocsP(Id, UI.A[cfg.getNumCurrentAcc()].Acc,
                            new _VDate(c1.get(Calendar.YEAR) - 1900, c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH)),
                            new _VDate(c2.get(Calendar.YEAR) - 1900, c2.get(Calendar.MONTH), c2.get(Calendar.DAY_OF_MONTH)));
            } else {
                System.out.println("c1.get(Calendar.YEAR)-1900,c1.get(Calendar.MONTH) " + (c1.get(Calendar.YEAR) - 1900) + " " + c1.get(Calendar.MONTH));
                // Without a second date the request gets the start month with day 0; in demo mode
                // SendDocs is left as it was.
                if (!UT.demoVer)
                    SendDocs = RQ.R_GetDocsAP(Id, UI.A[cfg.getNumCurrentAcc()].Acc, new _VDate(c1.get(Calendar.YEAR) - 1900, c1.get(Calendar.MONTH), 0));
            }
            // Only the array length, 9, is used, as the column count given to SetTable.
            int columnWeight[] = new int[]{0, 0, 1, 1, 2, 0, 2, 0, 0};
            // A null result is reported as errFlag 4, the no payments message, and leaves
            // tableRows unchanged.
            if (SendDocs == null) {
                command = 50;
                errFlag = 4;
                return;
            }
            tableRows = SetTable(SendDocs, 1, columnWeight.length);

        } catch (Verr E) {
            // Only the low 12 bits of the error are compared: V_Err 0x112B gives 0x12B, which is
            // 299 and leads to doRegAgain and errFlag 2.
            int errCode = E.V_Err & 0xFFF;
            wLog.Write("GetSendplatAct getList() E=" + VegaErrorSt(E));
            if (errCode == 299) {
                doRegAgain();
                errFlag = 2;
            } else
                errFlag = 3;
        } catch (Exception ee) {
            wLog.Write("GetSendplatAct getList() ee=" + ee.toString());
            errFlag = 5;
        } catch (Error er) {
            wLog.Write("GetSendplatAct getList() er=" + er.toString());
            // An Error sets flag 6 only when SendDocs is non-null; otherwise errFlag keeps its
            // value, and with SendDocs null getSendPlat builds nothing.
            if (SendDocs != null) errFlag = 6;
        }
    }
}
