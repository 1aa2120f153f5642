/*
 * Callbacks an adapter exposes for drag moves, swipe dismissals and item count.
 */
package es.talnetor.movil.helpers;

public interface ItemTouchHelperAdapter {
    boolean onItemMove(int from_position, int to_position);
    void onItemDismiss(int position);
    int size();
}
