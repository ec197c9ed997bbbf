/*
 * Criteria row for choosing a sort order: each option of the item becomes two dialog rows,
 * ascending and descending, whose values carry an ASC or DESC suffix. configureCell builds these
 * doubled arrays and replaces the base click listener with one that opens a single-choice dialog
 * with no clear button. Picking a row stores its value, refreshes the label and calls the
 * delegate's pickerChanged.
 */
package org.vp.android.apps.search.common.views;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenuItem;

public class VPCriteriaSortPickerTableViewCell extends VPCriteriaCell {

    private static final String _TAG = VPCriteriaSortPickerTableViewCell.class.getName();
    /**
     * Parallel to optionDisplayValues: index 2i holds option i ascending and 2i+1 holds it
     * descending; both arrays are rebuilt on every configureCell.
     */
    private String optionValueValues[];
    private String optionDisplayValues[];

    public VPCriteriaSortPickerTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_criteria_sort_picker_table_view_cell, parent, false);
    }

    @Override
    public void configureCell(final VPCriteriaMenuItem criteriaItem, int position) {
        super.configureCell(criteriaItem, position);

        optionDisplayValues = new String[criteriaItem.getOptionDisplayValues().length * 2];
        // Each array is sized from its own item array, but the loop reads value entries by the
        // display index, so the value array must be at least as long as the display array.
        optionValueValues = new String[criteriaItem.getOptionValueValues().length * 2];

        CharSequence value;
        CharSequence valueDisplay;
        int idx;

        for (int i = 0; i < criteriaItem.getOptionDisplayValues().length; i++) {
            // method variables
            valueDisplay = criteriaItem.getOptionDisplayValues()[i];
            value = criteriaItem.getOptionValueValues()[i];

            // For example, option 1 with display Price and value price fills slots 2 and 3 with
            // Price Ascending and price ASC, then Price Descending and price DESC.
            idx = i * 2;
            optionDisplayValues[idx] = valueDisplay + " Ascending";
            optionDisplayValues[idx + 1] = valueDisplay + " Descending";

            optionValueValues[idx] = value + " ASC";
            optionValueValues[idx + 1] = value + " DESC";
        }

        mView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // click action

                DialogHelper.showAlert(ctx,
                        optionDisplayValues,
                        criteriaItem.getDisplay(),
                        null,
                        null,
                        null,
                        // on radio click
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // which indexes the doubled arrays, so even rows pick ascending
                                // order and odd rows pick descending.
                                criteriaItem.setCurrentValue(optionValueValues[which]);
                                label.setText(criteriaItem.currentDisplayValue());
                                performActionIfAvailable(VPCriteriaSortPickerTableViewCell.this, "pickerChanged");
                            }
                        },
                        // on button pressed
                        null);
            }
        });

    }

}
