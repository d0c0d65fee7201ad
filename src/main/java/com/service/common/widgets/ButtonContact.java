/*
 * Provides an image button that lets the user pick a device contact, shows the contact's photo
 * thumbnail (or a grey person icon), reads the contact's name, phones, email, postal address and
 * birthday from the contacts provider, and hands them to a callback. startPickContact launches the
 * system picker with request code 78. handlePickResult takes that result, stores the picked URI,
 * sets contactUri and the thumbnail, then calls loadContactDetails with the URI's last path
 * segment. loadContactDetails builds the ContactInfo pair and calls the callback; when
 * WRITE_CONTACTS is held, it then writes the second ContactInfo back through saveContactChanges.
 * The activity and callback fields are public and must be set by the owner before picking or
 * loading. Static helpers crop loaded bitmaps into circles.
 */
package com.service.common.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import app.dialogs.CalendarDate;
import app.share.AppUtils;
import app.ui.search.ContactButtonClickListener;

import com.service.secretary.PublisherSaveActivity;
import com.service.secretary.R;

import java.io.IOException;
import java.util.ArrayList;

public class ButtonContact extends ImageButton {
	/**
	 * pickedUri keeps the last URI returned by the picker, and refreshContact reuses it.
	 * contactUri is the URI in use, which resolveContactUri may rewrite. thumbnailUri holds
	 * whatever setThumbnail last received, even when no image could be shown.
	 */
	public Uri pickedUri, thumbnailUri, contactUri;
	/**
	 * Must be set before startPickContact, handlePickResult or resolveContactUri: they use it to
	 * start the picker and to request permissions.
	 */
	public Activity activity;
	public Context context;
	/**
	 * loadContactDetails calls this without a null check, so it must be set before any contact is
	 * loaded; otherwise the load ends in its catch block and the error is shown.
	 */
	public ContactCallback callback = null;
	public static final int DEFAULT_VALUE = 0;

	/**
	 * Receives newData filled from the provider and oldData holding only the two ids. Any fields
	 * the implementation sets on oldData are written to the contact afterwards when WRITE_CONTACTS
	 * is granted.
	 */
	public interface ContactCallback{
		void onContactPicked(ContactInfo newData, ContactInfo oldData);
	}

	public ButtonContact(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		// The click handling lives in ContactButtonClickListener, which receives this button.
		this.setOnClickListener(new ContactButtonClickListener(this));
	}

	/**
	 * A null field means "not read" in newData and "nothing to write" in saveContactChanges.
	 * contactId is the Contacts _ID used in queries; rawContactId is the raw contact that new data
	 * rows are inserted into.
	 */
	public static class ContactInfo {
		public String contactId;
		public String rawContactId;
		public String givenName;
		public String middleName;
		public String familyName;
		public String mobilePhone;
		public String homePhone;
		public String workPhone;
		public String email;
		public String street;
		public String city;
		public CalendarDate birthDate;
	}

	/**
	 * Returns a new ARGB_8888 bitmap of the same size, or null for a null input or when memory
	 * runs out. An opaque disk centred in the image with radius width/2 is drawn first. The source
	 * is then drawn with SRC_IN, so only pixels under the disk survive. For a 200x100 bitmap the
	 * disk has centre (100,50) and radius 100, so only the left and right edges are cut; for
	 * 100x100 the result is a full circle.
	 */
	static public Bitmap makeCircular(Context context, Bitmap bitmap) {
		if (bitmap == null)
			return null;

            try {
				Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(output);
				Paint paint = new Paint();
				Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

				paint.setAntiAlias(true);
				// Starts from a fully transparent canvas, so everything outside the disk stays
				// transparent.
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(0xff424242);

				canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
				// SRC_IN keeps source pixels only where the destination (the disk) is already
				// drawn.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(bitmap, rect, rect, paint);
				return output;
			} catch (OutOfMemoryError e) {
                AppUtils.showToast(context, context.getString(R.string.lbl_err_image_size), Toast.LENGTH_SHORT);
                return null;
            }
	}

