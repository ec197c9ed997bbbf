/*
 * Binds agent-detail rows in a RecyclerView. The adapter keeps one agent map beside CellAdapter's
 * row list, and for each holder it chooses which of the two the cell is configured with.
 */
package org.vp.android.apps.search.connect.adapters;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.views.AgentDetailHeaderCell;
import org.vp.android.apps.search.common.views.AgentDetailSocialCell;

public class AgentDetailAdapter extends CellAdapter {

    /* Variables */

    private static final String _TAG = AgentDetailAdapter.class.getName();
    private Context ctx;
    private HashMap<String, Object> data;

    /* Lifecycle */

    public AgentDetailAdapter(Context context, Object delegate, List<HashMap<String, Object>> objects, HashMap<String, Object> data) {
        super(context, delegate, objects);

        this.ctx = context;
        this.data = data;
    }

    /* Abstract Methods */

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Header and social cells show the agent data; other cells show their own row.
        if (holder.cell instanceof AgentDetailHeaderCell || holder.cell instanceof AgentDetailSocialCell) {
            // These cells ignore position, so every header or social cell shows the same agent
            // map.
            holder.cell.configureCellForValues(this.ctx, this.data);
        }
        else {
            // Other cells use the row at their position; the cast requires every row to be a
            // HashMap<String, Object>.
            holder.cell.configureCellForValues(this.ctx, (HashMap<String, Object>) this.objects.get(position));
        }
    }

}
