/*
 * Binds a list of saved favourites into cards that show the stop, an optional trip name and line
 * icons. Tapping a card opens section times when the favourite has a trip, and stop times when it
 * does not. A long press starts a drag through the DragStartListener and opens a contextual action
 * mode with edit and delete items for the selected favourite. Drag moves swap entries in the
 * shared list and dismissals remove them. When a drag ends, the host is asked to save the order,
 * and the action mode is closed if the host reports success.
 */
package eu.ixroto.buscoruna.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.adapter.touch.DragStartListener;
import eu.ixroto.buscoruna.adapter.touch.ItemTouchListener;
import eu.ixroto.buscoruna.fragment.StopsFragment;
import eu.ixroto.buscoruna.model.TripDetails;
import eu.ixroto.buscoruna.support.Navigator;

import java.util.Collections;
import java.util.List;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.FavoriteHolder> implements ItemTouchListener {

    /**
     * The caller's list, held by reference, so swaps and removals here change it directly.
     */
    private List<TripDetails> favorites;
    private StopsFragment host;

    private final DragStartListener selectionListener;
    /**
     * The favourite last long-pressed while an action mode is running. It is matched by favourite
     * id when binding and reset to null when the mode is destroyed.
     */
    private TripDetails selectedFavorite;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so onItemClear can close a
     * mode that is still open.
     */
    private ActionMode actionMode;

    public class FavoriteHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public CardView card;
        public LinearLayout iconContainer;

        public FavoriteHolder(View itemView, TextView name, CardView card, LinearLayout iconContainer) {
            super(itemView);
            this.name = name;
            this.card = card;
            this.iconContainer = iconContainer;
        }

        public void setNormalBackground() {
            // Night mode uses dark grey cards and light mode uses white ones; the selected colours
            // below are one step lighter in each theme.
            card.setCardBackgroundColor(DialogHelper.isNightMode(host.getContext()) ? Color.DKGRAY : Color.WHITE);
        }

        public void setSelectedBackground() {
            card.setCardBackgroundColor(DialogHelper.isNightMode(host.getContext()) ? Color.GRAY : Color.LTGRAY);
        }

    }

    public FavoriteAdapter(StopsFragment host, List<TripDetails> favorites, DragStartListener selectionListener) {
        this.favorites = favorites;
        this.host = host;
        this.selectionListener = selectionListener;
    }

    @Override
    public void onBindViewHolder(final FavoriteHolder holder, int position) {
        final TripDetails favorite = favorites.get(position);
        // Only favourites with a stop get text, icons and a tap listener. The long-press listener
        // and the background below are set for every row.
        if (favorite.getStop() != null) {
            if (favorite.getName() == null) {
                // Para parada, sin trayecto
                holder.name.setText(favorite.getStop().toString());
            } else {
                // Para parada, con trayecto
                String text = favorite.getStop().getFormattedCode() + " - " + favorite.getName();
                holder.name.setText(text);
            }

            // A recycled card still holds the icons from its previous binding, so they are removed
            // before this favourite's icons are added.
            holder.iconContainer.removeAllViews();

            for (String lineCode : favorite.getLineIcons()) {
                ImageView icon = new ImageView(host.getContext());
                icon.setImageResource(DialogHelper.getLineDrawableIdByCode(lineCode, host.getContext()));
                // Converts 27 dp to pixels, rounding to the nearest pixel: at density 2.0 the
                // value is 27 * 2.0 + 0.5 = 54.5, which casts to 54.
                int size = (int) (27 * host.getResources().getDisplayMetrics().density + 0.5f);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                icon.setLayoutParams(params);
                holder.iconContainer.addView(icon);
            }

            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (favorite.getTrip() != null) {
                        Navigator.openSectionTimes(host.getContext(), favorite);
                    } else {
                        Navigator.openStopTimes(host.getContext(), favorite.getStop());
                    }
                }
            });
        }

        holder.card.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A drag starts on every long press, whether or not an action mode is already
                // open.
                selectionListener.onStartDrag(holder);
                // Only the first long press opens the action mode; later presses while it is open
                // only change which favourite is selected.
                if (selectedFavorite == null) {
                    ((AppCompatActivity) holder.itemView.getContext()).startSupportActionMode(actionModeCallback);
                }
                selectedFavorite = favorite;
                holder.setSelectedBackground();
                return true;
            }
        });

        // Selection is matched by favourite id, not by identity, so it survives rebinding. Nothing
        // is highlighted while the selected id is null.
        if (selectedFavorite != null && selectedFavorite.getFavoriteId() != null && selectedFavorite.getFavoriteId().equals(favorite.getFavoriteId())) {
            holder.setSelectedBackground();
        } else {
            holder.setNormalBackground();
        }
    }

    @Override
    public FavoriteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_fav_rowlist_full, parent, false);

        TextView tv = (TextView) v.findViewById(R.id.text);
        CardView card = (CardView) v.findViewById(R.id.container);
        LinearLayout iconContainer = (LinearLayout) v.findViewById(R.id.containerIcons);
        return new FavoriteHolder(v, tv, card, iconContainer);
    }

    /**
     * Removes the first entry equal to the argument and sends no change notification to the
     * RecyclerView.
     */
    public void removeFavorite(TripDetails favorite) {
        favorites.remove(favorite);
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes by index and notifies that single position, so the remaining rows shift up by
        // one.
        favorites.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Swapping matches a one-step move when the two positions are adjacent; for positions farther
     * apart, the entries in between stay where they are. Returning true tells the touch handling
     * that the move was applied.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Movemos las posiciones con swap
        Collections.swap(favorites, fromPosition, toPosition);

        // Notificamos el movimiento
        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu is never changed after onCreateActionMode has built
            // it.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing both fields and rebinding every row returns any highlighted card to the
            // normal background.
            actionMode = null;
            selectedFavorite = null;
            notifyDataSetChanged();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // With no selection the click is consumed without effect.
            if (selectedFavorite == null) {
                return true;
            }
            // The ids match the items added in onCreateActionMode. The first item hands the mode
            // to the rename dialog and leaves it open. The second item closes the mode right after
            // host.deleteFavorite.
            if (item.getItemId() == 1) {
                host.showRenameDialog(selectedFavorite, mode);
            } else if (item.getItemId() == 2) {
                host.deleteFavorite(selectedFavorite);
                mode.finish();
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Item ids 1 and 2 are the ids tested in onActionItemClicked, and the order values
            // place edit before delete.
            menu.add(0, 1, 1, R.string.editar).setIcon(R.drawable.ic_action_edit);
            menu.add(0, 2, 2, R.string.eliminar).setIcon(R.drawable.ic_action_delete);
            actionMode = mode;
            return true;
        }

    };

    @Override
    public void onItemClear() {
        // Runs when a drag or swipe gesture ends. The open action mode is finished only if saving
        // the new order succeeds.
        if (host.saveOrderChanges()) {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    @Override
    public int getItemCount() {
        return favorites.size();
    }

}
