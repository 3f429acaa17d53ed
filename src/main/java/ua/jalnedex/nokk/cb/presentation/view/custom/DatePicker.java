/*
 * Lets the user pick a date through typed day, month and year fields and six step buttons, all
 * backed by one Calendar. Every change, typed or clicked, first updates currentCalendar and then
 * calls updateFields, which rewrites only the fields whose value changed and then notifies the
 * OnDateSetListener. Text watchers on the day and month fields reject characters that would put
 * the value out of range as it is typed. A field's value is committed to the calendar when the
 * field loses focus, and a layout listener removes that focus when the on-screen keyboard closes.
 * The buttons never step past minYear or maxYear, and the year field replaces a year outside them
 * with the current year.
 */
package ua.jalnedex.nokk.cb.presentation.view.custom;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ua.jalnedex.nokk.cb.R;
import ua.jalnedex.nokk.cb.presentation.util.AndroidUtilities;

public class DatePicker extends FrameLayout {
    /**
     * Holds the chosen date, and the fields only mirror it. Its time of day is never changed here,
     * so getTime carries the time from creation, or from the last setTime, along with the chosen
     * date.
     */
    private Calendar currentCalendar; // Current calendar date depending on the data to display.
    /**
     * Only day and month have text watchers. The year field is checked only when it loses focus.
     */
    private EditText day, month, year; // Boxes for entering the date on strings.
    /**
     * These are the last values written to the fields. Setting one to -1 forces updateFields to
     * rewrite that field, for example turning a typed 5 into 05.
     */
    private int currentDay, currentMonth, currentYear; // Current day, month and year.
    /**
     * Limits for the step buttons and the year field. Typed days and months are checked against
     * the calendar's own limits instead.
     */
    private int minYear = 1995, maxYear = 2050; // The minimum and maximum year.
    private OnDateSetListener dateSetListener; // The date change listener.
    /**
     * Last measured gap between the real screen bottom and the visible window bottom. Focus is
     * cleared only on a layout pass where this value changes.
     */
    private int keyboardHeight = 0; // The height of the on-screen virtual keyboard.

    public DatePicker(Context context) {
        super(context);

        initialize(context);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(context);
    }

    /**
     * Initializers of all the elements used in this View.
     *
     * @param context The context that the View is running in, through which it can
     * access the current theme, resources, etc.
     */

