/*
 * Criteria row that opens a single-choice dialog of the item's option display values when clicked.
 * Choosing an option stores the matching option value, refreshes the label and calls the
 * delegate's pickerChanged. The negative button clears the value to an empty string, refreshes the
 * label and calls clearPicker.
 */
package org.vp.android.apps.search.common.views;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenuItem;

public class VPCriteriaPickerTableViewCell extends VPCriteriaCell {

    public VPCriteriaPickerTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        // Inflating here sets mView before configureCell runs, so getView returns this layout.
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_criteria_picker_table_view_cell, parent, false);
    }

    @Override
    public void configureCell(final VPCriteriaMenuItem criteriaItem, int position) {
        super.configureCell(criteriaItem, position);

        // Replaces the listener set by the base configureCell, so a click opens the dialog instead
        // of reporting didSelectMenuItem.
        mView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // click action

                DialogHelper.showAlert(ctx,
                        criteriaItem.getOptionDisplayValues(),
                        criteriaItem.getDisplay(),
                        null,
                        null,
                        "Clear",
                        // on radio click
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // which is the chosen row's index in the display list, and it is
                                // used to fetch the value at the same index.
                                criteriaItem.setCurrentValue(criteriaItem.optionValueAtIndex(which));
                                label.setText(criteriaItem.currentDisplayValue());
                                performActionIfAvailable(VPCriteriaPickerTableViewCell.this, "pickerChanged");
                            }
                        },
                        // on button pressed
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // Only the negative button acts; other button codes leave the
                                // value unchanged.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        criteriaItem.setCurrentValue("");
                                        label.setText(criteriaItem.currentDisplayValue());
                                        performActionIfAvailable(VPCriteriaPickerTableViewCell.this, "clearPicker");
                                        break;
                                }
                            }
                        });
            }
        });

    }

}
