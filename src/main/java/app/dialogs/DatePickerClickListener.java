/*
 * Dialog button handler that passes the picker's current year, month and day to a date-set
 * listener, so a dialog with its own buttons can still deliver the chosen date.
 */
package app.dialogs;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

public final class DatePickerClickListener implements DialogInterface.OnClickListener {
    public final DatePickerDialog.OnDateSetListener listener;
    public final DatePicker picker;

    public DatePickerClickListener(DatePickerDialog.OnDateSetListener listener, DatePicker picker) {
        this.listener = listener;
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DatePickerDialog.OnDateSetListener onDateSetListener = listener;
        DatePicker datePicker = picker;
        // DatePicker months are zero-based, so January arrives as 0.
        onDateSetListener.onDateSet(datePicker, datePicker.getYear(), picker.getMonth(), picker.getDayOfMonth());
    }
}
