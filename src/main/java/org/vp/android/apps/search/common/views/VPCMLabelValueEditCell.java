/*
 * Shows a labelled, editable value from a row map, with optional masking, a custom keyboard type,
 * label and delete actions, and one-off focus. The constructor records the layout's own input type
 * and transformation method. configureCellForValues restores these for rows that ask for neither
 * masking nor a "KTA" type. The single VPTextWatcher for "V" is rebound to each row's map before
 * the text is set.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.views.text.VPTextWatcher;

public class VPCMLabelValueEditCell extends VPTableViewCell
{
	private static final String _TAG = VPCMLabelValueEditCell.class.getName();

	private EditText value;
	private VPTextWatcher textWatcher;
	/**
	 * Captured once from the freshly inflated layout, before any row changes them, and used as the
	 * fallback in configureCellForValues.
	 */
	private int defaultInputType;
	private TransformationMethod defaultTransformationMethod;

	public VPCMLabelValueEditCell(Object delegate, ViewGroup parent)
	{
		super(delegate, parent);

		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_cm_label_value_edit_cell, parent, false);

		value = (EditText) mView.findViewById(R.id.value);
		defaultInputType = value.getInputType();
		defaultTransformationMethod = value.getTransformationMethod();

		textWatcher = new VPTextWatcher(null, "V", value);
		value.addTextChangedListener(textWatcher);
	}

	@Override
	public void configureCellForValues(final Context ctx, final HashMap<String, Object> values)
	{
		super.configureCellForValues(ctx, values);

		textWatcher.setMap(values);

		String P = HashMapHelper.getString(values, "P");
		String V = HashMapHelper.getString(values, "V");
		String L = HashMapHelper.getString(values, "L");
		boolean SE = HashMapHelper.getBoolean(values, "SE");
		final String EA = HashMapHelper.getString(values, "EA");
		final String EDA = HashMapHelper.getString(values, "EDA");
		int KTA = HashMapHelper.getInt(values, "KTA");
		boolean RF = HashMapHelper.getBoolean(values, "RF");

		final TextView label = (TextView) mView.findViewById(R.id.label);
		final ImageButton deleteButton = (ImageButton) mView.findViewById(R.id.delete_button);

		value.setHint(P);

		value.setText(V);

		label.setText(L);

		// Masking takes priority over "KTA"; when both are off the layout's input type is restored.
		if (SE)
		{
			value.setTransformationMethod(PasswordTransformationMethod.getInstance());
			value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		else if (KTA > 0)
		{
			VPLog.d(_TAG, "setting keyboard input type to " + KTA);

			value.setTransformationMethod(defaultTransformationMethod);
			value.setInputType(KTA);
		}
		else
		{
			value.setTransformationMethod(defaultTransformationMethod);
			value.setInputType(defaultInputType);
		}

		// A label with a valid "EA" action is drawn in a fixed blue; a label without one is drawn
		// in black.
		if (StringHelper.isStringValid(EA))
		{
			int textColor = ColorHelper.parseColor("#1994fb");

			label.setTextColor(textColor);
		}
		else
		{
			label.setTextColor(Color.BLACK);
		}

		// Both click listeners are replaced on every call, whether or not "EA" or "EDA" is set, so
		// each one captures this row's action name and map.
		label.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				performActionIfAvailable(EA, values);
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				performActionIfAvailable(EDA, values);
			}
		});

		// Focus is taken at once. The soft keyboard request is posted, so it runs after the
		// current UI work on the main thread.
		if (RF)
		{
			value.requestFocus();
			value.post(new Runnable()
			{
				@Override
				public void run()
				{
					InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(value, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		}

		// focus is requested only once per configuration
		if (values.containsKey("RF"))
		{
			values.remove("RF");
		}
	}
}
