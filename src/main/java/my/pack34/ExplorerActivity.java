/*
 * Lets the user browse folders, starting at external storage, and pick one as the working folder.
 * show() sets dir and refills the shared rows list for a folder. onListItemClick reads both back
 * by position, so the adapter and the click handler must see the same list.
 */
package my.pack34;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;

/**
 * Picks the working folder when ClientBankActivity can't make it. Row "." takes the folder shown,
 * ".." goes up, a folder row goes into it; files are only shown.
 */
public class ExplorerActivity extends ListActivity {

    private File dir;
    private final ArrayList<File> rows = new ArrayList<>();

    /**
     * Wraps the base context with the stored locale so the screen's strings use it.
     */
    @Override
    protected void attachBaseContext(Context context) {
        LocaleManager mgr = LocaleManager.getInstance();
        super.attachBaseContext(mgr.setLocale(context, mgr.getCurrentLocale(context)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explorer);
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File d) {
        dir = d;
        ((TextView) findViewById(R.id.path)).setText(getString(R.string.path) + ": " + d.getAbsolutePath());
        rows.clear();
        rows.add(new File(d, "."));
        // The up row is left out at the file system root, so ".." appears only when getParentFile
        // is non-null, which the click handler relies on.
        if (d.getParentFile() != null) {
            rows.add(new File(d, ".."));
        }
        // listFiles gives null for an unreadable folder, which leaves only the "." and ".." rows.
        File[] list = d.listFiles();
        if (list != null) {
            // Sorts by File's natural order, which compares the paths.
            Arrays.sort(list);
            rows.addAll(Arrays.asList(list));
        }
        setListAdapter(new ArrayAdapter<File>(this, R.layout.row, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                File f = getItem(position);
                tv.setText(f.getName());
                // The icon goes on the left and is chosen by whether the row is a folder.
                tv.setCompoundDrawablesWithIntrinsicBounds(f.isDirectory() ? R.drawable.folder : R.drawable.file, 0, 0, 0);
                return tv;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File f = rows.get(position);
        if (f.getName().equals(".")) {
            // The start goes on from ClientBankActivity with the folder picked.
            Resources.WDir = dir.getAbsolutePath() + "/";
            startActivity(new Intent(this, ClientBankActivity.class));
            finish();
        } else if (f.getName().equals("..")) {
            show(dir.getParentFile());
        } else if (f.isDirectory()) {
            show(f);
        }
    }
}
