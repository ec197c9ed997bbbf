/*
 * Builds and shows an AlertDialog from a single call. The overloads that take button labels funnel
 * into the one that also takes an optional View, so title, message, view and the three buttons are
 * set in one place. The list overloads show either plain item texts or an adapter, each with its
 * own item listener. A title or button is added only when StringHelper.isStringValid accepts its
 * label, so a rejected label leaves it out.
 */
package org.vp.android.apps.search.common.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

public class DialogHelper {
	private static final String _TAG = org.vp.android.apps.search.common.helpers.DialogHelper.class.getName();

	public static void showAlert(final Context ctx, final String message, final DialogInterface.OnClickListener listener) {
		VPLog.d(_TAG, "--- Start showAlert ---");
		// The single button uses the platform's OK string and reports its click to listener.
		new AlertDialog.Builder(ctx).setMessage(message).setPositiveButton(android.R.string.ok, listener).show();
	}

	/**
	 * The context itself serves as the listener when it implements
	 * DialogInterface.OnClickListener. Otherwise the cast fails, a warning is logged and the
	 * buttons are shown with a null listener, so a click only closes the dialog.
	 */
	public static void showAlert(final Context ctx, final String title, final String message, final String positiveButton, final String neutralButton, final String negativeButton) {
		DialogInterface.OnClickListener dialogListener = null;
		try {
			dialogListener = (DialogInterface.OnClickListener) ctx;
		} catch (final ClassCastException e) {
			VPLog.w(_TAG, ctx.getClass().getName() + " does not implement DialogInterface.OnClickListener");
		}
		org.vp.android.apps.search.common.helpers.DialogHelper.showAlert(ctx, title, message, positiveButton, neutralButton, negativeButton, dialogListener);
	}

	public static void showAlert(final Context ctx, final String title, final String message, final String positiveButton, final String neutralButton, final String negativeButton, final DialogInterface.OnClickListener listener) {
		// Passes a null View, so the shared builder adds no custom view.
		org.vp.android.apps.search.common.helpers.DialogHelper.showAlert(ctx, null, title, message, positiveButton, neutralButton, negativeButton, listener);
	}

	public static void showAlert(final Context ctx, final View v, final String title, final String message, final String positiveButton, final String neutralButton, final String negativeButton, final DialogInterface.OnClickListener listener) {
		VPLog.d(_TAG, "--- Start showAlert ---");
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		if (StringHelper.isStringValid(title)) builder.setTitle(title);
		// The message is set in every case, after passing through StringHelper.strSafe, even when
		// no title or buttons are added.
		builder.setMessage(StringHelper.strSafe(message));
		if (v != null) {
			builder.setView(v);
		}
		if (StringHelper.isStringValid(positiveButton)) builder.setPositiveButton(positiveButton, listener);
		if (StringHelper.isStringValid(neutralButton)) builder.setNeutralButton(neutralButton, listener);
		if (StringHelper.isStringValid(negativeButton)) builder.setNegativeButton(negativeButton, listener);
		builder.show();
	}

	/**
	 * No message is set, because an AlertDialog message would take the place of the item list.
	 * Item taps go to listItemListener with the item index as which, and button taps go to
	 * buttonListener.
	 */
	public static void showAlert(final Context ctx, final CharSequence[] chars, final String title, final String positiveButton, final String neutralButton, final String negativeButton, final DialogInterface.OnClickListener listItemListener, final DialogInterface.OnClickListener buttonListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		if (StringHelper.isStringValid(title)) builder.setTitle(title);
		if (StringHelper.isStringValid(positiveButton)) builder.setPositiveButton(positiveButton, buttonListener);
		if (StringHelper.isStringValid(neutralButton)) builder.setNeutralButton(neutralButton, buttonListener);
		if (StringHelper.isStringValid(negativeButton)) builder.setNegativeButton(negativeButton, buttonListener);
		builder.setItems(chars, listItemListener);
		builder.show();
	}

	public static void showAlert(final Context ctx, final ListAdapter adapter, final String title, final String positiveButton, final String neutralButton, final String negativeButton, final DialogInterface.OnClickListener listItemListener, final DialogInterface.OnClickListener buttonListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		if (StringHelper.isStringValid(title)) builder.setTitle(title);
		if (StringHelper.isStringValid(positiveButton)) builder.setPositiveButton(positiveButton, buttonListener);
		if (StringHelper.isStringValid(neutralButton)) builder.setNeutralButton(neutralButton, buttonListener);
		if (StringHelper.isStringValid(negativeButton)) builder.setNegativeButton(negativeButton, buttonListener);
		// The adapter supplies the rows, and listItemListener receives the tapped position as its
		// which argument.
		builder.setAdapter(adapter, listItemListener);
		builder.show();
	}
}
