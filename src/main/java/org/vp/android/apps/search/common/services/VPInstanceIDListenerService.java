package org.vp.android.apps.search.common.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import org.vp.android.apps.search.common.helpers.VPLog;

/**
 * Starts RegistrationIntentService whenever the InstanceID token is refreshed.
 */
public class VPInstanceIDListenerService extends InstanceIDListenerService {

	private static final String _TAG = VPInstanceIDListenerService.class.getName();

	/**
	 * Called if InstanceID token is updated. This may occur if the security of
	 * the previous token had been compromised. Note that this is called when the InstanceID token
	 * is initially generated so this is where you would retrieve the token.
	 */
	@Override
	public void onTokenRefresh() {

        VPLog.d(_TAG, "--- Start onTokenRefresh ---");

		// Every refresh, including the first token, reruns the full registration: save the token,
		// post it and subscribe to topics.
		Intent intent = new Intent(this, RegistrationIntentService.class);

        startService(intent);
	}
}
