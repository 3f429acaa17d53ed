/*
 * Shows a start and an end date picker and keeps the dates the user sets in static fields, so any
 * later instance of the fragment reopens with the same range. The views are looked up in
 * onCreateView. onActivityCreated then gives each picker its saved date or a default, and installs
 * listeners that write each new date back to the shared fields. Other code can preset or clear the
 * range through the static setters.
 */
package ua.jalnedex.nokk.cb.presentation.view.custom;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.Date;

import ua.jalnedex.nokk.cb.R;

public class TwoDatePickerRetainingDateFragment extends Fragment {
    private DatePicker datePickerStart;
    private DatePicker datePickerEnd;
    /**
     * Static, so the value is shared by every instance and outlives the fragment; null means
     * nothing is saved yet.
     */
    private static Date datePickerStartSavedDate;
    private static Date datePickerEndSavedDate;

    /**
     * Passing null makes the next onActivityCreated fall back to the default date.
     */
    public static void setDatePickerStartSavedDate(Date datePickerStartSavedDate) {
        TwoDatePickerRetainingDateFragment.datePickerStartSavedDate = datePickerStartSavedDate;
    }

    public static void setDatePickerEndSavedDate(Date datePickerEndSavedDate) {
        TwoDatePickerRetainingDateFragment.datePickerEndSavedDate = datePickerEndSavedDate;
    }

    /**
     * The framework recreates fragments through this no-argument constructor.
     */
    public TwoDatePickerRetainingDateFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_two_date_picker_retaining_date, container, false);
        datePickerStart = view.findViewById(R.id.start_date_picker);
        datePickerEnd = view.findViewById(R.id.end_date_picker);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Date actualDate;
        if (datePickerStartSavedDate != null) {
            actualDate = datePickerStartSavedDate;
        } else {
            // The default start is one day before now at the same time of day, for example 10
            // March 14:00 becomes 9 March 14:00.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            actualDate = calendar.getTime();
        }
        datePickerStart.setTime(actualDate);
        if (datePickerEndSavedDate != null) {
            actualDate = datePickerEndSavedDate;
        } else {
            actualDate = new Date();
        }
        datePickerEnd.setTime(actualDate);

        // After the initial setTime calls, the saved dates change only through these listeners or
        // the static setters.
        datePickerStart.setOnDateSetListener(new DatePicker.OnDateSetListener() {
            @Override
            public void onDateSet(Date date) {
                datePickerStartSavedDate = date;
            }
        });

        datePickerEnd.setOnDateSetListener(new DatePicker.OnDateSetListener() {
            @Override
            public void onDateSet(Date date) {
                datePickerEndSavedDate = date;
            }
        });
    }

    /**
     * Both getters return null until onCreateView has run.
     */
    public DatePicker getDatePickerStart() {
        return datePickerStart;
    }

    public DatePicker getDatePickerEnd() {
        return datePickerEnd;
    }
}
