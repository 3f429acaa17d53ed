/*
 * Table whose child 0 is a header row and whose other children mirror tableRows. Clicking a header
 * cell sorts the data rows by that column. sortTable stores the column, the order and the cell's
 * sort type in fields that compare reads, then re-adds the rows after the header. Rows also carry
 * a "*" selection marker tracked in selectedRows and can be highlighted one at a time. The last
 * column and order can be saved to and restored from SharedPreferences.
 */
package ua.jalnedex.nokk.cb.presentation.view.custom.sortabletable;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import ua.jalnedex.nokk.cb.R;

public class SortableTableLayout extends TableLayout implements Comparator<View> {
    public enum SortOrder {
        ASC,
        DESC
    }

    enum SortType {
        BY_FLOAT,
        BY_STRING,
        BY_DATE
    }

    /**
     * Data rows only, in display order; entry i is layout child i + 1, because the header sits at
     * index 0.
     */
    private List<View> tableRows = new ArrayList<>();
    /**
     * Null until the first sort, which tells sortTable that there is no earlier arrow to hide.
     */
    private SortType previousSortType;
    private SortOrder previousSortOrder;
    private int previousColumnNumber;
    private String datePattern;
    private List<Integer> selectedRows = new LinkedList<>();
    private View lastSelectedTableRow;

    public SortableTableLayout(Context context) {
        super(context);
    }

    public SortableTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<View> getTableRows() {
        return tableRows;
    }

    public List<Integer> getSelectedRows() {
        return selectedRows;
    }

    public void sortTable(SortOrder sortOrder, int columnNumber) {
        TableRow headerRow = (TableRow)getChildAt(0);
        ImageView arrowImageView = headerRow.getChildAt(columnNumber).findViewById(R.id.arrow_image_view);
        arrowImageView.setVisibility(VISIBLE);
        // The old column's arrow is hidden only after an earlier sort, and only when the column
        // has changed.
        if (previousSortType != null && previousColumnNumber != columnNumber) {
            headerRow.getChildAt(previousColumnNumber).findViewById(R.id.arrow_image_view).setVisibility(INVISIBLE);
        }
        // ASC shows arrow_down and DESC shows arrow_up.
        arrowImageView.setImageResource(sortOrder == SortOrder.ASC ? R.drawable.arrow_down : R.drawable.arrow_up);
        TextViewSortType textViewSortType = headerRow.getChildAt(columnNumber).findViewById(R.id.text_view);
        // The pattern is updated only for date columns; other types never read it.
        if (textViewSortType.getSortType() == SortType.BY_DATE) datePattern = textViewSortType.getDatePattern();
        previousSortOrder = sortOrder;
        previousSortType = textViewSortType.getSortType();
        previousColumnNumber = columnNumber;
        // The fields set above must be in place before this call, because compare reads them.
        Collections.sort(tableRows, SortableTableLayout.this);

		// Drops every child after the header, then re-adds the rows in sorted order.
		this.removeViews(1, this.getChildCount() - 1);
        for(View tableRow : tableRows) {
            addView(tableRow);
        }
    }

    @Override
    public int compare(View firstView, View secondView) {
		// DESC swaps the arguments rather than negating the result: with values 2 and 5, it
		// compares 5 to 2, gets a positive result and places 2 after 5.
		if (previousSortOrder == SortOrder.DESC) {
			View temp = firstView;
			firstView = secondView;
			secondView = temp;
		}

		// Each cell in the sorted column is assumed to be a TextView.
		String sortValueA = ((TextView)((TableRow)firstView).getChildAt(previousColumnNumber)).getText().toString();
		String sortValueB = ((TextView)((TableRow)secondView).getChildAt(previousColumnNumber)).getText().toString();

		switch (previousSortType) {
			case BY_DATE:
				SimpleDateFormat format = new SimpleDateFormat(datePattern, Locale.getDefault());
				try {
					Date dateA = format.parse(sortValueA);
					Date dateB = format.parse(sortValueB);
					return dateA.compareTo(dateB);
				} catch (ParseException ignored) { }
				break;
			case BY_FLOAT:
				try {
					// Numeric comparison ranks "10" above "9", while BY_STRING would place "10"
					// first.
					Float floatA = Float.parseFloat(sortValueA);
					Float floatB = Float.parseFloat(sortValueB);
					return floatA.compareTo(floatB);
				} catch (NumberFormatException ignored) { }
				break;
			case BY_STRING:
				return sortValueA.compareToIgnoreCase(sortValueB);
		}
		return 0;
    }

