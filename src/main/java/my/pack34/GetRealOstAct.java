/*
 * Shows the balance of the current account. At start, and on a refresh once the delay has run out,
 * an UpdateTask fetches fresh account data off the main thread through getOst, which stores it in
 * UI.A and records any failure in errFlag. onPostExecute reads errFlag to choose between an error
 * alert and getRealOst. getRealOst refreshes SumTime, lets checkDataOst compare the balance and
 * its time with what cfg holds, and turns the kopeck strings of UI.A into grivna-and-kopeck text
 * fields. A refresh inside the delay window redraws from the data already held, without a request.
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
import android.os.Handler;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import my.Vega.IBANtools;
import my.Vega.Verr;
import my.Vega.VtTm;
import my.Vega._VDate;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.data.util.RequestDelay;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;

/**
 * Uses cfg, UI, RQ, UT, wLog, convert, Id, command and TimeInMilS from Resources, so the account
 * list and settings are shared with whatever else reads them.
 */
public class GetRealOstAct extends Resources {
    /**
     * Made anew for each drawing. Its Calc result is used as a two-item array: the first item is
     * shown as grivnas and the second as kopecks.
     */
    private SA saCalc;
    /**
     * Decides whether a refresh may send a new request or must only redraw the data already held.
     */
    private RequestDelay requestDelay;
    /**
     * Passed to showDialog and dismissDialog. onCreateDialog builds the same dialog whatever id it
     * gets.
     */
    final int PROGRESS_DLG_ID = 10;
    /**
     * Passed as the mode to getRealOst after a successful request. UpdateTask sets it to 0 before
     * each request.
     */
    private int mode = 0;
    private ProgressDialog progress = null;
    /**
     * Outcome of the last request: 0 means success, 1 means Verr code 299 and 2 means any other
     * failure. showAlert also reads it when its button is pressed.
     */
    private int errFlag = 0;

