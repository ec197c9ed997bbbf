/*
 * Builds RecyclerView rows from a list of VPCriteriaMenuItem, choosing each row's cell class by
 * name at runtime. getItemViewType reads the item's cell identifier, or the default name if it is
 * not valid, and stores it in cellTypeList under the row's position. It returns that position as
 * the view type. onCreateViewHolder later looks up that name by view type, loads the class from
 * the views package through reflection, and builds it with the delegate and parent.
 * onBindViewHolder hands the menu item and its position to the cell. The lookup only works because
 * RecyclerView asks for a position's view type before creating a holder for it.
 */
package org.vp.android.apps.search.listingsearch.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenuItem;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.views.VPCriteriaCell;

public class VPCriteriaCellAdapter extends RecyclerView.Adapter<VPCriteriaCellAdapter.ViewHolder> {

	private static final String _TAG = CellAdapter.class.getName();
	protected static final String _VIEW_PACKAGE = "org.vp.android.apps.search.common.views";

	protected Object delegate;
	protected List<VPCriteriaMenuItem> menuItems;

	/**
	 * Keyed by position because getItemViewType returns the position itself as the view type.
	 */
	protected SparseArray<String> cellTypeList; //key: position, value: cell type

	private Context ctx;
	private boolean editMode;
	private String defaultTableViewCell;
	private String cellTypeKey;

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public VPCriteriaCell cell;

		public ViewHolder(VPCriteriaCell cell) {
			super(cell.getView());
			this.cell = cell;
		}
	}

	public VPCriteriaCellAdapter(Context ctx, Object delegate, List<VPCriteriaMenuItem> menuItems) {
		this.ctx = ctx;
		this.delegate = delegate;
		this.menuItems = menuItems;

		this.cellTypeList = new SparseArray<String>();
		this.editMode = false;
		this.defaultTableViewCell = "VPCriteriaCell";
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is a position whose cell name getItemViewType has already stored.
		final String cellType = cellTypeList.get(viewType);
		// For example, a cell type of "VPCriteriaCell" yields the fully qualified name
		// org.vp.android.apps.search.common.views.VPCriteriaCell.
		String fullPath = _VIEW_PACKAGE + "." + cellType;
		VPLog.d(_TAG, "cellType: " + cellType);
		ViewHolder holder;

		try {
			// The named class must have a public constructor taking (Object, ViewGroup) and must
			// be a VPCriteriaCell, since the delegate and parent are passed in that order and the
			// result is cast.
			Constructor<?> c = Class.forName(fullPath).getConstructor(Object.class, ViewGroup.class);
			holder = new ViewHolder((VPCriteriaCell) c.newInstance(this.delegate, parent));
		} catch (InstantiationException | IllegalArgumentException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException | InvocationTargetException e) {
			//Crash instead?
			VPLog.w(_TAG, "Could not create cell: " + e.toString() + " - cellType: " + cellType);
			// Any reflection failure logs a warning and falls back to a plain VPCriteriaCell, so
			// an unknown or misbuilt cell type still shows a row.
			holder = new ViewHolder(new VPCriteriaCell(this.delegate, parent));
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		VPCriteriaMenuItem menuItem = this.menuItems.get(position);
		holder.cell.configureCell(menuItem, position);
	}

	@Override
	public int getItemViewType(int position) {
		VPCriteriaMenuItem menuItem = this.menuItems.get(position);

		String name = menuItem.cellIdentifier();
		// A missing or invalid identifier falls back to defaultTableViewCell, which starts as
		// "VPCriteriaCell".
		if(StringHelper.isStringValid(name)) {
			cellTypeList.put(position, name);
		} else {
			cellTypeList.put(position, this.defaultTableViewCell);
		}

		// Returning the position gives every row its own view type, so a holder is never reused
		// for a different position's cell class.
		return position;
	}

	@Override
	public int getItemCount() {
		return this.menuItems.size();
	}

	/**
	 * Only swaps the list reference; the adapter is not notified here, so the caller must signal
	 * the change for rows to refresh.
	 */
	public void setMenuItems(List<VPCriteriaMenuItem> menuItems) {
		this.menuItems = menuItems;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	/**
	 * Only affects positions whose view type is computed after this call.
	 */
	public void setDefaultTableViewCell(String defaultTableViewCell) {
		this.defaultTableViewCell = defaultTableViewCell;
	}

	public List<VPCriteriaMenuItem> getMenuItems() {
		return menuItems;
	}
}
