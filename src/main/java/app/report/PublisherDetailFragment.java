/*
 * Shows one publisher's record on a detail screen. onCreateView inflates the layout, looks up
 * every row view into the fields, then calls bindPublisher, which loads the record through
 * PublisherLauncher.loadPublisherBundleFiltered using the base class's itemId and context.
 * bindPublisher fills each row or hides it when its value is missing, and shows a section caption
 * only when at least one row under it is visible. The phone and email rows open the dialer or a
 * mail app when tapped. A QuickContactBadge links to the device contact when a contact id is
 * stored and contacts permission is granted.
 */
package app.report;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import app.dialogs.AppUtils;
import app.dialogs.CalendarDate;
import app.dialogs.DetailFragmentBase;

import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.ViewCaption;
import com.service.placepicker.ViewPlace;
import com.service.secretary.R;

public class PublisherDetailFragment extends DetailFragmentBase {
    /**
     * Row views found in onCreateView and written by bindPublisher, so bindPublisher must not run
     * before onCreateView has set them.
     */
    public TextView firstNameView, middleNameView, lastNameView,disabledView,groupView,privilegeView,
            report15View,pioneerView,baptView,birthView,numberView,genderView,deafBlindView,mobileView,homeView,
            workView,emailView,notesView;
    /**
     * Section headers; bindPublisher decides each one's visibility from the rows beneath it.
     */
    public ViewCaption groupCaption, infoCaption, phonesCaption,notesCaption;
    public ViewPlace placeView;
    public QuickContactBadge contactBadge;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.publisher_fragment_detail, container, false);

        firstNameView = (TextView) rootView.findViewById(R.id.txtFirstName);
        middleNameView = (TextView) rootView.findViewById(R.id.txtMiddleName);
        lastNameView = (TextView) rootView.findViewById(R.id.txtLastName);
        contactBadge = (QuickContactBadge) rootView.findViewById(R.id.quickContactBg);
        disabledView = (TextView)rootView.findViewById(R.id.txtDisabled);
        groupCaption = (ViewCaption)rootView.findViewById(R.id.ViewGroupCaption);
        groupView = (TextView)rootView.findViewById(R.id.txtGroup);
        privilegeView = (TextView)rootView.findViewById(R.id.txtPrivilege);
        report15View = (TextView)rootView.findViewById(R.id.txtReport15Increments);
        pioneerView = (TextView)rootView.findViewById(R.id.txtPioneer);
        infoCaption = (ViewCaption)rootView.findViewById(R.id.ViewInfoCaption);
        baptView = (TextView)rootView.findViewById(R.id.txtDateBapt);
        birthView = (TextView)rootView.findViewById(R.id.txtDateBirth);
        numberView = (TextView)rootView.findViewById(R.id.txtNumber);
        genderView = (TextView)rootView.findViewById(R.id.txtGender);
        deafBlindView = (TextView)rootView.findViewById(R.id.txtDeafBlind);
        phonesCaption = (ViewCaption)rootView.findViewById(R.id.ViewPhonesCaption);
        mobileView = (TextView)rootView.findViewById(R.id.txtMobile);
        homeView = (TextView)rootView.findViewById(R.id.txtHome);
        workView = (TextView)rootView.findViewById(R.id.txtWork);
        emailView = (TextView)rootView.findViewById(R.id.txtEmail);
        placeView = (ViewPlace)rootView.findViewById(R.id.viewPlace);
        notesCaption = (ViewCaption)rootView.findViewById(R.id.ViewNotesCaption);
        notesView = (TextView)rootView.findViewById(R.id.txtNotes);

        // Binding runs only after every lookup above, because bindPublisher dereferences each of
        // these fields.
        bindPublisher();
        // One listener serves the mobile, home and work rows; the number is read from the tapped
        // view, so the same instance works for all three.
        View.OnClickListener dialListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = PublisherDetailFragment.this.context;
                // Failing to start the dialer, such as an ActivityNotFoundException when no app
                // handles ACTION_DIAL, is reported through showError instead of crashing the
                // fragment.
                try {
                    Intent mIntent = new Intent(Intent.ACTION_DIAL);
                    mIntent.setData(Uri.parse("tel:".concat(AppUtils.getTextSuffix(context, v))));
                    context.startActivity(mIntent);
                } catch (Exception e) {
                    app.share.AppUtils.showError(e, context);
                }
            }
        };

        mobileView.setOnClickListener(dialListener);
        homeView.setOnClickListener(dialListener);
        workView.setOnClickListener(dialListener);


        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = PublisherDetailFragment.this.context;
                String email = AppUtils.getTextSuffix(context,v);

                try {
                    // ACTION_SENDTO with a mailto URI targets mail apps; the address comes from
                    // the tapped view's text.
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                            email, null));
                    context.startActivity(mailIntent);
                } catch (Exception e) {
                    app.share.AppUtils.showError(e, context);
                }
            }
        });
        return rootView;
    }

    public String getStringRes(int resId) {
        return context.getString(resId);
    }

    /**
     * Reloads the publisher from the database on every call and rewrites all rows. If the load
     * gives null, the loader has already shown the error, and the views are left as they were.
     */
    public void bindPublisher() {
        args = PublisherLauncher.loadPublisherBundleFiltered(itemId, context);
        if (args == null) return;
        firstNameView.setText(args.getString("FirstName"));
        AppUtils.setTextOrHide(middleNameView,args.getString("MiddleName"));
        AppUtils.setTextOrHide(lastNameView,args.getString("LastName"));
        disabledView.setVisibility(args.getInt("Disabled")== 1? View.VISIBLE:View.GONE);
        // arrayAdd records whether any row of the group section is visible; here it holds the
        // result of setting the group row.
        boolean arrayAdd =AppUtils.setTextOrHide(groupView,args.getString("GroupDesc"));
        // Each set flag appends ", label", and substring(2) later removes the first separator:
        // with Elder and Anointed set, ", Elder, Anointed" becomes "Elder, Anointed".
        String privilege = "";
        if (args.getInt("Servant") == 1) {
            privilege = privilege.concat(", ").concat(getStringRes(R.string.label_sharing));
        }
        if (args.getInt("Elder") == 1) {
            privilege = privilege.concat(", ").concat(getStringRes(R.string.label_elder));
        }

        if (args.getInt("Anointed") == 1) {
            privilege = privilege.concat(", ").concat(getStringRes(R.string.label_anointed));
        }
        if (args.getInt("disfellowshipped") == 1) {
            privilege = privilege.concat(", ").concat(getStringRes(R.string.label_disfellowshipped));
        }
        if (args.getInt("ConstructionServant") == 1) {
            privilege = privilege.concat(", ").concat(getStringRes(R.string.label_construction_servant));
        }
        if (privilege.equals("")) {
            privilegeView.setVisibility(View.GONE);
        } else {
            privilegeView.setVisibility(View.VISIBLE);
            privilegeView.setText(privilege.substring(2));
            arrayAdd = true;
        }
        boolean isServiceVisible = false;

        // Both 0 and a missing key (getInt returns 0) hide this row; any other value shows it.
        if (args.getInt("Report15Increments") == 0 ) {
            report15View.setVisibility(View.GONE);
        } else {
            report15View.setVisibility(View.VISIBLE);
            isServiceVisible = true;
        }
        if (isServiceVisible) arrayAdd = true;
        String pioneer = null;
        // Codes 1 to 3 pick a label. Any other value leaves pioneer null, and that null is what
        // setTextOrHide receives.
        int pioneerStatus = args.getInt("Pioneer");
        if (pioneerStatus == 1) {
            pioneer = getStringRes(R.string.label_pioneer);
        } else if (pioneerStatus == 2) {
            pioneer = getStringRes(R.string.label_share_enthusiast);
        } else if (pioneerStatus == 3) {
            pioneer = getStringRes(R.string.label_share_irregular);
        }
        // The call sits left of || so it always runs; with arrayAdd first, a true value would
        // short-circuit and the pioneer row would never be set.
        arrayAdd = AppUtils.setTextOrHide(pioneerView,pioneer)||arrayAdd;
        groupCaption.setVisibility(arrayAdd ? View.VISIBLE:View.GONE);
        AppUtils.bindOptionalText(birthView,new CalendarDate(args, "Birth"), context, R.string.label_date_birth);
        AppUtils.bindOptionalText(baptView,new CalendarDate(args, "Bapt"), context, R.string.label_date_bapt);
        // containsKey is checked because getInt gives 0 for a missing key, which would otherwise
        // show as number 0.
        if(args.containsKey("Number")){
            numberView.setText(app.share.AppUtils.concatResourceString(context,R.string.param_number,
                    String.valueOf(args.getInt("Number"))));
            numberView.setVisibility(View.VISIBLE);
        }else numberView.setVisibility(View.GONE);
        // A missing key gives -1, which hides the row. 1 means male and any other value means
        // female. The text is cleared so the info caption check sees the row as empty.
        int sexMF = args.getInt("SexMF",-1);
        if(sexMF==-1){
            genderView.setText("");
            genderView.setVisibility(View.GONE);
        }else {
            String gender = getStringRes(sexMF == 1 ? R.string.label_male : R.string.label_female);
            genderView.setText(gender);
            genderView.setVisibility(View.VISIBLE);
        }
        // Uses the same separator scheme as the privilege text: with Deaf and Blind both set, the
        // text is ", deaf, blind" before the leading ", " is cut.
        String deafBlind = "";
        if (args.getInt("Deaf") == 1) {
            deafBlind = deafBlind.concat(", ").concat(getStringRes(R.string.label_deaf));
        }
        if (args.getInt("Blind") == 1) {
            deafBlind = deafBlind.concat(", ").concat(getStringRes(R.string.label_blind));
        }
        if (deafBlind.equals("")) {
            deafBlindView.setVisibility(View.GONE);
        } else {
            deafBlindView.setVisibility(View.VISIBLE);
            deafBlindView.setText(deafBlind.substring(2));

        }


        // The info caption hides only when the gender, baptism, birth and deaf/blind rows all have
        // empty text; the number row is not part of this check.
        infoCaption.setVisibility(app.share.AppUtils.isTextViewEmpty(genderView)&&app.share.AppUtils.isTextViewEmpty(baptView)&&
                app.share.AppUtils.isTextViewEmpty(birthView)&&app.share.AppUtils.isTextViewEmpty(deafBlindView)?View.GONE:View.VISIBLE);
        // arrayAdd is reassigned here, not OR-ed, so the contact caption depends only on these
        // four rows. Each later call sits left of ||, so every row is still bound.
        arrayAdd = AppUtils.setFormattedTextOrHide(mobileView, args.getString("PhoneMobile"), context, R.string.mobile);
        arrayAdd = AppUtils.setFormattedTextOrHide(homeView, args.getString("PhoneHome"), context, R.string.home)||arrayAdd;
        arrayAdd = AppUtils.setFormattedTextOrHide(workView, args.getString("PhoneWork"), context, R.string.work)||arrayAdd;
        arrayAdd = AppUtils.setFormattedTextOrHide(emailView, args.getString("Email"), context, R.string.email)||arrayAdd;
        phonesCaption.setVisibility(arrayAdd ? View.VISIBLE :View.GONE);
        placeView.setText(args);
        // The notes caption follows the notes row alone.
        arrayAdd = AppUtils.setTextOrHide(notesView, args.getString("Notes"));
        notesCaption.setVisibility(arrayAdd ? View.VISIBLE : View.GONE);
        final Context context = PublisherDetailFragment.this.context;
        final QuickContactBadge badge = contactBadge;

        String contactId = args.getString("IdContact");
        String thumbnailUri = args.getString("thumbnailUri");
        int defaultThumbnailUri = ButtonContact.DEFAULT_VALUE;
        // The badge is shown only when a contact id is stored and READ_CONTACTS is granted;
        // otherwise it is hidden.
        if (contactId!=null&& AppUtils.hasPermission(context, "android.permission.READ_CONTACTS")) {
            badge.setVisibility(View.VISIBLE);
            try {
                // The tag holds the contact id last assigned, so rebinding the same contact skips
                // reassigning the URI and the image.
                if (badge.getTag() != null && app.share.AppUtils.stringsEqual((String) badge.getTag(), contactId)) {
                    Log.d("TAG", "LoadContactQuickContact: ");
                } else {
                    badge.setTag(contactId);
                    badge.setMode(ContactsContract.QuickContact.MODE_LARGE);
                    badge.assignContactUri(AppUtils.parseUriOrNull(contactId));
                    // With no thumbnail URI, a grey person icon is shown instead.
                    if (app.share.AppUtils.isNullOrEmpty(thumbnailUri)) {
                        badge.setImageResource(R.drawable.com_ic_person_grey_24dp);
                    } else {
                        badge.setImageURI(AppUtils.parseUriOrNull(thumbnailUri));
                    }
                }
            } catch (SecurityException e) {
                // A SecurityException is only logged; any other error goes to showError.
                e.printStackTrace();
                app.share.AppUtils.logError(e.getMessage());
            } catch (Exception e) {
                app.share.AppUtils.showError(e, context);
            }

        } else {
            badge.setVisibility(View.GONE);
        }
    }

}
