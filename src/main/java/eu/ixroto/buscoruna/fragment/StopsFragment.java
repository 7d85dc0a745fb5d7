/*
 * Lists the user's favourite trips in a RecyclerView with drag reordering, renaming and deletion,
 * and saves the order on demand. onCreate takes the list from MainActivity and keeps a separate
 * snapshot copy in previousFavorites. onCreateView hands the list to FavoriteAdapter and attaches
 * an ItemTouchHelper. saveOrderChanges asks MainActivity whether the list now differs from the
 * snapshot and, if so, writes new positions. Each change sets MainActivity's force-reload flag,
 * and onResume checks that flag to call updateContent and then clear it.
 */
package eu.ixroto.buscoruna.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.activity.MainActivity;
import eu.ixroto.buscoruna.adapter.FavoriteAdapter;
import eu.ixroto.buscoruna.adapter.touch.DragStartListener;
import eu.ixroto.buscoruna.adapter.touch.ItemTouchCallback;
import eu.ixroto.buscoruna.model.TripDetails;
import eu.ixroto.buscoruna.support.Navigator;

import java.util.ArrayList;
import java.util.List;

public final class StopsFragment extends Fragment implements DragStartListener {
    private BusDatabase database;
    private List<TripDetails> favorites;
    private List<TripDetails> previousFavorites;
    private FavoriteAdapter adapter;
    private ItemTouchHelper itemTouchHelper;

    /**
     * The adapter receives this fragment as its DragStartListener and calls back here.
     * itemTouchHelper exists only after onCreateView has run.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        database = BusDatabase.getInstance(getActivity());
        favorites = ((MainActivity) getActivity()).getLineas();

        // Create a list that doesn't modify the original
        previousFavorites = new ArrayList<>();
        // A null or empty favourites list leaves the snapshot empty.
        if (favorites != null && !favorites.isEmpty())
            previousFavorites.addAll(favorites);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.main_paradas, container, false);
        FloatingActionButton addFab = layout.findViewById(R.id.addFab);
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).setForceReload(true);
                // The reload flag is set before leaving, so onResume refreshes the list when the
                // user comes back from the add screen.
                Navigator.openAddFavourite(getActivity());
            }
        });

        RecyclerView recyclerView = layout.findViewById(R.id.launcher_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new FavoriteAdapter(this, favorites, this);
        recyclerView.setAdapter(adapter);

        final ItemTouchCallback touchCallback = new ItemTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        return layout;
    }

    /**
     * Returns true only when the order changed and was written. Otherwise nothing is stored.
     */
    public boolean saveOrderChanges() {
        boolean hasUpdates = ((MainActivity) getActivity()).linesDiffer(favorites, previousFavorites);
        if (hasUpdates) {
            // Store the new order, first item gets the highest position
            int position = favorites.size();
            for (TripDetails trip : favorites) {
                database.updateFavoriteCounter(trip, position);
                position--;
            }
            // Refreshing the snapshot means a second call with no further moves returns false and
            // writes nothing.
            previousFavorites.clear();
            previousFavorites.addAll(favorites);
            ((MainActivity) getActivity()).setForceReload(true);
        }
        return hasUpdates;
    }

    @Override
    public final void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setCurrentFragment(this);
        ((MainActivity) getActivity()).setMapTypeItemVisible(false);
        // The reload runs once per time the flag is set, because the flag is cleared straight
        // after updateContent.
        if (((MainActivity) getActivity()).isForceReload()) {
            ((MainActivity) getActivity()).updateContent();
            ((MainActivity) getActivity()).setForceReload(false);
        }
    }

    /**
     * Deletes from the database first, then removes the item from the adapter. The reload flag is
     * only set when the fragment is still attached to an activity.
     */
    public void deleteFavorite(TripDetails trip) {
        database.deleteFavorite(trip);
        adapter.removeFavorite(trip);

        if (getActivity() != null)
            ((MainActivity) getActivity()).setForceReload(true);
    }

    /**
     * Pre-fills the current name when there is one. setCancelable(false) means only the two
     * buttons close the dialog.
     */
    public void showRenameDialog(final TripDetails trip, final ActionMode mode) {
        // get dialog_change_name.xml view
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View promptView = layoutInflater.inflate(R.layout.dialog_change_name, null);
        final EditText input = promptView.findViewById(R.id.editText);
        if (trip.getName() != null)
            input.setText(trip.getName());

        // setup a dialog window
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setMessage(R.string.fav_change_title).setCancelable(false)
                .setPositiveButton(R.string.buttonAccept,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Stores the name by favourite id, updates the in-memory trip so
                                // the list shows it without reloading, and ends the action mode
                                // that opened the dialog.
                                database.setFavoriteName(trip.getFavoriteId(), input.getText().toString());
                                trip.setName(input.getText().toString());
                                mode.finish();
                                ((MainActivity) getActivity()).setForceReload(true);
                            }
                        })
                .setNegativeButton(R.string.buttonCancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // set dialog view
        alertDialogBuilder.setView(promptView);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
}
