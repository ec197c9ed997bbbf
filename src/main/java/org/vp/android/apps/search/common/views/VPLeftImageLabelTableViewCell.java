/*
 * Keeps VPImageLabelTableViewCell's configuration unchanged and only supplies its view, inflating
 * the left-image layout into mView for the parent class to fill.
 */
package org.vp.android.apps.search.common.views;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.vp.android.apps.search.R;

public class VPLeftImageLabelTableViewCell extends VPImageLabelTableViewCell {
	
	@SuppressWarnings("unused")
	private static final String _TAG = VPLeftImageLabelTableViewCell.class.getName();
	
	public VPLeftImageLabelTableViewCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		// This layout must contain columnOne and imgView, because configureCellForValues in the
		// parent class looks them up by id.
		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_left_image_label_table_view_cell, parent, false);
	}
}
