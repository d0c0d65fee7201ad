/*
 * Reacts to a value change on the service detail screen by refreshing the credit text, checking
 * the publisher option when text was entered and no service type is selected, and keeping the
 * hours field read-only and cleared while the changed field holds text.
 */
package app.report;

import com.service.secretary.EditPlacement;
import com.service.secretary.ServiceDetailSave;

import app.share.AppUtils;

public class ServiceDetailRecordListener implements EditPlacement.OnChangeListener {
    public final ServiceDetailSave save;

    public ServiceDetailRecordListener(ServiceDetailSave context) {
        this.save = context;
    }

    /* (non-Javadoc)
     * @see com.service.secretary.EditPlacement.OnChangeListener#onValueChanged(com.service.secretary.EditPlacement)
     */
    @Override
    public void onValueChanged(EditPlacement view) {
        save.updateCreditText();

        // set state for duration entry
        if (!save.hasServiceSelected() && !AppUtils.isEditTextEmpty(view.valueText)) {
            // select publisher service
            save.publisherButton.setChecked(true);
        }

        // determine readonly status
        if (AppUtils.isEditTextEmpty(view.valueText)) {
            // Emptiness of the text, not its numeric value, decides the lock, so a typed 0 still
            // clears and locks the hours field.
            save.hoursField.setTextReadonly(false);

        } else {
            // CLEAR out hours field if readonly
            save.hoursField.clear();
            save.hoursField.setTextReadonly(true);
        }
    }
}
