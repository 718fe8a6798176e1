/*
 * Shows each TariffPlan as a list row whose body, holding a nested list of its rates drawn by
 * BandAdapter, can be expanded. Expanded flags are kept per position in a SparseBooleanArray, and
 * the row last recorded as open is remembered so that opening another row collapses it. The
 * Context is captured in onCreateViewHolder and used later by onBindViewHolder and expand, so a
 * view holder must be created before either runs.
 */
package mv.com.stelco.adha.tariff;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.aakira.expandablelayout.ExpandableLayout;
import com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.github.aakira.expandablelayout.Utils;

import java.util.Arrays;
import java.util.List;

import mv.com.stelco.adha.R;
import mv.com.stelco.adha.api.TariffPlan;

public class TariffAdapter extends RecyclerView.Adapter<TariffAdapter.ViewHolder> {

    private List<TariffPlan> items = null;
    /**
     * Expanded flag for each adapter position; onBindViewHolder reads it to restore a row's state,
     * so keys must match positions in items.
     */
    private SparseBooleanArray expandedStates = new SparseBooleanArray();
    /**
     * The row last recorded as open; expand collapses it when a different row opens, and
     * expandedPosition is its position.
     */
    private ViewHolder expandedHolder;
    private int expandedPosition;
    /**
     * Null until onCreateViewHolder runs for the first time.
     */
    private Context context;

    public TariffAdapter(List<TariffPlan> items) {
        this.items = items;
        // Seeds a false flag for every position; with an empty list nothing is added and no row
        // starts expanded.
        for (int i = 0; i < this.items.size(); i++) {
            expandedStates.append(i, false);
        }
        // The first tariff starts expanded
        if (this.items.size() > 0) {
            expandedStates.put(0, true);
        }
    }

    // Expands the given item and collapses the previously expanded one
    private void expand(ExpandableLayout expandableLayout, ViewHolder viewHolder, int position) {
        // Tapping a row that is already open does nothing, so a row closes only when another one
        // opens.
        if (!expandedStates.get(position)) {
            expandedStates.put(position, true);
            // Tints the row with the title's text colour at alpha 35 of 255, so a black title
            // gives a faint grey background.
            viewHolder.itemView.setBackgroundColor(Color.argb(35, Color.red(viewHolder.title.getCurrentTextColor()), Color.green(viewHolder.title.getCurrentTextColor()), Color.blue(viewHolder.title.getCurrentTextColor())));
            expandableLayout.expand();
            if (expandedHolder != null) {
                expandedHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.daynight_background));
                expandedHolder.expandableLayout.collapse();
                // Clears the old row's flag so it is not bound as open again.
                expandedStates.append(expandedPosition, false);
            }
            expandedHolder = viewHolder;
            expandedPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Rotates the target's rotation property from start to end over 300 ms at a constant rate;
     * used to flip the button between 0 and 180 degrees.
     */
    public ObjectAnimator createRotationAnimator(final View target, final float start, final float end) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", start, end);
        animator.setDuration(300);
        animator.setInterpolator(Utils.createInterpolator(Utils.LINEAR_INTERPOLATOR));
        return animator;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        TariffPlan item = items.get(position);
        // Holders are not reused for other positions, so the click listeners below, which capture
        // this position, stay tied to this row.
        holder.setIsRecyclable(false);

        holder.title.setText(item.getTitle());

        holder.bandsList.setLayoutManager(new LinearLayoutManager(context));
        holder.bandsList.setAdapter(new BandAdapter(Arrays.asList(item.getRates()), context));
        holder.bandsList.addItemDecoration(new DividerItemDecoration(context));


        holder.expandableLayout.setInRecyclerView(true);
        // Restores the stored open or closed state for this position.
        holder.expandableLayout.setExpanded(expandedStates.get(position));
        holder.expandableLayout.setListener(new ExpandableLayoutListenerAdapter() {
            @Override
            public void onClosed() {
                createRotationAnimator(holder.buttonLayout, 180f, 0f).start();
            }

            @Override
            public void onOpened() {
                createRotationAnimator(holder.buttonLayout, 0f, 180f).start();
            }
        });
        // Sets the button angle directly to match the stored state, since the listener above only
        // animates on open and close.
        holder.buttonLayout.setRotation(expandedStates.get(position) ? 180f : 0f);
        holder.buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button and the title both lead to expand with the same arguments.
                expand(holder.expandableLayout, holder, position);
            }
        });
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expand(holder.expandableLayout, holder, position);
            }
        });

        // Records an open row as it is bound, so the first row shown expanded is the one a later
        // tap collapses.
        if (expandedStates.get(position)) {
            holder.itemView.setBackgroundColor(Color.argb(35, Color.red(holder.title.getCurrentTextColor()), Color.green(holder.title.getCurrentTextColor()), Color.blue(holder.title.getCurrentTextColor())));
            expandedHolder = holder;
            expandedPosition = position;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stored for later use by onBindViewHolder and expand.
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_tarrif, parent, false));
    }

    /**
     * Looks up the row's views from item_tarrif once so binding can reuse them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ExpandableLinearLayout expandableLayout;
        public TextView title;
        public RelativeLayout buttonLayout;
        public RecyclerView bandsList;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text_tarrif_title);
            buttonLayout = itemView.findViewById(R.id.layout_button);
            expandableLayout = itemView.findViewById(R.id.expandableLayout);
            bandsList = itemView.findViewById(R.id.list_bands);
        }
    }
}
