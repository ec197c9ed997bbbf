/*
 * Reuses the left image-and-label cell but sets the image's LinearLayout weight to 0 after the
 * parent inflates it. The image then keeps its measured width instead of taking a share of spare
 * row space.
 */
package org.vp.android.apps.search.common.views;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.vp.android.apps.search.R;

public class VPFixedLeftImageLabelTableViewCell extends VPLeftImageLabelTableViewCell {

	private static final String _TAG = VPFixedLeftImageLabelTableViewCell.class.getName();
	
	public VPFixedLeftImageLabelTableViewCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		ImageView imgView = (ImageView)mView.findViewById(R.id.imgView);
		((LinearLayout.LayoutParams)imgView.getLayoutParams()).weight = 0;
	}	
	
}
