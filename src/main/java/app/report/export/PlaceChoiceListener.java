/*
 * Dialog click handler that ignores which button was pressed and always passes its stored place
 * and mode to EditTextPlace.handlePickerAction with the flag false.
 */
package app.report.export;

import android.content.DialogInterface;

import com.service.placepicker.EditTextPlace;

public class PlaceChoiceListener implements android.content.DialogInterface.OnClickListener {

    public final EditTextPlace place;
    public final int mode;

    public PlaceChoiceListener(EditTextPlace place, int mode) {
        this.place = place;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EditTextPlace.handlePickerAction(place, mode, false);
    }
}
