/*
 * Shows the about screen with the app version appended to the title and to the changelog heading.
 * The demo-video text is rendered as HTML with tappable links.
 */
package eu.ixroto.buscoruna.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.support.AppVersion;

public final class AyudaActivity extends BaseActivity {
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BusDatabase.getInstance(this);

		setContentView(R.layout.main_about);
		setupToolbar();
		setTitle(getTitle() + " " + AppVersion.getVersionName(this));

		// Log de cambios
		TextView changelogTitle = (TextView) findViewById(R.id.changelog_title);
		changelogTitle.setText(changelogTitle.getText() + " "
				+ AppVersion.getVersionName(this));

		// Demo app
		TextView demoTitle = (TextView) findViewById(R.id.video_demo);
		// Android N added the fromHtml overload that takes flags, where 0 is the legacy mode.
		// Older versions only have the single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)  {
			demoTitle.setText(Html.fromHtml(getString(R.string.video_demo), 0));
		} else {
			demoTitle.setText(Html.fromHtml(getString(R.string.video_demo)));
		}

		// Without LinkMovementMethod the links would render but not respond to taps.
		demoTitle.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
