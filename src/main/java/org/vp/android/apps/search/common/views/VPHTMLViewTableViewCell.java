/*
 * Shows a cell whose view is a WebView filled with the HTML string stored under key "L". The
 * constructor inflates the layout, and configureCellForValues loads the page after the base class
 * has handled the shared values.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;

public class VPHTMLViewTableViewCell extends VPTableViewCell {

	@SuppressWarnings("unused")
	private static final String _TAG = VPHTMLViewTableViewCell.class.getName();
	
	public VPHTMLViewTableViewCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		// The root of this layout is later cast to WebView, so it must be a WebView or
		// configureCellForValues throws ClassCastException.
		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_html_view_table_view_cell, parent, false);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void configureCellForValues(Context ctx, HashMap<String, Object> values) {
		super.configureCellForValues(ctx, values);
		
		// The string is passed to loadDataWithBaseURL as-is, with a MIME type of text/html and UTF-8
		// encoding.
		String html = HashMapHelper.getString(values, "L");
		
		((WebView)mView).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}
}
