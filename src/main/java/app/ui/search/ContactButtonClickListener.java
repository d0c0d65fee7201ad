/*
 * Handles taps on a contact button. With no contact stored, it starts the contact picker at once.
 * Otherwise it shows a three-choice list whose answer picks a new contact, clears the stored one,
 * or resolves the stored URI.
 */
package app.ui.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.service.common.widgets.ButtonContact;

public class ContactButtonClickListener implements View.OnClickListener{

    /**
     * Fixed for the listener's lifetime; its context also supplies the dialog and its strings.
     */
    public final ButtonContact contactButton;

    public ContactButtonClickListener(ButtonContact button) {
        contactButton = button;
    }

    @Override
    public void onClick(View v) {

        // No contact chosen yet: pick one
        if (null == contactButton.contactUri) {
            ButtonContact.startPickContact(contactButton);
        } else {
            // A contact is already set: ask the user what to do with it
            new AlertDialog.Builder( contactButton.context )
                .setTitle( 2131624160 )
                .setItems(new CharSequence[]{
                            contactButton.context.getString(2131624161),
                            contactButton.context.getString(2131624162),
                            contactButton.context.getString(2131624163) },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index of the tapped entry. Index 2, and any value other
                            // than 0 or 1, falls to default and resolves the current contact.
                            switch (which) {
                                case 0: {
                                ButtonContact.startPickContact(contactButton);
                                break;
                            }

                                case 1: {
                                ButtonContact.clearContact(contactButton);
                                break;
                            }

                                default: {
                                contactButton.resolveContactUri();
                                break;
                            }
                            }
                        }
                })
                .show();
		}
	}

}
