/*
 * Hooks a view holder can implement for when a drag starts and ends.
 */
package es.talnetor.movil.helpers;

public interface ItemTouchViewHolderHelper {
    void onItemSelected();

    void onItemClear();
}
