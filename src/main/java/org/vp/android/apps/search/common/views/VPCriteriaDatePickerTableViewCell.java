package org.vp.android.apps.search.common.views;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.util.Calendar;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenuItem;

/**
 * Criteria cell that picks a date from a date dialog with a Clear button. The value is stored as
 * epoch milliseconds, the form VPCriteriaMenuItem reads for date items.
 */
public class VPCriteriaDatePickerTableViewCell extends VPCriteriaCell {

    public VPCriteriaDatePickerTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_criteria_picker_table_view_cell, parent, false);
    }

    @Override
    public void configureCell(final VPCriteriaMenuItem criteriaItem, int position) {
        super.configureCell(criteriaItem, position);

        mView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Calendar cal = Calendar.getInstance();
                if (StringHelper.longValue(criteriaItem.currentValue()) > 0) {
                    cal.setTimeInMillis(StringHelper.longValue(criteriaItem.currentValue()));
                }
                DatePickerDialog dialog = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        cal.clear();
                        cal.set(year, month, dayOfMonth);
                        criteriaItem.setCurrentValue(String.valueOf(cal.getTimeInMillis()));
                        label.setText(criteriaItem.currentDisplayValue());
                        performActionIfAvailable(VPCriteriaDatePickerTableViewCell.this, "pickerChanged");
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                dialog.setTitle(criteriaItem.getDisplay());
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        criteriaItem.setCurrentValue("");
                        label.setText(criteriaItem.currentDisplayValue());
                        performActionIfAvailable(VPCriteriaDatePickerTableViewCell.this, "clearPicker");
                    }
                });
                dialog.show();
            }
        });
    }
}
