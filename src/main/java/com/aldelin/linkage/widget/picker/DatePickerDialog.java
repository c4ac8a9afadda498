/*
 * Shows a DatePicker above an OK button in a dialog built in code, with no layout resource.
 * Callers set the bounds, the preset date and the listener in calendar months. On OK the dialog
 * closes and the picker's current date goes to the listener, if one is set.
 */
package com.aldelin.linkage.widget.picker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * Date dialog with a DatePicker and an OK button. Months are 1-based in and out (1 = January),
 * and the chosen date goes to the listener as plain numbers, e.g. "2017", "3", "9".
 */
public class DatePickerDialog extends Dialog implements View.OnClickListener {

    public interface OnDateSetListener {
        void onDateSet(String year, String month, String dayOfMonth);
    }

    private final DatePicker datePicker;
    private OnDateSetListener listener;

    public DatePickerDialog(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        datePicker = new DatePicker(context);
        content.addView(datePicker, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button okButton = new Button(context);
        okButton.setText("确定");
        okButton.setOnClickListener(this);
        content.addView(okButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(content);
    }

    /**
     * clear() drops the current time of day and all other fields before set(), so the result is
     * midnight at the start of that date in the default time zone; e.g. (2017, 3, 9) becomes
     * Calendar month 2, that is 9 March 2017 00:00.
     */
    private static long toMillis(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTimeInMillis();
    }

    public void setMinDate(int year, int month, int day) {
        datePicker.setMinDate(toMillis(year, month, day));
    }

    public void setMaxDate(int year, int month, int day) {
        datePicker.setMaxDate(toMillis(year, month, day));
    }

    public void setSelectedDate(int year, int month, int day) {
        // updateDate takes a 0-based month, as the picker's getters return one, hence month - 1.
        datePicker.updateDate(year, month - 1, day);
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the listener runs, but the picker keeps its values, so
        // they are still read correctly afterwards.
        dismiss();
        if (listener != null) {
            // DatePicker months are 0-based, so one is added back here.
            listener.onDateSet(String.valueOf(datePicker.getYear()),
                    String.valueOf(datePicker.getMonth() + 1),
                    String.valueOf(datePicker.getDayOfMonth()));
        }
    }
}
