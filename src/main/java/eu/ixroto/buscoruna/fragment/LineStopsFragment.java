/*
 * Shows the stops of one line passed in the arguments. It loads them once on a background thread,
 * then hands later refreshes to the inherited refresh machinery. Both loadStopsAsync and onRefresh
 * fetch off the UI thread into the shared status field, then parse and update the adapter on the
 * UI thread through runOnUiThread. The adapter is built in onCreateView over the list created in
 * onCreate, and each later result is passed to it with updateLines.
 */
package eu.ixroto.buscoruna.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.activity.recycler.RefreshableListFragment;
import eu.ixroto.buscoruna.adapter.LineStateAdapter;
import eu.ixroto.buscoruna.model.BusArrival;
import eu.ixroto.buscoruna.model.Line;
import eu.ixroto.buscoruna.support.BusApi;

import java.util.ArrayList;
import java.util.List;

public class LineStopsFragment extends RefreshableListFragment {

    private BusDatabase db;
    private Line line;
    /**
     * Starts empty in onCreate; each parse assigns a new list here, and that list is then handed
     * to the adapter through updateLines.
     */
    private List<BusArrival> stops;
    private LineStateAdapter adapter;

    private void loadStopsAsync() {

        showLoadingMessage();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The network fetch runs here, off the UI thread; its result goes into the
                // inherited status field, which the posted UI runnables read afterwards.
                status = BusApi.fetchStops(db, line);

                // A null body counts as a failed fetch: the error is shown, the spinner hidden,
                // and no refresh thread is started.
                if (status.getBody() == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showStatusError();
                            if (progressBar != null) progressBar.setVisibility(View.GONE);
                        }
                    });
                } else {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Parsing happens on the UI thread, inside the posted runnable, after
                            // the fetch has finished.
                            stops = BusApi.parseStops(status.getBody(), line, db);

                            // With no stops, one placeholder row is shown instead of an empty
                            // list, and periodic refreshing is never started for this load.
                            if (stops.isEmpty()) {
                                stops.add(BusArrival.placeholder());
                                showUpdatedTime();
                                adapter.updateLines(stops);
                                if (progressBar != null) progressBar.setVisibility(View.GONE);
                                if (recyclerView != null) {
                                    recyclerView.setVisibility(View.VISIBLE);
                                    recyclerView.scheduleLayoutAnimation();
                                }
                            } else {
                                showUpdatedTime();
                                adapter.updateLines(stops);
                                if (progressBar != null) progressBar.setVisibility(View.GONE);
                                if (recyclerView != null) {
                                    recyclerView.setVisibility(View.VISIBLE);
                                    recyclerView.scheduleLayoutAnimation();
                                }
                                // Only a non-empty first result starts the refresh thread.
                                startRefreshThread();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Posted by onRefresh right after its fetch, so it reads the status written just before. It
     * ends the refresh with stopRefreshing whether or not the fetch succeeded.
     */
    private final Runnable updateStopsUi = new Runnable() {

        public void run() {
            if (status.getBody() == null) {
                showStatusError();
            } else {

                stops = BusApi.parseStops(status.getBody(), line, db);
                adapter.updateLines(stops);
                showUpdatedTime();
            }

            stopRefreshing();
        }
    };

    @Override
    protected void onRefresh() {
        Log.d("BusCoruna", "iteration");
        //Primero, feedback al usuario de que estamos actualizando
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingMessage();
            }
        });

        // Runs on the calling thread, since UI work is posted separately. The loading message is
        // posted before the fetch so the user sees feedback first.
        status = BusApi.fetchStops(db, line);
        runOnUiThread(updateStopsUi);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = BusDatabase.getInstance(getActivity());
        // Expects arguments carrying a Line under the key "linea".
        line = (Line) getArguments().getSerializable("linea");

        stops = new ArrayList<>();

        // Retaining the instance keeps db, line and stops across configuration changes, so
        // onCreate and the first load are not repeated. onCreateView still runs again and rebuilds
        // the adapter over the current stops.
        setRetainInstance(true);

        loadStopsAsync();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adapter = new LineStateAdapter(getActivity(), stops);
        return createView(inflater, container, this, adapter);
    }
}
