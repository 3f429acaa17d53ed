/*
 * Shows the account's waiting, not yet posted payment documents in a sortable table and lets the
 * user mark, sign, delete, share or send them to the bank. Documents live in the shared
 * WaitingDocs array and marks in the parallel StarsMas array, and the code uses each row's id as
 * its index in both. Network work runs in small AsyncTask subclasses: each shows the progress
 * dialog, calls one worker method that records its outcome in errFlag and message fields, then
 * alert() turns that code into a dialog or toast on the UI thread. The perehod string decides, on
 * recreation, between a fresh fetch and rebuilding from the cached WaitingDocs.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import my.Vega.DocumentV;
import my.Vega.Verr;
import my.Vega.VtTm;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.data.util.RequestDelay;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;
import ua.jalnedex.nokk.cb.presentation.view.custom.CustomToast;
import ua.jalnedex.nokk.cb.presentation.view.custom.sortabletable.SortableTableLayout;

/**
 * Здесь сделано обработку опрерации неразнесеные документы.
 * - Подписать выбранные документы ЕП
 * - проверить если отметка установлена
 */
public class GetNotPlatAct extends Resources {

    /**
     * Preferences key under which the table's sorting is loaded in getNotPlat and saved in
     * onPause.
     */
    private static final String KEY_SORTING_PREFERENCES = "unpaidPaymentTableSortingSettings";

