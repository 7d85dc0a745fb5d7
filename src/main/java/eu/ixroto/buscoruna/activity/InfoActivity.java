/*
 * Downloads the fare text on a background thread while a progress dialog shows. The Galician file
 * is used when the device language is gl, the Spanish one otherwise. Back on the UI thread, the
 * lines fill three text views and a dated footer.
 */
package eu.ixroto.buscoruna.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.adapter.DialogHelper;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.support.HttpFetcher;

import java.util.List;
import java.util.Locale;

public final class InfoActivity extends BaseActivity {

	// Label shown before the information date
	private String fareDate;

	private ProgressDialog progressDialog;

	private void loadFareInfo() {
		this.progressDialog = DialogHelper.showDownloadProgress(this);

		new Thread() {
			@Override
			public final void run() {
				String suffix = "gl".equalsIgnoreCase(Locale.getDefault()
						.getLanguage()) ? "gl" : "es";

				final HttpFetcher.FetchResult result = HttpFetcher
						.fetchWithFallback("fare/fare_" + suffix);

				runOnUiThread(new Runnable() {
					public void run() {
						if (result != null) {
							showFareInfo(result.getLines());
						}

						// The dialog is dismissed even when the download returned null.
						InfoActivity.this.progressDialog.dismiss();
					}
				});
			}
		}.start();
	}

	private void showFareInfo(final List<String> lines) {
		if (lines == null) {
			return;
		}

		LinearLayout infoLayout = (LinearLayout) findViewById(R.id.infoLayout);

		if (infoLayout == null) {
			return;
		}

		String dataVersion = lines.get(0);

		String[] precio = lines.get(1).split("#");
		StringBuilder precioFinal = new StringBuilder();
		for (String pre : precio) {
			String[] p = pre.split("@");
			precioFinal.append("\t- ").append(p[0]).append(" ").append(p[1])
					.append("\n");
		}

		((TextView) findViewById(R.id.precio_message))
				.setText(precioFinal.substring(0, precioFinal.length() - 1));
		((TextView) findViewById(R.id.pmus_message)).setText(lines.get(2)
				.replace('#', '\n'));
		((TextView) findViewById(R.id.observaciones_message)).setText(lines
				.get(3).replace('#', '\n'));

		// Add the information date
		TextView text = DialogHelper.createTextView(this, fareDate + " "
				+ dataVersion, 10.0f, 20);
		text.setGravity(Gravity.RIGHT);
		infoLayout.addView(text);
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BusDatabase.getInstance(this);
		setContentView(R.layout.main_info);
		setupToolbar();

		// fareDate is read before the download starts, so it is set when showFareInfo builds the
		// footer.
		fareDate = getResources().getString(R.string.infoLineaFechaInformacion);

		loadFareInfo();
	}

	@Override
	public void onDestroy() {
		// Dismissing a dialog that is still showing keeps it from outliving the activity window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		super.onDestroy();
	}

}
