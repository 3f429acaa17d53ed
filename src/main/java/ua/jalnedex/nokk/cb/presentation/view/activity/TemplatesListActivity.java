/*
 * Loads the payment templates in a background task, then builds a sortable table with one row per
 * template where the user can open, mark or delete them. onCreate starts GetPaymentTemplates. Its
 * onPostExecute either shows an error dialog whose OK leaves the activity, or calls
 * showPaymentTemplates, which creates the table on first use and fills it. One tap highlights a
 * row, and a second tap on the highlighted row opens NewPlatAct for that template. A long tap also
 * marks the row, and the delete menu item sends the marked rows through DeletePaymentTemplateTask.
 * paymentTemplatesTableLayout stays null until a non-empty list has loaded, so onPause and the
 * menu items that use it check it first.
 */
package ua.jalnedex.nokk.cb.presentation.view.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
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

import java.util.List;

import my.Vega.Verr;
import my.pack34.ConnectAct;
import my.pack34.NewPlatAct;
import my.pack34.Resources;
import my.pack34.UT;
import my.lantefen.CategoryItem;
import my.lantefen.TemplatesList;

import ua.jalnedex.nokk.cb.R;
import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.data.util.RequestDelay;
import ua.jalnedex.nokk.cb.presentation.view.custom.sortabletable.SortableTableLayout;

/**
 * Activity displays a table of payment templates. The user can go to the activity to edit a specific
 * payment template, or can delete several templates by marking them in the table.
 */

public class TemplatesListActivity extends Resources{
    // Constant

    private static final String KEY_SORTING_PREFERENCES = "paymentTemplatesTableSortingSettings"; // The key to save the sorting table.

    /**
     * Created lazily in showPaymentTemplates, which adds its header row only then. Later loads
     * reuse it, so a refresh only clears it and adds new rows.
     */
    private SortableTableLayout paymentTemplatesTableLayout; // Table layout for displaying data of payment templates.
    /**
     * Assigned on the background thread from UI.TL once the fetch call returns without throwing.
     * It is read on the UI thread in onPostExecute and showPaymentTemplates, and stays null if the
     * first fetch throws.
     */
    private TemplatesList paymentTemplates; // Object with all payment templates from server.
    /**
     * Gates the refresh menu item: a new fetch starts only when isDelayEnded() is true.
     */
    private RequestDelay requestDelay; // Object  for delay reqest.

