/*
 * Adds a real-estate agent's details as a new contact in the device address book. addToMyContacts
 * checks the WRITE_CONTACTS permission and either requests it or calls addContactToAddressBook
 * directly. That method first downloads the agent photo with AgentPhotoDownloadTask, which shows a
 * spinner while loading and hands the bitmap (or null) to a callback. The callback then builds one
 * raw-contact insert followed by data rows that refer back to it, and applies them all in a single
 * batch, reporting success or failure in an alert.
 */
package org.vp.android.apps.search.common.helpers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.callbacks.VPCallback;

public class AddressBookHelper {

    private static final String _TAG = AddressBookHelper.class.getName();

    /**
     * Request code passed with the permission request so the activity's permission result can be
     * matched to this feature.
     */
    public final static int REQUEST_CODE_ASK_WRITE_CONTACTS = 10;

    /**
     * Entry point for adding an agent; the contact is written only when the permission is already
     * granted, otherwise this call ends after showing a request.
     */
    public static void addToMyContacts(final UniversalActivity universalActivity, final HashMap<String, Object> addToMyContactsAgent) {
        int hasWriteContactsPermission = ContextCompat.checkSelfPermission(universalActivity, Manifest.permission.WRITE_CONTACTS);
        VPLog.d(_TAG, "hasWriteContactsPermission: " + hasWriteContactsPermission);
        if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
            VPLog.d(_TAG, "rationale: " + ActivityCompat.shouldShowRequestPermissionRationale(universalActivity, Manifest.permission.WRITE_CONTACTS));
            // When shouldShowRequestPermissionRationale is false the code shows its own
            // explanation dialog and requests the permission only if the user taps OK; when true
            // it requests directly.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(universalActivity, Manifest.permission.WRITE_CONTACTS)) {
                new AlertDialog.Builder(universalActivity)
                        .setMessage("You must allow this app access to your contacts in order to add this agent")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(universalActivity, new String[]{Manifest.permission.WRITE_CONTACTS},
                                        REQUEST_CODE_ASK_WRITE_CONTACTS);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show();
            } else {
                // Show request permissions dialog
                VPLog.d(_TAG, "Showing requestPermissions dialog");
                ActivityCompat.requestPermissions(universalActivity, new String[]{Manifest.permission.WRITE_CONTACTS},
                        REQUEST_CODE_ASK_WRITE_CONTACTS);
            }
        } else {
            // Permission is already granted, so the contact is written straight away.
            VPLog.d(_TAG, "Older SDK level");
            addContactToAddressBook(universalActivity, addToMyContactsAgent);
        }
    }

    /**
     * Does nothing but log when the agent map is null. Otherwise the contact is built inside the
     * download callback, so the photo step always finishes (or fails) before any insert runs.
     */
    public static void addContactToAddressBook(final UniversalActivity universalActivity, final HashMap<String, Object> addToMyContactsAgent) {
        VPLog.d(_TAG, "--- Start addContactToAddressBook ---");

        if (addToMyContactsAgent != null) {

            final String PHOTO = HashMapHelper.getString(addToMyContactsAgent, "PHOTO");

            // Uses the activity's shared progress bar view as the spinner for the download.
            new AgentPhotoDownloadTask(universalActivity, PHOTO, universalActivity.findViewById(R.id.activity_progress_bar), new VPCallback() {
                @Override
                public void onPostExecute(Object response) {

                    // Stays null when the download failed; the contact is still created, just
                    // without a photo.
                    Bitmap bitmap = null;

                    if (response != null) {
                        bitmap = (Bitmap) response;
                    }

                    // Display name is "first last" joined by one space.
                    String name = HashMapHelper.getString(addToMyContactsAgent, "A_FIRSTNAME") + " " + HashMapHelper.getString(addToMyContactsAgent, "A_LASTNAME");
                    String email = HashMapHelper.getString(addToMyContactsAgent, "A_EMAIL");
                    String phone = HashMapHelper.getString(addToMyContactsAgent, "A_PRIMARYPHONE");
                    String address = HashMapHelper.getString(addToMyContactsAgent, "O_ADDRESS_01");
                    String city = HashMapHelper.getString(addToMyContactsAgent, "O_CITY");
                    String state = HashMapHelper.getString(addToMyContactsAgent, "O_CD_STATE");
                    String postal = HashMapHelper.getString(addToMyContactsAgent, "O_ZIPCODE");

                    ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                    // This is 0 because the list is still empty; every later row back-references
                    // index 0 to receive the id generated by the first insert, so the raw contact
                    // insert must stay first in the list.
                    int rawContactInsertIndex = ops.size();

                    // Null account type and name create a contact not tied to any sync account.
                    ops.add(
                            ContentProviderOperation
                                    .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                    .build()
                    );

                    VPLog.d(_TAG, "DISPLAY_NAME: " + name);
                    ops.add(
                            ContentProviderOperation
                                    .newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                                    .build()
                    );

                    if (bitmap != null) {
                        // Compress the photo to PNG bytes
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 100 has no effect on the bytes
                        // produced.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] photoByteArray = stream.toByteArray();
                        VPLog.d(_TAG, "photo byte count: " + photoByteArray.length);

                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoByteArray)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                .build());
                    }

                    // Email, phone and address rows are each added only when their value is valid,
                    // so a contact can end up with just a name.
                    if (StringHelper.isStringValid(email)) {
                        VPLog.d(_TAG, "EMAIL: " + email);
                        ops.add(
                                ContentProviderOperation
                                        .newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactInsertIndex)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                                        .build()
                        );
                    }

                    if (StringHelper.isStringValid(phone)) {
                        VPLog.d(_TAG, "NUMBER: " + phone);
                        ops.add(
                                ContentProviderOperation
                                        .newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                                        .build()
                        );
                    }

                    // City, region and postcode are written only together with a valid street: for
                    // example an empty street with city "Springfield" adds no postal row at all.
                    if (StringHelper.isStringValid(address)) {
                        VPLog.d(_TAG, "StructuredPostal: " + address + " " + city + " " + state + " " + postal);
                        ops.add(
                                ContentProviderOperation
                                        .newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, rawContactInsertIndex)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, state)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postal)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
                                        .build()
                        );
                    }

                    // applyBatch runs every queued operation together; any failure is reported to
                    // the user with the exception text instead of the success message.
                    try {
                        universalActivity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                        DialogHelper.showAlert(universalActivity,HashMapHelper.getString(addToMyContactsAgent, "A_FIRSTNAME") + " " + HashMapHelper.getString(addToMyContactsAgent, "A_LASTNAME") + " has been added to your address book.", null);
                    } catch (RemoteException | OperationApplicationException e) {
                        VPLog.e(_TAG, "Error adding to address book: " + e.toString());
                        DialogHelper.showAlert(universalActivity,"Contact not saved: " + e.toString(), null);
                    }

                }
            }).execute();
        } else {
            VPLog.w(_TAG, "addToMyContactsAgent is null");
        }
    }

    /**
     * Downloads one agent photo off the main thread and passes the result to a VPCallback, showing
     * and hiding the given progress view around the download.
     */
    private static class AgentPhotoDownloadTask extends AsyncTask<Void, Void, Bitmap> {

        private static final String _TAG = AgentPhotoDownloadTask.class.getName();
        private Context ctx;
        private String photo;
        private View pb;
        private VPCallback callback;

        public AgentPhotoDownloadTask(Context ctx, String photo, View pb, VPCallback callback) {
            this.ctx = ctx;
            this.photo = photo;
            this.pb = pb;
            this.callback = callback;
        }

        @Override
        public void onPreExecute() {
            ProgressBarHelper.showSpinner(pb);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            Bitmap bitmap = null;

            try {
                // Picasso's get() loads synchronously, which is allowed here because
                // doInBackground runs on a worker thread.
                bitmap = Picasso.with(ctx).load(photo).get();
            } catch (IOException e) {
                // An I/O failure is logged and turned into a null result rather than stopping the
                // task.
                VPLog.w(_TAG, "Could not download agent photo: " + e.toString());
            }

            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // The spinner is hidden before the callback runs, so it is gone even when the callback
            // then shows a dialog.
            ProgressBarHelper.hide(pb);
            if (callback != null) {
                callback.onPostExecute(bitmap);
            }
        }
    }
}
