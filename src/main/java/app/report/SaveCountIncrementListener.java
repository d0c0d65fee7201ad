/*
 * Lowers the minutes field of a ServiceDetailSave screen by 15 per click, wrapping below zero into
 * the hour, so 10 becomes 55.
 */
package app.report;

import android.view.View;

import com.service.secretary.ServiceDetailSave;

public class SaveCountIncrementListener implements View.OnClickListener {
    public final ServiceDetailSave detailActivity;

    public SaveCountIncrementListener(ServiceDetailSave detailActiviy) {
        this.detailActivity = detailActiviy;
    }

    @Override
    public void onClick(View v) {
        int reduce = detailActivity.minutesField.getValue() - 15;
        if (reduce < 0)
            reduce += 60;
        detailActivity.minutesField.setValue(reduce);
    }
}
