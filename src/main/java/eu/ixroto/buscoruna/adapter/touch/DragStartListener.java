/*
 * Lets a caller ask for a RecyclerView row to start being dragged.
 */
package eu.ixroto.buscoruna.adapter.touch;

import androidx.recyclerview.widget.RecyclerView;

public interface DragStartListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