	/**
	 * A failed read is swallowed and leaves bitmap null, which makeCircular turns into a null
	 * result.
	 */
	static public Bitmap loadCircularBitmap(Context context, Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
		} catch (IOException e) {
		}
		return makeCircular(context, bitmap);
	}

	static public Bitmap loadCircularBitmapFromString(Context context, String uri_str) {
		// Null or empty strings return null before any parsing or provider access.
		if (AppUtils.isNullOrEmpty(uri_str))
			return null;

		Bitmap bitmap = null;
		Uri uri = Uri.parse(uri_str);
		try {
			bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
		} catch (IOException e) {
		}
		return makeCircular(context, bitmap);
	}


	/**
	 * Resets the shown contact to the placeholder icon. pickedUri is kept, so refreshContact would
	 * still reload the previous pick.
	 */
	public static void clearContact(ButtonContact b) {
		b.contactUri = null;
		b.setThumbnail(null);
	}

	private void setContactUri(Uri contactUri) {
		// The thumbnail is queried with the new URI before it replaces the field, and both are
		// updated together.
		Uri thumbnailUri = queryThumbnailUri(context, contactUri);
		this.contactUri = contactUri;
		this.setThumbnail(thumbnailUri);
	}

    /**
     * Reads the single PHOTO_THUMBNAIL_URI column of the first row for the given URI. Returns null
     * when there is no row, the column is null, or the provider rejects the URI with
     * IllegalArgumentException. Other exceptions are reported and also give null.
     */
    static public Uri queryThumbnailUri(Context context, Uri uri) {
        Uri thumbnailUri = null;

        // uri must be non-null: it is dereferenced here, outside the try block.
        Log.d("** contactUri ** ", uri.toString());

        Cursor cursor = null;
        final String[] projection = {ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};

        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                String path = cursor.getString(0);
                thumbnailUri = Uri.parse(path);
            }
        } catch (IllegalArgumentException e) {
            // silently ignored, no thumbnail is returned
        } catch (Exception e) {
            AppUtils.showError(e, context);
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null)
                cursor.close();
        }

        return thumbnailUri;
    }

    /**
     * Records the URI in thumbnailUri, then shows the photo only when there is a URI and
     * READ_CONTACTS is granted; otherwise it shows the placeholder icon. It then forces the button
     * square by copying the height into the width.
     */
    private void setThumbnail(Uri uriThumb) {
        try {
            thumbnailUri = uriThumb;
            if (uriThumb != null && app.dialogs.AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS))
                setImageURI(uriThumb);
            else
                setImageResource(R.drawable.com_ic_person_grey_24dp);

            // If the view has no layout params yet, the resulting exception lands in the catch,
            // which reports it and hides the button.
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = params.height;
            setLayoutParams(params);
        }
        catch (Exception e) {
            AppUtils.showError(e, context);
            setVisibility(View.GONE);
        }
    }

	public void resolveContactUri() {
		// Re-reads the contact id from the provider and rebuilds the contact URI with it

		String[] perms = {android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS};
		// Requests read and write contact permissions with request code 780 and stops when the
		// helper returns false.
		if (!app.dialogs.AppUtils.requestPermissionsIfNeeded(activity, null, null, 780, perms))
			return;

		// This fallback id is used when the query yields no row or fails, so details are still
		// loaded with the URI's own last segment.
		String rawId = contactUri.getLastPathSegment();

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().
					query(contactUri, new String[]{ContactsContract.Contacts._ID},
							null, null, null);

			if (cursor.moveToFirst()) {
				String raw_contactId = cursor.getString(0);
				String uri = contactUri.toString();
				rawId = raw_contactId;

				// Puts the id in place of the last path segment; e.g. ".../lookup/key/42" with _ID
				// "7" becomes ".../lookup/key/7".
				contactUri = Uri.parse(uri.substring(0, uri.lastIndexOf('/')).concat("/").concat(raw_contactId));
			}
		} catch (Exception e) {
			AppUtils.showError(e, context);
		} finally {
			if (cursor != null) cursor.close();
		}

		// Runs whether or not the URI was rewritten, with the provider's _ID when one was found.
		loadContactDetails(rawId);
	}

    /**
     * rawId is compared with Data.CONTACT_ID, so it must be a contact _ID. All matching Data rows
     * of that contact are read in one query and folded into a single ContactInfo.
     */
    public final void loadContactDetails(String rawId) {
        Cursor cursor = null;

        final String rawContactID = ContactsContract.Data.RAW_CONTACT_ID;
        final String mimeType = ContactsContract.Data.MIMETYPE;

        final String name = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
        final String phoneDataType = ContactsContract.CommonDataKinds.Phone.TYPE;
        final String emailType = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
        final String emailData = ContactsContract.CommonDataKinds.Email.ADDRESS;

        final String addressType = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
        final String streetData = ContactsContract.CommonDataKinds.StructuredPostal.STREET;
        final String poBoxData = ContactsContract.CommonDataKinds.StructuredPostal.POBOX;
        final String cityData = ContactsContract.CommonDataKinds.StructuredPostal.CITY;
        final String zipData = ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE;

        final String eventType = ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE;
        final String eventDataType = ContactsContract.CommonDataKinds.Event.TYPE;
        final String eventDate = ContactsContract.CommonDataKinds.Event.START_DATE;


        final String phoneType = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;

        final String photoThumbnail = ContactsContract.Data.PHOTO_THUMBNAIL_URI;

        // Columns not listed by name are still found through shared column aliases: Email.ADDRESS
        // maps to the same generic column as Phone.NUMBER, and StructuredName.MIDDLE_NAME maps to
        // the same one as StructuredPostal.POBOX.
        try {

            // The generic data columns are shared by all the mime types selected below
            String[] RAW_CONTACT_ID_projection = new String[]{
                    rawContactID,
                    photoThumbnail,
                    mimeType,
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                    phoneDataType,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    streetData,
                    poBoxData,
                    cityData,
                    zipData,
                    eventDate
            };

            // Seven placeholders, filled in order: the contact id, four mimetypes (name, postal,
            // phone, email), then the event mimetype together with the birthday event type. Events
            // other than birthdays are therefore excluded.
            String whereClause = ContactsContract.Data.CONTACT_ID + "=? " +
                    " AND (" +
                    mimeType + " IN (?, ?, ?, ?) " +
                    " Or (" + mimeType + " =? " +
                    " And " + eventDataType + "= ?))";

            // The order must match the placeholders in whereClause; the birthday type is passed as
            // a string because selection arguments are strings.
            String[] RAW_CONTACT_ID_selectionArgs = new String[]{
                    rawId,
                    name,
                    addressType,
                    phoneType,
                    emailType,
                    eventType,
                    ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY + ""
            };

            cursor = context.getContentResolver().
                    query(ContactsContract.Data.CONTENT_URI, RAW_CONTACT_ID_projection,
                            whereClause, RAW_CONTACT_ID_selectionArgs, null);


            // With no matching rows nothing is set: the thumbnail stays as it was and the callback
            // is not called.
            if (cursor.moveToFirst()) {
                int mimeTypeIndex = cursor.getColumnIndex(mimeType);
                int typeIndex = cursor.getColumnIndex(phoneDataType);

                // The thumbnail column is contact-level, so reading it from the first row is
                // enough.
                String thumbnail = cursor.getString(cursor.getColumnIndex(photoThumbnail));
                Uri photoUri = app.dialogs.AppUtils.parseUriOrNull(thumbnail);
                setThumbnail(photoUri);

                int contactIdIndex = cursor.getColumnIndex(rawContactID);

                //Set primary key
                ContactInfo newData = new ContactInfo();
                ContactInfo oldData = new ContactInfo();

                newData.contactId = rawId;
                oldData.contactId = rawId;

                // The raw contact id comes from the first row only; saveContactChanges later
                // inserts new rows into that raw contact.
                newData.rawContactId = cursor.getString(contactIdIndex);
                oldData.rawContactId = cursor.getString(contactIdIndex);

                int givenNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                int lastNameDataIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                int middleNameDataIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);

                int streetIndex = cursor.getColumnIndex(streetData);
                int poBoxIndex = cursor.getColumnIndex(poBoxData);
                int cityIndex = cursor.getColumnIndex(cityData);
                int zipIndex = cursor.getColumnIndex(zipData);

                int emailIndex = cursor.getColumnIndex(emailData);

                int eventDateIndex = cursor.getColumnIndex(eventDate);

                int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);


                // Each row carries one data item. Later rows of the same kind overwrite earlier
                // ones; for example, with two email rows the last one read wins.
                do {
                    String mime = cursor.getString(mimeTypeIndex);
                    switch (mime) {
                        case name:
                            if (!cursor.isNull(givenNameIndex))
                                newData.givenName = cursor.getString(givenNameIndex);

                            if (!cursor.isNull(middleNameDataIndex))
                                newData.middleName = cursor.getString(middleNameDataIndex);

                            if (!cursor.isNull(lastNameDataIndex))
                                newData.familyName = cursor.getString(lastNameDataIndex);
                            break;

                        // Street and PO box form one line, and city and postcode another. For
                        // example, street "Main St 5", box "12", city "Town" and zip "1000" give
                        // street "Main St 5 12" and city "Town 1000". trim removes the leading
                        // space left when only the second part exists, and an empty string results
                        // when both parts are null.
                        case addressType:
                            StringBuilder preAddress = new StringBuilder();
                            StringBuilder postAddress = new StringBuilder();

                            if (!cursor.isNull(streetIndex))
                                preAddress.append(cursor.getString(streetIndex));

                            if (!cursor.isNull(poBoxIndex))
                                preAddress.append(" ").append(cursor.getString(poBoxIndex));

                            newData.street = preAddress.toString().trim();

                            if (!cursor.isNull(cityIndex))
                                postAddress.append(cursor.getString(cityIndex));

                            if (!cursor.isNull(zipIndex))
                                postAddress.append(" ").append(cursor.getString(zipIndex));

                            newData.city = postAddress.toString().trim();
                            break;

                        case emailType:

                            if (!cursor.isNull(emailIndex)) {
                                newData.email = cursor.getString(emailIndex);
                            }

                            break;

                        case eventType:

                            if (!cursor.isNull(eventDateIndex)) {
                                newData.birthDate = new CalendarDate(cursor.getString(eventDateIndex), context);
                            }

                            break;

                        case phoneType:
                            // Only home, mobile and work numbers are kept; other phone types are
                            // skipped.
                            switch (cursor.getInt(typeIndex)) {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                    newData.homePhone = cursor.getString(phoneIndex);
                                    break;

                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                    newData.mobilePhone = cursor.getString(phoneIndex);
                                    break;

                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                    newData.workPhone = cursor.getString(phoneIndex);
                                    break;
                            }
                            break;
                    }
                } while (cursor.moveToNext());


                // oldData still holds only the ids here, so only fields the callback fills in are
                // saved below.
                callback.onContactPicked(newData, oldData);

                if (app.dialogs.AppUtils.hasPermission(context, Manifest.permission.WRITE_CONTACTS))
                    saveContactChanges(oldData);
            }

        } catch (Exception e){
	        AppUtils.showError(e, context);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }

	/**
	 * Collects one operation per non-null field and sends them in a single applyBatch call. Name
	 * fields update the existing StructuredName row matched by contact id and mimetype. Phones,
	 * email, address and birthday are inserted as new rows on rawContactId, so they add entries
	 * rather than replace existing ones.
	 */
	public final void saveContactChanges(ContactInfo data) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();

		// Update given name
		if (data.givenName != null){
			// Each name part gets its own update of the same row, and each sets only its own
			// column.
			ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);

			operation.withSelection(
					ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
					new String[]{data.contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}
			);

			operation.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, data.givenName);

			ops.add(operation.build());
		}

		//Update middle name
		if (data.middleName != null){
			ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);

			operation.withSelection(
					ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
					new String[]{data.contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}
			);

			operation.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, data.middleName);

			ops.add(operation.build());
		}

		//Update last name
		if (data.familyName != null){
			ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);

			operation.withSelection(
					ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
					new String[]{data.contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}
			);

			operation.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, data.familyName);

			ops.add(operation.build());
		}

		// Home phone
		if (data.homePhone!=null)
		{
			// The type is tagged as home so it reads back into homePhone in loadContactDetails.
			ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

			operation.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, String.valueOf(data.rawContactId))
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_HOME))
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, data.homePhone);

			ops.add(operation.build());
		}

		// Mobile phone
		if (data.mobilePhone!=null)
		{
			ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

			operation.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, String.valueOf(data.rawContactId))
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE))
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, data.mobilePhone);

			ops.add(operation.build());
		}

		// Work phone
		if (data.workPhone!=null)
		{
			ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

			operation.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, String.valueOf(data.rawContactId))
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK))
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, data.workPhone);

			ops.add(operation.build());
		}

		// set email
		if (data.email != null) {

			ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

			operation.withValue(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, String.valueOf(data.rawContactId))
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_HOME))
					.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, data.email);

			ops.add(operation.build());
		}

		//set address_home
		if (data.street != null || data.city != null) {

			// The address row is added when either part is present, and only the present parts are
			// set on it.
			ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

			operation.withValue(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, String.valueOf(data.rawContactId))
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, String.valueOf(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME));

			if (data.street != null)
                operation.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, data.street);

			if (data.city != null)
				operation.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, data.city);

			ops.add(operation.build());
		}

		//set birth date
        CalendarDate birthdate = data.birthDate;

		// The month is stored zero-based, hence the +1, and no zero padding is added. For example,
		// year 1990, month 4, day 7 is written as "1990-5-7".
		if (birthdate!= null && !birthdate.isEmpty()) {

			ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

			operation.withValue(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, String.valueOf(data.rawContactId))
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Event.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY))
                    .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, birthdate.isEmpty()?"":
                            String.valueOf(birthdate.year).concat("-").concat(String.valueOf(birthdate.month +1)).concat("-").concat(String.valueOf(birthdate.day)));

			ops.add(operation.build());
		}

		// Nothing is sent when every field was null. A failure of the batch is reported and not
		// retried.
		if (!ops.isEmpty()) {
			try {
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (Exception e) {
                AppUtils.showError(e, context);
			}
		}
	}

    /**
     * Only RESULT_OK is handled. pickedUri is stored before the permission check, so if that check
     * stops here, refreshContact can later redo the load from the same URI.
     */
    public void handlePickResult(int resultCode, Intent data ){
        if (resultCode == Activity.RESULT_OK) {
            pickedUri = data.getData();

            //Check to see if we have permission
            if (!app.dialogs.AppUtils.requestPermissionsIfNeeded(activity, null, null, 78, Manifest.permission.READ_CONTACTS))
                return;

            setContactUri(pickedUri);
            // The picked URI's last segment is taken as the contact id; for example, a URI ending
            // ".../contacts/42" loads contact "42".
            loadContactDetails(contactUri.getLastPathSegment());
        }
    }

    public static void startPickContact(ButtonContact contactButton) {

        try {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // The result arrives in the activity with request code 78 and is expected to be passed
            // on to handlePickResult.
            contactButton.activity.startActivityForResult(intent, 78);
        } catch (Exception e) {
            AppUtils.showError(e, contactButton.context);
        }
    }


	/**
	 * Repeats the post-pick steps without a permission check. pickedUri must be non-null, or the
	 * thumbnail query fails on it.
	 */
	public void refreshContact() {
		setContactUri(pickedUri);
		loadContactDetails(contactUri.getLastPathSegment());
	}

    /**
     * Restores state saved through getContactUri and getThumbnailUri without querying the
     * provider. The thumbnail is displayed only if READ_CONTACTS is granted.
     */
    public void setUrisFromStrings(String contactUri, String thumbnailUri){
        Uri mContactUri = app.dialogs.AppUtils.parseUriOrNull(contactUri);
        Uri mThumbUri = app.dialogs.AppUtils.parseUriOrNull(thumbnailUri);

        this.contactUri = mContactUri;
        setThumbnail(mThumbUri);
    }

	/**
	 * Returns a string form for storage, or null when nothing is set; setUrisFromStrings accepts
	 * the same form back.
	 */
	public String getThumbnailUri() {
		return thumbnailUri == null? null: thumbnailUri.toString();
	}

	public String getContactUri() {
		return contactUri == null? null: contactUri.toString();
	}

	/**
	 * When the stored given name ends with the text in the edit field, that suffix is cut off and
	 * trimmed. For example, given name "Anna Maria" with the field "Maria" becomes "Anna". An
	 * empty field changes nothing.
	 */
	public static void trimDisplayName(ContactInfo oldData, ContactInfo newData, EditText editDisplayName) {
            if (oldData.givenName != null && editDisplayName.getText().length()>0 && oldData.givenName.endsWith(editDisplayName.getText().toString())){
                newData.givenName = oldData.givenName.substring(0, oldData.givenName.length() - editDisplayName.getText().length()).trim();
                // oldData is the object saveContactChanges writes, so copying the trimmed name
                // here makes it the name saved to the contact.
                oldData.givenName = newData.givenName;
            }
	}
}
