/*
 * Shows a NumberPicker in a custom dialog layout and persists the picked int. Its bounds come from
 * the minim and android:max attributes. Defaults are read and stored as ints, so a plain getInt
 * works before the dialog is ever opened. The picker is created anew on every dialog bind, and
 * only a positive close that the change listener accepts writes a value.
 */
package com.pelnora.android.car_obd_data;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Stores an int picked on a NumberPicker in a dialog, from the attribute minim to android:max. Its
 * default is an int too, so that it can be read with getInt.
 */
public class NumberPickerDialogPreference extends DialogPreference {
	private final int mMin, mMax;
	private int mValue;
	private NumberPicker mPicker;

	public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerDialogPreference);
		// Without the attributes the range is 0 to 100.
		mMin = a.getInt(R.styleable.NumberPickerDialogPreference_minim, 0);
		mMax = a.getInt(R.styleable.NumberPickerDialogPreference_android_max, 100);
		a.recycle();
		setDialogLayoutResource(R.layout.dialog);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Read as an int, so that onSetInitialValue receives an Integer.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring with nothing stored, the value falls back to mMin. Otherwise the XML
		// default is persisted at once, so a key the user never opened is still stored as an int.
		mValue = restorePersistedValue ? getPersistedInt(mMin) : (Integer) defaultValue;
		persistInt(mValue);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		((TextView) view.findViewById(R.id.text_dialog_message)).setText(getDialogMessage());
		mPicker = (NumberPicker) view.findViewById(R.id.number_picker);
		mPicker.setMinValue(mMin);
		mPicker.setMaxValue(mMax);
		mPicker.setValue(mValue);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// A cancel, or a veto from the listener, leaves both mValue and the stored int unchanged.
		if (positiveResult && callChangeListener(mPicker.getValue())) {
			mValue = mPicker.getValue();
			persistInt(mValue);
		}
	}
}
