/*
 * Shows one editable value from a row map, with the "L" text as its hint and an optional
 * background colour from "BC". The constructor keeps the inflated layout's own background so
 * configureCellForValues can restore it for rows without a colour. configureCellForValues also
 * rebinds the single "V" watcher to each row's map before setting the text.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.views.text.VPTextWatcher;

public class VPCMSingleValueEditCell extends VPTableViewCell
{
	private static final String _TAG = VPCMSingleValueEditCell.class.getName();

	private EditText value;
	private VPTextWatcher textWatcher;
	private Drawable defaultBackground;

	public VPCMSingleValueEditCell(Object delegate, ViewGroup parent)
	{
		super(delegate, parent);

		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_cm_single_value_edit_cell, parent, false);
		// Saved before any row replaces it, so this always holds the layout's original background.
		defaultBackground = mView.getBackground();

		value = (EditText) mView.findViewById(R.id.value);

		textWatcher = new VPTextWatcher(null, "V", value);
		value.addTextChangedListener(textWatcher);
	}

	@Override
	public void configureCellForValues(final Context ctx, final HashMap<String, Object> values)
	{
		super.configureCellForValues(ctx, values);

		textWatcher.setMap(values);

		String V = HashMapHelper.getString(values, "V");
		String L = HashMapHelper.getString(values, "L");
		String BC = HashMapHelper.getString(values, "BC");

		// An empty "L" sets a null hint, so a hint from an earlier row is not left behind.
		if (StringHelper.isStringValid(L))
		{
			value.setHint(L);
		}
		else
		{
			value.setHint(null);
		}

		// An empty "V" clears the text, so a reused view does not show the previous row's value.
		if (StringHelper.isStringValid(V))
		{
			value.setText(V);
		}
		else
		{
			value.setText("");
		}

		// A valid "BC" is parsed and wrapped in a new ColorDrawable that covers the whole cell;
		// otherwise the saved default background is put back.
		if (StringHelper.isStringValid(BC))
		{
			int bgColor = ColorHelper.parseColor(BC, 0);

			mView.setBackgroundDrawable(new ColorDrawable(bgColor));
		}
		else
		{
			mView.setBackgroundDrawable(defaultBackground);
		}
	}
}
