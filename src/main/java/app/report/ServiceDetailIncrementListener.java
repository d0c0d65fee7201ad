/*
 * Steps the minutes field of the service detail screen forward by 15 on each click, wrapping
 * within one hour.
 */
package app.report;

import android.view.View;

import com.service.secretary.ServiceDetailSave;

public class ServiceDetailIncrementListener implements View.OnClickListener {
    public final ServiceDetailSave save;

    public ServiceDetailIncrementListener(ServiceDetailSave context) {
        save = context;
    }

    @Override
    public void onClick(View v) {
        // increment minutes by 15 minute segments
        int value = save.minutesField.getValue();

        // set value
        value = (value + 0xF) % 60;
        // Wraps modulo 60: 45 becomes 0, and 50 becomes 5 (65 % 60), so values off the
        // quarter-hour stay off it.
        save.minutesField.setValue(value);
    }
}
