/*
 * Edits a postal address held in a row map across five text fields: two address lines, city, state
 * and zip. The constructor wires one VPTextWatcher per map key, and the two address fields share
 * the "ADDRESS" watcher. configureCellForValues rebinds those watchers to the row's map, splits
 * the stored address across the two lines and fills the other fields. It also sets the delete and
 * label actions, and takes focus with the soft keyboard shown when "RF" is true.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.views.text.VPTextWatcher;

public class VPCMAddressEditCell extends VPTableViewCell
{
	private static final String _TAG = VPCMAddressEditCell.class.getName();

	private EditText address, address2, city, state, zip;
	private VPTextWatcher textWatcher;
	private VPTextWatcher addressTextWatcher, cityTextWatcher, stateTextWatcher, zipTextWatcher;

	public VPCMAddressEditCell(Object delegate, ViewGroup parent)
	{
		super(delegate, parent);

		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_cm_address_edit_cell, parent, false);

		address = (EditText) mView.findViewById(R.id.address1);
		address2 = (EditText) mView.findViewById(R.id.address2);
		city = (EditText) mView.findViewById(R.id.city);
		state = (EditText) mView.findViewById(R.id.state);
		zip = (EditText) mView.findViewById(R.id.zip);

		// Both address fields feed the one watcher keyed "ADDRESS", because the map holds the two
		// lines as a single newline-joined value.
		addressTextWatcher = new VPTextWatcher(null, "ADDRESS", address, address2);
		cityTextWatcher = new VPTextWatcher(null, "CITY", city);
		stateTextWatcher = new VPTextWatcher(null, "STATE", state);
		zipTextWatcher = new VPTextWatcher(null, "ZIP", zip);

		address.addTextChangedListener(addressTextWatcher);
		address2.addTextChangedListener(addressTextWatcher);
		city.addTextChangedListener(cityTextWatcher);
		state.addTextChangedListener(stateTextWatcher);
		zip.addTextChangedListener(zipTextWatcher);
	}

	@Override
	public void configureCellForValues(final Context ctx, final HashMap<String, Object> values)
	{
		super.configureCellForValues(ctx, values);

		// All four watchers are rebound to this map before any setText below, so the updates they
		// react to go to the current row.
		addressTextWatcher.setMap(values);
		cityTextWatcher.setMap(values);
		stateTextWatcher.setMap(values);
		zipTextWatcher.setMap(values);

		String L = HashMapHelper.getString(values, "L");
		final String EA = HashMapHelper.getString(values, "EA");
		final String EDA = HashMapHelper.getString(values, "EDA");

		// The stored address is split on newlines. For example, "12 Main St\nApt 4" gives line one
		// "12 Main St" and line two "Apt 4". A single line leaves line two blank, and any text
		// after a second newline is not shown.
		String[] addressArray = HashMapHelper.getString(values, "ADDRESS").split("\n");

		String CITY = HashMapHelper.getString(values, "CITY");
		String STATE = HashMapHelper.getString(values, "STATE");
		String ZIP = HashMapHelper.getString(values, "ZIP");
		boolean RF = HashMapHelper.getBoolean(values, "RF");

		final ImageButton deleteButton = (ImageButton) mView.findViewById(R.id.delete_button);

		// The delete and label listeners are set only when their action is valid and cleared
		// otherwise, so a reused view does not keep a listener from an earlier row.
		if (StringHelper.isStringValid(EDA))
		{
			deleteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					performActionIfAvailable(EDA, values);
				}
			});
		}
		else
		{
			deleteButton.setOnClickListener(null);
		}

		final TextView label = (TextView) mView.findViewById(R.id.label);

		if (StringHelper.isStringValid(EA))
		{
			label.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					performActionIfAvailable(EA, values);
				}
			});
		}
		else
		{
			label.setOnClickListener(null);
		}

		TextView addressLabel = (TextView) mView.findViewById(R.id.label);

		addressLabel.setText(L);

		TextWatcher addressTextWatcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (StringHelper.isStringValid(address2.getText().toString()))
				{
					values.put("ADDRESS", address.getText().toString() + "\n" + address2.getText().toString());
				}
				else
				{
					values.put("ADDRESS", address.getText().toString());
				}
			}
		};

		address.setText(addressArray[0]);

		if (addressArray.length > 1)
		{
			address2.setText(addressArray[1]);
		}
		else
		{
			address2.setText("");
		}

		// City, state and zip are written on every call, which overwrites text left in these
		// fields by an earlier row.
		city.setText(CITY);
		state.setText(STATE);
		zip.setText(ZIP);

		// requestFocus runs at once. The keyboard request is posted to the address field's queue,
		// so it runs after the current UI work has finished.
		if (RF)
		{
			address.requestFocus();
			address.post(new Runnable()
			{
				@Override
				public void run()
				{
					InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(address, InputMethodManager.SHOW_IMPLICIT);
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