    /**
     * Result of PacDoc for delete and send; callers treat an empty string or "*null" as success, a
     * leading '*' as per-document errors already flagged with errFlag 11, and anything else as a
     * failure of the whole call, shown through errFlag 15 or 18.
     */
    private String serverResult;            //Ответ сервера при проведении операций с неразнесенными документами
    private Intent intent;
    /**
     * Dialog id passed to showDialog and dismissDialog by every task; onCreateDialog builds the
     * same progress dialog whatever id it receives.
     */
    private final int PROGRESS_DLG_ID = 10;
    /**
     * Outcome code written by the background worker methods and read by alert() after each task;
     * dialogs reset it to 0 when closed. Codes 17 to 20 also make the OK button rebuild the screen
     * from the cached list.
     */
    private int errFlag = 0;                // int errFlag - флаг ошибки (если=0 ошибки нет)
    private ProgressDialog progress = null;
    /**
     * Display strings built by SetTable from WaitingDocs; a row index here is used as the document
     * index and the row view's id, and only columns 1 to 10 reach the table views.
     */
    private String[][] tableCells;
    /**
     * Message fragments filled in the background and read by alert(): mess1 with messageText for
     * skipped deletions, messageText and unsignedMessage for sign and send summaries, pacResult
     * for per-document server errors.
     */
    private String mess1 = "", messageText = "", pacResult = "", unsignedMessage = "";
    private SortableTableLayout paymentsTableLayout;
    private TextView allAmountsDocuments;
    /**
     * Throttles the refresh menu item: until isDelayEnded reports true, refresh only shows a short
     * wait dialog instead of reloading.
     */
    private RequestDelay requestDelay;
    /**
     * Handoff from a background worker to onPostExecute: when set, the row ids in rowsIdForUpdate
     * are redrawn from WaitingDocs on the UI thread, and both fields are then cleared.
     */
    private boolean needUpdateTableRows = false;
    private int[] rowsIdForUpdate;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves for PlatAct through back(); the event still goes on to the default handling
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void back() {
        // Clearing perehod makes the next opening of this screen fetch a fresh list instead of
        // reusing WaitingDocs.
        perehod = "";
        intent = new Intent();
        intent.setClass(this, PlatAct.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale kept by LocaleManager so this activity's
        // resources resolve in the chosen language.
        LocaleManager localeManager = LocaleManager.getInstance();
        super.attachBaseContext(localeManager.setLocale(newBase, localeManager.getCurrentLocale(newBase)));
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_payments);

        setTitle(R.string.unrouted);

        ActionBar ab = getActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // The totals line is set in monospace; its text is filled from UT.sumDK over WaitingDocs
        // whenever the table is built or a row is redrawn after returning.
        allAmountsDocuments = findViewById(R.id.all_amounts_documents_text_view);
        allAmountsDocuments.setTypeface(Typeface.MONOSPACE);

        // Returning from help is mapped onto the same reuse path as returning from a document, so
        // the cached list is shown again without a request.
        if (perehod == "Help") perehod = "GetNotPlatAct";

        short nsign = UI.A[cfg.getNumCurrentAcc()].NSign; //Количество подписей текущего счета
        requestDelay = new RequestDelay(RequestDelay.UNPAID_PAYMENT_DELAY);

        // With a cached list and perehod "pometka" or "GetNotPlatAct" the table is built at once;
        // any other entry, including perehod "" after back or refresh, starts ExecuteTask, which
        // fetches the list and then builds the table itself.
        if ((WaitingDocs != null && perehod == "pometka") || (WaitingDocs != null && perehod == "GetNotPlatAct"))
            getNotPlat(true);
        else
            getNotPlat(false);

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After returning, for instance from NewPlatAct, the last selected row is redrawn from
        // WaitingDocs so changes to that document appear without a reload, and the totals are
        // recomputed.
        View previousLastSelected = paymentsTableLayout.getLastSelectedTableRow();
        if (previousLastSelected != null) {
            updateRowsWithData(previousLastSelected.getId());

            allAmountsDocuments.setText(UT.sumDK(WaitingDocs, this));
        }

        // If the number of documents no longer matches the number of rows, the activity restarts
        // itself with perehod "pometka", without transition animation, so the table is rebuilt
        // from the cached list with no network call.
        if (WaitingDocs.length != paymentsTableLayout.getTableRows().size()) {
            perehod = "pometka";

            intent = new Intent();
            intent.setClass(this, GetNotPlatAct.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Метод для обновления данных на указанных строках таблицы.
     */
    private void updateRowsWithData(int... rowIds) {
        // The whole display table is rebuilt from WaitingDocs with 12 columns, the same count
        // getNotPlat uses, so the column indexes read by fillRowWithData stay valid.
        tableCells = SetTable(WaitingDocs, 0, 12);       //Получение данных в удобном табличном виде

        // Rows are matched by id rather than by position, since the sortable layout may order the
        // views differently while ids stay equal to document indexes; each requested id stops at
        // its first match.
        for (int id : rowIds) {
            for (View row : paymentsTableLayout.getTableRows()) {
                if (id == row.getId()) {
                    fillRowWithData((TableRow) row, id);
                    break;
                }
            }
        }
    }

    /**
     * Copies columns 1 to 10 of the given table row, in order, into the row's first ten child
     * TextViews; columns 0 and 11 are not shown. For example, row id 3 gets tableCells[3][1] in
     * its first cell and tableCells[3][10] in its tenth. The row layout must have at least ten
     * TextView children.
     */
    private void fillRowWithData(TableRow row, int rowCounter) {
        ((TextView) (row.getChildAt(0))).setText(tableCells[rowCounter][1]);
        ((TextView) (row.getChildAt(1))).setText(tableCells[rowCounter][2]);
        ((TextView) (row.getChildAt(2))).setText(tableCells[rowCounter][3]);
        ((TextView) (row.getChildAt(3))).setText(tableCells[rowCounter][4]);
        ((TextView) (row.getChildAt(4))).setText(tableCells[rowCounter][5]);
        ((TextView) (row.getChildAt(5))).setText(tableCells[rowCounter][6]);
        ((TextView) (row.getChildAt(6))).setText(tableCells[rowCounter][7]);
        ((TextView) (row.getChildAt(7))).setText(tableCells[rowCounter][8]);
        ((TextView) (row.getChildAt(8))).setText(tableCells[rowCounter][9]);
        ((TextView) (row.getChildAt(9))).setText(tableCells[rowCounter][10]);
    }

    /**
     * Загружает список документов (isChange = false) или строит таблицу по уже полученным документам.
     */
    private void getNotPlat(boolean isChange) {
        // Any exception or error while starting the load or building the table is logged and ends
        // in a dialog that returns to PlatAct; the normal path leaves through the return below and
        // skips that dialog.
        try {
            if (!isChange)
                new ExecuteTask().execute();
            else {
                if (WaitingDocs != null) {
                    allAmountsDocuments.setText(UT.sumDK(WaitingDocs, this));

                    // Only the length of this array is read, giving SetTable its column count of
                    // 12.
                    int[] columnWidthFactor = {1, 1, 1, 1, 2, 0, 1, 2, 0, 0, 1, 0};

                    tableCells = SetTable(WaitingDocs, 0, columnWidthFactor.length);

                    paymentsTableLayout = findViewById(R.id.payments_table_layout);
                    // The layout's selected-row list is copied from StarsMas before any row is
                    // added, so selection and marks agree from the start.
                    synchronizeSelectedRows();

                    final LayoutInflater inflater = getLayoutInflater();

                    // The header is added before the data rows, making it child 0 so data rows
                    // start at child 1, which the default selection below relies on.
                    View tableHeader = inflater.inflate(R.layout.item_header_row_unpaid_payments, paymentsTableLayout, false);
                    paymentsTableLayout.addHeaderRow(tableHeader);

                    for (int i = 0; i < tableCells.length; i++) {
                        final TableRow dataRow = (TableRow) inflater.inflate(R.layout.item_row_unpaid_payments, paymentsTableLayout, false);
                        // The id is the document index; taps, menu actions, row redraws and sign
                        // batches all map back to WaitingDocs through it.
                        dataRow.setId(i);
                        fillRowWithData(dataRow, i);
                        paymentsTableLayout.addRow(dataRow);

                        dataRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // position follows every tapped row, so menu items that act on one
                                // document, such as creating a new one from an old one, use the
                                // last tapped row.
                                position = v.getId();

                                // The first tap on a row only highlights it and makes it the last
                                // selected row; a second tap on the same row opens NewPlatAct for
                                // that document with NewOn false, and perehod is set so that
                                // coming back rebuilds from the cache.
                                if (paymentsTableLayout.isRowEqualWithLastSelectedRow(v)) {
                                    perehod = "GetNotPlatAct";

                                    intent = new Intent();
                                    intent.setClass(GetNotPlatAct.this, NewPlatAct.class);

                                    Bundle b1 = new Bundle();
                                    b1.putInt("notPlatDocId", position);
                                    b1.putBoolean("NewOn", false);

                                    Bundle bF = new Bundle();
                                    bF.putBundle("b", b1);
                                    intent.putExtras(bF);
                                    startActivity(intent);
                                } else {
                                    paymentsTableLayout.setBackgroundColorTableRow(Color.WHITE, Color.BLACK, v);
                                    paymentsTableLayout.setLastSelectedTableRow(v);
                                }
                            }
                        });

                        // Copy of the loop index for the listener; it equals the row id.
                        final int finalCurrent = i;
                        dataRow.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // A long press first selects the row the way a tap does, if it is
                                // not already selected, then updates the marks through
                                // SetStarOnTable and the layout's selectRow for this row.
                                // Returning true consumes the long click so no tap event follows
                                // it.
                                if (!paymentsTableLayout.isRowEqualWithLastSelectedRow(v)) {
                                    paymentsTableLayout.setBackgroundColorTableRow(Color.WHITE, Color.BLACK, v);
                                    paymentsTableLayout.setLastSelectedTableRow(v);
                                    position = v.getId();
                                }

                                SetStarOnTable();
                                paymentsTableLayout.selectRow(v, finalCurrent);

                                return true;
                            }
                        });
                    }

                    // Sorting is applied after all rows exist, reading the setting stored under
                    // KEY_SORTING_PREFERENCES, with column 1 and descending order passed in.
                    paymentsTableLayout.loadTableSortingSetting(this, KEY_SORTING_PREFERENCES, 1, SortableTableLayout.SortOrder.DESC);

                    // More than one child means at least one data row beside the header; the first
                    // row after sorting is highlighted and its id becomes position, so
                    // single-document menu actions have a target.
                    if (paymentsTableLayout.getChildCount() > 1) {
                        paymentsTableLayout.setBackgroundColorTableRow(Color.WHITE, Color.BLACK, paymentsTableLayout.getChildAt(1));
                        paymentsTableLayout.setLastSelectedTableRow(paymentsTableLayout.getChildAt(1));
                        position = paymentsTableLayout.getChildAt(1).getId();
                    }

                }
            }
            return;
        } catch (Exception e) {
            wLog.Write("getNotPlat isChange=" + isChange + " e=" + e);
        } catch (Error er) {
            wLog.Write("getNotPlat isChange=" + isChange + " er=" + er);

        }

        //При ошибке показываем сообщение и возвращаемся в предыдущее активити.
        alertDialog(getString(R.string.the_operation_is_not_completed_successfully), true);
    }

    private void synchronizeSelectedRows() {
        // Rebuilds the layout's selected-row list from StarsMas: each true index is added in
        // ascending order. StarsMas must not be null, and its indexes must match the row ids.
        paymentsTableLayout.getSelectedRows().clear();
        for (int i = 0; i < StarsMas.length; i++) {
            if (StarsMas[i]) {
                paymentsTableLayout.getSelectedRows().add(i);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.not_plat_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                back();
                return true;

            case R.id.delete:
                deleteDialog();
                return true;

            case R.id.main_menu:
                // Returns to ConnectAct while clearing the whole task, so every activity below it
                // on the back stack is dropped.
                intent = new Intent();
                intent.setClass(getBaseContext(), ConnectAct.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return true;

            case R.id.mark_all:
                // Marks are changed in StarsMas and in the layout separately and must change
                // together: isSelectedDocuments, DeleteDoc and sendToBank read StarsMas, while
                // setSign reads the layout's selection.
                SetNoStarOnTable(true);
                if (paymentsTableLayout != null) paymentsTableLayout.selectAllRow();
                return true;

            case R.id.new_on_old:
                // Opens NewPlatAct with NewOn true for the document at position, the last selected
                // row.
                perehod = "GetNotPlatAct";
                intent = new Intent();
                intent.setClass(this, NewPlatAct.class);

                Bundle b1 = new Bundle();
                b1.putInt("notPlatDocId", position);
                b1.putBoolean("NewOn", true);

                Bundle bF = new Bundle();
                bF.putBundle("b", b1);
                intent.putExtras(bF);
                startActivity(intent);
                return true;

            case R.id.refresh:
                // When the delay has passed the activity restarts with perehod "" so onCreate
                // fetches a new list; otherwise a wait dialog is shown for REQUEST_EXECUTION_DELAY
                // milliseconds and nothing is reloaded.
                if (requestDelay.isDelayEnded()) {
                    perehod = "";
                    intent = new Intent();
                    intent.setClass(this, GetNotPlatAct.class);
                    startActivity(intent);
                    finish();
                } else {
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

            case R.id.send_payments:
                // Builds a plain-text block for every marked document and hands the text to the
                // system share chooser; nothing is sent when no document is marked.
                if (!isSelectedDocuments()) return true;
                String subject = getString(R.string.unrouted);
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < tableCells.length; i++) {
                    if (StarsMas[i]) {
                        VtTm[] vegaTimes = WaitingDocs[i].TimeDoc;
                        if (vegaTimes != null && vegaTimes.length > 0) {
                            // The date is the text of the first time stamp up to its first space;
                            // documents without time stamps get no date line.
                            String date = vegaTimes[0].toString().substring(0, vegaTimes[0].toString().indexOf(" "));
                            stringBuilder.append(getString(R.string.date)).append(": ").append(date).append('\n');
                        }
                        // The document type is debit when DK is 0 and credit otherwise; the
                        // correspondent account shown is the IBAN unless it is blank, in which
                        // case Acc is used instead.
                        stringBuilder.append(getString(R.string.document_number)).append(": ")
                                .append(WaitingDocs[i].Ndoc).append('\n')
                                .append(getString(R.string.document_type)).append(": ")
                                .append(getString(WaitingDocs[i].DK == 0 ? R.string.debit_document : R.string.credit_document))
                                .append('\n')
                                .append(getString(R.string.account_of_the_correspondent)).append(": ")
                                .append(WaitingDocs[i].Cor.Iban.trim().isEmpty() ? WaitingDocs[i].Cor.Acc : WaitingDocs[i].Cor.Iban)
                                .append('\n');
                        // The MFO line appears only in the non-IBAN case, matching the account
                        // choice above.
                        if (WaitingDocs[i].Cor.Iban.trim().isEmpty()) {
                            stringBuilder.append(getString(R.string.mfo_correspondent)).append(": ")
                                    .append(WaitingDocs[i].Cor.Mfo)
                                    .append('\n');
                        }
                        stringBuilder.append(getString(R.string.correspondent_bank)).append(": ")
                                .append(WaitingDocs[i].Cor.Bank)
                                .append('\n')
                                .append(getString(R.string.correspondents_company)).append(": ")
                                .append(WaitingDocs[i].Cor.Name)
                                .append('\n')
                                .append(getString(R.string.egrpou_correspondent)).append(": ")
                                .append(WaitingDocs[i].Cor.Okpo)
                                .append('\n')
                                .append(getString(R.string.sum)).append(": ")
                                .append(convert.SumConv(WaitingDocs[i].Sum))
                                .append(" ").append(getString(R.string.grn)).append(".")
                                .append('\n')
                                .append(getString(R.string.purpose_of_payment)).append(": ")
                                .append(WaitingDocs[i].Np);
                    }
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                shareIntent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
                startActivity(Intent.createChooser(shareIntent, getString(R.string.send_payments)));
                return true;

            case R.id.set_sign:
                // Asks for confirmation first; the yes answer sits on the negative button and runs
                // SignDoc, which checks the loaded key number before starting SignTask.
                if (isSelectedDocuments()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.sign_marked_documents);
                    builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SignDoc();
                        }
                    });
                    builder.setPositiveButton(R.string.no, null);
                    builder.show();
                }
                return true;

            case R.id.show_help:
                Intent helpIntent = new Intent(this, NewHelpActivity.class);
                helpIntent.putExtra("key help", "UNPAID_PAYMENTS");
                helpIntent.putExtra("transition from", getString(R.string.unrouted));
                startActivity(helpIntent);
                return true;

            case R.id.to_bank:
                toBank();
                return true;

            case R.id.unmark_all:
                SetNoStarOnTable(false);
                if (paymentsTableLayout != null) paymentsTableLayout.unselectAllRow();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void deleteDialog() {
        // With no document marked only the warning dialog appears; otherwise DeleteTask runs after
        // the user confirms.
        if (!isSelectedDocuments()) return;
        new AlertDialog.Builder(this).setMessage(R.string.delete_marked_documents)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteTask().execute();
                    }
                })
                .setPositiveButton(R.string.no, null).show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the shared progress dialog for any id; the tasks show it from onProgressUpdate
        // and dismiss it in onPostExecute.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.сommunicating_wait));
        progress.setMax(10);
        return progress;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (paymentsTableLayout != null) {
            // Sorting is stored on every pause so it survives the frequent self-restarts done by
            // refresh and by the rebuild paths.
            paymentsTableLayout.saveTableSortingSetting(this, KEY_SORTING_PREFERENCES);
        }
    }

    //Вывод сообщений.
    private void alertDialog(String ms, final boolean backToPlatAct) {
        // A non-cancelable message dialog: any key press closes it and is forwarded to onKeyDown,
        // so Back both closes it and leaves for PlatAct.
        new AlertDialog.Builder(this).setMessage(ms).setCancelable(false).setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                dialog.dismiss();
                onKeyDown(keyCode, event);
                return true;
            }
        })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Codes 17 to 20 come from the sign and send summaries; confirming them
                        // restarts the screen with perehod "pometka" so the table is rebuilt from
                        // the cached list with the updated marks.
                        if (errFlag >= 17 && errFlag <= 20) {
                            errFlag = 0;
                            Resources.perehod = "pometka";
                            intent = new Intent();
                            intent.setClass(GetNotPlatAct.this, GetNotPlatAct.class);
                            startActivity(intent);
                            finish();
                        }
                        errFlag = 0;
                        // Set for load failures and for errFlag 1 to 4, after which no usable list
                        // is shown.
                        if (backToPlatAct) {
                            intent = new Intent();
                            intent.setClass(GetNotPlatAct.this, PlatAct.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                })
                .show();
    }

    private void getList() {
        // Waits half a second before the request; this runs on the task's background thread, so
        // the UI is not blocked.
        UT.Sleeping(500L);

        try {
            SR.TypeOfPackage = 105;
            System.out.println("acc=" + UI.A[cfg.getNumCurrentAcc()].Acc.Acc);

            // In demo mode no request is made and WaitingDocs keeps whatever it already held.
            if (!UT.demoVer)
                WaitingDocs = RQ.R_GetDocsN(Id, UI.A[cfg.getNumCurrentAcc()].Acc, 0, 3); //Берем документы на оплату

            if (StarsMas == null && WaitingDocs != null)
                SetNoStarOnTable(false);        //Снимаем все отметки

            // A null list becomes errFlag 1, which alert() shows as having no unpaid payments
            // before returning to PlatAct.
            if (WaitingDocs == null) {
                command = 50;                   //Ошибка при ответе от банка
                errFlag = 1;
            }

        } catch (Verr E) {
            // Only the low 12 bits of V_Err form the code; for example 0x1012B masks to 0x12B,
            // which is 299, triggering re-registration and errFlag 2, while any other code gives
            // errFlag 3.
            int errorCode = E.V_Err & 0x00000fff;
            wLog.Write("GetNotPlatAct getList() E=" + VegaErrorSt(E));
            if (errorCode == 299) {
                doRegAgain();               //Перерегистрация на сервере
                errFlag = 2;
            } else {
                errFlag = 3;
            }
        } catch (Exception ee) {
            wLog.Write("GetNotPlatAct getList() ee=" + ee.toString());
            errFlag = 3;
        } catch (Error er) {
            wLog.Write("GetNotPlatAct getList() er=" + er.toString());
            // An Error is flagged as errFlag 4 only when a list was already obtained; otherwise
            // errFlag keeps its earlier value.
            if (WaitingDocs != null)
                errFlag = 4;
        }
    }

    /**
     * Проставляет / снимает отметки со всех документов.
     */
    private void SetNoStarOnTable(boolean value) {
        // Nothing happens when StarsMas is null; otherwise every mark is set to value.
        if (StarsMas != null)
            Arrays.fill(StarsMas, value);
    }

    /**
     * Вызывает метод для подписи документов, если номер загруженной подписи допустим для счета.
     */
    private void SignDoc() {
        // The loaded key number nSign is accepted only from 1 to 8 and not above the account's
        // NSign; with NSign 2, for example, a key number of 3 sets command 18 and shows an alert
        // instead of signing.
        if (nSign < 1 || nSign > 8 || nSign > UI.A[cfg.getNumCurrentAcc()].NSign) {
            command = 18;
            showAlert(33, "", true, 4, false, this);
        } else {
            new SignTask().execute();
        }
    }

    private boolean isSelectedDocuments() {
        // Returns true at the first marked document; with none marked it also shows a warning that
        // keeps the user on this screen, so callers just stop on false. StarsMas must not be null.
        for (boolean b : StarsMas) {
            if (b)
                return true;
        }
        alertDialog(getString(R.string.do_not_selected_any_document), false);
        return false;
    }

    /**
     * Метод в котором последовательно происходит подпись ЭП пометеных документов.
     */
    private void setSign() {
        List<String> sentDocNumbers = new ArrayList<>();
        List<Integer> successfullySignedIndexes = new ArrayList<>();
        List<DocumentV> successfullySignedDocuments = new ArrayList<>();
        List<String> unSignedDocNumbers = new ArrayList<>();
        // The documents to sign come from the layout's selected-row list of document indexes, kept
        // in step with StarsMas by synchronizeSelectedRows and selectRow.
        List<Integer> selectedRowIndexes = paymentsTableLayout.getSelectedRows();

        // The eighth byte of Id holds a digit character; subtracting '0' gives its value, for
        // example '2' gives 2, which is passed to IsSigned.
        int IdInd = Id[7] - '0';                                    //index ЭКП
        for (int i = 0; i < selectedRowIndexes.size(); i++) {
            int indRow = selectedRowIndexes.get(i);
            DocumentV dv = WaitingDocs[indRow];

            // Status 2 documents are left untouched and only listed in the summary as previously
            // transmitted.
            if (dv.Status() == 2) {
                sentDocNumbers.add(dv.Ndoc);
            } else {
                short nsign = UI.A[cfg.getNumCurrentAcc()].NSign;     //Количество подписей для данного счета.
                // An unsigned document is signed locally and collected for one batch upload; a
                // document that already carries this signature is signed again and sent at once
                // through SetSgn's update path. A failure of either kind only adds the document's
                // number to the error list.
                boolean isSigned = dv.IsSigned(IdInd) != null;
                if (!isSigned) {
                    String signResult = SetSgn(indRow, nsign, false);
                    if (signResult.equals("")) {
                        successfullySignedDocuments.add(dv);
                        successfullySignedIndexes.add(indRow);
                    } else {
                        unSignedDocNumbers.add(dv.Ndoc);
                    }
                } else {
                    String resetSignResult = SetSgn(indRow, nsign, true);
                    if (!resetSignResult.equals("")) {
                        unSignedDocNumbers.add(dv.Ndoc);
                    }
                }
                wLog.Write("GetNotPlatAct" + " setSign() Ndoc=" + dv.Ndoc + " Key=" + cfg.getSK(cfg.getNumCurrentSK()));
            }

        }

        // Newly signed documents go to the server in one PacDoc call in mode 1. A non-empty answer
        // ends the method early: PacDoc has already set errFlag 11 and pacResult, and no rows are
        // marked for redraw.
        if (successfullySignedDocuments.size() > 0) {
            DocumentV[] dv1 = new DocumentV[successfullySignedDocuments.size()];
            for (int i = 0; i < successfullySignedDocuments.size(); i++) {
                dv1[i] = successfullySignedDocuments.get(i);
            }
            pacResult = "";
            pacResult = PacDoc(Id, dv1, 1);             //передаем подписанные документы на сервер

            if (!pacResult.equals("")) {
                return;
            }
        }

        // Only newly signed rows are redrawn after the task; re-signed rows keep their current
        // display.
        if (successfullySignedIndexes.size() > 0) {
            needUpdateTableRows = true;
            rowsIdForUpdate = new int[successfullySignedIndexes.size()];
            for (int i = 0; i < successfullySignedIndexes.size(); i++) {
                rowsIdForUpdate[i] = successfullySignedIndexes.get(i);
            }
        }

        StringBuilder messageText = new StringBuilder();
        if (sentDocNumbers.size() > 0) {
            if (sentDocNumbers.size() == 1)
                messageText.append(getString(R.string.missed_document_previously_transmitted_in_wiring));
            else
                messageText.append(getString(R.string.missed_documents_previously_transmitted_in_wiring));

            messageText.append(" ");

            // Joins numbers with ", " and ends with "."; for the numbers 12 and 15 the text
            // becomes "12, 15.".
            for (int i = 0; i < sentDocNumbers.size(); ) {
                messageText.append(sentDocNumbers.get(i));
                i++;
                if (i == sentDocNumbers.size())
                    messageText.append(".");
                else
                    messageText.append(", ");
            }
        }
        // Signing failures go on their own line after the skipped list when both exist.
        if (unSignedDocNumbers.size() > 0) {
            if (messageText.length() > 0) {
                messageText.append("\n");
            }
            messageText.append(getString(R.string.error_signing_document_number)).append(" ");

            for (int i = 0; i < unSignedDocNumbers.size(); ) {
                messageText.append(unSignedDocNumbers.get(i));
                i++;
                if (i == unSignedDocNumbers.size()) {
                    messageText.append(".");
                } else {
                    messageText.append(", ");
                }
            }
        }

        // Any message sets errFlag 19, shown as one dialog whose OK rebuilds the screen; an empty
        // message sets errFlag 10, a success toast.
        if (messageText.length() > 0) {
            errFlag = 19;
            this.messageText = messageText.toString();
        } else {
            errFlag = 10;
        }
    }

    /**
     * Подсчитывает кол-во документов для обработки.
     */
    private int DocsProcedures(int nop) {
        // Counts the marked documents and adds one; with 3 marks it returns 4.
        int docs = 0;  //кол-во отмеченных документов
        for (int iy = 0; iy < StarsMas.length; iy++)
            if (StarsMas[iy]) {
                docs++;
            }
        docs++;
        return docs;
    }

    /**
     * Метод непосредственно подписи документа ЭП.
     */
    private String SetSgn(int nou, int nsign, boolean isDocSigned) {
        try {
            // The document is signed in place inside WaitingDocs. Returns "" on success and "null"
            // after any failure, whether caught or from a null server reply, so callers only
            // compare with the empty string.
            WaitingDocs[nou].SignDoc(Id, V, nsign);    //ставим подпись

            // Only re-signing sends the document right away, through R_UpdDoc; a first signature
            // is uploaded later by setSign's batch, and demo mode skips the server.
            if (isDocSigned && !UT.demoVer) {    //Передаем на сервер измененную подпись документа.
                String nd = RQ.R_UpdDoc(Id, WaitingDocs[nou]);
                if (nd != null) {
                    UI.A[cfg.getNumCurrentAcc()].Ndoc = nd;
                } else {
                    return "null";
                }
            }
        } catch (Verr E) {
            wLog.Write("SetSgn() E=" + VegaErrorSt(E));
            return "null";
        } catch (Exception e) {
            wLog.Write("SetSgn() e=" + e.toString());
            return "null";
        } catch (Error er) {
            wLog.Write("SetSgn() er=" + er.toString());
            return "null";
        }
        return "";
    }

    /**
     * Передает пачку документов на сервер и обрабатывает результат:
     * int mode   - 1 = - подписанные документы (при ошибке подпись по данному ключу сбрасывается)
     * 2 = - удаление
     * 3 = - отправка в банк
     * 4 = - как 1, с повторной установкой ЭП
     * <p>
     * Возвращает "" при успехе; описание ошибок по отдельным документам начинается с '*'.
     */
    private String PacDoc(byte[] Id, DocumentV[] DocsV, int mode) {
        // Demo mode reports success without touching the documents.
        if (UT.demoVer) return "";

        if (DocsV == null)
            return "No documents";
        if (DocsV.length == 0) return "No documents";

        short nsign = UI.A[cfg.getNumCurrentAcc()].NSign;  //Количество подписей.
        // Signature slot for ClearSign: one less than the digit setSign passes to IsSigned, so a
        // '2' in Id's eighth byte gives 1 here.
        int IdInd = Id[7] - '0' - 1;

        int pacMode;    //режим для сервера: 3 и 4 передаются как 1
        switch (mode) {
            case 3:
            case 4:
                pacMode = 1;
                break;
            default:
                pacMode = mode;
                break;
        }
        pacResult = "";
        try {
            // A non-null reply replaces the account's Ndoc; the outcome for each document is then
            // read from its Reserv field.
            String str = RQ.R_PacDoc(Id, DocsV, pacMode);

            if (str != null) {
                UI.A[cfg.getNumCurrentAcc()].Ndoc = str;
            }

            // rez holds one code per failure group and rDocs the matching document numbers, each
            // followed by '*'; ii counts the groups, so both arrays are sized for one group per
            // document.
            int[] rez = new int[DocsV.length];   //код результата по группе документов
            String[] rDocs = new String[DocsV.length];  //номера документов по причине
            int ii = 0;
            for (int i = 0; i < DocsV.length; i++) {
                System.out.println("DocsV[" + i + "].Reserv=" + DocsV[i].Reserv);

                // A document fails when Reserv is non-zero, or in mode 3 when its PDate.D is 3.
                // Failures with an equal Reserv share a group; a new group takes Reserv as its
                // code or, when Reserv is 0, a code from the Rem text: 10, 11 and 12 for the three
                // postponement messages and 13 for anything else.
                if ((DocsV[i].Reserv != 0) || (mode == 3 && DocsV[i].PDate.D == 3)) {
                    int j = 0;
                    for (; j < ii; j++)
                        if (rez[j] == DocsV[i].Reserv) {
                            rDocs[j] = rDocs[j] + DocsV[i].Ndoc + "*";
                            break;
                        }
                    if (j >= ii) {
                        rDocs[ii] = "";
                        if (DocsV[i].Reserv != 0)
                            rez[ii] = DocsV[i].Reserv;
                        else if ("Отложен на завтра".equalsIgnoreCase(DocsV[i].Rem))
                            rez[ii] = 10;
                        else if ("Отложен. Нет средств на счете".equalsIgnoreCase(DocsV[i].Rem))
                            rez[ii] = 11;
                        else if ("Отложен. Нет выписки".equalsIgnoreCase(DocsV[i].Rem))
                            rez[ii] = 12;
                        else rez[ii] = 13;

                        rDocs[ii] = rDocs[ii] + DocsV[i].Ndoc + "* ";
                        ii++;
                    }
                    // A failed document is rolled back by mode: in mode 1 it loses the signature
                    // just sent, in mode 3 its PDate.D becomes 3, in mode 4 it is signed again.
                    if (mode == 1)    //сбрасываем ЭП
                        DocsV[i].ClearSign(IdInd);

                    if (mode == 3)
                        DocsV[i].PDate.D = 3;

                    if (mode == 4)    //ставим подпись
                        DocsV[i].SignDoc(Id, V, nsign);
                } else {
                    // In mode 3 a document that went through is unmarked at its position in
                    // WaitingDocs, found with indexOf, so it must still be present in that array.
                    if (mode == 3)
                        StarsMas[Arrays.asList(WaitingDocs).indexOf(DocsV[i])] = false;    //снимаем отметку
                }
            }

            // Builds one block per group. Example: code 5 with documents 101 and 102 collects
            // "101* 102*"; replacing '*' gives "101, 102,", trimming and dropping the last
            // character give "101, 102", and the block reads the document label, ": 101, 102", a
            // newline, the error-code line and a dashed separator.
            if (ii > 0) {
                String docNo = getString(R.string.document_no).trim();
                String result = "*";
                for (int i = 0; i < ii; i++) {
                    String docs = rDocs[i].replace('*', ',');
                    String reason = getString(R.string.the_operation_is_not_completed_successfully) + "\n";
                    // Codes 10 to 12 add a specific reason under the generic failure line, 13
                    // keeps only that line, and any other code, which can only come from Reserv,
                    // replaces it with the error code.
                    switch (rez[i]) {
                        case 10:
                            reason = reason + getString(R.string.postponed_until_next_business_day);
                            break;
                        case 11:
                            reason = reason + getString(R.string.no_money_on_the_account);
                            break;
                        case 12:
                            reason = reason + getString(R.string.there_is_no_discharge);
                            break;
                        case 13:
                            break;
                        default:
                            reason = getString(R.string.error_code) + " " + rez[i];
                    }
                    docs = docs.trim();
                    //номера документов без последней запятой
                    result = result + docNo + ": " + docs.substring(0, docs.length() - 1) + "\n" + reason + "\n----------\n";
                }
                // In this branch the result starts with '*', which callers use to tell
                // per-document errors, already reported through errFlag 11, from failures of the
                // whole call.
                pacResult = result;
                if (pacResult != "") errFlag = 11;
            }
            return pacResult;
        } catch (Verr E) {
            wLog.Write("PacDoc() E=" + VegaErrorSt(E));
            int errorCode = E.V_Err & 0x00000fff;

            pacResult = getString(R.string.error_code) + " " + String.valueOf(errorCode);

        } catch (Exception e) {
            pacResult = e.toString();
            wLog.Write("PacDoc() e=" + e.toString());
        } catch (Error er) {
            pacResult = getString(R.string.no_free_memory) + "\n" + getString(R.string.try_to_process_the_documents_one_at_a_time);
            wLog.Write("PacDoc() er=" + pacResult);
        }

        // Reached only after an exception, because the try block returns: in mode 1 every document
        // of the batch loses the signature at IdInd, in mode 4 each is signed again, and mode 3
        // documents stay as they are. Errors here are only logged.
        if (mode == 1 || mode == 3 || mode == 4)
            try {
                for (int i = 0; i < DocsV.length; i++) {
                    switch (mode) {
                        case 1:     //сбрасываем ЭП
                            DocsV[i].ClearSign(IdInd);
                            break;
                        case 2:
                            DocsV[i].PDate.D = 3;
                            break;
                        case 4:     //ставим подпись
                            DocsV[i].SignDoc(Id, V, nsign);
                            break;
                    }
                }
            } catch (Verr E) {
                wLog.Write("PacDoc() 2 E=" + VegaErrorSt(E));
            } catch (Exception e) {
                wLog.Write("PacDoc() 2 e=" + e.toString());
            }

        // After a caught failure pacResult holds a message, and errFlag 11 makes alert() show it.
        if (pacResult != "") errFlag = 11;
        return pacResult;
    }

    public void okAlert(String menssage) {
        // Its one button resets errFlag and rebuilds the screen from the cached list without
        // animation; alert() uses it for errFlag 16.
        new AlertDialog.Builder(this).setMessage(menssage).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                errFlag = 0;
                Resources.perehod = "pometka";
                intent = new Intent();
                intent.setClass(GetNotPlatAct.this, GetNotPlatAct.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        }).show();
    }

    private void showQuestion(String mes) {
        new AlertDialog.Builder(this).setMessage(mes).setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                errFlag = 0;

                // perehod "ToBank", set by toBank, picks sending the marked documents; any other
                // value, as after errFlag 6, re-signs the document at position. Both answers reset
                // errFlag.
                if (Resources.perehod == "ToBank") {
                    Resources.perehod = "pometka";
                    new ToBankTask().execute();
                } else {
                    new AgainSignTask().execute();
                }
            }
        }).setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                errFlag = 0;
            }
        }).show();
    }

    /**
     * Переподписывает документ, если в нем уже есть подпись.
     */
    private void setSngAgain() {
        // Re-signs the document at position, the last selected row, and sends the change at once;
        // errFlag 7 gives a success toast and 8 a failure dialog.
        int i = position;
        short nsign = UI.A[cfg.getNumCurrentAcc()].NSign;
        command = 174;

        if ("".equals(SetSgn(i, nsign, true)))
            errFlag = 7;
        else errFlag = 8;
    }

    /**
     * Удаляет документ с сервера.
     */
    private void DeleteDoc() {
        int tmp = DocsProcedures(position);   //Подсчитывает кол-во документов для обработки
        String[] skippedDocs = new String[StarsMas.length];    //пропущенные документы
        DocumentV[] delDVs = new DocumentV[StarsMas.length];  //документы для удаления
        int[] delDVsi = new int[StarsMas.length];       //позиции документов для удаления
        int iu = 0, ix = 0, j = 0;

        // Marked documents with status 0, 1 or 2 that carry every required signature are skipped
        // and listed; every other marked document is queued for deletion and its WaitingDocs slot
        // set to null, so the order of null slots matches the queue order.
        for (int i = 0; i < StarsMas.length; i++) {
            if (StarsMas[i]) {
                short nsign = UI.A[cfg.getNumCurrentAcc()].NSign;
                if ((WaitingDocs[i].Status() == 2
                        || WaitingDocs[i].Status() == 1
                        || WaitingDocs[i].Status() == 0)
                        && AllSigns(WaitingDocs[i], nsign)) {
                    skippedDocs[iu] = WaitingDocs[i].Ndoc;
                    iu++;
                } else {
                    wLog.Write("DeleteDoc() NDoc=" + WaitingDocs[i].Ndoc + " key=" + cfg.getSK(cfg.getNumCurrentSK()));
                    delDVsi[j] = i;
                    delDVs[j] = WaitingDocs[i];
                    WaitingDocs[i] = null;   //обнуляем
                    j++;
                }
            }
        }

        serverResult = "";
        if (j > 0) {
            DocumentV[] dv2 = new DocumentV[j];
            for (int i = 0; i < j; i++) {
                dv2[i] = delDVs[i];
                // Each queued document gets an empty mode before the mode 2 call; afterwards a
                // non-zero Reserv is treated as not deleted.
                dv2[i].SetMode("");
            }
            serverResult = PacDoc(Id, dv2, 2);   //удаляем с сервера сформированне платежки.

            //снимаем отметки с удаленных документов
            for (int i = 0; i < j; i++) {
                if (dv2[i].Reserv == 0) {
                    StarsMas[delDVsi[i]] = false;
                    ix++;
                }
            }

            //в списке остаются неудаленные документы
            if (WaitingDocs.length - ix > 0) {
                DocumentV[] wd = new DocumentV[WaitingDocs.length - ix];
                int iw = 0, ia = 0;
                for (int i = 0; i < WaitingDocs.length; i++) {
                    if (WaitingDocs[i] != null) {
                        wd[iw] = WaitingDocs[i];
                        iw++;
                    } else {
                        if (dv2[ia].Reserv != 0) {
                            delDVs[ia].SetMode("#");
                            wd[iw] = delDVs[ia];
                            iw++;
                        }
                        ia++;
                    }
                }
                WaitingDocs = wd; //перезаписываем
            } else {
                // When every document was deleted the list becomes null.
                WaitingDocs = null;
            }
        }

        // A leading '*' means PacDoc already set errFlag 11; any other non-empty result except
        // "*null" becomes errFlag 15, and the dialog shows serverResult.
        if (!"".equals(serverResult) && !"*null".equals(serverResult)) {
            if (serverResult.charAt(0) == '*') {
                return;
            } else {
                errFlag = 15;
                return;
            }
        }

        String ixd = "";
        for (int i = 0; i < iu; i++) {
            if (i + 1 == iu)
                ixd = ixd + skippedDocs[i] + ".";
            else
                ixd = ixd + skippedDocs[i] + ", ";
        }
        // Skipped documents give errFlag 16, whose dialog rebuilds the screen on confirmation;
        // with no skips and no errors errFlag stays 0 and DeleteTask rebuilds the screen itself.
        if (iu > 0) {
            mess1 = "";
            if (iu == 1) mess1 = getString(R.string.missed_document_previously_transmitted_in_wiring);
            else mess1 = getString(R.string.missed_documents_previously_transmitted_in_wiring);

            command = 18;
            errFlag = 16;
            return;
        }

    }

    /**
     * Проверка есть ли все подписи, возвр TRUE если все подписи есть.
     */
    protected boolean AllSigns(DocumentV doc, int nsign) {
        // For more than four signatures All7Signs must pass first, and nsign - 3 further
        // signatures are then counted as present.
        if (nsign > 4 && !All7Signs(doc, -1)) //проверяем наличие всех 7 подписей
            return false;

        int i, nt = 0, signedCount = 0;
        if (nsign > 4)
            nt = nsign - 3;

        int[] signed = new int[4];

        // Slots 1 to 4 are checked through IsSigned; the fourth is left unchecked when the current
        // account's NSign exceeds 4.
        for (i = 0; (i < 4) && (UI.A[cfg.getNumCurrentAcc()].NSign <= 4 || i != 3); i++) {
            if (doc.IsSigned(i + 1) != null) {
                signedCount++;
                signed[i] = 1;
            } else {
                signed[i] = 0;
            }
        }

        signedCount += nt;     //дополнительные
        // With nsign 2 and slots 1 and 3 signed the count of 2 passes, but the loop below finds
        // slot 2 missing and returns false; with nsign 6 and slots 1 to 3 signed the count is 3 +
        // 3, and the unchecked fourth slot is accepted.
        if (signedCount < nsign)
            return false;   //если чего то не хватает на 100%...

        // Any missing slot among the first nsign fails, except the unchecked fourth slot when
        // nsign exceeds 4.
        for (i = 0; i < 4; i++)
            if (signed[i] == 0 && i + 1 <= nsign)
                return nsign > 4 && signed[i] == 0 && i == 3;
        return true;
    }

    /**
     * Отправка отмеченных документов в банк.
     */
    private void toBank() {
        if (!isSelectedDocuments()) return;
        // Sending stops when nothing is marked or the account forbids posting; perehod "ToBank"
        // then tells showQuestion to start ToBankTask on yes.
        if (!doSendInODB()) return;

        perehod = "ToBank";
        String question = getString(R.string.send_marked_documents);
        showQuestion(question);
    }

    /**
     * Проверяет, разрешена ли по счету передача документов в проводку.
     *
     * @return boolean
     */
    private boolean doSendInODB() {
        // Posting counts as forbidden when Right has at least eight characters and the eighth is
        // '-'; shorter strings allow it.
        if (UI.A[cfg.getNumCurrentAcc()].Right.length() >= 8 && UI.A[cfg.getNumCurrentAcc()].Right.charAt(7) == '-') {
            String errSendODB = getString(R.string.on_this_account) + " (" + UI.A[cfg.getNumCurrentAcc()].Acc.Acc + "/" + UI.A[cfg.getNumCurrentAcc()].Acc.Val + "/" + UI.A[cfg.getNumCurrentAcc()].Acc.Sub + ") " + getString(R.string.posting_to_the_post_is_forbidden);
            wLog.Write("send in odb err=" + errSendODB);
            showAlert(1000, errSendODB, false, 2, false, this);
            return false;
        }
        return true;
    }

    private void sendToBank() {
        int tmp;
        int sentCount = 0, batchCount = 0, unsignedCount = 0, iy = 0, j = 0;
        short nsign = UI.A[cfg.getNumCurrentAcc()].NSign;   //Количество подписей.
        // A loaded key numbered above the account's NSign sets errFlag 17 and sends nothing.
        if (nSign > nsign) {  //загруженная подпись не подходит для счета
            command = 18;
            errFlag = 17;
            return;
        }

        tmp = DocsProcedures(position);  //Подсчитывает кол-во документов для обработки
        String[] sentNumbers = new String[StarsMas.length];
        String[] unsignedNumbers = new String[StarsMas.length];
        int[] batchRows = new int[StarsMas.length];
        // When CheckSecKey fails no document is put into a batch, and the method ends with errFlag
        // 17.
        boolean secKey = CheckSecKey();  //возвращает TRUE - если есть

        DocumentV[] batchDocs = null;
        if (secKey) {
            batchDocs = new DocumentV[StarsMas.length];
            for (int k = 0; k < StarsMas.length; k++) {
                // Each marked document goes to one of three lists: status 2 to the already-sent
                // numbers, fully signed to the batch with its row index in batchRows, all others
                // to the unsigned numbers.
                if (StarsMas[k]) {
                    wLog.Write("GetNotPlatAct" + " sendToBank() Ndoc=" + WaitingDocs[k].Ndoc + " Key=" + cfg.getSK(cfg.getNumCurrentSK()));
                    if (WaitingDocs[k].Status() == 2) {
                        sentCount = sentCount + 1;
                        sentNumbers[j] = WaitingDocs[k].Ndoc;
                        j++;
                    } else {
                        System.out.println("countsign=" + nsign);
                        if (AllSigns(WaitingDocs[k], nsign)) {
                            batchDocs[batchCount] = WaitingDocs[k];
                            batchRows[batchCount] = k;
                            batchCount++;
                        } else {
                            unsignedNumbers[unsignedCount] = WaitingDocs[k].Ndoc;
                            unsignedCount++;
                        }
                    }
                }
            }
        }

        serverResult = "";
        if (batchCount > 0 && secKey) {
            DocumentV[] dv = new DocumentV[batchCount];
            for (int i = 0; i < batchCount; i++) {
                dv[i] = batchDocs[i];

                // PDate.D is set to 0 for a real send and 2 in demo mode before the mode 3 call;
                // documents that fail come back with 3.
                if (!UT.demoVer)
                    dv[i].PDate.D = 0;
                else dv[i].PDate.D = 2;
            }
            serverResult = PacDoc(Id, dv, 3);

            for (int i = 0; i < batchCount; i++) {
                // batchRows maps each batch position back to its row index. Only documents with Reserv
                // 0 lose their mark.
                if (dv[i].Reserv == 0) StarsMas[batchRows[i]] = false;  //сбрасываем признак пометки документов
            }
        }

        command = 18;
        if (!secKey) {
            errFlag = 17;
            return;
        }

        // Success queues a redraw of every batched row after the task; a leading '*' leaves
        // errFlag 11 from PacDoc, and any other text becomes errFlag 18.
        if ("".equals(serverResult) || "*null".equals(serverResult)) {
            if (batchCount > 0) {
                needUpdateTableRows = true;

                rowsIdForUpdate = new int[batchCount];
                System.arraycopy(batchRows, 0, rowsIdForUpdate, 0, batchCount);
            }
        } else {
            if (serverResult.charAt(0) == '*')
                return;
            else {
                errFlag = 18;
                return;
            }
        }

        // Numbers are appended to the messageText and unsignedMessage fields with ", " between
        // them and "." after the last one.
        for (int i = 0; i < sentCount; i++) {
            if (i + 1 == sentCount)
                messageText = messageText + sentNumbers[i] + ".";
            else
                messageText = messageText + sentNumbers[i] + ", ";
        }

        for (int i = 0; i < unsignedCount; i++) {
            if (i + 1 == unsignedCount)
                unsignedMessage = unsignedMessage + unsignedNumbers[i] + ".";
            else
                unsignedMessage = unsignedMessage + unsignedNumbers[i] + ", ";
        }

        // Both lists give errFlag 19 with a combined message; only already-sent gives 19, naming
        // the number when there is just one; only unsigned gives 20; neither gives the success
        // toast of errFlag 10.
        if (sentCount != 0 && unsignedCount != 0) {
            messageText = getString(R.string.missed_documents_previously_transmitted_in_wiring) + " " + messageText + "\n" + getString(R.string.documents_not_signed_by_all_signatures_are_missing) + " " + unsignedMessage;
            errFlag = 19;
        } else if (sentCount != 0 && unsignedCount == 0) {
            if (sentCount == 1) {
                messageText = getString(R.string.the_document_has_already_been_sent_to_the_posting) + "\n" + getString(R.string.document_no) + sentNumbers[0];
            } else
                messageText = getString(R.string.missed_documents_previously_transmitted_in_wiring) + " " + messageText;
            errFlag = 19;

        } else if (sentCount == 0 && unsignedCount != 0) {
            if (unsignedCount == 1)
                unsignedMessage = getString(R.string.the_document_was_not_signed_by_all_signatures) + "\n" + getString(R.string.document_no) + unsignedNumbers[0];
            else
                unsignedMessage = getString(R.string.documents_not_signed_by_all_signatures_are_missing) + " " + unsignedMessage;
            errFlag = 20;

        } else {
            errFlag = 10;
        }
    }

    /**
     * Maps errFlag to a dialog or toast. Codes 1 to 4 return to PlatAct after OK. 0 or an unknown
     * code shows nothing, and errFlag is reset by the dialog buttons or right after a toast.
     */
    public void alert() {
        System.out.println("11 errFlag=" + errFlag);
        if (errFlag != 0) {
            switch (errFlag) {
                case 1:
                    alertDialog(getString(R.string.there_are_no_unpaid_payments), true);
                    break;

                case 2:
                    alertDialog(getString(R.string.there_is_no_connection_with_the_bank_please_register_again_in_2_minutes), true);
                    break;

                case 3:
                    alertDialog(getString(R.string.the_operation_is_not_completed_successfully), true);
                    break;

                case 4:
                    alertDialog(getString(R.string.no_free_memory) + "\n" + getString(R.string.free_up_resources_and_try_again), true);
                    break;

                case 5:
                    alertDialog(getString(R.string.the_document_has_already_been_sent_to_the_posting), false);
                    break;

                // Asks whether to sign again; yes runs AgainSignTask because perehod is not
                // "ToBank" here.
                case 6:
                    showQuestion(getString(R.string.the_payment_is_already_signed_by_this_signature_to_resign)); //Подписать эту ЭП документа.
                    break;

                case 7:
                    CustomToast.makeText(this, getString(R.string.operation_completed_successfully), Toast.LENGTH_LONG).show();
                    errFlag = 0;
                    break;

                case 8:
                    alertDialog(getString(R.string.the_operation_is_not_completed_successfully), false);
                    break;

                case 9:
                    alertDialog(mess1 + " " + messageText + ".\n" + getString(R.string.to_change_delete_it_call_the_bank_support_service), false);
                    break;

                case 10:
                    CustomToast.makeText(this, getString(R.string.operation_completed_successfully), Toast.LENGTH_LONG).show();
                    errFlag = 0;
                    break;

                case 11: //есть ошибка на той или иной позиции
                    alertDialog(pacResult, false);
                    break;

                case 12:
                    alertDialog(getString(R.string.the_operation_is_not_completed_successfully), false);
                    break;

                case 13:
                    alertDialog(getString(R.string.the_operation_is_not_completed_successfully) + "\n" + getString(R.string.try_to_process_the_documents_one_at_a_time), false);
                    break;

                case 14:
                    alertDialog(getString(R.string.the_operation_is_not_completed_successfully) + " " + getString(R.string.the_document_is_busy_update_the_list_of_documents), false);
                    break;

                case 15:
                    alertDialog(getString(R.string.the_operation_is_not_completed_successfully) + "\n" + serverResult, false);
                    break;

                // okAlert rebuilds the screen on confirmation, while DeleteTask does not, because
                // errFlag is still 16 when it checks.
                case 16:
                    okAlert(mess1 + messageText + getString(R.string.to_change_delete_it_call_the_bank_support_service));
                    break;

                case 17: //неправильный 2 ключ
                    alertDialog(getString(R.string.the_downloaded_signature_does_not_match_the_required_one), false);
                    break;

                case 18:
                    alertDialog(getString(R.string.the_operation_is_not_completed_successfully) + "\n" + serverResult, false);
                    break;

                case 19:
                    alertDialog(messageText, false);
                    break;

                case 20:
                    alertDialog(unsignedMessage, false);
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Sends marked documents in the background, then copies StarsMas into the layout's selection,
     * since sending unmarks the documents that went through.
     */
    class ToBankTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... args) {
            // publishProgress runs onProgressUpdate on the UI thread, which shows the progress
            // dialog while the work runs.
            publishProgress();
            sendToBank();
            synchronizeSelectedRows();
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
            dismissDialog(PROGRESS_DLG_ID);
            // Rows named by the worker are redrawn before alert(), so any dialog appears over the
            // updated table.
            if (needUpdateTableRows) {
                updateRowsWithData(rowsIdForUpdate);

                needUpdateTableRows = false;
                rowsIdForUpdate = null;
            }
            System.out.println("errFlag1=" + errFlag);
            alert();
            System.out.println("errFlag2=" + errFlag);
        }
    }

    /**
     * Re-signs the document at position in the background and reports through alert().
     */
    class AgainSignTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... args) {
            publishProgress();
            setSngAgain();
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
            dismissDialog(PROGRESS_DLG_ID);
            System.out.println("88 errFlag=" + errFlag);
            alert();
            System.out.println("8 errFlag=" + errFlag);
        }
    }

    class DeleteTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... args) {
            publishProgress();
            DeleteDoc();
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
            dismissDialog(PROGRESS_DLG_ID);
            System.out.println("77 errFlag=" + errFlag);
            alert();
            System.out.println("7 errFlag=" + errFlag);
            // alert() leaves errFlag unchanged except after a toast. 0 means no dialog was shown,
            // and only then is the screen rebuilt from the cached list here.
            if (errFlag == 0) {
                perehod = "pometka";
                intent = new Intent();
                intent.setClass(GetNotPlatAct.this, GetNotPlatAct.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Signs the layout's selected rows in the background, then redraws the newly signed rows and
     * reports the outcome.
     */
    class SignTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... args) {
            publishProgress();
            setSign();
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
            dismissDialog(PROGRESS_DLG_ID);
            if (needUpdateTableRows) {
                updateRowsWithData(rowsIdForUpdate);

                needUpdateTableRows = false;
                rowsIdForUpdate = null;
            }
            System.out.println("66 errFlag=" + errFlag);
            alert();
            System.out.println("6 errFlag=" + errFlag);
        }
    }

    /**
     * В этом классе получме необходимые документы.
     */
    class ExecuteTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Fetches the list in the background; onPostExecute reports any error first and then
         * builds the table from whatever WaitingDocs holds.
         */
        @Override
        protected Bitmap doInBackground(String... strings) {
            publishProgress();
            getList();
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
            dismissDialog(PROGRESS_DLG_ID);
            System.out.println("55 errFlag=" + errFlag);
            alert();
            System.out.println("5 errFlag=" + errFlag);
            // Runs even after an error; with WaitingDocs null no table is built.
            getNotPlat(true);
        }
    }
}
