/*
 * Shows the HoursLDC field only while the box is checked, and the credit text only while the box
 * is checked and the text is not empty; unchecking hides both.
 */
package app.report;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.share.AppUtils;

import com.service.secretary.ServiceDetailSave;

public class ServiceDetailCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final ServiceDetailSave detailActivity;

    public ServiceDetailCheckListener(ServiceDetailSave detailActivity) {
        this.detailActivity = detailActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        detailActivity.hoursLdcField.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        TextView creditText = detailActivity.creditText;
        // Emptiness is read at the moment of the change, so text set afterwards does not make the
        // view visible again.
        creditText.setVisibility(isChecked && !AppUtils.isTextViewEmpty(creditText) ? View.VISIBLE : View.GONE);
    }
}
