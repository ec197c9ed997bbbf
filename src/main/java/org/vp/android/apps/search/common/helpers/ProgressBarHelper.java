/*
 * Switches an overlay view, looked up for children with ids message and spinner, among three
 * visible states and hidden. showSpinner shows only the spinner on a transparent background, and
 * showSpinnerWithMessage adds a text line when the text is valid. showMessage uses the
 * progress_bar_background drawable with text and no spinner. Each method ignores a null view and
 * any missing child, and sets every part it relies on, so calls can follow each other in any
 * order.
 */
package org.vp.android.apps.search.common.helpers;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.vp.android.apps.search.R;

public class ProgressBarHelper {
    private static final String _TAG = ProgressBarHelper.class.getName();

    public static void showSpinner(View progressBar) {
        if (progressBar != null) {
            // The background is reset here because showMessage may have set a drawable on the same
            // view.
            progressBar.setBackgroundColor(progressBar.getResources().getColor(android.R.color.transparent));

            TextView message = (TextView) progressBar.findViewById(R.id.message);
            ProgressBar spinner = (ProgressBar) progressBar.findViewById(R.id.spinner);
            if (message != null) {
                message.setVisibility(View.GONE);
            }
            if (spinner != null) {
                spinner.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public static void showSpinnerWithMessage(View progressBar, String messageText) {
        if (progressBar != null) {
            progressBar.setBackgroundColor(progressBar.getResources().getColor(android.R.color.transparent));

            TextView message = (TextView) progressBar.findViewById(R.id.message);
            ProgressBar spinner = (ProgressBar) progressBar.findViewById(R.id.spinner);
            if (message != null) {
                message.setText(messageText);
                // The text is set even when StringHelper.isStringValid rejects it, so old text is
                // replaced while the line is hidden.
                if (StringHelper.isStringValid(messageText)) {
                    message.setVisibility(View.VISIBLE);
                } else {
                    message.setVisibility(View.GONE);
                }
            }
            if (spinner != null) {
                spinner.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public static void showMessage(View progressBar, String messageText) {
        if (progressBar != null) {
            progressBar.setBackgroundResource(R.drawable.progress_bar_background);

            TextView message = (TextView) progressBar.findViewById(R.id.message);
            ProgressBar spinner = (ProgressBar) progressBar.findViewById(R.id.spinner);
            if (message != null) {
                message.setText(messageText);
                message.setVisibility(View.VISIBLE);
            }
            if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public static void hide(View progressBar) {
        if (progressBar != null) {
            // Hides only the container; child visibility stays as last set, and each show method
            // sets it again.
            progressBar.setVisibility(View.GONE);
        }
    }
}
