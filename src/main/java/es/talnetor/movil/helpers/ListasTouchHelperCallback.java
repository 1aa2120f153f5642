/*
 * Drives drag-to-reorder and swipe-to-dismiss for the favourite lines and favourite stops lists,
 * passing each gesture to the wrapped ItemTouchHelperAdapter. ItemTouchHelper asks
 * getMovementFlags which gestures a row allows, then calls onMove while a row is dragged and
 * onSwiped once it is swiped away. onSelectedChanged tells the two known view holder types that a
 * drag has started, and clearView tells them the interaction is over.
 */
package es.talnetor.movil.helpers;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import es.talnetor.movil.adapters.LineasFavoritasAdapter;
import es.talnetor.movil.adapters.ParadasFavoritasAdapter;

public class ListasTouchHelperCallback extends ItemTouchHelper.Callback {

    /**
     * Receives moves and dismissals; its size() also decides whether any row may be dragged.
     */
    private final ItemTouchHelperAdapter mAdapter;

    public ListasTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Row 0 is never draggable, and no row is draggable when the adapter holds one item or
        // fewer; with size() 3, row 2 gets UP|DOWN while row 0 gets 0. Swiping stays enabled in
        // every case.
        int dragFlags = (viewHolder.getAdapterPosition() == 0 || mAdapter.size() <= 1) ? 0 : ItemTouchHelper.UP | ItemTouchHelper.DOWN ;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source_viewholder, RecyclerView.ViewHolder target_viewholder) {
        // A dragged row is not swapped with a row of another view type; returning false leaves
        // both where they are.
        if (source_viewholder.getItemViewType() != target_viewholder.getItemViewType()) {
            return false;
        }

        // The boolean from onItemMove is ignored and the move is always reported as done, so
        // dragging continues from the new position.
        mAdapter.onItemMove(source_viewholder.getAdapterPosition(), target_viewholder.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipe_direction) {
        // Only the two favourite view holder types lead to a dismissal; a swipe on any other
        // holder changes nothing in the adapter.
        if (viewHolder instanceof LineasFavoritasAdapter.LineasFavoritasItemViewHolder) {
            ItemTouchHelperAdapter adapter = (ItemTouchHelperAdapter)mAdapter;
            adapter.onItemDismiss(viewHolder.getAdapterPosition());
        }
        if (viewHolder instanceof ParadasFavoritasAdapter.ParadasFavoritasItemViewHolder) {
            ItemTouchHelperAdapter adapter = (ItemTouchHelperAdapter)mAdapter;
            adapter.onItemDismiss(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int action_state){
        // Only the start of a drag is signalled here; swipes and the idle state, where viewHolder
        // may be null, go straight to the superclass.
        if (action_state == ItemTouchHelper.ACTION_STATE_DRAG) {
            if(viewHolder instanceof LineasFavoritasAdapter.LineasFavoritasItemViewHolder) {
                LineasFavoritasAdapter.LineasFavoritasItemViewHolder itemViewHolder = (LineasFavoritasAdapter.LineasFavoritasItemViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            } else if (viewHolder instanceof ParadasFavoritasAdapter.ParadasFavoritasItemViewHolder) {
                ParadasFavoritasAdapter.ParadasFavoritasItemViewHolder itemViewHolder = (ParadasFavoritasAdapter.ParadasFavoritasItemViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }
        super.onSelectedChanged(viewHolder, action_state);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The superclass resets the row's view first, then the holder is notified; this runs after
        // both drags and swipes.
        super.clearView(recyclerView, viewHolder);
        if(viewHolder instanceof LineasFavoritasAdapter.LineasFavoritasItemViewHolder) {
            LineasFavoritasAdapter.LineasFavoritasItemViewHolder itemViewHolder = (LineasFavoritasAdapter.LineasFavoritasItemViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        } else if (viewHolder instanceof ParadasFavoritasAdapter.ParadasFavoritasItemViewHolder) {
            ParadasFavoritasAdapter.ParadasFavoritasItemViewHolder itemViewHolder = (ParadasFavoritasAdapter.ParadasFavoritasItemViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }
}
