/*
 * Feeds a RecyclerView with swipeable rows, one per map in a list, where each map names the cell
 * view class that should draw it. getItemViewType turns a row's map into a cell class name and
 * then into an index in the static tableCellTypes array. onCreateViewHolder turns that index back
 * into a name and builds the cell by reflection from the views package. onBindViewHolder then
 * hands the row's map to the cell so it can fill itself. The edit mode flag, cellTypeKey, the
 * default cell name and the explicit cell type all steer that choice, and one selected position is
 * tracked for highlighting and for lookup by its "L_CD_MLS" value.
 */
package org.vp.android.apps.search.common.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.views.VPHostAgentContactInfoTableViewCell;
import org.vp.android.apps.search.common.views.VPTableViewCell;

public class CellAdapter extends RecyclerSwipeAdapter<CellAdapter.ViewHolder> {

    protected static final String _VIEW_PACKAGE = "org.vp.android.apps.search.common.views";
    public static final int NONE_SELECTED = -1;

    private static final String _TAG = CellAdapter.class.getName();

    /**
     * Built once when the class loads; an entry's array index is the view type number RecyclerView
     * sees, so the name-to-index and index-to-name steps must both use this same array.
     */
    private static final String[] tableCellTypes = initTableCells();
    /**
     * When set to a non-empty string, every new holder is built from this class, whatever view
     * type the row reported.
     */
    private String explicitCellType;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public VPTableViewCell cell;