    /**
     * The context is wrapped with the saved locale before super gets it, so every getString in
     * this activity resolves in the chosen language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        LocaleManager localeManager = LocaleManager.getInstance();
        super.attachBaseContext(localeManager.setLocale(newBase, localeManager.getCurrentLocale(newBase)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_real_ost);
        setTitle(R.string.account_balance);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // TimeInMilS is handed in here and written back from getLastRequestDate() in each
        // UpdateTask, so the two stay in step.
        requestDelay = new RequestDelay(30000, TimeInMilS); //первоначальная загрузка
        // The first request starts without checking the delay.
        new UpdateTask().execute();
    }

    /**
     * For mode 0 or 2 it first stamps fresh SumTime values. In mode 2 it then only updates cfg in
     * memory, without saving and without drawing balances. Any Exception or Error is reported
     * through showAlert.
     */
    private void getRealOst(int mod, int numI) {

        // In the modes that show balances, an account whose Summa is the literal "Нет прав" gets
        // alert 208 instead of a balance screen.
        if ("Нет прав".equalsIgnoreCase(UI.A[numI].Summa) && (mod != 2)) {
            command = 6;
            showAlert(208, "", true, 2, false, this);
            return;
        }
        TextView text;
        String sumWithOverdraft = "0";
        String info = String.format("%s: %s", getString(R.string.company), UI.A[cfg.getNumCurrentAcc()].CliName);
        text = findViewById(R.id.company_name_text_view);
        text.setText(info);
        // Shows the trimmed IBAN, or the plain account number when the IBAN is blank.
        info = String.format("%s: %s", getString(R.string.account), UI.A[cfg.getNumCurrentAcc()].Iban.trim().isEmpty() ? UI.A[cfg.getNumCurrentAcc()].Acc.Acc : UI.A[cfg.getNumCurrentAcc()].Iban.trim());
        text = findViewById(R.id.account_number_text_view);
        text.setText(info);
        final EditText sYOverdraftEdit = findViewById(R.id.sYOverdraft);
        // Both overdraft rows start hidden and become visible further down only for a limited
        // overdraft.
        sYOverdraftEdit.setVisibility(View.GONE);
        final EditText ostOverdraftEdit = findViewById(R.id.ostOverdraft);
        ostOverdraftEdit.setVisibility(View.GONE);
        try {
            if (mod == 0 || mod == 2) {
                // обновление данных при первоначальной загрузке или обновлении вручную
                for (int i = 0; i < UI.A.length; i++) {
                    // Only accounts whose Right has '+' as its fourth character get a new time.
                    // This is the same test getOst uses before requesting. A Right shorter than
                    // four characters throws and ends in the catch below.
                    if (UI.A[i].Right.charAt(3) == '+') {
                        reNewOstTime(i);
                    }
                }
            }
            // This runs for every mode, so cfg's in-memory values change even in mode 2, where
            // they are not saved.
            boolean isChangeOst = checkDataOst(numI);
            if (isChangeOst && mod != 2) {// запись новых данных в preference
                cfg.saveConfig();
            }
            if (mod != 2) {
                saCalc = new SA();
                final String balBegin = (UI.A[numI].Summa0); // остаток в начале дня
                String endBalance = (UI.A[numI].Summa); // остаток в конце дня
                String overdraft = (UI.A[numI].Over);// возможный овердрафт
                boolean OverNoLimite = false;
                boolean isOver = false;
                System.out.println("OverNoLimite " + OverNoLimite);
                System.out.println("isOver " + isOver);
                // An overdraft string longer than 14 characters counts as unlimited, "0" or "000"
                // counts as none, and anything else counts as a limit in kopecks.
                if (overdraft.length() > 14) OverNoLimite = true;
                else if (!"0".equals(overdraft) && !"000".equals(overdraft)) isOver = true;
                System.out.println("OverNoLimite " + OverNoLimite);
                System.out.println("isOver " + isOver);
                long overSumm;

                if (!OverNoLimite) {
                    // With no overdraft this adds 0. A non-numeric Over or Summa throws
                    // NumberFormatException, which is caught below and shown as a failed
                    // operation.
                    overSumm = (Long.parseLong(overdraft.trim()) + Long.parseLong(endBalance.trim()));

                    String sSumm[] = saCalc.Calc("" + overSumm);
                    sumWithOverdraft = sSumm[0] + "." + sSumm[1];
                }

                String CoinB = null;
                String GrivnaB = null;
                String CoinE = null;
                String GrivnaE = null;
                String GrivnaT = null;
                String CoinT = null;
                String CoinOv = "";
                String GrivnaOv = "";

                // The last two characters are kopecks and the rest are grivnas, so "12345" gives
                // 123 grn. and 45 cop. A shorter string such as "7" becomes 0 grivnas and kopecks
                // "7", which is padded to "07" below.
                if (balBegin.length() >= 3) {
                    CoinB = balBegin.substring((balBegin.length() - 2), (balBegin.length()));
                    GrivnaB = balBegin.substring(0, balBegin.length() - 2);
                } else {
                    CoinB = balBegin;
                    GrivnaB = "0";
                }

                if (endBalance.length() >= 3) {
                    CoinE = endBalance.substring((endBalance.length() - 2), (endBalance.length()));
                    GrivnaE = endBalance.substring(0, endBalance.length() - 2);
                } else {
                    CoinE = endBalance;
                    GrivnaE = "0";
                }

                // With a limited overdraft, its kopeck string is split the same way as the
                // balances. The total line is split in the same way on both branches.
                if (OverNoLimite != true && isOver) {
                    if (overdraft.length() >= 3) {
                        CoinOv = overdraft.substring((overdraft.length() - 2), (overdraft.length()));
                        GrivnaOv = overdraft.substring(0, overdraft.length() - 2);
                    } else {
                        CoinOv = overdraft;
                        GrivnaOv = "0";
                    }
                    if (sumWithOverdraft.length() >= 3) {
                        CoinT = sumWithOverdraft.substring((sumWithOverdraft.length() - 2), (sumWithOverdraft.length()));
                        // sumWithOverdraft has the form whole + "." + kopecks, so dropping the last three
                        // characters removes both the dot and the two kopeck digits. When the
                        // overdraft is unlimited, sumWithOverdraft stays "0" and ends up as 0 grn. 00 cop.
                        GrivnaT = sumWithOverdraft.substring(0, sumWithOverdraft.length() - 3);
                    } else {
                        CoinT = sumWithOverdraft;
                        GrivnaT = "0";
                    }
                } else {
                    if (sumWithOverdraft.length() >= 3) {
                        CoinT = sumWithOverdraft.substring((sumWithOverdraft.length() - 2), (sumWithOverdraft.length()));
                        GrivnaT = sumWithOverdraft.substring(0, sumWithOverdraft.length() - 3);
                    } else {
                        CoinT = sumWithOverdraft;
                        GrivnaT = "0";
                    }
                }

                if (CoinB.length() == 1) {
                    CoinB = "0" + CoinB;
                }
                if (CoinE.length() == 1) {
                    CoinE = "0" + CoinE;
                }
                // Three cases: a limited overdraft keeps its padded kopecks, an unlimited one gets
                // the unlimited text, and no overdraft gets 0 and ".00".
                if (OverNoLimite != true && isOver) {
                    if (CoinOv.length() == 1) CoinOv = "0" + CoinOv;
                } else if (OverNoLimite) {
                    CoinOv = getString(R.string.unlimited);
                } else if (!isOver) {
                    GrivnaOv = "0";
                    // Being three characters long, ".00" is later passed through saCalc.Calc at
                    // the overdraft field.
                    CoinOv = ".00";
                }
                if (CoinT.length() == 1) {
                    CoinT = "0" + CoinT;
                }
                final TextView TitleZagg = findViewById(R.id.titleBank);// наименование банка
                TitleZagg.setText(UI.BankName);
                final TextView ostNLabel = findViewById(R.id.ostNT);
                ostNLabel.setText(getString(R.string.balance_at_the_beginning_of_the_day) + ": ");
                final EditText ostNEdit = findViewById(R.id.ostN);// остаток в начале дня
                ostNEdit.setText(GrivnaB + " " + getString(R.string.grn) + ". " + CoinB + " " + getString(R.string.cop) + ".");
                ostNEdit.setRawInputType(InputType.TYPE_NULL);
                final EditText ostTEdit = findViewById(R.id.ostT);// остаток в настоящее время
                ostTEdit.setText(GrivnaE + " " + getString(R.string.grn) + ". " + CoinE + " " + getString(R.string.cop) + ".");
                ostTEdit.setRawInputType(InputType.TYPE_NULL);

                // The stored value is a date, a space and then a time. Text before the first space
                // is shown as the date and text after it as the time. With no space, indexOf
                // returns -1, substring throws, and the catch below shows the failure alert.
                final String dateTime = cfg.getDateForSumAcc(cfg.getNumCurrentSK(),
                        cfg.getNumCurrentAcc()); // дата получения сведений
                final TextView date = findViewById(R.id.date);// дата
                date.setText(String.format("%s: %s", getString(R.string.date), dateTime.substring(0, dateTime.indexOf(" "))));
                final TextView ostTT = findViewById(R.id.ostTT);// остаток в конце дня
                ostTT.setText(getString(R.string.the_balance_at) + " " + dateTime.substring(dateTime.indexOf(" ") + 1) + ":");
                // SummaC is the balance that counts payments already sent. It is formatted through
                // saCalc rather than split by hand.
                String sum[] = saCalc.Calc(UI.A[numI].SummaC.trim());
                final TextView perevedenoEd = findViewById(R.id.sY4etomOtprT);// с учетом отправленных
                perevedenoEd.setText(getString(R.string.considering_sent) + ": ");
                final EditText perevedenoE = findViewById(R.id.sY4etomOtpr);
                perevedenoE.setText(sum[0] + " " + getString(R.string.grn) + ". " + sum[1] + " " + getString(R.string.cop) + ".");
                perevedenoE.setRawInputType(InputType.TYPE_NULL);

                if (!OverNoLimite) {
                    if ("0".equals(UI.A[numI].Over) || "000".equals(UI.A[numI].Over) || isOver) {
                        // Kopecks of a limited overdraft are at most two characters after padding,
                        // so only the ".00" of the no-overdraft case reaches Calc here. A whole
                        // part of "." is then shown as 0.
                        if (CoinOv.length() >= 3) {
                            String[] arr = saCalc.Calc(CoinOv);
                            GrivnaOv = arr[0];
                            CoinOv = arr[1];
                            if (".".equals(GrivnaOv))
                                GrivnaOv = "0";
                        }

                        final TextView ostOverdraftt = findViewById(R.id.overdraftT);// овердрафт
                        ostOverdraftt.setText(getString(R.string.overdraft) + ": ");
                        final EditText ostOverdraft = findViewById(R.id.overdraft);
                        ostOverdraft.setText(GrivnaOv + " " + getString(R.string.grn) + ". " + CoinOv + " "
                                + getString(R.string.cop) + ".");
                        ostOverdraft.setRawInputType(InputType.TYPE_NULL);
                    }
                } else {

                    final TextView ostOverdraftt = findViewById(R.id.overdraftT);// овердрафт
                    ostOverdraftt.setText(getString(R.string.overdraft) + ": ");
                    final EditText ostOverdraft = findViewById(R.id.overdraft);
                    // With an unlimited overdraft, no sum is shown, and the two overdraft total
                    // rows stay hidden.
                    ostOverdraft.setText(getString(R.string.unlimited) + "   ");
                    ostOverdraft.setRawInputType(InputType.TYPE_NULL);
                }

                if (!OverNoLimite) {
                    final TextView ostOverdraftLabel = findViewById(R.id.ostOverdraftT);
                    System.out.println("OverNoLimite " + OverNoLimite);
                    System.out.println("isOver " + isOver);
                    // The total row shows the current balance plus the overdraft limit, taken from
                    // sumWithOverdraft.
                    if (isOver) {
                        ostOverdraftLabel.setText(getString(R.string.remainder)
                                + "+" + getString(R.string.overdraft) + ": ");
                        ostOverdraftLabel.setVisibility(View.VISIBLE);
                        ostOverdraftEdit.setVisibility(View.VISIBLE);
                        ostOverdraftEdit.setText(GrivnaT + " " + getString(R.string.grn) + ". " + CoinT
                                + " " + getString(R.string.cop) + ".");
                        ostOverdraftEdit.setRawInputType(InputType.TYPE_NULL);
                    }
                }
                System.out.println("OverNoLimite " + OverNoLimite);
                System.out.println("isOver " + isOver);
                if (!OverNoLimite) {
                    final TextView sYOverdraftLabel = findViewById(R.id.sYOverdraftT);
                    if (isOver) {
                        System.out.println("OverNoLimite** " + OverNoLimite);
                        System.out.println("isOver** " + isOver);
                        // A second total: the balance that counts sent payments plus the overdraft
                        // limit, again formatted by saCalc.
                        overSumm = (Long.parseLong(UI.A[numI].SummaC.trim()) + Long
                                .parseLong(UI.A[numI].Over.trim()));
                        String sSumm[] = saCalc.Calc("" + overSumm);
                        sYOverdraftLabel.setText(getString(R.string.considering_sent) + "+" +
                                getString(R.string.overdraft) + ": ");
                        sYOverdraftLabel.setVisibility(View.VISIBLE);
                        sYOverdraftEdit.setVisibility(View.VISIBLE);
                        sYOverdraftEdit.setText(sSumm[0] + " " + getString(R.string.grn) + ". " + sSumm[1] + " "
                                + getString(R.string.cop) + ".");
                        sYOverdraftEdit.setRawInputType(InputType.TYPE_NULL);
                    }
                }
                // command is set to 11 only after every field was filled without an exception.
                command = 11;
            } // ost
        } catch (Exception e) {
            // Parse, index and null failures from the steps above all end here. The Error branch
            // shows the same alert but writes nothing to the log.
            wLog.Write("GetrealOstAct getRealOst() Exception e= " + e.toString());
            showAlert(getString(R.string.the_operation_is_not_completed_successfully));
        } catch (Error e) {
            showAlert(getString(R.string.the_operation_is_not_completed_successfully));
        }
    }

