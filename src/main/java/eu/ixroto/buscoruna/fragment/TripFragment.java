/*
 * Shows the arrival times of one trip (a line at a stop) and keeps them current. It uses the same
 * load and refresh flow as the stop screen, but reads a Trip from the "tramo" argument and fetches
 * by the trip's stop code. The status text goes to the TiemposLineaActivity host's time views
 * instead of the fragment's own views.
 */
package eu.ixroto.buscoruna.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.activity.TiemposLineaActivity;
import eu.ixroto.buscoruna.activity.recycler.RefreshableListFragment;
import eu.ixroto.buscoruna.adapter.ScheduleAdapter;
import eu.ixroto.buscoruna.model.Arrival;
import eu.ixroto.buscoruna.model.Trip;
import eu.ixroto.buscoruna.support.BusApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TripFragment extends RefreshableListFragment {
  private BusDatabase database;
  private Trip trip;
  private List<Arrival> arrivals;
  private ScheduleAdapter adapter;
  /**
   * Posted after a refresh fetch. It parses the stored status with the trip and activity into
   * arrivals, or shows the error if the body is null. In both cases it ends the refresh.
   */
  private final Runnable updateTask = () -> {
    if (status.getBody() == null) {
      showStatusError();
    } else {
      arrivals = BusApi.parseArrivals(status.getBody(), trip, database, getActivity());
      adapter.setArrivals(arrivals);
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

    // The fetch is for the whole stop. Narrowing the result to this trip is left to parseArrivals.
    status = BusApi.fetchArrivals(database, trip.getStop().getCode());

    runOnUiThread(updateTask);
  }

  /**
   * Unlike the stop screen, the error path here also calls showArrivals. That hides the progress
   * bar and shows the list, which is still empty or holds the last arrivals.
   */
  private void loadArrivals() {
    showLoadingMessage();
    new Thread(new Runnable() {
      @Override
      public void run() {
        status = BusApi.fetchArrivals(database, trip.getStop().getCode());

        if (status.getBody() == null) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              showStatusError();
              showArrivals();
            }
          });
        } else {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              arrivals = BusApi.parseArrivals(status.getBody(), trip, database, getActivity());
              // With no arrivals, a single Arrival.empty() placeholder is shown and polling is not
              // started. The refresh thread starts only when real arrivals were found.
              if (arrivals.isEmpty()) {
                arrivals.add(Arrival.empty());
                showUpdatedTime();
                showArrivals();
              } else {
                showUpdatedTime();
                showArrivals();
                startRefreshThread();
              }
            }
          });
        }
      }
    }).start();
  }

  private void showArrivals() {
    adapter.setArrivals(arrivals);
    if (progressBar != null) {
      progressBar.setVisibility(ProgressBar.GONE);
    }
    if (recyclerView != null) {
      recyclerView.setVisibility(View.VISIBLE);
      recyclerView.scheduleLayoutAnimation();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Takes the shared database instance instead of opening a new one.
    database = BusDatabase.getInstance(getActivity());
    trip = (Trip) getArguments().getSerializable("tramo");
    arrivals = new ArrayList<>();
    setHasOptionsMenu(true);
    loadArrivals();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    adapter = new ScheduleAdapter(getActivity(), trip, arrivals);
    return createView(inflater, container, this, adapter);
  }

  @Override
  protected void showLoadingMessage() {
    if (getActivity() != null)
      for (TextView t : ((TiemposLineaActivity) getActivity()).getTimeViews()) {
        t.setText(R.string.consultando);
      }
  }

  @Override
  protected void showConnectionError() {
    if (getActivity() != null)
      for (TextView t : ((TiemposLineaActivity) getActivity()).getTimeViews()) {
        t.setText(R.string.errorConexion);
      }
  }

  @Override
  protected void showFetchError() {
    if (getActivity() != null)
      for (TextView t : ((TiemposLineaActivity) getActivity()).getTimeViews()) {
        t.setText(R.string.errorConsultando);
      }
  }

  @Override
  protected void showUpdatedTime() {
    if (getActivity() != null)
      for (TextView t : ((TiemposLineaActivity) getActivity()).getTimeViews()) {
        // Writes the text "Actualizado " followed by the current time in the inherited timeFormat.
        t.setText("Actualizado " + timeFormat.format(new Date()));
      }
  }

}
