package org.vp.android.apps.search.common.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import org.vp.android.apps.search.common.callbacks.VPCallback;

/**
 * Single point to handle any sharing Intents
 */
public class ShareHelper {
    private static final String _TAG = ShareHelper.class.getName();

    /**
     * Launch the system SMS chooser dialog
     * @param ctx The android context
     * @param smsBody The body to send
     */
    public static void sendSMS(Context ctx, String smsBody) {
        sendSMS(ctx, smsBody, null, null);
    }

    /**
     * Send a text message
     * @param ctx The android context
     * @param smsBody The text to send
     * @param phoneNumber The phone number to send it to
     * @param callback The callback invoked once the chooser has been launched
     */
    public static void sendSMS(Context ctx, String smsBody, String phoneNumber, VPCallback callback) {
        VPLog.d(_TAG, "--- Start sendSMS ---");

        // Starts with an empty data URI; a recipient is added only when a phone number is given.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
        // A null or empty number leaves the recipient unset, so the user picks one in the SMS app.
        if (StringHelper.isStringValid(phoneNumber)) {
            // The number goes both into the "address" extra and into an smsto: URI, so apps that
            // read either one get the recipient.
            intent.putExtra("address", phoneNumber);
            intent.setData(Uri.parse("smsto:" + phoneNumber));
        }

        // An empty body is not added, so the message starts blank rather than with an empty string
        // extra.
        if (StringHelper.isStringValid(smsBody)) {
            intent.putExtra("sms_body", smsBody);
        }

        intent.setType("vnd.android-dir/mms-sms");
        ctx.startActivity(Intent.createChooser(intent, "Send SMS"));

        // Runs right after the chooser is started, not after a message is sent; the result is
        // always null.
        if (callback != null) {
            callback.onPostExecute(null);
        }
    }

    /**
     * Launch the system share chooser dialog
     * @param ctx The android context
     * @param extraText The text/url to share
     * @param extraSubject The subject to share
     */
    public static void createShareChooser(Context ctx, String extraText, String extraSubject) {
        createShareChooser(ctx, extraText, extraSubject, null, null);
    }

    /**
     * Launch the system share chooser dialog
     * @param ctx The android context
     * @param extraText The text to share
     * @param extraSubject The subject to share
     * @param extraImageUri Optional image to share
     * @param extraType The type of the optional image to share
     */
    public static void createShareChooser(Context ctx, String extraText, String extraSubject, Uri extraImageUri, String extraType) {
        VPLog.d(_TAG, "--- Start createShareChooser ---");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        if (extraText != null) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        }
        if (extraSubject != null) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, extraSubject);
        }
        // An image is attached only when both the URI and its MIME type are given; otherwise the
        // share is plain text.
        if ((extraImageUri != null) && (extraType != null)) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, extraImageUri);
            sendIntent.setType(extraType);
        } else {
            // Plain text matches the EXTRA_TEXT and EXTRA_SUBJECT extras when there is no stream.
            sendIntent.setType("text/plain");
        }
        ctx.startActivity(Intent.createChooser(sendIntent, "Share via..."));
    }

    /**
     * Launch the system share chooser for email only
     * @param ctx The android context
     * @param extraEmails The email addresses to send the email to
     * @param extraSubject The subject of the email
     * @param extraBody The body of the email
     */
    public static void createEmailChooser(Context ctx, String[] extraEmails, String extraSubject, String extraBody) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        // EXTRA_EMAIL takes a String array of recipients, not a single string.
        intent.putExtra(Intent.EXTRA_EMAIL, extraEmails);
        if (extraSubject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, extraSubject);
        }
        if (extraBody != null) {
            intent.putExtra(Intent.EXTRA_TEXT, extraBody);
        }
        ctx.startActivity(Intent.createChooser(intent, "Email via..."));
    }

    /**
     * Launch the system share chooser for email only, with HTML in the body
     * @param ctx The android context
     * @param extraEmails The email addresses to send the email to
     * @param extraSubject The subject of the email
     * @param extraHtmlBody The body of the email
     */
    public static void createHtmlEmailChooser(Context ctx, String[] extraEmails, String extraSubject, String extraHtmlBody) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, extraEmails);
        // Unlike createEmailChooser, the subject is added even when it is null.
        intent.putExtra(Intent.EXTRA_SUBJECT, extraSubject);
        // The HTML is converted to styled text, so the body keeps its formatting in apps that
        // support it.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(extraHtmlBody));
        ctx.startActivity(Intent.createChooser(intent, "Email via..."));
    }

    /**
     * Launch the system chooser for web browsing
     * @param ctx The android context
     * @param urlString The url to navigate to
     */
    public static void createBrowserChooser(Context ctx, String urlString) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URL is used as given, so it needs a scheme such as http for a browser to be offered.
        intent.setData(Uri.parse(urlString));
        ctx.startActivity(Intent.createChooser(intent, "Choose Browser..."));
    }
}
