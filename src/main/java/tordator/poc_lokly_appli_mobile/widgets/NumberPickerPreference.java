/*
 * Preference that lets the user pick a duration with an hours picker and a minutes picker, and
 * stores it as a total number of minutes. The value comes in through onSetInitialValue and is
 * split across the pickers when the dialog is built. On OK it is combined again and saved with
 * saveValue, which persists it and notifies listeners only on a change.
 */
package tordator.poc_lokly_appli_mobile.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import tordator.lokly_appli_mobile.R;

public class NumberPickerPreference extends DialogPreference {

	private View dialogView;
	private NumberPicker hourPicker, minutePicker;
	/**
	 * Total minutes. 0 means nothing has been chosen, and the pickers are then not preset from it.
	 */
	private Integer savedValue = 0;
	
	public NumberPickerPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public NumberPickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDialogLayoutResource(R.layout.custom_timepicker_layout);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	/**
	 * Persists on every call that shouldPersist allows, but calls notifyChanged only when the
	 * value differs from the last one.
	 */
	private void saveValue(int value)
	{
		if(shouldPersist())
			persistInt(value);
		if(value != savedValue)
		{
			savedValue = value;
			notifyChanged();
		}
	}
	
	@Override
	protected View onCreateDialogView() {
		// This inflate does not use a parent; DialogPreference attaches the returned view to the
		// dialog itself.
		dialogView = LayoutInflater.from(getContext()).inflate(R.layout.custom_timepicker_layout, null);

		hourPicker = (NumberPicker) dialogView.findViewById(R.id.custom_picker);
		hourPicker.setMinValue(0);
		// Hours are limited to 0 through 12, so the largest value stored is 12 × 60 + 59 = 779
		// minutes.
		hourPicker.setMaxValue(12);
        hourPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                String h_str = " "+getContext().getResources().getString(R.string.time_h);
                // Values above 1 get a plural "s". For example, 1 shows as "1" plus a space and
                // the time_h string, and 2 shows the same plus "s".
                return (i>1) ? i + h_str+"s" : i + h_str;
            }
        });
		try {
			// Calls the picker's non-public changeValueByOne(true), found by reflection. If it
			// fails, the stack trace is printed and the dialog is still built.
			final Method method = hourPicker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
			method.setAccessible(true);
			method.invoke(hourPicker, true);
		} catch (NoSuchMethodException nsme) {
			nsme.printStackTrace();
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
		} catch (IllegalAccessException iae) {
			iae.printStackTrace();
		} catch (InvocationTargetException ite) {
			ite.printStackTrace();
		}
		
		
		minutePicker = (NumberPicker) dialogView.findViewById(R.id.custom_picker2);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);

        minutePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                String h_str = " "+getContext().getResources().getString(R.string.time_m);

                return (i>1) ? i + h_str+"s" : i + h_str;
            }
        });
		
		try {
			final Method method = minutePicker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
			method.setAccessible(true);
			method.invoke(minutePicker, true);
		} catch (NoSuchMethodException nsme) {
			nsme.printStackTrace();
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
		} catch (IllegalAccessException iae) {
			iae.printStackTrace();
		} catch (InvocationTargetException ite) {
			ite.printStackTrace();
		}
		
		// Splits the stored minutes. For example, 135 sets 2 hours and 15 minutes.
		if(savedValue>0)
		{
			hourPicker.setValue(savedValue / 60);
			minutePicker.setValue(savedValue % 60);
		}
		return dialogView;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult) {
			// Clearing focus lets a value typed into either field be taken before getValue reads
			// it.
			hourPicker.clearFocus();
			minutePicker.clearFocus();
			// Combines the pickers back, so 2 hours and 15 minutes save as 135. Cancel leaves the
			// stored value as it was.
			saveValue(hourPicker.getValue() * 60 + minutePicker.getValue());
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing XML default gives 0 minutes.
        return a.getInt(index, 0);
	}

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
    }

    @Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Falls back to the current savedValue when nothing is persisted yet. Without restoring,
		// it uses the default from onGetDefaultValue.
		if(restoreValue)
			saveValue(getPersistedInt(savedValue));
		else
			saveValue((Integer) defaultValue);
	}

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // Styled after super.showDialog, because the dialog only exists once it has been shown.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getContext().getColor(R.color.black)));
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