    /**
     * When OK is pressed with errFlag other than 1, the activity is replaced by ConnectAct. With
     * errFlag 1 the dialog just closes and this screen stays. errFlag is read at the time of the
     * click, not when the alert was built.
     */
    private void showAlert(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (errFlag != 1) {
                            Intent i = new Intent();
                            i.setClass(getBaseContext(), ConnectAct.class);
                            startActivity(i);
                            finish();
                            return;
                        }
                    }
                })
                .show();
    }


    /**
     * A non-negative index stamps that one account with the current time. A negative index stamps
     * every account in UI.A.
     */
    private void reNewOstTime(int numAcc) {

        if (UI.A == null) return;
        if (numAcc > -1)
            UI.A[numAcc].SumTime = new VtTm(
                    VtTm.VegaTime());// текущая дата и время инициализируется
        else {
            for (int q = 0; q < UI.A.length; q++)
                UI.A[q].SumTime = new VtTm(VtTm.VegaTime());
        }
    }

    /**
     * Copies the account's balance and its time into cfg when they differ from the stored ones. It
     * returns true if either changed, so the caller knows whether to save.
     */
    private boolean checkDataOst(int numAcc) {// return true - есть изменения

        if (UI.A == null)
            return false;
        // The balance is stored in the form convert.SumConv gives, so old and new values are
        // compared in that same form.
        String newSum = convert.SumConv(UI.A[numAcc].Summa).trim();
        int numSK = cfg.getNumCurrentSK();
        boolean isChanges = false;

        String oldSum = cfg.getSumAccFor(numSK, numAcc);
        if (!oldSum.equals(newSum)) {
            cfg.setSumAccFor(newSum, numSK, numAcc);
            isChanges = true;
        }

        String newDate = UI.A[numAcc].SumTime.toString().trim();
        String oldDate = cfg.getDateForSumAcc(numSK, numAcc);
        if (!oldDate.equals(newDate)) {
            // A SumTime text starting with '/' is not stored as is. The current date from UT, a
            // space and the current time are stored instead, which keeps the form that getRealOst
            // splits at the first space.
            if (newDate.charAt(0) != '/') {
                cfg.setDateForSumAcc(newDate, numSK, numAcc);
            } else {
                newDate = UT.Date(new _VDate()); // текущая дата
                String time = UT.Time(null, true);
                cfg.setDateForSumAcc(newDate + " "
                        + time, numSK, numAcc);
            }
            isChanges = true;
        }
        return isChanges;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.acc_balance_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow in the action bar behaves like the Back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.show_help) {
            Intent intent = new Intent(this, NewHelpActivity.class);
            // The help screen is told which topic to open and which title it was opened from.
            intent.putExtra("key help", "BALANCE");
            intent.putExtra("transition from", getString(R.string.account_balance));
            startActivity(intent);
            return true;
        } else if (id == R.id.refresh) {
            // Once the delay has ended a new request runs. Otherwise no request is sent.
            if (requestDelay.isDelayEnded()) {
                new UpdateTask().execute();
            } else {
                // Shows a wait dialog for REQUEST_EXECUTION_DELAY, then redraws from UI.A in mode
                // 0. That mode still stamps SumTime with the current time and lets checkDataOst
                // store and save it.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.сommunicating_wait));
                dialog.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        getRealOst(0, cfg.getNumCurrentAcc());
                    }
                }, RequestDelay.REQUEST_EXECUTION_DELAY);
            }
            return true;
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id gets the same dialog. It cannot be cancelled, so it stays until onPostExecute
        // dismisses it. Activity keeps dialogs by id, so a later showDialog with the same id
        // reuses it.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.сommunicating_wait));
        progress.setMax(10);
        progress.setCancelable(false);
        return progress;
    }

    /**
     * Runs on the background thread. It replaces the account entry with the bank's answer and
     * reports failures only through errFlag.
     */
    private void getOst(int accIndex) { // запрос остатка на счете
        try {
            if (UI.A[accIndex].Right.charAt(3) == '+') {
                // The whole UI.A entry is replaced by the object the request returns, so every
                // field getRealOst reads comes from this answer.
                UI.A[accIndex] = RQ.R_ViewAcc(Id, UI.A[accIndex].Acc);
                // The IBAN is rebuilt from the bank code, the account number and IBANcrc only when
                // IBANcrc is positive. Otherwise the returned Iban is kept.
                if (UI.A[accIndex].IBANcrc > 0)
                    UI.A[accIndex].Iban = IBANtools.GetIBAN(UI.Mfo,
                            UI.A[accIndex].Acc.Acc, UI.A[accIndex].IBANcrc);
            }
        } catch (Verr E) {
            // Only the low 12 bits of V_Err are compared. Code 299 sets errFlag to 1. Every other
            // Verr, Exception or Error sets errFlag to 2, so the failure is reported instead of
            // showing whatever UI.A already holds.
            int errCode = E.V_Err & 0xFFF;
            wLog.Write("GetRealOstAct getOst(int accIndex) Verr E c="
                    + VegaErrorSt(E));
            switch (errCode) {
                case 299:
                    errFlag = 1;
                    return;
                default:
                    errFlag = 2;
            }
        } catch (Exception e) {
            wLog.Write("GetRealOstAct getOst() Exception e=" + e.toString());
            errFlag = 2;
        } catch (Error Err) {
            errFlag = 2;
        }

    }

    /**
     * Фоновый Async Task зыгружает остаток на счете
     */
    class UpdateTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            // Views cannot be touched here, so publishProgress makes onProgressUpdate open the
            // progress dialog on the main thread.
            publishProgress();
            UT.Sleeping(500L);
            // TimeInMilS takes the time of the last request, which is then kept in the shared
            // field.
            TimeInMilS = requestDelay.getLastRequestDate().getTime();
            // mode and errFlag are reset before getOst, so onPostExecute sees only this request's
            // outcome.
            mode = 0;
            errFlag = 0;
            getOst(cfg.getNumCurrentAcc());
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
            // Close progress dialog
            dismissDialog(PROGRESS_DLG_ID);
            // errFlag is reset before each request, so it tells of this request alone.
            if (errFlag != 0) {
                // Flag 1 asks the user to log in again after a pause. Flag 2 gives the general
                // failure message. In both cases the balance layout stays hidden.
                showAlert(getString(errFlag == 1 ? R.string.there_is_no_connection_with_the_bank_please_register_again_in_2_minutes : R.string.the_operation_is_not_completed_successfully));
            } else {
                // The balance layout is made visible only after a request succeeds. It is then
                // filled from the freshly loaded UI.A entry.
                findViewById(R.id.linear_layout).setVisibility(View.VISIBLE);
                getRealOst(mode, cfg.getNumCurrentAcc());
            }
        }
    }

}
