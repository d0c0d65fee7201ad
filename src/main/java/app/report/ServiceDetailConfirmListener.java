/*
 * Handles a confirming dialog click on the service detail screen by passing two follow-up
 * listeners to save.confirmWith. One relaunches the detail screen with the saved args and
 * new-record flag under request code 5; the other finishes with the record. When confirmWith
 * returns true the record is finished at once and neither listener is used.
 */
package app.report;

import android.content.DialogInterface;
import android.content.Intent;

import com.service.secretary.ServiceDetailSave;

public class ServiceDetailConfirmListener implements DialogInterface.OnClickListener {
    public final ServiceDetailSave save;

    public ServiceDetailConfirmListener(ServiceDetailSave serviceDetail) {
        this.save = serviceDetail;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            /* (non-Javadoc)
             * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The result of this relaunch comes back with request code 5.
                final Intent intent = ServiceDetailSave.buildReturnIntent(
                        save,
                        save.args,
                        save.isNewRecord);

                save.startActivityForResult(
                        intent,
                        5);
            }
        };

        final DialogInterface.OnClickListener refreshListener = new DialogInterface.OnClickListener() {
            /* (non-Javadoc)
             * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                save.finishWithRecord();
            }
        };

        // On false this method does nothing more; only the two listeners handed over can continue
        // the flow.
        if (save.confirmWith(
                okListener,
                refreshListener)) {
            save.finishWithRecord();
        }
    }
}
