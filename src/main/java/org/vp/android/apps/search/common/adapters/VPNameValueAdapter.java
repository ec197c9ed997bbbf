/*
 * Shows a list of maps as single-choice rows, displaying each map's "LIST_VALUE". It checks the
 * row whose "LIST_NAME" equals the value stored in data under keyForValue. Both data and that key
 * are read on every getView call, so changing data and refreshing the list moves the check.
 */
package org.vp.android.apps.search.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.HashMap;
import java.util.List;

import org.vp.android.apps.search.common.helpers.HashMapHelper;

public class VPNameValueAdapter extends ArrayAdapter<HashMap<String,Object>> {
	
	private static final String _TAG = VPNameValueAdapter.class.getName();
	
	private List<HashMap<String,Object>> objects;
	
	private HashMap<String, Object> data;
	private String keyForValue;

	private View mView;

	public VPNameValueAdapter(Context context, int resource, 
		List<HashMap<String,Object>> findAllValues, 
		HashMap<String, Object> pData, String pKeyForValue) 
	{
		super(context, resource, findAllValues);
		
		objects = findAllValues;
		data = pData;
		keyForValue = pKeyForValue;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
	{
		// Reuses the recycled row when one is given; otherwise it inflates the platform
		// single-choice row layout.
		mView = convertView;
		
		String itemValue;
		HashMap<String, Object> object;
		CheckedTextView textView;
		
		if (mView == null)
		{
			LayoutInflater vi = LayoutInflater.from(parent.getContext());
            mView = vi.inflate(android.R.layout.simple_list_item_single_choice, null);
		}

        object = objects.get(position);
        
        itemValue = HashMapHelper.getString(object, "LIST_VALUE");
		
	    textView = (CheckedTextView)mView.findViewById(android.R.id.text1);
		textView.setText(itemValue);
		
		// Rows whose name matches are checked and every other row is unchecked explicitly, since a
		// recycled row may still be checked from its previous position.
		if (HashMapHelper.getString(data, keyForValue).equals(HashMapHelper.getString(object, "LIST_NAME")))
		{
			textView.setChecked(true);
		} else {
			textView.setChecked(false);
		}
		
		
		return mView;
	}

    @Override
    public HashMap<String,Object> getItem(int pPos) {
        return objects.get(pPos);
    }
    
    @Override
    public int getCount() {
        return objects.size();
    }
}
