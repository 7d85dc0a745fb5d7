/*
 * Downloads and shows the timetable of the line given in the "linea" extra. onCreate opens a
 * progress dialog, ties the tabs to the pager and starts fetchTimetable. That method asks the
 * TIMETABLE_BASE_URL server and falls back once to TIMETABLE_BASE_URL_ALT when the request fails.
 * A successful reply becomes a pager adapter with one tab for each service type found, while any
 * final failure goes through showError. Both outcomes dismiss the shared progress dialog, and
 * onDestroy dismisses it if the activity ends first.
 */
package eu.ixroto.buscoruna.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.adapter.DialogHelper;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.fragment.TimetableFragment;
import eu.ixroto.buscoruna.model.Line;
import eu.ixroto.buscoruna.rest.RestApiAdapter;
import eu.ixroto.buscoruna.rest.TimeEndpoint;
import eu.ixroto.buscoruna.rest.time.Service;
import eu.ixroto.buscoruna.rest.time.Timetable;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class TimetableActivity extends BaseActivity {

    /**
     * Read from the intent in onCreate and used both as the request key (its short name) and as an
     * argument for each tab's fragment.
     */
    private Line line;

    private BusDatabase preferences;

    /**
     * Shown in onCreate and dismissed by exactly one of showTimetable or showError once a fetch
     * chain ends.
     */
    private ProgressDialog progressDialog;

    private ViewPager pager;

    /**
     * Second and last attempt. A missing or empty URL, a non-success reply or a network failure
     * all end in showError, with no further retry.
     */
    private void fetchTimetableAlt() {
        String url = preferences.getParameter("TIMETABLE_BASE_URL_ALT");
        if (url != null && !url.isEmpty()) {
            RestApiAdapter
                    .getClient(url)
                    .create(TimeEndpoint.class)
                    .getLineTimetable(line.getShortName())
                    .enqueue(new Callback<Timetable>() {
                        @Override
                        public void onResponse(Call<Timetable> call, Response<Timetable> response) {
                            if (response.isSuccessful()) {
                                showTimetable(response.body());
                            } else {
                                showError();
                            }
                        }

                        @Override
                        public void onFailure(Call<Timetable> call, Throwable t) {
                            showError();
                        }
                    });
        } else {
            showError();
        }
    }

    /**
     * A missing or empty primary URL goes straight to showError without trying the alternate one.
     * Example: if the primary server answers 500, fetchTimetableAlt runs, and if that succeeds the
     * tabs appear as usual.
     */
    private void fetchTimetable() {
        String url = preferences.getParameter("TIMETABLE_BASE_URL");
        if (url != null && !url.isEmpty()) {
            RestApiAdapter
                    .getClient(url)
                    .create(TimeEndpoint.class)
                    .getLineTimetable(line.getShortName())
                    .enqueue(new Callback<Timetable>() {
                        @Override
                        public void onResponse(Call<Timetable> call, Response<Timetable> response) {
                            if (response.isSuccessful()) {
                                // The body is handed over as is; showTimetable reads its services
                                // and extension.
                                showTimetable(response.body());
                            } else {
                                fetchTimetableAlt();
                            }
                        }

                        @Override
                        public void onFailure(Call<Timetable> call, Throwable t) {
                            fetchTimetableAlt();
                        }
                    });
        } else {
            showError();
        }
    }

    private void showError() {
        progressDialog.dismiss();
        // The snackbar is anchored to the pager, which exists from onCreate on.
        Snackbar.make(findViewById(R.id.viewpager), R.string.alert_error, Snackbar.LENGTH_LONG).show();
    }

    private void showTimetable(Timetable timetable) {
        // The tab strip was bound to this pager in onCreate, so setting the adapter is enough for
        // the tabs to be rebuilt from it.
        pager.setAdapter(new TimetablePagerAdapter(getSupportFragmentManager(), timetable));
        // A non-empty extension is formatted into the warning text, and that text and its divider
        // are shown. A null or empty one hides both.
        if (timetable.getExtension()!=null && !timetable.getExtension().isEmpty()) {
            ((TextView) findViewById(R.id.text_extension)).setText(getResources().getString(R.string.timetable_extension_warning, timetable.getExtension()));
            findViewById(R.id.text_extension).setVisibility(View.VISIBLE);
            findViewById(R.id.divisor_selector).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.text_extension).setVisibility(View.GONE);
            findViewById(R.id.divisor_selector).setVisibility(View.GONE);
        }

        progressDialog.dismiss();
    }

    /**
     * Returns the first service whose type equals serviceType, or null if none matches. Example:
     * with services of types 1 and 3, asking for 2 gives null.
     */
    public Service findService(Timetable timetable, int serviceType) {
        for (Service service : timetable.getService()) {
            if (service.getType() == serviceType) {
                return service;
            }
        }

        return null;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        preferences = BusDatabase.getInstance(this);

        setContentView(R.layout.main_timetable);

        setupToolbar();

        line = (Line) getIntent().getSerializableExtra("linea");

        getSupportActionBar().setTitle(getResources().getString(R.string.infoLineaTitle) + " " + line.getShortName());

        progressDialog = DialogHelper.showDownloadProgress(this);

        pager = (ViewPager) findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // The tabs are bound before any adapter exists; they fill in when showTimetable sets one.
        tabLayout.setupWithViewPager(pager);

        fetchTimetable();
    }

    @Override
    public void onDestroy() {
        // Covers the activity being closed while a request is still pending, when neither
        // showTimetable nor showError has dismissed the dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }


    /**
     * Builds the tabs in a fixed order (types 1, 2, 3 as weekdays, Saturdays, Sundays), skipping
     * any type the timetable lacks, so there are zero to three tabs. Example: with only types 1
     * and 3 there are two tabs, and position 1 is Sundays.
     */
    public class TimetablePagerAdapter extends FragmentPagerAdapter {

        private List<TabInfo> tabs = new ArrayList<TabInfo>();

        public TimetablePagerAdapter(FragmentManager fm, Timetable timetable) {
            super(fm);

            Service service = findService(timetable, 1);
            if (service != null) {
                tabs.add(new TabInfo(getResources()
                        .getString(R.string.timetable_working_days), service));
            }

            service = findService(timetable, 2);
            if (service != null) {
                tabs.add(new TabInfo(getResources()
                        .getString(R.string.timetable_saturdays), service));
            }

            service = findService(timetable, 3);
            if (service != null) {
                tabs.add(new TabInfo(getResources().getString(R.string.timetable_sundays),
                        service));
            }
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built from the tab's service and the activity's line each time the
            // pager asks for one.
            return TimetableFragment.newInstance(tabs.get(position).service, line);
        }
    }

    /**
     * Pairs a tab title with the service that its page shows.
     */
    public class TabInfo {

        String title;

        Service service;

        public TabInfo(String title, Service service) {
            this.title = title;
            this.service = service;
        }
    }
}
