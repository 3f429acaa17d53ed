/*
 * Shows the accounts in a sortable table, either as a flat list in UI.A index order or, when cfg
 * asks for a tree, grouped under head clients with their sub-clients indented. getAccounts builds
 * the rows through formAccTree and setDataInAccTable, then reorders them by the saved sort
 * settings. Each row carries its UI.A index as its view id. Clicks store that id in the static
 * accRowId, which the menu then uses to switch the current account or set the default one. Sort
 * settings are read when the table is built and saved on each pause under the same preferences
 * key.
 */
package my.pack34;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Vector;

import my.Vega.AccInfo;
import my.Vega._VDate;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.presentation.view.activity.AccountsDetailActivity;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;
import ua.jalnedex.nokk.cb.presentation.view.custom.sortabletable.SortableTableLayout;

public class GetAccountsAct extends Resources {

    /**
     * Holds the view id, which is the UI.A index, of the row selected last; it is set by clicks,
     * long clicks and the preselection in getAccounts.
     */
    private static Integer accRowId;
    private SortableTableLayout accountsTableLayout;
    private Intent intent;
    private static final String KEY_SORTING_PREFERENCES = "accountsTableSortingSettings";

    @Override
    protected void attachBaseContext(Context base) {
        LocaleManager localeManager = LocaleManager.getInstance();
        super.attachBaseContext(localeManager.setLocale(base, localeManager.getCurrentLocale(base)));
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_payments);
        setTitle(R.string.list_accounts);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        getAccounts(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The layout is still null when getAccounts returned before reaching it, for example with
        // no accounts, so nothing is saved then.
        if (accountsTableLayout != null) {
            accountsTableLayout.saveTableSortingSetting(this, KEY_SORTING_PREFERENCES);
        }
    }

    /**
     * Returns false without building a table when there are no accounts or when any step throws;
     * the exception is only logged, and onCreate ignores the result.
     */
    private boolean getAccounts(int numSK) {
        String[][] accounts;
        boolean noTree = true;

        try {
            int numAcc = UI.A.length;
            if (numAcc == 0) {
                return false;
            }
            accounts = new String[numAcc][9];

            if (numSK == -1) {
                cfg.getNumCurrentAcc();
            }

            // formAccTree writes into the array it is given, so after a failure that array may
            // hold partial rows; a fresh one replaces it before the flat fill.
            if (cfg.getLoadTreeMenu()) {
                accounts = formAccTree(accounts);

                if (accounts != null) {
                    noTree = false;
                } else {
                    accounts = new String[numAcc][9];
                }
            }

            if (noTree) {
                // Flat mode fills row i from index i, with the name shown and no indent; the loop
                // bound comes from cfg rather than from numAcc.
                for (int i = 0; i < cfg.getNumAllAcc(cfg.getNumCurrentSK()); i++) {
                    accounts[i] = setDataInAccTable(i, 0, true);
                }
            }

            findViewById(R.id.all_amounts_documents_text_view).setVisibility(View.GONE);

            accountsTableLayout = findViewById(R.id.payments_table_layout);

            View header = getLayoutInflater().inflate(R.layout.item_header_row_accounts, accountsTableLayout, false);
            // The header is added before any row, and the preselection below treats child 0 as
            // that header.
            accountsTableLayout.addHeaderRow(header);

            for (int i = 0; i < accounts.length; i++) {
                TableRow rowView = (TableRow) getLayoutInflater().inflate(R.layout.item_row_accounts, accountsTableLayout, false);
                // The row id is the UI.A index kept in column 8, also in the reordered tree. Row
                // clicks and the preselection below rely on this.
                rowView.setId(Integer.parseInt(accounts[i][8]));
                ((TextView) rowView.getChildAt(0)).setText(accounts[i][0]);
                ((TextView) rowView.getChildAt(1)).setText(accounts[i][1]);
                ((TextView) rowView.getChildAt(2)).setText(accounts[i][2]);
                ((TextView) rowView.getChildAt(3)).setText(accounts[i][3]);
                ((TextView) rowView.getChildAt(4)).setText(accounts[i][4]);
                ((TextView) rowView.getChildAt(5)).setText(accounts[i][5]);
                ((TextView) rowView.getChildAt(6)).setText(accounts[i][6]);
                ((TextView) rowView.getChildAt(7)).setText(accounts[i][7]);
                accountsTableLayout.addRow(rowView);

                // The whole 9-column row is passed to the detail screen, including column 8 that
                // the table does not show.
                final String finalAccount[] = accounts[i];
                rowView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // A click on the row already selected opens its details; a click on any
                        // other row only highlights it and makes it the selection, so opening
                        // takes two taps.
                        if (accountsTableLayout.isRowEqualWithLastSelectedRow(view)) {
                            Intent intent = new Intent(GetAccountsAct.this, AccountsDetailActivity.class);
                            intent.putExtra("account", finalAccount);
                            startActivity(intent);
                        } else {
                            accountsTableLayout.setBackgroundColorTableRow(-1, Color.BLACK, view);
                            accountsTableLayout.setLastSelectedTableRow(view);
                        }
                        accRowId = view.getId();
                    }
                });

