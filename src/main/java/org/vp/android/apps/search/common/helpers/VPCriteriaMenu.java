/*
 * Holds a criteria menu loaded from the public API list endpoint together with a field-to-value
 * selections map, and keeps the two in step. setSelections pushes values into matching items,
 * while selection and selections pull each item's current value back into the map.
 * doMenuItemEntryForItem opens the editor for an item's type and reports edits through
 * VPCriteriaMenuListener. serialize and deserialize turn all three fields into JSON and back for
 * saved instance state.
 */
package org.vp.android.apps.search.common.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.fragments.VPMultiselectCriteriaFragment;
import org.vp.android.apps.search.common.interfaces.SerializableInstanceStateItem;
import org.vp.android.apps.search.listingsearch.fragments.GroupedMenuViewFragment;
import org.vp.android.apps.search.listingsearch.fragments.VPLSKeywordFieldFragment;

public class VPCriteriaMenu implements Serializable, SerializableInstanceStateItem {
	private final static String _TAG = VPCriteriaMenu.class.getName();

	private ArrayList<VPCriteriaMenuItem> menuItems;
	/**
	 * Index of the item last opened in doMenuItemEntryForItem; the free-text dialog reads it when
	 * OK is pressed.
	 */
	private int currentSelection;
	private HashMap<String, Object> selections = new HashMap<>();

	public void setSelection(String search, String search_value) {
		// A null value clears the field: the key is removed and every item with that field is
		// reset to the empty string.
		if (search_value == null) {
			selections.remove(search);
			if (menuItems != null) {
				for (final VPCriteriaMenuItem cmi : menuItems) {
					if (search != null && search.equals(cmi.getField())) {
						cmi.setCurrentValueDirect("");
					}
				}
			}
		} else {
			HashMap<String, Object> hm = new HashMap<>();
			hm.put(search, search_value);
			setSelections(hm);
		}
	}

	public void setSelections(HashMap<String, Object> hashMap) {
		this.selections.putAll(hashMap);
		if (menuItems != null) {
			for (final VPCriteriaMenuItem cmi : menuItems) {
				try {
					// Only fields with a non-null value are pushed into items, and keys matching
					// no item stay in the map. An IndexOutOfBoundsException from one item is
					// logged and the loop moves on.
					if (selections.get(cmi.getField()) != null) {
						cmi.setCurrentValueDirect(StringHelper.strSafe(selections.get(cmi.getField())));
					}
				} catch (IndexOutOfBoundsException e) {
					VPLog.w(_TAG, "Out of bounds: " + e.toString());
				}
			}
		}
	}

	public String selection(String selection) {
		if (menuItems != null) {
			// Item values overwrite the map before the lookup, so a value set earlier through
			// setSelections is replaced by the item's current value.
			for (final VPCriteriaMenuItem cmi : menuItems) {
				selections.put(cmi.getField(), cmi.currentValue());
			}
		}
		return HashMapHelper.getString(selections, selection);
	}

	public HashMap<String, Object> selections() {
		if (menuItems != null) {
			for (final VPCriteriaMenuItem cmi : menuItems) {
				selections.put(cmi.getField(), cmi.currentValue());
			}
		}
		// Returns the live map, so changes a caller makes alter this menu's state.
		return selections;
	}

	public int menuItemsCount() {
		return (menuItems != null) ? menuItems.size() : 0;
	}

	public ArrayList<VPCriteriaMenuItem> getMenuItems() {
		// The empty list for a null menu is new on each call and is not stored.
		return (menuItems != null) ? menuItems : new ArrayList<VPCriteriaMenuItem>();
	}

	public boolean isMenuItemsNull() {
		return menuItems == null;
	}

	@SuppressWarnings("unchecked")
	public void retrieveMenuNamed(final Context ctx, final String name, View pb, final VPCallback callback) {
		// The request completes asynchronously; all the work happens in the callback below.
		VPPublicApiClient.getInstance().get(ctx, "list/list?listName=" + name, pb, null, new VPCallback() {
			@Override
			public void onPostExecute(Object _apiResult) {
				final HashMap<String, Object> rawApiResult = (HashMap<String, Object>) _apiResult;
				if (HashMapHelper.getBoolean(rawApiResult, "IS_SUCCESSFUL")) {
					JSONObject jo = (JSONObject) rawApiResult.get("RESPONSE_JSON");
					HashMap<String, Object> hm = JsonHelper.jsonObjectToHashMap(jo);
					ArrayList al1 = HashMapHelper.getArrayList(hm, "listName");
					// On success, each element of the "listName" array is itself an ArrayList that
					// becomes one item. A non-empty existing list is cleared and reused; otherwise
					// a new one is made. An empty result still leaves a non-null empty list, while
					// a failed call keeps the previous items.
					if (al1.size() > 0) {
						if ((menuItems != null) && (menuItems.size() != 0)) {
							menuItems.clear();
						} else {
							menuItems = new ArrayList<>(al1.size());
						}
						for (Object o1 : al1) {
							VPCriteriaMenuItem cmi = new VPCriteriaMenuItem((ArrayList) o1);
							menuItems.add(cmi);
						}
					} else {
						menuItems = new ArrayList<>();
					}
				}
				// The caller's callback gets the raw API result whether or not the call succeeded.
				if (callback != null) {
					callback.onPostExecute(_apiResult);
				}
			}
		});
	}

