/*
 * Backs a RecyclerView list of service rows, each showing an entry's label, an enabled checkbox,
 * an edit button and a drag handle. The adapter and its drag helper share one mutable list:
 * binding reads rows from it, drag moves swap elements in it in place, and the reordered list is
 * passed to onReordered. Row listeners reach back into the adapter for its callbacks.
 */
package partisan.weforge.xyz.pulse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Objects;

public final class ServiceAdapter extends RecyclerView.Adapter {
    public final Context context;
    /**
     * Shared with the drag helper, which swaps elements in place, so row positions always follow
     * this list's current order.
     */
    public final ArrayList services;
    public final ItemCallback onReordered;
    public final ItemCallback onEditRequested;
    /**
     * Not set by the constructor; it stays null until assigned, and the handle listener checks for
     * null before calling it.
     */
    public ItemCallback dragStartListener;
    public final ServiceDragHelperCallback dragHelper;

    public ServiceAdapter(Context context, ArrayList services, ItemCallback onReordered, ItemCallback onEditRequested) {
        this.context = context;
        this.services = services;
        this.onReordered = onReordered;
        this.onEditRequested = onEditRequested;
        // Built with this adapter so it can reorder services and call onReordered.
        this.dragHelper = new ServiceDragHelperCallback(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service, parent, false);
        return new ServiceViewHolder(Objects.requireNonNull(v));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ServiceViewHolder holder = (ServiceViewHolder) viewHolder;
        ServiceEntry entry = (ServiceEntry) services.get(position);
        holder.label.setText(entry.label);

        // Detached first because a recycled holder still carries the previous entry's listener,
        // and setChecked would otherwise write this entry's state into that other entry.
        holder.checkbox.setOnCheckedChangeListener(null);
        holder.checkbox.setChecked(entry.enabled);
        holder.checkbox.setOnCheckedChangeListener(new ServiceCheckedListener(entry, this, (byte) 1));

        holder.edit.setOnClickListener(new ServiceEditClickListener(this, entry));
        holder.handle.setOnTouchListener(new ServiceHandleTouchListener(this, holder));
    }

    @Override
    public int getItemCount() {
        return services.size();
    }
}
