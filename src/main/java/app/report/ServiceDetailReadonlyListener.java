/*
 * Reacts to a value change on the service detail screen: refreshes the credit text, checks the
 * publisher option when no service type is selected, and locks the minutes field whenever the
 * changed value is non-zero.
 */
package app.report;

import com.service.secretary.EditPlacement;
import com.service.secretary.ServiceDetailSave;

public class ServiceDetailReadonlyListener implements EditPlacement.OnChangeListener {
    public final ServiceDetailSave save;

    /**
     * Constructor
     */
    public ServiceDetailReadonlyListener(ServiceDetailSave save) {
        this.save = save;
    }

    /* (non-Javadoc)
     * @see com.service.secretary.EditPlacement.OnChangeListener#onValueChanged(com.service.secretary.EditPlacement)
     */
    @Override
    public void onValueChanged(EditPlacement view) {
        save.updateCreditText();

        // verify selection
        if (!save.hasServiceSelected()) {
            // select option
            save.publisherButton.setChecked(true);
        }

        // determine readonly status
        if (view.getValue() == 0) {
            // Only an exact zero unlocks minutes; any other value, negative included, clears the
            // field before making it read-only.
            save.minutesField.setTextReadonly(false);

        } else {
            // CLEAR out minutes field if readonly
            save.minutesField.clear();
            save.minutesField.setTextReadonly(true);
        }
    }
}