	public void doMenuItemEntryForItem(final Context ctx, final Object delegate, final FragmentManager fm, int item) {
		VPLog.d(_TAG, "--- Start doMenuItemEntryForItem ---");

		currentSelection = item;
		final VPCriteriaMenuItem menuItem = menuItems.get(item);
		VPLog.d(_TAG, "Processing menu item: " + menuItem.getField() + " " + menuItem.getDisplay() + " with type: " + menuItem.getType());
		// Types 0, 2, 4 and 6 open a dialog, and any other type does nothing. Only type 6 is not
		// handed the delegate.
		switch (menuItem.getType()) {
		case 0: // free text entry in an alert dialog
			final EditText et = new EditText(ctx);
			int padding = VPUtil.dpToPx(10, et.getResources());
			et.setPadding(padding, padding, padding, padding);

			final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The item is looked up again from currentSelection at click time, not
							// captured from the enclosing call.
							VPCriteriaMenuItem menuItem = menuItems.get(currentSelection);

							menuItem.setCurrentValue(et.getText());

							// A delegate that is not a listener still gets the new value stored;
							// only the notification is skipped.
							if (delegate instanceof VPCriteriaMenuListener) {
								VPCriteriaMenuListener listener = (VPCriteriaMenuListener) delegate;
								listener.menuValueChanged();
							} else {
								VPLog.w(_TAG, delegate.getClass().getName() + " does not implement VPCriteriaMenuListener");
							}

							break;
						case DialogInterface.BUTTON_NEGATIVE:
							return;
					}
				}
			};

			DialogHelper.showAlert(ctx, et, menuItem.getDisplay(), null, "OK", null, "Cancel", onClickListener);
			break;
		case 2: // multiselect criteria
			VPMultiselectCriteriaFragment vpmcf = VPMultiselectCriteriaFragment.newInstance(menuItem, delegate);
			vpmcf.show(fm, VPMultiselectCriteriaFragment.class.getName());

			break;
		case 4: // grouped menu
			GroupedMenuViewFragment gmvf = GroupedMenuViewFragment.newInstance(menuItem, delegate);
			gmvf.show(fm, GroupedMenuViewFragment.class.getName());
			break;
		case 6: // keyword entry
			VPLSKeywordFieldFragment vplskff = VPLSKeywordFieldFragment.newInstance(menuItem);
			vplskff.show(fm, VPLSKeywordFieldFragment.class.getName());
			break;
		default:
			break;
		}
	}

	public interface VPCriteriaMenuListener {
		void menuValueChanged();
	}

	@Override
	@NonNull
	public JSONObject serialize() {
		JSONObject jo = new JSONObject();
		// Each key is written in its own try, so one failure does not drop the others.
		try {
			jo.put("currentSelection", currentSelection);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			jo.put("selections", HashMapHelper.hashMapToJsonObject(selections));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			JSONArray ja = new JSONArray();
			// A null item list is written as an empty array, so after deserialize the list is
			// empty rather than null.
			if (menuItems != null) {
				for (VPCriteriaMenuItem cmi : menuItems) {
					ja.put(cmi.serialize());
				}
			}
			jo.put("menuItems", ja);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	@Override
	public void deserialize(JSONObject jo) {
		try {
			// A missing or bad key leaves that field as it was. selections is replaced, not
			// merged.
			currentSelection = jo.getInt("currentSelection");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			selections = HashMapHelper.jsonObjectToHashMap(jo.getJSONObject("selections"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (menuItems != null) {
				// The list is emptied before reading, so a missing "menuItems" array leaves it
				// empty, and a bad entry keeps the items read before it.
				menuItems.clear();
			} else {
				menuItems = new ArrayList<>();
			}

			JSONArray ja = jo.getJSONArray("menuItems");
			for (int i = 0; i < ja.length(); i++) {
				VPCriteriaMenuItem cmi = new VPCriteriaMenuItem();
				cmi.deserialize(ja.getJSONObject(i));
				menuItems.add(cmi);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String displayValueAtIndex(int index) {
		String returnValue = "";
		if (menuItems != null) {
			// A null list, or an index at or past the end, gives the empty string.
			if (menuItems.size() > index) {
				VPCriteriaMenuItem cmi = menuItems.get(index);
				returnValue = cmi.currentDisplayValue();
			}
		}
		return returnValue;
	}
}
