/*
 * Lets the user pick a year in a dialog and stores it as a persisted int preference.
 * onCreateDialogView builds the picker seeded from the stored year, and onChanged copies each new
 * value into currentYearValue. onDialogClosed persists that value only on a positive result. The
 * summary shows the stored year, or the not_specified string while nothing is stored.
 */
package com.norvolin.tvlib.app;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.norvolin.tvlib.R;
import com.norvolin.tvlib.widgets.SpbNumberPicker;

import java.util.Calendar;

public class DatePickerPreference extends DialogPreference implements SpbNumberPicker.OnChangedListener {
    /**
     * Marker for no stored year; getYear returns it when nothing has been persisted.
     */
    private static final int defaultYear = -1;
    private final int currentYear;
    private SpbNumberPicker spbNumberPicker;
    private int currentYearValue;

    public DatePickerPreference(Context context, AttributeSet attr) {
        super(context, attr);
        currentYear = Calendar.getInstance().get(Calendar.YEAR);
        initialize();
    }

    public DatePickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        currentYear = Calendar.getInstance().get(Calendar.YEAR);
        initialize();
    }

    private void initialize() {
        setPersistent(true);
    }

    @Override
    protected View onCreateDialogView() {
        spbNumberPicker = new SpbNumberPicker(getContext());
        // The newest selectable year lags the current year by twelve, so with currentYear at Y the
        // range runs from 1900 to Y - 12.
        spbNumberPicker.setRange(1900, currentYear - 12);
        int year = getYear();
        if (year == defaultYear) {
            // With nothing stored, the picker starts 25 years before the current year, which lies
            // inside the range.
            year = currentYear - 25;
        }
        currentYearValue = year;
        spbNumberPicker.setCurrent(year);
        spbNumberPicker.setOnChangeListener(this);
        return spbNumberPicker;
    }

    private int getYear() {
        return getPersistedInt(defaultYear);
    }

    @Override
    public CharSequence getSummary() {
        int year = getYear();
        return year == defaultYear ? getContext().getString(R.string.not_specified) : String.valueOf(year);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        spbNumberPicker.clearFocus();
        if (positiveResult) {
            persistInt(currentYearValue);
            notifyChanged();
        }
    }

    @Override
    public void onChanged(SpbNumberPicker picker, int oldVal, int newVal) {
        currentYearValue = newVal;
    }
}
