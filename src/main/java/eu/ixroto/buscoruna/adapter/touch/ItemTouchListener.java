/*
 * Receives ItemTouchCallback's move, dismiss and gesture-end events, by adapter position.
 */
package eu.ixroto.buscoruna.adapter.touch;

public interface ItemTouchListener {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    void onItemClear();

}