        public ViewHolder(VPTableViewCell cell) {
            super (cell.getView());

            this.cell = cell;
        }
    }

    /**
     * Row data shared with the caller; each map supplies both the cell class name and the values
     * the cell shows.
     */
    protected List<HashMap<String, Object>> objects;
    protected Object delegate;

    protected HashMap<Integer, String> cellTypeList;
    private boolean editMode;
    private String defaultTableViewCell;

    private Context ctx;
    /**
     * Index into objects of the highlighted row, or NONE_SELECTED (-1) when no row is selected.
     */
    private int selectedItemPosition;

    /**
     * Map key read first for the cell class name; when it is empty or null, "N" is read instead.
     */
    private String cellTypeKey;

    public CellAdapter (Context ctx, Object delegate, List<HashMap<String,Object>> objects, String cellTypeKey)
    {
        this(ctx, delegate, objects);
        this.cellTypeKey = cellTypeKey;
        defaultTableViewCell = VPTableViewCell.class.getSimpleName();
    }

    public CellAdapter (Context ctx, Object delegate, List<HashMap<String,Object>> objects)
    {
        this.ctx = ctx;
        this.delegate = delegate;
        this.objects = objects;

        cellTypeList = new HashMap<Integer, String>();
        editMode = false;
        defaultTableViewCell = VPTableViewCell.class.getSimpleName();
        selectedItemPosition = NONE_SELECTED;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public CellAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType)
    {
        // viewType comes from getItemViewType, which only returns indexes found in this array or
        // 0, so the lookup stays in range.
        String cellType = tableCellTypes[viewType];

        if (StringHelper.isStringValid(explicitCellType))
        {
            cellType = explicitCellType;
        }


        VPLog.d(_TAG, "cellType: " + cellType);

        ViewHolder holder = null;

        try {
            // Resolves the name against _VIEW_PACKAGE, e.g. "ListingTableViewCell" at index 7
            // becomes org.vp.android.apps.search.common.views.ListingTableViewCell, which needs a
            // public constructor taking (Object delegate, ViewGroup parent).
            @SuppressWarnings("rawtypes")
            Class cellClass = Class.forName(_VIEW_PACKAGE + "." + cellType);

            @SuppressWarnings("unchecked")
            Constructor<?> c = cellClass.getConstructor(Object.class, ViewGroup.class); //Object.class - delegate

            holder = new ViewHolder((VPTableViewCell)c.newInstance(delegate, parent));

        } catch (InstantiationException | IllegalArgumentException | IllegalAccessException
                | ClassNotFoundException | NoSuchMethodException | InvocationTargetException e) {
            // Any lookup or construction failure, such as a listed name with no class or a
            // constructor that throws, falls back to a plain VPTableViewCell so the list still
            // gets a holder.
            VPLog.w(_TAG, "Could not create cell: " + e.toString() + " - cellType: " + cellType);
            holder = new ViewHolder(new VPTableViewCell(delegate, parent));
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(CellAdapter.ViewHolder holder, final int position)
    {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.cell.configureCellForValues(ctx, objects.get(position));

        // Only the row at the selected position is painted with the fixed #ededed background here;
        // no other row's background is touched by this method.
        if (position == selectedItemPosition)
        {
            holder.cell.getView().setBackgroundColor(Color.parseColor("#ededed"));
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Name resolution order: cellTypeKey (or "N") first, then "EC" in edit mode or "C"
        // otherwise, then defaultTableViewCell; the first non-empty string wins.
        HashMap<String,Object> cell = objects.get(position);

        String name = null;

        if (StringHelper.isStringValid(cellTypeKey))
        {
            name = HashMapHelper.getString(cell, cellTypeKey);
        }
        else {
            name = HashMapHelper.getString(cell, "N");
        }

        if (!StringHelper.isStringValid(name)) {
            // The type depends on editMode, so after setEditMode the rows switch between their
            // "EC" and "C" names only once RecyclerView is told to rebind them.
            if (editMode)
            {
                name = HashMapHelper.getString(cell, "EC"); // get EditCellName
            } else {
                name = HashMapHelper.getString(cell, "C"); // get CellName
            }
        }

        if (!StringHelper.isStringValid(name))
        {
            name = defaultTableViewCell;
        }

        // Names not in the array map to 0, which is the base VPTableViewCell.
        int retVal = getTableViewCellType(name);

        return retVal;

    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    /**
     * Replaces the list reference only; RecyclerView shows the new rows after the caller issues a
     * notify call.
     */
    public void setObjects(List<HashMap<String,Object>> objects)
    {
        this.objects = objects;
    }

    public void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
    }

    public void setDefaultTableViewCell(String cellName)
    {
        defaultTableViewCell = cellName;
    }

    public void setExplicitCellType(String cellType) {
        this.explicitCellType = cellType;
    }

    public List<HashMap<String, Object>> getObjects() {
        return objects;
    }

    public void debug(int startPosition, int count)
    {
        VPLog.d(_TAG, "--- Start debug ---");
        VPLog.d(_TAG, "startPosition: " + startPosition + " count: " + count + " objects size: " + objects.size());

        // Logs items only when the whole range fits. With 8 objects, start 5 and count 3 logs rows
        // 5 to 7, while count 4 reaches 9 > 8 and logs "Out of bounds".
        if ((startPosition + count) <= objects.size())
        {
            for (int i = startPosition; i < (startPosition + count); i++)
            {
                HashMap<String,Object> item = objects.get(i);

                HashMapHelper.getString(item, "N");
                HashMapHelper.getString(item, "V1");

                VPLog.d(_TAG, i + ": " + item);
            }
        }
        else {
            VPLog.d(_TAG, "Out of bounds");
        }

    }

    public void setSelectedItemPosition(int selectedPosition)
    {
        selectedItemPosition = selectedPosition;
    }

    public String getSelectedItemCdMls()
    {
        // Returns null when nothing is selected; otherwise it returns the "L_CD_MLS" string of the
        // selected row.
        return selectedItemPosition > -1 ? HashMapHelper.getString(objects.get(selectedItemPosition), "L_CD_MLS") : null;
    }

    public void setSelectedItemCdMls(String cdMls)
    {
        // Clears the selection first so a value found in no row leaves nothing selected; when
        // several rows match, the first one wins.
        selectedItemPosition = -1;

        String currentCdMls;
        for (int i = 0; i < objects.size(); i++)
        {
            currentCdMls = HashMapHelper.getString(objects.get(i), "L_CD_MLS");

            if (currentCdMls.equals(cdMls))
            {
                selectedItemPosition = i;
                break;
            }
        }
    }

    public int getSelectedItemPosition()
    {
        return selectedItemPosition;
    }

    private int getTableViewCellType(String cellType)
    {
        // Linear scan over the whole array on each getItemViewType call; the first equal name
        // gives the index.
        int i = 0;

        for (i = 0; i < tableCellTypes.length; i++)
        {
            if (tableCellTypes[i].equals(cellType))
            {
                return i;
            }
        }

        VPLog.w(_TAG, "cellType: " + cellType + " is not configured in tableCellTypes!");

        // Index 0 is the base cell, which is why that entry must stay first in initTableCells.
        return 0;
    }

    public void setCellTypeKey(String cellTypeKey) {
        this.cellTypeKey = cellTypeKey;
    }

    private static String [] initTableCells()
    {
        // Entry order fixes the view type numbers. Names must match simple class names in
        // _VIEW_PACKAGE exactly, including case, or onCreateViewHolder falls back to the base
        // cell.
        return new String[] {VPTableViewCell.class.getSimpleName(), // --> DO NOT REMOVE THE [0] ENTRY!!
                "AgentDetailContactCell",
                "AgentDetailHeaderCell",
                "AgentDetailSocialCell",
                "AgentTableViewCell",
                "FavoriteNotificationTableViewCell",
                "GalleryTableViewCell",
                "ListingTableViewCell",
                "OfficeTableViewCell",
                "PAConnectionTableViewCell",
                "PASearchNotificationCell",
                "PASearchNotificationHeaderCell",
                "StatsCell",
                "VPAdjustableTextViewCell",
                "VPChartTableViewCell",
                "VPCheckBoxTableViewCell",
                "VPCMAddressEditCell",
                "VPCMAddRowCell",
                "VPCMLabelValueEditCell",
                "VPCMListingTableViewCell",
                "VPCMSingleValueEditCell",
                "VPCriteriaCell",
                "VPCriteriaPickerTableViewCell",
                "VPCriteriaSortPickerTableViewCell",
                "VPDriveDirectionsTableViewCell",
                "VPExpandableTextViewTableViewCell",
                "VPExpandableTitleCell",
                "VPFiveColumnTableViewCell",
                "VPFixedLeftImageLabelTableViewCell",
                "VPFixedRightImageLabelTableViewCell",
                "VPFourColumnTableViewCell",
                "VPGalleryCell",
                "VPGalleryCollectionViewCell",
                "VPHTMLViewTableViewCell",
                VPHostAgentContactInfoTableViewCell.class.getSimpleName(),
                "VPImageLabelTableViewCell",
                "VPInlineMortgageCell",
                "VPLeftImageLabelTableViewCell",
                "VPLineBreakCell",
                "VPMapTableViewCell",
                "VPMultilineLabelViewCell",
                "VPOneColumnTableViewCell",
                "VPPOIMapTableViewCell",
                "VPReadOnlyTextPickerCell",
                "VPRightImageLabelTableViewCell",
                "VPSavedSearchesCell",
                "VPSimpleItemTableViewCell",
                "VPSimpleSwipeItemTableViewCell",
                "VPSingeValueTextViewEditTableViewCell",
                "VPSingleButtonTableViewCell",
                "VPSingleImageCell",
                "VPSingleValueEditTableViewCell",
                "VPSixColumnTableViewCell",
                "VPStatelessSegmentedControlCell",
                "VPStatsRow",
                "VPThreeColumnTableViewCell",
                "VPToggleCell",
                "VPTwoColumnTableViewCell",
                "VPTwoValueEditTableViewCell",
                "VPUpdatesTitleTableViewCell",
                "VPVerticalDividerCell",
                "VPWalkDirectionsTableViewCell",
        };
    }


}