    public void addHeaderRow(View headerRow) {
		TableRow tableRow = (TableRow) headerRow;
		for (int i = 0; i < tableRow.getChildCount(); i++) {
			final int columnNumber = i;
			View child = tableRow.getChildAt(columnNumber);
			child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The first click on any column starts with DESC, a repeat click on the same
					// column flips the order, and a click on another column keeps the current
					// order.
					if (previousSortOrder == null) {
						previousSortOrder = SortOrder.DESC;
					} else if (previousSortOrder != null && previousColumnNumber == columnNumber) {
						previousSortOrder = previousSortOrder == SortOrder.ASC ? SortOrder.DESC : SortOrder.ASC;
					}
					sortTable(previousSortOrder, columnNumber);
				}
			});
		}
		// Must run before addRow so that the header becomes child 0.
		addView(headerRow);
	}

	public void saveTableSortingSetting(Context context, String preference) {
		SharedPreferences preferences = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Requires an earlier sort, because previousSortOrder is null until then.
		editor.putString("sortOrder", previousSortOrder.name());
		editor.putInt("columnNumber", previousColumnNumber);
		editor.apply();
	}

	public void loadTableSortingSetting(Context context, String preference, int defaultColumnNumber, SortOrder defaultSortOrder) {
		SharedPreferences preferences = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
		SortOrder sortOrder = defaultSortOrder;
		int columnNumber = defaultColumnNumber;
		String key = preferences.getString("sortOrder", "");
		// An empty string means nothing is saved, so both defaults are used; the column is read
		// only when an order exists.
		if (!key.isEmpty()) {
			// Throws IllegalArgumentException if the stored text is not an exact SortOrder
			// constant name.
			sortOrder = SortOrder.valueOf(key);
			columnNumber = preferences.getInt("columnNumber", 0);
		}
		sortTable(sortOrder, columnNumber);
	}

	public void addRow(TableRow tableRow) {
        // Appended at the end and not placed by the current sort.
        tableRows.add(tableRow);
        addView(tableRow);
    }

    public void setBackgroundColorTableRow(int unselected, int selected, View tableRow) {
		// Re-clicking the highlighted row does nothing; this method does not record the new row,
		// so callers set it through setLastSelectedTableRow.
		if (isRowEqualWithLastSelectedRow(tableRow)) return;
		if (lastSelectedTableRow != null) lastSelectedTableRow.setBackgroundColor(unselected);
        tableRow.setBackgroundColor(selected);
	}

    public void selectRow(View tableRow, int position) {
		TextView textView = tableRow.findViewById(R.id.flag_selected_text_view);
        if (textView.getText().toString().trim().equals("*")) {
			textView.setText("");
			// The cast makes remove delete the value rather than the element at that index.
			selectedRows.remove((Integer) position);
		} else {
			textView.setText("*");
			selectedRows.add(position);
		}
	}

	public void selectAllRow() {
		setFlagSelected(true);
	}

	public void unselectAllRow() {
		setFlagSelected(false);
	}

	private void setFlagSelected(boolean selected) {
		if (!selected && selectedRows.isEmpty()) return;
		// A full selection is judged by count: data rows are the children minus the header.
		if (selected && selectedRows.size() == getChildCount() - 1) return;

		selectedRows.clear();
		for (int i = 1; i < getChildCount(); i++) {
			TableRow tableRow = (TableRow) getChildAt(i);
			TextView textView = tableRow.findViewById(R.id.flag_selected_text_view);
			if (selected) {
				textView.setText("*");
				// Stores each row's view ID.
				selectedRows.add(tableRow.getId());
			} else {
				textView.setText("");
			}
		}
	}

    public boolean isRowEqualWithLastSelectedRow(View tableRow) {
        // Compares references, not contents.
        return lastSelectedTableRow != null && lastSelectedTableRow == tableRow;
    }

    public void clearTable() {
        if (getChildCount() > 1) {
            this.removeViews(1, this.getChildCount() - 1);
            tableRows.clear();
            selectedRows.clear();
        }
    }

    public void removeSelectedRows() {
        // Matches rows by view ID; after a removal, i-- makes the next row, which shifts into slot
        // i, get checked, and the view index is i + 1 because of the header.
        for (int i = 0; i < tableRows.size(); i++) {
            if (selectedRows.contains(tableRows.get(i).getId())) {
                tableRows.remove(i);
                removeViewAt(i + 1);
                i--;
            }
        }
        selectedRows.clear();
    }

    public View getLastSelectedTableRow() {
        return lastSelectedTableRow;
    }

    public void setLastSelectedTableRow(View lastSelectedTableRow) {
        this.lastSelectedTableRow = lastSelectedTableRow;
    }
}