    private void initialize(final Context context) {
        // Inflated into this FrameLayout itself, with attachToRoot true, so the returned view is
        // this picker.
        final View view = LayoutInflater.from(context).inflate(R.layout.date_picker, this, true);

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout(){
                Rect rect = new Rect();
                view.getWindowVisibleDisplayFrame(rect);

                // Real screen height minus the bottom of the visible frame. For example, a 1920 px
                // screen whose visible frame ends at 1200 gives 720. When the gap falls under 100
                // the code treats the keyboard as closed, and the focused field loses focus; that
                // runs its focus listener and commits the typed value.
                int measuredKeyboardHeight = AndroidUtilities.getRealScreenSize(context).y - rect.bottom;
                if (measuredKeyboardHeight != keyboardHeight) {
                    keyboardHeight = measuredKeyboardHeight;
                    if (keyboardHeight < 100) {
                        View focus = view.findFocus();
                        if (focus instanceof EditText) {
                            focus.clearFocus();
                        }
                    }
                }
            }
        });

        day = view.findViewById(R.id.day);
        day.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    currentDay = -1;
                    validateStringOnFocusRemoving(day, Calendar.DAY_OF_MONTH);
                }
            }
        });

        day.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit. That includes the setText calls in updateFields and the
                // replace calls in validateStringOnTextChanged, which re-enter this watcher with
                // the shortened text.
                validateStringOnTextChanged(editable, Calendar.DAY_OF_MONTH, day);
            }
        });

        month = view.findViewById(R.id.month);
        month.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    currentMonth = -1;
                    validateStringOnFocusRemoving(month, Calendar.MONTH);
                }
            }
        });

        month.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void afterTextChanged(Editable editable) {
                validateStringOnTextChanged(editable, Calendar.MONTH, month);
            }
        });

        year = view.findViewById(R.id.year);
        year.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    int value;

                    try {
                        // An empty or unparsable year falls back to the current year, and so does
                        // one outside minYear to maxYear; for example, 1990 becomes this year.
                        value = Integer.parseInt(year.getText().toString());
                    } catch (NumberFormatException e) {
                        value = Calendar.getInstance().get(Calendar.YEAR);
                    }

                    if (value < minYear) {
                        value = Calendar.getInstance().get(Calendar.YEAR);
                    }

                    if (value > maxYear) {
                        value = Calendar.getInstance().get(Calendar.YEAR);
                    }

                    // add keeps 29 February as 28 February in a year without it.
                    currentCalendar.add(Calendar.YEAR, value - currentCalendar.get(Calendar.YEAR));

                    // Forcing the rewrite puts the stored year back into the field, so a rejected
                    // entry such as 1990 disappears.
                    currentYear = -1;
                    updateFields();
                }
            }
        });

        // This must exist before updateFields, because setText there fires the text watchers,
        // which read currentCalendar.
        currentCalendar = Calendar.getInstance();

        // The first call writes all three fields, since currentDay, currentMonth and currentYear
        // start at 0 and differ from any real date.
        updateFields();

        view.findViewById(R.id.next_day).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int maxDay = currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                int cDay = currentCalendar.get(Calendar.DAY_OF_MONTH);
                int maxMonth = currentCalendar.getActualMaximum(Calendar.MONTH);
                int cMonth = currentCalendar.get(Calendar.MONTH);
                int cYear = currentCalendar.get(Calendar.YEAR);

                // Stops only on the last day of December in maxYear or later. For example, 31
                // December 2050 stays put, while 30 December 2050 moves to the 31st.
                if (cYear >= maxYear && cMonth == maxMonth && cDay == maxDay) {
                    return;
                }

                // Adding to DAY_OF_YEAR rolls over month and year ends; for example, 31 January
                // goes to 1 February.
                currentCalendar.add(Calendar.DAY_OF_YEAR, 1);
                updateFields();
            }
        });

        view.findViewById(R.id.previous_day).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int minDay = currentCalendar.getActualMinimum(Calendar.DAY_OF_MONTH);
                int cDay = currentCalendar.get(Calendar.DAY_OF_MONTH);
                int minMonth = currentCalendar.getActualMinimum(Calendar.MONTH);
                int cMonth = currentCalendar.get(Calendar.MONTH);
                int cYear = currentCalendar.get(Calendar.YEAR);

                // The lower limit is 1 January of minYear.
                if (cYear <= minYear && cMonth == minMonth && cDay == minDay) {
                    return;
                }

                currentCalendar.add(Calendar.DAY_OF_YEAR, -1);
                updateFields();
            }
        });

        view.findViewById(R.id.next_month).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int maxMonth = currentCalendar.getActualMaximum(Calendar.MONTH);
                int cMonth = currentCalendar.get(Calendar.MONTH);
                int cYear = currentCalendar.get(Calendar.YEAR);

                // Stops only in December of maxYear or later. Adding a month keeps the day inside
                // the new month, so 31 January 2024 becomes 29 February 2024.
                if (cYear >= maxYear && cMonth == maxMonth) {
                    return;
                }

                currentCalendar.add(Calendar.MONTH, 1);
                updateFields();
            }
        });

        view.findViewById(R.id.previous_month).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int cMonth = currentCalendar.get(Calendar.MONTH);
                int minMonth = currentCalendar.getActualMinimum(Calendar.MONTH);
                int cYear = currentCalendar.get(Calendar.YEAR);

                // January of minYear is the lower limit.
                if (cYear <= minYear && cMonth == minMonth) {
                    return;
                }

                currentCalendar.add(Calendar.MONTH, -1);
                updateFields();
            }
        });

        view.findViewById(R.id.next_year).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int cYear = currentCalendar.get(Calendar.YEAR);

                // The year buttons stop at maxYear here and at minYear below.
                if (cYear >= maxYear) {
                    return;
                }

                currentCalendar.add(Calendar.YEAR, 1);
                updateFields();
            }
        });

        view.findViewById(R.id.previous_year).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int cYear = currentCalendar.get(Calendar.YEAR);

                if (cYear <= minYear) {
                    return;
                }

                currentCalendar.add(Calendar.YEAR, -1);
                updateFields();
            }
        });
    }

    /**
     * Nothing is checked until the text has two or more characters, so a single digit is accepted
     * until focus leaves. The limits come from the calendar's current month and year; for example,
     * days run 1 to 30 in April. Months are shifted to 1 to 12 to match the displayed text.
     */
    private void validateStringOnTextChanged(Editable editable, int calType, EditText editText) {
        int minValue, maxValue;

        if (editable.length() > 1) {
            minValue = currentCalendar.getActualMinimum(calType);
            maxValue = currentCalendar.getActualMaximum(calType);

            if (calType == Calendar.MONTH) {
                minValue++;
                maxValue++;
            }

            int currentCursorPosition = editText.getSelectionEnd();

            // A third character typed before the end acts as an overwrite. The character after the
            // cursor, the old digit, is dropped from a trial string. If the trial is in range the
            // old digit is removed, otherwise the typed one is. Day 15 with a 2 typed at the start
            // gives 215 and a trial of 25, so the field becomes 25. Month 05 with a 1 typed at the
            // start gives 105 and a trial of 15, over 12, so 05 stays.
            if (currentCursorPosition < editable.length() && editable.length() > 2) {
                StringBuilder stringBuilder = new StringBuilder(editable.toString());
                stringBuilder.deleteCharAt(currentCursorPosition);

                int newValue;

                try {
                    newValue = Integer.parseInt(stringBuilder.toString());
                } catch (NumberFormatException e) {
                    // An unparsable trial counts as minValue, which is in range, so the old digit
                    // is removed.
                    newValue = minValue;
                }

                if (newValue < minValue || newValue > maxValue) {
                    editable.replace(currentCursorPosition - 1, currentCursorPosition, "");
                } else {
                    editable.replace(currentCursorPosition, currentCursorPosition + 1, "");
                }
            } else {
                // At the end of the text, or at two characters, the whole text is checked, and an
                // out-of-range value loses the character before the cursor. For example, day 3
                // then 5 gives 35, which is over 31, so the 5 is removed.
                int value;

                try {
                    value = Integer.parseInt(editable.toString());
                } catch (NumberFormatException e) {
                    value = minValue;
                }

                if (value < minValue || value > maxValue) {
                    editable.replace(currentCursorPosition - 1, currentCursorPosition, "");
                }
            }
        }
    }

    private void validateStringOnFocusRemoving(EditText editText, int calType) {
        int value = 0;
        // An empty field or a lone 0 is replaced by the smallest allowed value: day 1, or month 1
        // as displayed.
        if (editText.getText().length() != 0 && (editText.getText().length() != 1 || editText.getText().charAt(0) != '0')) {
            value = Integer.parseInt(editText.getText().toString());
        } else {
            value = currentCalendar.getActualMinimum(calType);
            // Calendar's minimum month is 0-based already; as shown it is 1, like a typed month.
            if (calType == Calendar.MONTH) {
                value++;
            }
        }

        // Typed months run 1 to 12 and Calendar months 0 to 11, so a typed 04 becomes 3 before the
        // difference is added.
        if (calType == Calendar.MONTH) {
            value--;
        }

        // add, unlike a lenient set, keeps the day within the new month, as next_month does: day
        // 31 with month 04 typed gives 30 April, not 1 May.
        currentCalendar.add(calType, value - currentCalendar.get(calType));

        updateFields();
    }

    /**
     * Updates the current date.
     */

    private void updateFields() {
        // A field is rewritten only when its value differs from the one last written, so a field
        // the user left alone keeps its text. Each setText also fires the day or month watcher.
        // The listener is notified on every call, even when no field changed.
        int day = currentCalendar.get(Calendar.DAY_OF_MONTH);
        int month = currentCalendar.get(Calendar.MONTH) + 1;
        int year = currentCalendar.get(Calendar.YEAR);

        if (currentDay != day) {
            currentDay = day;
            // Day and month are zero-padded to two digits, while the year is written without
            // padding.
            String dayStr = String.format(Locale.getDefault(), "%02d", day);
            this.day.setText(dayStr);
        }

        if (currentMonth != month) {
            currentMonth = month;
            String monthStr = String.format(Locale.getDefault(), "%02d", month);
            this.month.setText(monthStr);
        }

        if (currentYear != year) {
            currentYear = year;
            String yearStr = String.valueOf(year);
            this.year.setText(yearStr);
        }

        if (dateSetListener != null) {
            dateSetListener.onDateSet(getTime());
        }
    }

    /**
     * Selected by the user to specify the current date.
     *
     * @return The selected, the user the current date.
     */

    public Date getTime() {
        return currentCalendar.getTime();
    }

    /**
     * Defines the current date based on the data.
     */
    public void setTime(Date date) {
        // The given date is used as is, including its time of day, and then the fields and the
        // listener are refreshed.
        currentCalendar.setTime(date);
        updateFields();
    }

    /**
     * Set the listener to be invoked when the current date changes.
     *
     * @param dateSetListener The callback that will run.
     */

    public void setOnDateSetListener(OnDateSetListener dateSetListener) {
        this.dateSetListener = dateSetListener;
    }

    /**
     * Receives the picker's full Date after each updateFields call, whether the change came from
     * typing, a button or setTime.
     */
    interface OnDateSetListener {
        void onDateSet(Date date);
    }
}