    @Override
    protected void attachBaseContext(Context newBase) { // The localisation.
        LocaleManager localeManager = LocaleManager.getInstance();

        // The locale is applied to the base context before super stores it, so resources looked up
        // by this activity, such as the title and dialog texts, come from the locale LocaleManager
        // reports as current.
        super.attachBaseContext(localeManager.setLocale(newBase, localeManager.getCurrentLocale(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tamplates_list);
        setTitle(R.string.templates);

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        requestDelay = new RequestDelay(30000);

        // No table is built here. It appears only when this task finishes with a non-empty list.
        new GetPaymentTemplates().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (paymentTemplatesTableLayout != null) {
            // Stores the table's sort setting under KEY_SORTING_PREFERENCES. showPaymentTemplates
            // reads it back with the same key when the table is filled.
            paymentTemplatesTableLayout.saveTableSortingSetting(this, KEY_SORTING_PREFERENCES);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_payment_templates, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.mark_all:
                // The table is null until a non-empty list has loaded (see onPause).
                if (paymentTemplatesTableLayout != null) paymentTemplatesTableLayout.selectAllRow();
                return true;
            case R.id.unmark_all:
                if (paymentTemplatesTableLayout != null) paymentTemplatesTableLayout.unselectAllRow();
                return true;
            case R.id.delete:
                // A notice replaces the confirmation when no rows are marked or the table was
                // never built.
                if (paymentTemplatesTableLayout == null || paymentTemplatesTableLayout.getSelectedRows().isEmpty()) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.do_not_selected_any_template)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                } else {
                    // The Yes label sits on the negative button and is the one that starts the
                    // delete. No, on the positive button, only closes the dialog.
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.delete_marked_templates)
                            .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new DeletePaymentTemplateTask().execute();
                                }
                            })
                            .setPositiveButton(R.string.no, null)
                            .show();
                }
                return true;
            case R.id.help:
                // The help screen receives a topic key and the title of the screen it was opened
                // from.
                Intent helpIntent = new Intent(this, NewHelpActivity.class);
                helpIntent.putExtra("key help", "TEMPLATES");
                helpIntent.putExtra("transition from", getString(R.string.templates));
                startActivity(helpIntent);
                return true;
            case R.id.refresh:
                // Within the delay no request is made. A progress dialog is shown for 500 ms and
                // then dismissed, so the tap gets visible feedback while the table stays as it is.
                if (requestDelay.isDelayEnded()) {
                    // The table object is kept, so when this fetch succeeds showPaymentTemplates
                    // skips creating it and its header and only adds rows.
                    if (paymentTemplatesTableLayout != null) paymentTemplatesTableLayout.clearTable();
                    new GetPaymentTemplates().execute();
                } else {
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.сommunicating_wait));
                    progressDialog.show();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    }, 500);
                }
                return true;
            case R.id.main_menu:
                Intent mainMenuIntent = new Intent();
                mainMenuIntent.setClass(this, ConnectAct.class);
                // These flags clear the task stack and start ConnectAct as its new root. The
                // finish call also closes this activity.
                mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainMenuIntent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows payment templates.
     */

    private void showPaymentTemplates() {
        // The table and its header row are set up only on the first successful load.
        if (paymentTemplatesTableLayout == null) {
            paymentTemplatesTableLayout = findViewById(R.id.payment_tamplates_table_layout);

            View rowHeader = getLayoutInflater().inflate(R.layout.item_header_row_payment_templates, paymentTemplatesTableLayout, false);
            paymentTemplatesTableLayout.addHeaderRow(rowHeader);
        }

        for (int i = 0; i < paymentTemplates.TemplItemUser.size(); i++) {
            TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.item_row_payment_templates, paymentTemplatesTableLayout, false);
            // The row id is the template's index in paymentTemplates.TemplItemUser. Cells 1 to 6
            // are filled below, and cell 2 takes the recipient IBAN, or the account number when
            // the IBAN string is empty.
            row.setId(i);

            ((TextView) row.getChildAt(1)).setText(paymentTemplates.TemplItemUser.get(i).getName());
            ((TextView) row.getChildAt(2)).setText(paymentTemplates.TemplItemUser.get(i).getRcpIban().isEmpty() ?
                    paymentTemplates.TemplItemUser.get(i).getRcpAccount() :
                    paymentTemplates.TemplItemUser.get(i).getRcpIban());
            ((TextView) row.getChildAt(3)).setText(paymentTemplates.TemplItemUser.get(i).getMFO());
            ((TextView) row.getChildAt(4)).setText(paymentTemplates.TemplItemUser.get(i).getRcpName());
            ((TextView) row.getChildAt(5)).setText(paymentTemplates.TemplItemUser.get(i).getRcpOKPO());
            ((TextView) row.getChildAt(6)).setText(paymentTemplates.TemplItemUser.get(i).getPaymentDetails());

            paymentTemplatesTableLayout.addRow(row);

            final int finalI = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the row that is already highlighted opens its template. Any other
                    // tap only moves the highlight there, so opening a row normally takes two
                    // taps.
                    if (paymentTemplatesTableLayout.isRowEqualWithLastSelectedRow(view)) {
                        perehod="TemplListAct";
                        Intent intent = new Intent(TemplatesListActivity.this, NewPlatAct.class);
                        // NewPlatAct receives the template's index in the loaded list. This is not
                        // the row's position after sorting.
                        intent.putExtra("extra template position", finalI);
                        startActivity(intent);
                    } else {
                        paymentTemplatesTableLayout.setBackgroundColorTableRow(Color.WHITE, Color.BLACK, view);
                        paymentTemplatesTableLayout.setLastSelectedTableRow(view);
                    }
                }
            });

            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long tap first highlights the row if it is not already highlighted, so a
                    // following single tap opens it. Then the row and its list index are passed to
                    // selectRow.
                    if (!paymentTemplatesTableLayout.isRowEqualWithLastSelectedRow(view)) {
                        paymentTemplatesTableLayout.setBackgroundColorTableRow(Color.WHITE, Color.BLACK, view);
                        paymentTemplatesTableLayout.setLastSelectedTableRow(view);
                    }

                    paymentTemplatesTableLayout.selectRow(view, finalI);

                    // Returning true consumes the long tap, so no click is delivered after it.
                    return true;
                }
            });
        }

        paymentTemplatesTableLayout.loadTableSortingSetting(this, KEY_SORTING_PREFERENCES, 1,
                SortableTableLayout.SortOrder.ASC);

        // Sorting has already run, so the child at index 1 is highlighted after sorting. It is
        // recorded as the last selected row, so a single tap on it opens its template straight
        // away.
        if (paymentTemplatesTableLayout.getChildCount() > 1) {
            paymentTemplatesTableLayout.setBackgroundColorTableRow(Color.WHITE, Color.BLACK, paymentTemplatesTableLayout.getChildAt(1));
            paymentTemplatesTableLayout.setLastSelectedTableRow(paymentTemplatesTableLayout.getChildAt(1));
        }
    }

    /**
     * Shows a dialog about an error.
     *
     * @param message The message that is displayed as an error message.
     */

    private void showErrorAlertDialog(String message) {
        // OK calls onBackPressed and leaves the screen. The dialog is not cancelable, so the key
        // listener is what closes it: any key dismisses the dialog and is passed on to the
        // activity's onKeyDown.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                })
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        dialog.dismiss();
                        onKeyDown(keyCode, event);

                        // Returning true keeps the dialog from handling the key itself.
                        return  true;
                    }
                })
                .show();
    }

    /**
     * The background process to delete payment templates.
     */

    private class DeletePaymentTemplateTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog; // Progress dialog.
        /**
         * Read on the UI thread in onPreExecute, so doInBackground never touches the table view.
         */
        private List<Integer> selectedPaymentTemplates; // Label selected templates for removal.

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(TemplatesListActivity.this);
            progressDialog.setMessage(getString(R.string.сommunicating_wait));
            progressDialog.show();

            selectedPaymentTemplates = paymentTemplatesTableLayout.getSelectedRows();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Each selected index is looked up in UI.TL.TemplItemUser, and all the items found
                // go into a single request call.
                CategoryItem[]listCI=new CategoryItem[selectedPaymentTemplates.size()];
                for (int i = 0; i < selectedPaymentTemplates.size(); i++) {
                    listCI[i] = UI.TL.TemplItemUser.get(selectedPaymentTemplates.get(i));
                }

                RQ.requestItem(listCI, 2, 0);
            } catch (Verr verr) {
                // A Verr makes the task report failure, and onPostExecute then leaves the table
                // unchanged.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isDeleteSuccess) {
            super.onPostExecute(isDeleteSuccess);

            progressDialog.dismiss();

            if (isDeleteSuccess) {
                // Rows leave the table only after the call succeeds. The list is not fetched
                // again.
                paymentTemplatesTableLayout.removeSelectedRows();
                new AlertDialog.Builder(TemplatesListActivity.this)
                        .setMessage(R.string.template_successfully_deleted)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            } else {
                new AlertDialog.Builder(TemplatesListActivity.this)
                        .setMessage(R.string.error_while_saving_template)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Background process to get the payment templates from the server.
     */

    private class GetPaymentTemplates extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog; // Progress dialog.
        /**
         * Only 0 or 1 is ever set. onPostExecute picks its branch from this value.
         */
        private int errorCode = 0; // Error code, 0 if there was no error.

        @Override
        protected  void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(TemplatesListActivity.this);
            progressDialog.setMessage(getString(R.string.сommunicating_wait));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Waits RequestDelay.REQUEST_EXECUTION_DELAY on the background thread before every
            // fetch.
            UT.Sleeping(RequestDelay.REQUEST_EXECUTION_DELAY);
            try {
                RQ.R_GetTemplateList(Id);
                // Reached only when the call does not throw. After a Verr, paymentTemplates keeps
                // its earlier value.
                paymentTemplates = UI.TL;
            } catch (Verr verr) {
                errorCode = 1;
            }

            return null;
        }

        @Override
        protected  void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            if (errorCode == 0) {
                // Null and empty are handled alike. The dialog's OK leaves the activity and the
                // table stays hidden.
                if (paymentTemplates == null || paymentTemplates.TemplItemUser.isEmpty()) {
                    showErrorAlertDialog(getString(R.string.template_list_is_empty));
                } else {
                    // The scroll view holding the table is made visible only here, once there is
                    // data to show.
                    findViewById(R.id.horizontal_scroll_view).setVisibility(View.VISIBLE);
                    showPaymentTemplates();
                }
            } else if (errorCode == 1) {
                showErrorAlertDialog(getString(R.string.error_loading_templates));
            }
        }
    }

}
