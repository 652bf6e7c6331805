/*
 * Every change to the value is clamped into mStart..mEnd and then written back to the text field.
 * The listener hears only about changes made through the buttons or through typed text. setRange
 * and setCurrent move the value without notifying the listener.
 */
package com.norvolin.tvlib.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvolin.tvlib.R;

/**
 * Picks a number in a range with increment and decrement buttons or by typing it. Typed text
 * is taken when the input loses focus; text that is no number in the range is dropped.
 */
public class SpbNumberPicker extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener {

    public interface OnChangedListener {
        void onChanged(SpbNumberPicker picker, int oldVal, int newVal);
    }

    private final TextView mText;
    /**
     * Before setRange the range is 0..0, so the value is 0. When start is above end, clamp always
     * returns start.
     */
    private int mStart;
    private int mEnd;
    private int mCurrent;
    private OnChangedListener mListener;

    public SpbNumberPicker(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.spb_number_picker, this, true);
        findViewById(R.id.increment).setOnClickListener(this);
        findViewById(R.id.decrement).setOnClickListener(this);
        mText = (TextView) findViewById(R.id.timepicker_input);
        mText.setOnFocusChangeListener(this);
    }

    public void setOnChangeListener(OnChangedListener listener) {
        mListener = listener;
    }

    public void setRange(int start, int end) {
        mStart = start;
        mEnd = end;
        // Narrowing the range pulls the value inside it: with current 15 and range 1..10 the value
        // becomes 10, and no callback fires.
        mCurrent = clamp(mCurrent);
        updateView();
    }

    public void setCurrent(int current) {
        mCurrent = clamp(current);
        updateView();
    }

    @Override
    public void onClick(View v) {
        // Typed text is taken first, so a step starts from what is shown.
        validateInput();
        // At the top of the range a step is a no-op: at 10 in 1..10 an increment clamps back to
        // 10, so old equals new and the listener is not called.
        changeCurrent(mCurrent + (v.getId() == R.id.increment ? 1 : -1));
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            validateInput();
        }
    }

    private void validateInput() {
        try {
            // Text such as " 7 " is trimmed before parsing. Text that is not a number, or is
            // outside the range, reaches updateView, which shows the last accepted value again.
            int value = Integer.parseInt(mText.getText().toString().trim());
            if (value >= mStart && value <= mEnd) {
                changeCurrent(value);
                return;
            }
        } catch (NumberFormatException e) {
        }
        updateView();
    }

    private void changeCurrent(int current) {
        int old = mCurrent;
        mCurrent = clamp(current);
        updateView();
        // The listener is called only when the clamped value actually differs from the old one.
        if (old != mCurrent && mListener != null) {
            mListener.onChanged(this, old, mCurrent);
        }
    }

    private int clamp(int value) {
        return Math.max(mStart, Math.min(mEnd, value));
    }

    private void updateView() {
        mText.setText(String.valueOf(mCurrent));
    }
}
