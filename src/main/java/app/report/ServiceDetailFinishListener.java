/*
 * Refreshes the credit text on the service detail screen every time the watched placement field
 * changes its value, with no other effect.
 */
package app.report;

import com.service.secretary.EditPlacement;
import com.service.secretary.ServiceDetailSave;

public class ServiceDetailFinishListener implements EditPlacement.OnChangeListener {
    public final ServiceDetailSave save;

    public ServiceDetailFinishListener(ServiceDetailSave context) {
        save = context;
    }

    /* (non-Javadoc)
     * @see com.service.secretary.EditPlacement.OnChangeListener#onValueChanged(com.service.secretary.EditPlacement)
     */
    @Override
    public void onValueChanged(EditPlacement view) {
        save.updateCreditText();
    }
}