                // A long click only selects and never opens; returning true consumes the event.
                rowView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (!accountsTableLayout.isRowEqualWithLastSelectedRow(view)) {
                            accountsTableLayout.setBackgroundColorTableRow(-1, Color.BLACK, view);
                            accountsTableLayout.setLastSelectedTableRow(view);
                        }
                        accRowId = view.getId();
                        return true;
                    }
                });
            }

            // Saved sorting is loaded only after every row is added, so the reorder covers all
            // rows and the search below sees the final order.
            accountsTableLayout.loadTableSortingSetting(this, KEY_SORTING_PREFERENCES, 1, SortableTableLayout.SortOrder.DESC);

            int currentRow = 0;
            int i = 0;
            while (i < accountsTableLayout.getTableRows().size()) {
                // When no row id matches, currentRow stays 0 and the first row gets highlighted.
                if ((accountsTableLayout.getTableRows().get(i)).getId() == cfg.getNumCurrentAcc()) {
                    currentRow = i;
                    break;
                }
                i++;
            }

            // getTableRows numbers data rows from 0, while child 0 of the layout is the header,
            // hence the offset of one. The bound check skips highlighting when that child does not
            // exist. For example, a current account found at sorted position 2 is highlighted as
            // child 3.
            if ((currentRow + 1) < accountsTableLayout.getChildCount()) {
                accountsTableLayout.setBackgroundColorTableRow(-1, Color.BLACK, accountsTableLayout.getChildAt(currentRow + 1));
                accountsTableLayout.setLastSelectedTableRow(accountsTableLayout.getChildAt(currentRow + 1));
                accRowId = accountsTableLayout.getChildAt(currentRow + 1).getId();
            }

            return true;
        } catch (Exception e) {
            wLog.Write("GetAccountsAct getAccounts() Exception e=" + e.toString());
            return false;
        }
    }

    /**
     * Orders accounts as a tree in three passes: head-client accounts with the name shown, then
     * sub-clients matched by IdC with a 3-dash indent, then any remaining accounts flat. It
     * returns null when no head account exists or an exception occurs, which makes the caller use
     * the flat list. Otherwise it returns the same array it was given, filled from row 0 up to the
     * number of rows written.
     */
    private String[][] formAccTree(String[][] accTable) {
        String[][] accounts = accTable;

        try {
            Vector<AccInfo> headAcc = new Vector<>();
            Vector<String> nameAcc = new Vector<>();
            Vector<String> subAcc = new Vector<>();
            String[] accKeys = new String[UI.A.length];

            // Duplicate keys are dropped: each account takes the first free slot unless an equal
            // key (case-insensitive) already sits in an earlier slot. accKeys has one slot per
            // account, so a free slot always exists.
            for (int i = 0; i < UI.A.length; i++) {
                for (int j = 0; j < accKeys.length; j++) {
                    if (accKeys[j] == null) {
                        accKeys[j] = UI.A[i].CliName + (UI.A[i].Iban.trim().isEmpty() ? UI.A[i].Acc.Acc : UI.A[i].Iban.trim()) + UI.A[i].Acc.Sub + UI.A[i].Acc.Val;
                        // An account is a head when its key starts with one of the two prefixes
                        // followed by one space and neither prefix followed by two spaces appears
                        // anywhere in the key. For instance, a prefix, one space and a name make a
                        // head, while the same prefix with two spaces sends the index to nameAcc
                        // as a decimal string.
                        if ((accKeys[j].indexOf("ВАТ ") == 0 || accKeys[j].indexOf("ПАТ ") == 0) && (accKeys[j].indexOf("ВАТ  ") == -1 && accKeys[j].indexOf("ПАТ  ") == -1)) {
                            headAcc.addElement(UI.A[i]);
                        } else {
                            nameAcc.addElement(i + "");
                        }
                        break;
                    }
                    // Matching ignores case, so keys that differ only in letter case count as
                    // duplicates, and the later account is dropped from both lists.
                    if (accKeys[j].equalsIgnoreCase(UI.A[i].CliName + (UI.A[i].Iban.trim().isEmpty() ? UI.A[i].Acc.Acc : UI.A[i].Iban.trim()) + UI.A[i].Acc.Sub + UI.A[i].Acc.Val)) {
                        break;
                    }
                }
            }

            if (headAcc.isEmpty()) {
                return null;
            }

            // countAcc is the next free row and only grows, so rows keep the order in which the
            // passes emit them.
            int countAcc = 0;
            for (int x = 0; x < headAcc.size(); x++) {
                AccInfo ltemp = headAcc.elementAt(x);
                boolean first = true;
                for (int i = 0; i < UI.A.length; i++) {
                    // An account belongs to the head when both CliName and IdC match, ignoring
                    // case; the name appears only on the first such row.
                    if (ltemp.CliName.equalsIgnoreCase(UI.A[i].CliName) && new String(ltemp.IdC).equalsIgnoreCase(new String(UI.A[i].IdC))) {
                        // A head client owning several accounts has a headAcc entry for each; only
                        // the entry of its first account lists them and its sub-clients.
                        if (first && UI.A[i] != ltemp) {
                            break;
                        }
                        accounts[countAcc] = setDataInAccTable(i, 0, first);
                        first = false;
                        countAcc++;
                    }
                }

                String idC = new String(ltemp.IdC);
                for (int j = 0; j < nameAcc.size(); j++) {
                    ltemp = UI.A[Integer.parseInt(nameAcc.elementAt(j))];
                    if (idC.equalsIgnoreCase(new String(ltemp.IdC)) && !subAcc.contains((ltemp.Iban.trim().isEmpty() ? ltemp.Acc.Acc : ltemp.Iban.trim()) + "" + ltemp.Acc.Sub + ltemp.Acc.Val)) {
                        first = true;
                        // The sub-client is matched by IdC against the head, but its accounts are
                        // gathered by CliName alone, indented by 3 and recorded in subAcc. An entry
                        // already recorded there was gathered with an earlier entry of its client.
                        for (int k1 = 0; k1 < UI.A.length; k1++) {
                            if (ltemp.CliName.equalsIgnoreCase(UI.A[k1].CliName)) {
                                subAcc.addElement((UI.A[k1].Iban.trim().isEmpty() ? UI.A[k1].Acc.Acc : UI.A[k1].Iban.trim()) + "" + UI.A[k1].Acc.Sub + UI.A[k1].Acc.Val);
                                accounts[countAcc] = setDataInAccTable(k1, 3, first);
                                first = false;
                                countAcc++;
                            }
                        }
                    }
                }
            }

            // nameAcc entries not gathered as sub-client accounts are appended after all trees,
            // unindented and named, in their UI.A order. The pass is skipped when subAcc has at
            // least as many entries as nameAcc.
            if (subAcc.size() < nameAcc.size()) {
                int x = 0;
                while (x < nameAcc.size()) {
                    int y = Integer.parseInt(nameAcc.elementAt(x));

                    AccInfo ltemp = UI.A[y];
                    // accKeys[0] is reused as scratch, because deduplication is finished by this
                    // point.
                    accKeys[0] = (ltemp.Iban.trim().isEmpty() ? ltemp.Acc.Acc : ltemp.Iban.trim()) + ltemp.Acc.Sub + ltemp.Acc.Val;
                    int j = 0;
                    while (j < subAcc.size()) {
                        if (accKeys[0].equalsIgnoreCase(subAcc.elementAt(j))) {
                            break;
                        }
                        j++;
                    }
                    // j reaching the end means no subAcc key matched this account.
                    if (j >= subAcc.size()) {
                        accounts[countAcc] = setDataInAccTable(y, 0, true);
                        countAcc++;
                    }
                    x++;
                }
            }
        } catch (Exception e) {
            wLog.Write("GetAccouuntsAct formAccTree(String[][] accounts) Exception e=" + e.toString());
            // On failure the partly filled array is discarded by returning null.
            accounts = null;
        }

        return accounts;
    }

    /**
     * Builds one 9-column row for UI.A[i], with i in column 8. numSpace above 0 prefixes the name
     * with a dash indent, and isVisibleName false blanks the name.
     */
    private String[] setDataInAccTable(int i, int numSpace, boolean isVisibleName) {
        String header = "";

        if (numSpace > 0) {
            header = UT.AllignToMax("  ", numSpace, '-');
        }
        boolean isCurrent;

        String[] row = new String[9];

        if (isVisibleName) {
            row[1] = header + UI.A[i].CliName.trim();
        } else {
            row[1] = "";
        }

        // A Summa equal to this literal, ignoring case, shows the no_rights text; every other
        // value goes through the sum conversion. Both get a trailing space.
        if ("Нет прав".equalsIgnoreCase(UI.A[i].Summa)) {
            row[2] = getString(R.string.no_rights) + " ";
        } else {
            row[2] = convert.SumConv(UI.A[i].Summa) + " ";
        }

        String SumTime = UI.A[i].SumTime.toString().trim();

        // A time starting with a slash is replaced by the current date and time; any other value
        // is shown trimmed.
        if (SumTime.charAt(0) != '/') {
            row[3] = SumTime;
        } else {
            row[3] = UT.Date(new _VDate()) + " " + UT.Time(null, true);
        }

        row[4] = UI.UsrName;
        // The ternary covers only the IBAN branch. Without an IBAN the label is the bare account
        // number; otherwise it is the IBAN, the currency in parentheses and the sub-account.
        row[5] = (UI.A[i].Iban.trim().isEmpty() ? UI.A[i].Acc.Acc : UI.A[i].Iban.trim() + " (" + getCurrency(UI.A[i].Acc.Val) + ") " + UI.A[i].Acc.Sub).trim();
        // The current-account test builds the same label but with the raw Val instead of
        // getCurrency. It compares that label, ignoring case, with the account cfg.getAcc returns
        // for getNumCurrentSK(); a match puts "*" in column 0.
        isCurrent = cfg.getAcc(cfg.getNumCurrentSK()).equalsIgnoreCase((UI.A[i].Iban.trim().isEmpty() ? UI.A[i].Acc.Acc : UI.A[i].Iban.trim() + " (" + UI.A[i].Acc.Val + ") " + UI.A[i].Acc.Sub).trim());

        if (isCurrent) {
            row[0] = "*";
        } else {
            row[0] = "";
        }
        row[6] = cfg.getSK(cfg.getNumCurrentSK());
        row[7] = UI.BankName;
        row[8] = String.valueOf(i);

        return row;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu mm) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.view_acc_menu, mm);
        return super.onCreateOptionsMenu(mm);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.choose) {
            // The selected UI.A index becomes the current account and WaitingDocs, SendDocs and
            // DelDocs are set to null. ConnectAct then starts in a cleared task, and this activity
            // finishes.
            cfg.setNumCurrentAcc(accRowId);
            WaitingDocs = null;
            SendDocs = null;
            DelDocs = null;
            Intent intent = new Intent(GetAccountsAct.this, ConnectAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            this.startActivity(intent);
            finish();
            return true;
        } else if (item.getItemId() == R.id.def_acc) {
            // The account stored for the current SK is replaced by the one cfg.getAccFor gives for
            // the selected row. The activity then restarts, so setDataInAccTable recomputes the
            // "*" marker against the new value.
            int numSK = cfg.getNumCurrentSK();
            String acc = cfg.getAccFor(numSK, accRowId);
            cfg.setAcc(acc, numSK);

            intent = new Intent();
            intent.setClass(getBaseContext(), GetAccountsAct.class);
            startActivity(intent);
            finish();
            return true;
        } else if (item.getItemId() == R.id.show_help) {
            Intent intent = new Intent(this, NewHelpActivity.class);
            intent.putExtra("key help", "ACCOUNTS");
            intent.putExtra("transition from", getString(R.string.list_accounts));
            startActivity(intent);
            return true;
        }

        return false;
    }
}
