/*
 * Pairs a progress View with a message and an id. The message is handed back through
 * StringHelper.strSafe, and newInstance simply calls the constructor.
 */
package org.vp.android.apps.search.common.model;

import android.view.View;

import org.vp.android.apps.search.common.helpers.StringHelper;

/**
 * Holds a progress view together with the message shown alongside it.
 */

public class VPProgressBar {
    private static final String _TAG = VPProgressBar.class.getName();

    /**
     * Stays 0 until setId is called, since neither constructor sets it.
     */
    private long id;
    private View progressBar;
    private CharSequence message;

    public static VPProgressBar newInstance(View progressBar, CharSequence title, CharSequence message) {
        return new VPProgressBar(progressBar, title, message);
    }

    public VPProgressBar(View progressBar, CharSequence title, CharSequence message) {
        this.progressBar = progressBar;
        this.message = message;
    }

    public void setId(long id) {
        this.id = id;
    }

    public View getCustomView() {
        return progressBar;
    }

    public CharSequence getMessage() {
        return StringHelper.strSafe(message);
    }

    public long getId() {
        return id;
    }
}
