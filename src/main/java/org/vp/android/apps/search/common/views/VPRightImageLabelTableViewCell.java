/*
 * Keeps all the behavior of the image-label cell it extends but, after the parent constructor
 * runs, replaces mView with a view inflated from its own right-image layout.
 */
package org.vp.android.apps.search.common.views;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.vp.android.apps.search.R;

public class VPRightImageLabelTableViewCell extends VPImageLabelTableViewCell {
    private static final String _TAG = VPRightImageLabelTableViewCell.class.getName();

    public VPRightImageLabelTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);

        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_right_image_label_table_view_cell, parent, false);
    }
}
