/*
 * Displays an "L" label row that can run a row action when tapped. The click listener is attached
 * only when "EA" holds a valid string. A tap passes that action name and the row map to
 * performActionIfAvailable.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;

public class VPCMAddRowCell extends VPTableViewCell
{
	private static final String _TAG = VPCMAddRowCell.class.getName();

	public VPCMAddRowCell(Object delegate, ViewGroup parent)
	{
		super(delegate, parent);

		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_cm_add_row_cell, parent, false);
	}

	@Override
	public void configureCellForValues(Context ctx, final HashMap<String, Object> values)
	{
		super.configureCellForValues(ctx, values);

		String L = HashMapHelper.getString(values, "L");
		final String EA = HashMapHelper.getString(values, "EA");

		final TextView label = (TextView) mView.findViewById(R.id.label);

		label.setText(L);

		if (StringHelper.isStringValid(EA))
		{
			// The listener captures the final values map and EA from this call, so a tap reports
			// the row this call configured.
			mView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					performActionIfAvailable(EA, values);
				}
			});
		}
	}
}
