/*
 * Header-cell text view that reads its sort type, and for date columns a date pattern, from XML
 * attributes when it is inflated; SortableTableLayout.sortTable reads both values to choose how to
 * compare a column.
 */
package ua.jalnedex.nokk.cb.presentation.view.custom.sortabletable;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import my.pack34.R;

public class TextViewSortType extends TextView {
	private SortableTableLayout.SortType sortType;
	private String datePattern;

	/**
	 * Built without attributes, so sortType and datePattern stay null.
	 */
	public TextViewSortType(Context context) {
		super(context);
	}

	public TextViewSortType(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TextViewSortType(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TextViewSortType);
		String sortTypeValue = attributes.getString(R.styleable.TextViewSortType_sortType);
		if(sortTypeValue == null) {
			throw new SortTypeNotFoundException("The sort type is not specified. Make sure that the sort type is specified in the xml file in the tag sortType.");
		} else {
			// The text must match a constant name exactly, such as "BY_DATE"; any other value
			// throws IllegalArgumentException.
			sortType = SortableTableLayout.SortType.valueOf(sortTypeValue);
		}
		// The pattern is required only for BY_DATE and is left null for the other types.
		if (sortType == SortableTableLayout.SortType.BY_DATE) {
			datePattern = attributes.getString(R.styleable.TextViewSortType_datePattern);
			if (datePattern == null) {
				throw new DatePatternNotFoundException("The date pattern is not set. Make sure that the date pattern is specified in the xml file in the tag datePattern.");
			}
		}
		// The TypedArray must not be used after it is recycled.
		attributes.recycle();
	}

    public SortableTableLayout.SortType getSortType() {
        return sortType;
    }

	public String getDatePattern() {
		return datePattern;
	}
}
