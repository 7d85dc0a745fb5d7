/*
 * Shows the stops of one line, passed as the serializable intent extra "linea", in a
 * LineStopsFragment. The layout is chosen first, from the ads flag, the API level and the line's
 * publisher value. An AdView created for some layouts is then paused, resumed and destroyed along
 * with the activity.
 */
package eu.ixroto.buscoruna.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdView;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.adapter.DialogHelper;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.fragment.LineStopsFragment;
import eu.ixroto.buscoruna.model.Line;
import eu.ixroto.buscoruna.support.ApiLevel;

public final class EstadoLineaActivity extends BaseActivity {

	private Line line;
	private AdView adView;
	private BusDatabase database;

	/**
	 * A null or 0 publisher gives the plain layout. A publisher of 1 loads a web ad from the base
	 * URL and the line's ad key, without an AdView, and 3 uses the large ad layout. Any other
	 * value, and API levels below 14, use the standard ad layout.
	 */
	private void showLineLayout(final boolean showAds) {
		if (ApiLevel.isApiAbove8 && showAds) {
			if (ApiLevel.isApi14OrHigher) {
				Integer publisher = database.getPublisher(line.getNumber(),
						null);

				// No publisher for this line: layout without ads
				if (publisher == null || publisher == 0) {
					setContentView(R.layout.main_tiemposparada);
					return;
				}

				if (publisher == 1) {
					setContentView(R.layout.main_tiemposparada_adbypic);
					DialogHelper.loadAdWebView(this,
							database.getAdsBaseUrl(),
							database.getAdKey(line.getNumber(), null));
				} else if (publisher == 3) {
					setContentView(R.layout.main_tiemposparada_ads_large);
					adView = DialogHelper.createAdView(this);
				} else {
					setContentView(R.layout.main_tiemposparada_ads);
					adView = DialogHelper.createAdView(this);
				}
			} else {
				setContentView(R.layout.main_tiemposparada_ads);
				adView = DialogHelper.createAdView(this);
			}
		} else {
			setContentView(R.layout.main_tiemposparada);
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = BusDatabase.getInstance(this);

		// The extra must be present, because line is used right away for the publisher lookup and
		// the title.
		line = (Line) getIntent().getSerializableExtra("linea");

		boolean showAds = database.hasNoAds();

		// Choose the layout depending on the ads configuration
		showLineLayout(showAds);
		// This runs after the layout is set because the fragment below is placed into
		// R.id.content_frame of that layout.
		setupToolbar();

		// Keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getSupportActionBar().setTitle(line.getShortName() + " - " + line.getLongName());

		Fragment lineaFragment = new LineStopsFragment();

		Bundle args = new Bundle();
		args.putSerializable("linea", this.line);
		lineaFragment.setArguments(args);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, lineaFragment);
		transaction.commit();

		// Log it when opening the line stops adapter
		Bundle bundle = new Bundle();
		bundle.putString("line_code", line.getShortName());
		analytics.logEvent("stats_line", bundle);
	}

	@Override
	public void onDestroy() {
		// adView is null for publisher 1 and for the layouts without ads, so only a created AdView
		// gets these lifecycle calls.
		if (adView != null) {
			adView.destroy();
		}

		super.onDestroy();
	}

	@Override
	public final void onPause() {
		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}

	@Override
	public final void onResume() {
		if (adView != null) {
			adView.resume();
		}

		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Returning false means this activity handles no menu item.
		return false;
	}
}
