/*
 * Shows the arrival groups for one bus stop and keeps them current. onCreate opens a database,
 * reads the Stop from the "parada" argument and calls loadGroups, which fetches arrivals on a new
 * thread and posts the parsed groups back with runOnUiThread. onCreateView builds the adapter
 * around the same groups list. Later refreshes go through onRefresh and updateTask, which share
 * the inherited status field: onRefresh writes it and updateTask reads it.
 */
package eu.ixroto.buscoruna.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.activity.recycler.RefreshableListFragment;
import eu.ixroto.buscoruna.adapter.StopAdapter;
import eu.ixroto.buscoruna.model.ServiceGroup;
import eu.ixroto.buscoruna.model.Stop;
import eu.ixroto.buscoruna.support.BusApi;

import java.util.ArrayList;
import java.util.List;

public class StopFragment extends RefreshableListFragment {
  private BusDatabase database;
  private Stop stop;
  private List<ServiceGroup> groups;
  private StopAdapter adapter;
  /**
   * Runs on the UI thread after onRefresh has stored a new status. A null body shows the error and
   * keeps the old groups; otherwise the groups are re-parsed and given to the adapter.
   * stopRefreshing runs on both paths, so the refresh indicator is always cleared.
   */
  private final Runnable updateTask = () -> {
    if (status.getBody() == null) {
      showStatusError();
    } else {
      groups = BusApi.parseLines(status.getBody(), database);
      adapter.setGroups(groups);
      showUpdatedTime();
    }
    stopRefreshing();
  };

  @Override
  protected void onRefresh() {
    Log.d("BusCoruna", "iteration");

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        showLoadingMessage();
      }
    });

    // The fetch runs on the calling thread, between the two UI posts. updateTask reads the status
    // written here, so this assignment must come before the second post.
    status = BusApi.fetchArrivals(database, stop.getCode());

    runOnUiThread(updateTask);
  }

  /**
   * Loads the groups the first time the fragment opens. The network call runs on its own thread,
   * and every view change is posted back to the UI thread.
   */
  private void loadGroups() {
    showLoadingMessage();
    new Thread(new Runnable() {
      @Override
      public void run() {
        status = BusApi.fetchArrivals(database, stop.getCode());

        if (status.getBody() == null) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              showStatusError();
              // The progress bar may not exist yet if the view has not been created, so it is
              // checked before it is hidden.
              if (progressBar != null) {
                progressBar.setVisibility(ProgressBar.GONE);
              }
            }
          });
        } else {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              groups = BusApi.parseLines(status.getBody(), database);
              // An empty result gets one ServiceGroup.empty() entry, so the list has a row to
              // show. In that case no refresh thread is started, so a stop with no services is not
              // polled again.
              if (groups.isEmpty()) {
                groups.add(ServiceGroup.empty());
                showUpdatedTime();
                showGroups();
              } else {
                showUpdatedTime();
                showGroups();
                startRefreshThread();
              }
            }
          });
        }
      }
    }).start();
  }

  private void showGroups() {
    adapter.setGroups(groups);
    if (progressBar != null) {
      progressBar.setVisibility(ProgressBar.GONE);
    }
    if (recyclerView != null) {
      recyclerView.setVisibility(View.VISIBLE);
      recyclerView.scheduleLayoutAnimation();
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // This fragment opens its own BusDatabase. TripFragment uses the shared instance from
    // getInstance instead.
    database = new BusDatabase(getActivity());
    database.open();

    stop = (Stop) getArguments().getSerializable("parada");
    groups = new ArrayList<>();
    setHasOptionsMenu(true);
    loadGroups();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The adapter is built on the list created in onCreate. Later results reach it through
    // setGroups, because the field is reassigned rather than filled in place.
    adapter = new StopAdapter(getActivity(), groups, stop, database);
    return createView(inflater, container, this, adapter);
  }

}
