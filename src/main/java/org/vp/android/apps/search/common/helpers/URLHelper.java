/*
 * Turns a URL's query string into a map or a JSON object keyed by parameter name. It also wraps
 * UTF-8 URL encoding and decoding so that failures fall back to the input instead of throwing.
 */
package org.vp.android.apps.search.common.helpers;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class URLHelper {
	private static final String _TAG = URLHelper.class.getName();

	/** Will add the api base URL automatically if it does not start with 'http' */
	public static HashMap<String, Object> mapWithContentsOfURL(String urlStr) {
		VPLog.d(_TAG, "--- Start mapWithContentsOfURL ---");
		// Relative paths get the agent API base URL from AppDefaults prepended. Any string
		// starting with "http", including "https", is left as it is.
		if (!urlStr.startsWith("http")) { //If there is not a fully qualified url then add the VP api baseurl
			urlStr = AppDefaults.getInstance().getVpAgentAPIBaseURLString() + urlStr;
		}

		HashMap<String, Object> returnHm = new HashMap<>();
		if (StringHelper.isStringValid(urlStr)) {
			Uri testUri = Uri.parse(urlStr);
			Set<String> testParamNames = testUri.getQueryParameterNames();
			for (String paramName : testParamNames) {
				List<String> paramValue = testUri.getQueryParameters(paramName);
				// A parameter seen once maps to its String value, and a repeated one maps to the
				// List of all its values: "?a=1&b=2&b=3" gives a="1", b=["2","3"].
				if (paramValue.size() == 1) {
					returnHm.put(paramName, paramValue.get(0));
				} else {
					returnHm.put(paramName, paramValue);
				}
			}
		}
		return returnHm;
	}

	/** Returns the query parameters of the url as JSON */
	public static JSONObject jsonWithContentsOfURL(String urlStr) {
		VPLog.d(_TAG, "--- Start jsonWithContentsOfURL ---");
		VPLog.d(_TAG, "url: " + urlStr);

		JSONObject returnJo = new JSONObject();
		if (StringHelper.isStringValid(urlStr)) {
			Uri testUri = Uri.parse(urlStr);
			Set<String> testParamNames = testUri.getQueryParameterNames();
			for (String paramName : testParamNames) {
				List<String> paramValue = testUri.getQueryParameters(paramName);
				// A JSONException drops only that parameter; the others are still added.
				try {
					if (paramValue.size() == 1) {
						returnJo.put(paramName, paramValue.get(0));
					} else {
						returnJo.put(paramName, paramValue);
					}
				} catch (JSONException e) {
					VPLog.w(_TAG, "Could not parse json: " + e.toString());
				}
			}
		}
		return returnJo;
	}

	public static String encode(String toEncode) {
		String encoded = toEncode;
		try {
			// Null input encodes as the empty string. Spaces become "+" and reserved characters
			// become percent escapes, so "a b&c" gives "a+b%26c".
			encoded = URLEncoder.encode(StringHelper.strSafe(toEncode), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			VPLog.w(_TAG, "Warn: Unable to URL encode string: " + StringHelper.strSafe(toEncode) + " - " + ex.toString());
		}
		return encoded;
	}

	public static String decode(String toDecode) {
		// If UTF-8 is unsupported, the input is returned unchanged, even when it is null.
		String decoded = toDecode;
		try {
			decoded = URLDecoder.decode(StringHelper.strSafe(toDecode), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			VPLog.w(_TAG, "Warn: Unable to URL decode string: " + StringHelper.strSafe(toDecode) + " - " + ex.toString());
		}
		return decoded;
	}
}
