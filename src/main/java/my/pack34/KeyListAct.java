/*
 * Shows a table of key or company rows and acts on the row tapped, in one of three modes chosen
 * from the shared Resources.perehod value when the activity is created. With perehod
 * "ResultActivity" it lists the configured companies, with "NewKeyAct" it lists available keys not
 * yet in cfg (add-key mode), and otherwise it lists keys from getKeyList. setTable builds the rows
 * from getKeyMenuList, and tapping a row calls getKeys, which updates cfg and opens
 * ResultActivity. Long-tapping a company row opens a context menu whose actions read the shared
 * position field. Moving between modes is done by setting perehod and relaunching this activity.
 */
package my.pack34;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.presentation.util.AndroidUtilities;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;
import ua.jalnedex.nokk.cb.presentation.view.custom.CustomToast;
import ua.jalnedex.nokk.cb.presentation.view.util.LayoutHelper;

public class KeyListAct extends Resources {

    /**
     * Base of the row ids, set lazily to 100 in setTable to match the ids 100 + i given to rows,
     * so a row id minus this value gives the row index, e.g. id 103 gives row 3.
     */
    private Integer keyListRowId;
    /**
     * One row per keyMenuList entry, kept so clearBackTable can reset the highlight of every row.
     */
    private TableRow tableRows[];
    /**
     * Texts shown in the rows: in add-key mode a filtered subset of keysList, otherwise the very
     * array getKeyMenuList returned.
     */
    private String keyMenuList[];
    /**
     * Index of the tapped or long-pressed row; in company mode it is also the config number that
     * cmdConfigB, delFirm and removeCompany act on.
     */
    private int position;
    /**
     * Full list last built by getKeyMenuList; getKeys maps taps back into it and delFirm reads the
     * company name from it.
     */
    private String keysList[] = null;
    /**
     * addKeyMode is set only in onCreate when perehod is "NewKeyAct"; keyListActMode is set in
     * setTable and is false only for the company list, which is the only mode with context-menu
     * items and the start menu.
     */
    private boolean addKeyMode = false, keyListActMode = false;
    /**
     * Item ids for the row context menu built in onCreateContextMenu.
     */
    public static final int IDM_EDIT = 101, IDM_HELP = 102, IDM_DelFirm = 103;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only company rows get these items; in key modes nothing is added to the menu.
        if (!keyListActMode) {
            menu.add(0, IDM_EDIT, 0, R.string.settings);
            menu.add(0, IDM_DelFirm, 0, R.string.delete_an_enterprise);
            menu.add(0, IDM_HELP, 0, R.string.help);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case IDM_EDIT:
                cmdConfigB();
                break;
            case IDM_HELP:
                openHelp();
                break;
            case IDM_DelFirm:
                delFirm();
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so that back() picks the next screen instead of the default
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * From add-key mode this returns to the company list by setting perehod to "ResultActivity"
     * and relaunching this activity; from the key list it goes to ResultActivity; from the company
     * list it asks whether to quit.
     */
    public void back() {
        if (addKeyMode) {
            perehod = "ResultActivity";
            startActivity(new Intent(this, KeyListAct.class));
            this.finish();
        } else {
            if (keyListActMode) {
                gotoResultActivity();
            } else {
                alert(getString(R.string.quit_the_application), true);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        LocaleManager localeManager = LocaleManager.getInstance();
        Locale currLocale = localeManager.getCurrentLocale(base);
        Context wrappedContext = localeManager.setLocale(base, currLocale);
        super.attachBaseContext(wrappedContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_list);
        getOverflowMenu();

        // Coming back from help with a false "KLM" extra switches to the company list; "NewKeyAct"
        // turns on add-key mode, which setTable must see before it builds the rows.
        if (perehod == "Help") {
            if (!getIntent().getExtras().getBoolean("KLM")) {
                perehod = "ResultActivity";
            }
        } else if (perehod == "NewKeyAct") {
            addKeyMode = true;
        }

        // setTable has to run before the title choice below because it is where keyListActMode
        // gets its value.
        setTable();

        final View table = findViewById(R.id.mainT);
        // Posted so it runs after layout, when heights are measured. If the free space under the
        // table is taller than the welcome block, the block is pushed down to sit centered in it:
        // scroll 1000, table 400 and welcome 200 give 600 > 200 and a top margin of 300 - 100 =
        // 200.
        table.post(new Runnable() {
            @Override
            public void run() {
                final int contentHeight = table.getHeight();
                final View v = findViewById(R.id.root_scroll_view);
                final int scrollHeight = v.getHeight();
                final View welcome = findViewById(R.id.welcome_container);
                final int welcomeHeight = welcome.getHeight();
                if (scrollHeight - contentHeight > welcomeHeight) {
                    final int topMargin = (scrollHeight - contentHeight) / 2 - welcomeHeight / 2;
                    final LinearLayout.LayoutParams layoutParams = LayoutHelper.createLinear(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.topMargin = topMargin;
                    welcome.setLayoutParams(layoutParams);
                }
            }
        });

        if (keyListActMode) {
            ActionBar ab = getActionBar();
            if (ab != null)
                ab.setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.available_keys);
        } else {
            setTitle(R.string.login);
        }
    }

    private void setTable() {
        // keyListActMode is decided before "ResultActivity1" is rewritten, so "ResultActivity1"
        // keeps key mode on yet still counts as "ResultActivity" for the preselection further
        // down.
        keyListActMode = true;
        if (perehod == "ResultActivity") {
            keyListActMode = false;
        }

        if (perehod == "ResultActivity1")
            perehod = "ResultActivity";

        // Add-key mode keeps only keys for which cfg.getNumSK returns -1. If none remain, a toast
        // says so and keyMenuList keeps its earlier value, which on a fresh activity is null and
        // gives an empty table.
        if (addKeyMode) {
            String allKeys[] = getKeyMenuList(2);
            if (allKeys != null) {
                List<String> list = new ArrayList<String>();
                for (String value : allKeys) {
                    if (cfg.getNumSK(value) == -1) { // This key is not among those already installed
                        list.add(value);
                    }
                }

                if (list.isEmpty()) {
                    CustomToast.makeText(this, getString(R.string.available_keys_not_found), Toast.LENGTH_LONG).show();
                } else {
                    keyMenuList = new String[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        keyMenuList[i] = list.get(i);
                    }
                }
            }
        } else if (keyListActMode) {
            keyMenuList = getKeyMenuList(1);
        } else {
            keyMenuList = getKeyMenuList(0);
        }

        // A null list gives zero rows, and the loop below is skipped.
        int len = (keyMenuList != null) ? keyMenuList.length : 0;

        TableLayout ll = (TableLayout) findViewById(R.id.mainT);
        ll.setBackgroundColor(Color.TRANSPARENT);

        tableRows = new TableRow[len];

        for (int i = 0; i < tableRows.length; i++) {
            tableRows[i] = new TableRow(this);
            TableRow.LayoutParams params = new TableRow.LayoutParams();
            params.setMargins(0, 0, 0, AndroidUtilities.dp(1));

            TableLayout.LayoutParams trLP = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            tableRows[i].setLayoutParams(trLP);
            // Row ids start at 100, the same base keyListRowId takes, so the id alone recovers the
            // row index in the listeners.
            tableRows[i].setId(100 + i);

            //  добавляем ImageView
            ImageView im = new ImageView(this);
            // The image and text ids 1 and 2 repeat in every row; rows are told apart only by
            // their own ids.
            im.setId(1);
            im.setImageResource(R.drawable.key);
            im.setPadding(0, AndroidUtilities.dp(4), 0, 0);
            tableRows[i].addView(im);

            TextView tv = new TextView(this);
            tv.setId(2);
            tv.setText(keyMenuList[i]);
            tv.setTextSize(24);
            tv.setTextColor(Color.WHITE);
            tv.setTypeface(Typeface.MONOSPACE);
            tv.setLayoutParams(params);
            tv.setPadding(AndroidUtilities.dp(2), AndroidUtilities.dp(3), AndroidUtilities.dp(10), 0);
            tv.setMaxLines(1);
            tv.setEllipsize(TextUtils.TruncateAt.END);

            tableRows[i].addView(tv);
            tableRows[i].setBackgroundColor(Color.TRANSPARENT);

            ll.addView(tableRows[i], new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

            if (keyListRowId == null) keyListRowId = 100;
            // Because ids and base both start at 100, rowIndex here equals i.
            int rowIndex = tableRows[i].getId() - keyListRowId;
            // Preselects the current entry once per arrival from "ResultActivity" or "Help":
            // perehod is cleared on the first match, so later rows fail the test. In key mode the
            // row whose text equals the current key, ignoring case, is grayed; in company mode the
            // row whose index equals cfg.getNumCurrentSK is selected without a highlight, since
            // company rows follow config order.
            if (((perehod == "ResultActivity") || (perehod == "Help")) &&
                    keyMenuList[rowIndex].equalsIgnoreCase(cfg.getSK(cfg.getNumCurrentSK())) &&
                    keyListActMode) {
                perehod = null;
                tableRows[i].setBackgroundColor(Color.GRAY);
                position = rowIndex;
            } else if (((perehod == "ResultActivity") || (perehod == "Help")) &&
                    rowIndex == cfg.getNumCurrentSK() && !keyListActMode) {
                perehod = null;
                position = rowIndex;
            }

            tableRows[i].setLongClickable(true);
            tableRows[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears every other highlight first so only the tapped row shows the pressed
                    // color.
                    clearBackTable();
                    v.setBackgroundColor(getResources().getColor(R.color.main_menu_bg_color_pressed));
                    position = (v.getId() - keyListRowId);
                    getKeys(position);
                }
            });

            tableRows[i].setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // The row is marked and position stored before openContextMenu, because the
                    // context-menu actions read position rather than the view.
                    clearBackTable();
                    v.setBackgroundColor(getResources().getColor(R.color.table_row_long_click_bg_color));
                    position = (v.getId() - keyListRowId);
                    openContextMenu(v);
                    return true;
                }
            });

            this.registerForContextMenu(tableRows[i]);
        }
    }

    private void clearBackTable() {
        for (int i = 0; i < tableRows.length; i++) {
            tableRows[i].setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Uses reflection to set the platform's private sHasPermanentMenuKey flag to false, so the
     * action bar shows an overflow button even on devices with a hardware menu key; any failure is
     * printed and the default stays in place.
     */
    private void getOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Key modes get the back/help menu, and the company list gets the start menu with add,
        // help and exit items.
        if (keyListActMode) {
            getMenuInflater().inflate(R.menu.back_help, menu);
        } else {
            getMenuInflater().inflate(R.menu.start_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_new_key:
                AddKey();
                return true;
            case R.id.help:
                openHelp();
                return true;
            case R.id.show_help:
                openHelp();
                return true;
            case R.id.exit:
                alert(getString(R.string.quit_the_application), true);
                return true;
            case android.R.id.home:
                back();
                return true;
            default:
                break;
        }
        // Unknown item ids return false without being passed to super.
        return false;
    }

    private void openHelp() {
        Intent intent = new Intent(this, NewHelpActivity.class);
        String keyHelp, transitionFrom;
        // The help topic and the caption naming the screen left depend only on add-key mode, so
        // the key list and the company list share one topic.
        if (!addKeyMode) {
            keyHelp = "LIST_KEYS";
            transitionFrom = getString(R.string.login);
        } else {
            keyHelp = "ADD_NEW_COMPANY_LIST";
            transitionFrom = getString(R.string.available_keys);
        }
        intent.putExtra("key help", keyHelp);
        intent.putExtra("transition from", transitionFrom);
        startActivity(intent);
    }

    private void cmdConfigB() {
        // Sets perehod to "KeyListAct", opens ConfigFormAct with position under "num" and finishes
        // this activity.
        Resources.perehod = "KeyListAct";
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("num", position);
        intent.setClass(this, my.pack34.ConfigFormAct.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
        finish();
    }

    /**
     * The yes label sits on the negative button and no on the positive one. With exit true, yes
     * finishes this activity after a 100 ms delay through a Handler; no only closes the dialog.
     */
    private void alert(String message, boolean exit) {
        AlertDialog ad = new AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (exit) {
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 100);
                        }
                    }
                }).setPositiveButton(R.string.no, null).show();
    }

    private void gotoResultActivity() {
        // Sets perehod to "KeyListAct" before opening ResultActivity and finishing this activity.
        Resources.perehod = "KeyListAct";
        Intent intent = new Intent();
        intent.setClass(this, ResultActivity.class);
        startActivity(intent);
        this.finish();
    }

    private void delFirm() {
        // Confirms deletion by naming keysList[position], which in company mode is the name or key
        // of config entry position; only yes reaches removeCompany.
        AlertDialog ad = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.deleting_an_enterprise_will_be_performed) + " " + keysList[position] + ".\n" + getString(R.string.perform))
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeCompany();
                    }
                }).setPositiveButton(R.string.no, null).show();
    }

    private void removeCompany() {
        // The slot is marked with the text "null" and cfg.skipStartSK is set before saving. Only a
        // successful save restarts the task at ClientBankActivity, clearing the back stack.
        cfg.setSK("null", position);
        cfg.skipStartSK = 1;
        if (cfg.saveConfig()) {
            Intent intent = new Intent(this, ClientBankActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);
        } else {
            CustomToast.makeText(this, R.string.an_error_occurred_during_the_removal_of_an_enterprise, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * m chooses the source: 1 gives keys matching the current key, 2 gives all keys, and any other
     * value gives the company names from cfg. The result is also stored in keysList for getKeys
     * and delFirm.
     */
    private String[] getKeyMenuList(int m) {

        if (cfg == null) {
            String err = "Ошибка во время загрузки настроек ! Проверьте правильность заполнения файла keys.ini !";
            showAlert(1000, err, true, 2, false, this);
            return null;
        }
        keysList = null;

        if (m == 1) { // список сертификатов
            // substring(2, 6) takes the four chars at positions 2..5. A current key shorter than 6
            // chars, such as an empty slot, gives the "" filter, which lists every key.
            String sk = cfg.getSK(cfg.getNumCurrentSK());
            keysList = getKeyList(sk.length() < 6 ? "" : sk.substring(2, 6)); // получаем список доступных сертификатов, c MAСk аналогичным существующему.
        } else if (m == 2) {
            keysList = getKeyList("*"); // получаем весь список сертификатов
        } else { // информация с cfg
            ArrayList<String> companyList = new ArrayList<String>();
            // A single config entry with an empty key or empty name counts as no companies and
            // yields the "" placeholder. Otherwise every entry gets its row, so the row index is the
            // config number; an entry without a name shows its key.
            if ((cfg.getNumberSK() == 1) && (cfg.getSK(0).equals("") || cfg.getMyName(0, false).equals(""))) {
                companyList.add("");
            } else {
                for (int i = 0; i < cfg.getNumberSK(); i++) {
                    final String company = cfg.getMyName(i, false);
                    companyList.add("".equals(company) ? cfg.getSK(i) : company);
                }
            }
            keysList = getListFromArray(companyList);
        }

        // A missing list in key mode raises alert 13 and returns null; the company list instead
        // falls back to a single "" row, which getKeys turns into the add-key screen.
        if (keysList == null) {
            if (keyListActMode) {
                showAlert(13, "", false, 1, false, this);
                return null;
            } else {
                keysList = new String[]{""};
            }
        }

        return keysList;
    }

    /**
     * keyIndex arrives as a row index into keyMenuList. It is mapped to the matching index in keysList
     * because in add-key mode keyMenuList is a filtered subset and the two indexes differ. With no
     * match, keyIndex keeps the row index.
     */
    private void getKeys(int keyIndex) {

        // Example: keysList A, B, C with B already configured makes keyMenuList A, C, so tapping
        // row 1 (C) maps to keyIndex 2.
        for (int j = 0; j < keysList.length; j++) {
            if (keysList[j].equals(keyMenuList[keyIndex])) {
                keyIndex = j;
                break;
            }
        }

        // An empty entry is the placeholder row, so tapping it opens the add-key screen instead of
        // selecting anything.
        if ("".equals(keysList[keyIndex])) {
            AddKey();
        } else {
            if (keyListActMode) {
                boolean flag = false;
                // The loop keeps scanning after a match; flag only records whether the key is
                // already configured.
                for (int i = 0; i < cfg.getNumberSK(); i++) {
                    if (keysList[keyIndex].equals(cfg.getSK(i))) {
                        flag = true;
                    }
                }
                if (flag) {
                    // A configured key is written back to its own slot and made the current
                    // config.
                    int num = cfg.getNumSK(keysList[keyIndex]);
                    cfg.setSK(keysList[keyIndex], num);
                    cfg.setNumCurrentSK(num); // выбираем номер настройки
                } else {
                    // A lone empty slot is reused for the first key, which also becomes its name;
                    // otherwise a new config entry is appended.
                    if ((cfg.getNumberSK() == 1) && cfg.getSK(0).equals("")) {
                        cfg.setSK(keysList[keyIndex], 0);
                        cfg.setMyName(keysList[keyIndex], 0);
                    } else {
                        cfg.addNewSK(keysList[keyIndex]);
                    }
                }
            } else {
                // Company rows follow config order, so the mapped index is the config number.
                cfg.setNumCurrentSK(keyIndex); // выбираем номер настройки
            }
            gotoResultActivity();
        }
    }

    private void AddKey() {
        // Sets perehod to "NewKeyAct" and relaunches this activity, whose onCreate then enters
        // add-key mode.
        perehod = "NewKeyAct";
        startActivity(new Intent(this, KeyListAct.class));
        this.finish();
    }
}
