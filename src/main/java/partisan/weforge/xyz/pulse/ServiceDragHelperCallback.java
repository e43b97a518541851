/*
 * Lets rows be dragged up or down to reorder the adapter's list, with swiping disabled. Moves are
 * applied to the list as they happen, and when the gesture ends the view's elevation and offsets
 * are reset and the list is passed to onReordered.
 */
package partisan.weforge.xyz.pulse;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

public final class ServiceDragHelperCallback extends ItemTouchHelper.Callback {
   private final ServiceAdapter adapter;

   public ServiceDragHelperCallback(ServiceAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
      // Swipe flags are 0, so onSwiped is never reached by a gesture.
      return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
   }

   @Override
   public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
         @NonNull RecyclerView.ViewHolder target) {
      int from = viewHolder.getAdapterPosition();
      int to = target.getAdapterPosition();
      // Exchanges the two positions, e.g. from 2 to 3 turns [A, B, C, D] into [A, B, D, C].
      Collections.swap(this.adapter.services, from, to);
      this.adapter.notifyItemMoved(from, to);
      return true;
   }

   @Override
   public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
   }

   @Override
   public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
      // Restores the elevation stored under this tag, but only when a Float was stored.
      Object previousElevation = viewHolder.itemView.getTag(R.id.item_touch_helper_previous_elevation);
      if (previousElevation instanceof Float) {
         ViewCompat.setElevation(viewHolder.itemView, (Float) previousElevation);
      }

      // Clearing the tag keeps a stale elevation from being restored after a later drag.
      viewHolder.itemView.setTag(R.id.item_touch_helper_previous_elevation, null);
      viewHolder.itemView.setTranslationX(0.0F);
      viewHolder.itemView.setTranslationY(0.0F);
      // Called on every clearView, even when the drag moved nothing.
      this.adapter.onReordered.invoke(this.adapter.services);
   }
}
