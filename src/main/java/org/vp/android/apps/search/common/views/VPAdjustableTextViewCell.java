/*
 * Shows one editable text value from a row map and draws a coloured border around it. The
 * constructor inflates the layout and attaches one VPTextWatcher for key "V".
 * configureCellForValues is then called for each row: it rebinds that watcher to the row's map,
 * writes the text and picks the border colour.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.views.text.VPTextWatcher;

public class VPAdjustableTextViewCell extends VPTableViewCell
{
	private static final String _TAG = VPAdjustableTextViewCell.class.getName();

	private EditText tv;
	private VPTextWatcher textWatcher;

	public VPAdjustableTextViewCell(Object delegate, ViewGroup parent)
	{
		super(delegate, parent);

		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_adjustable_text_view_cell, parent, false);

		tv = (EditText) mView.findViewById(R.id.tv);

		textWatcher = new VPTextWatcher(null, "V", tv);
		tv.addTextChangedListener(textWatcher);
	}

	@Override
	public void configureCellForValues(final Context ctx, final HashMap<String, Object> values)
	{
		super.configureCellForValues(ctx, values);

		// The watcher is rebound before setText below, so the text change it sees belongs to the
		// current row's map and not to the map this view showed before.
		textWatcher.setMap(values);

		String V = HashMapHelper.getString(values, "V");
		String BC = HashMapHelper.getString(values, "BC");
		String TC = HashMapHelper.getString(values, "TC");

		tv.setText(V);

		int borderColor = Color.LTGRAY;
		// mutate() gives this view its own copy of the background drawable, so setting the stroke
		// here does not change other views that share the same drawable state.
		final GradientDrawable tvBg = (GradientDrawable) tv.getBackground().mutate();

		// The border colour is chosen in this order: BC when it is set; otherwise the app's
		// DEFAULT_ICON_TINT value when TC is set; otherwise light grey.
		if (StringHelper.isStringValid(BC))
		{
			borderColor = ColorHelper.parseColor(BC);
		}
		else if (StringHelper.isStringValid(TC))
		{
			borderColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
		}

		// The stroke width is the value VPUtil.dpToPx returns for 1 with this context's resources.
		tvBg.setStroke(VPUtil.dpToPx(1, ctx.getResources()), borderColor);
	}
}
