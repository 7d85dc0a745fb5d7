/*
 * Base for list fragments that refresh their data on a background thread. A subclass builds its
 * view with createView, which inflates a recycler list, swipe-to-refresh layout and progress bar.
 * It also calls startRefreshThread, whose thread waits refreshInterval and then calls onRefresh
 * every 20 seconds while refreshing is true and an activity is attached. onPause ends that loop
 * and zeroes the first delay, and each later onResume starts a new thread if none is alive, so
 * refreshing resumes at once. Helper methods report loading, errors and the update time in the
 * action bar subtitle.
 */
package eu.ixroto.buscoruna.activity.recycler;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.activity.MainActivity;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.support.ApiResponse;
import eu.ixroto.buscoruna.support.Navigator;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class RefreshableListFragment extends Fragment {

    protected RecyclerView recyclerView;

    protected ProgressBar progressBar;

    /**
     * A status of -1 shows the connection error and -2 the fetch error; other values or null leave
     * the subtitle as it is.
     */
    protected ApiResponse status;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Loop condition of the refresh thread. Once onPause clears it, the thread exits the next time
     * it wakes and checks the condition.
     */
    private boolean refreshing = true;

    private Thread refreshThread;

    /**
     * Delay before the first refresh of a new thread. It is set to 0 in onPause, so a restarted thread
     * refreshes at once.
     */
    private long refreshInterval = 20 * 1000;

    /**
     * Makes the first onResume start no thread, so the first thread only comes from
     * startRefreshThread being called directly.
     */
    private boolean firstResume = true;

    protected final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    private boolean hasActivity() {
        return (getActivity() != null);
    }

    private boolean isThreadRunning() {
        return !isThreadDead();
    }

    private boolean isThreadDead() {
        return  (refreshThread == null || !refreshThread.isAlive());
    }

    /**
     * The interrupt only wakes whichever sleep the thread is in. Both catch blocks swallow it, so
     * the loop goes on and calls onRefresh at once if refreshing is still true, or ends if it is
     * false.
     */
    private void stopRefreshThread(){
        if(isThreadRunning()) {
            refreshThread.interrupt();
        }
    }

    /**
     * The layout manager takes the given fragment's activity, and this must run before
     * stopRefreshing, which uses the swipe layout found here.
     */
    protected View createView(final LayoutInflater inflater,
                              ViewGroup container,
                              Fragment fragment,
                              RecyclerView.Adapter adapter) {

        View view = inflater.inflate(R.layout.main_recycler, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerList);
        recyclerView.setLayoutManager(new LinearLayoutManager(fragment.getActivity()));
        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.corporative);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Interrupting the sleeping thread makes it refresh right away
                stopRefreshThread();
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        return view;
    }

    /**
     * Called on the refresh thread, and only when an activity is attached. View updates, including
     * the subtitle helpers below, belong inside runOnUiThread.
     */
    protected abstract void onRefresh();

    /**
     * onRefresh runs on the refresh thread. The action is dropped when getActivity() is null.
     */
    protected void runOnUiThread(Runnable action) {
        if(hasActivity()) {
            getActivity().runOnUiThread(action);
        }
    }

    protected void showLoadingMessage() {
        if (getActivity() != null) {
            // The host activity must be a BaseActivity, or the cast throws.
            ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setSubtitle(R.string.consultando);
            }
        }
    }

    protected void showConnectionError() {
        if (getActivity() != null) {
            ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setSubtitle(R.string.errorConexion);
            }
        }
    }

    protected void showFetchError() {
        if (getActivity() != null) {
            ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setSubtitle(R.string.errorConsultando);
            }
        }
    }

    /**
     * Picks the subtitle message from the stored status.
     */
    protected void showStatusError() {
        if (status != null) {
            if (status.getStatus() == -1) {
                showConnectionError();
            } else if (status.getStatus() == -2) {
                showFetchError();
            }
        }
    }

    protected void showUpdatedTime() {
        if (getActivity() != null) {
            ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // Produces, for example, "Actualizado 14:05:09" from the 24-hour timeFormat.
                actionBar.setSubtitle("Actualizado " + timeFormat.format(new Date()));
            }
        }
    }

    protected void stopRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up button restarts the app from any host other than MainActivity. The
        // non-short-circuit & still evaluates both sides, which has no side effect here.
        if (!(getActivity() instanceof MainActivity) & (item.getItemId() == android.R.id.home)) {
            Navigator.restartApp(getActivity());
            return true;
        } else{
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replaces the stored thread reference without touching an earlier thread. onResume only calls
     * this when no thread is alive. Example: on the first start the first refresh comes 20000 ms
     * later; after a pause the interval is 0, so the first refresh comes immediately and then
     * every 20 s.
     */
    final protected void startRefreshThread() {
        refreshThread = new Thread(new Runnable() {
            public final void run() {

                try {
                    Thread.sleep(refreshInterval);

                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }

                while (refreshing) {

                    if(getActivity() != null) {
                        onRefresh();
                    }

                    try {
                        // The loop always waits a fixed 20 seconds; refreshInterval only affects
                        // the first wait.
                        Thread.sleep(20 * 1000);

                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            }
        });

        refreshThread.start();

    }

    @Override
    public final void onPause() {
        super.onPause();
        refreshing = false;
        // Zeroing the interval makes the thread started by the next onResume refresh without
        // waiting.
        refreshInterval = 0;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
        } else {
            refreshing = true;

            // A thread still sleeping from before the pause counts as alive, so no second thread
            // is started. That old thread keeps looping because refreshing is true again.
            if(refreshThread == null || !refreshThread.isAlive()) {
                startRefreshThread();
            }
        }
    }
}
