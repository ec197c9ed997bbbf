/*
 * Displays each map in a list as a one-line row of the string stored under key, reusing recycled
 * rows when available. getItem and getCount read the local objects list, so after setValues both
 * follow the new list.
 */
package org.vp.android.apps.search.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.vp.android.apps.search.common.helpers.HashMapHelper;

public class VPTablePickerAdapter extends ArrayAdapter<HashMap<String,Object>> {
	
	private static final String _TAG = VPTablePickerAdapter.class.getName();
	
	private List<HashMap<String,Object>> objects;
	private String key;
	private View mView;

	public VPTablePickerAdapter(Context context, int resource,
		List<HashMap<String,Object>> objects,
		String key)
	{
		super(context, resource, objects);
		
		this.objects = objects;
		this.key = key;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
	{
		mView = convertView;
		
		String itemValue;
		HashMap<String, Object> object;
		TextView textView;
		
		if (mView == null)
		{
			LayoutInflater vi = LayoutInflater.from(parent.getContext());
            mView = vi.inflate(android.R.layout.simple_list_item_1, null);
		}

        object = objects.get(position);
        
        // The row text is whatever HashMapHelper.getString returns for key in that row's map.
        itemValue = HashMapHelper.getString(object, key);
		
	    textView = (TextView)mView.findViewById(android.R.id.text1);
		textView.setText(itemValue);
		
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
    
    /**
     * Replaces the list reference only; the caller must call notifyDataSetChanged for the list to
     * redraw with the new rows.
     */
    public void setValues(List<HashMap<String,Object>> values)
    {
    	objects = values;
    }
}
