/*
 * Runs on the UI thread after the background update check. It either moves on from the loading
 * screen or shows the failure state.
 */
package eu.ixroto.buscoruna;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.ixroto.buscoruna.adapter.DialogHelper;
import eu.ixroto.buscoruna.support.Navigator;

class InitFinishedTask implements Runnable {
	final InitThread thread;

	InitFinishedTask(final InitThread initThread) {
		thread = initThread;
	}

	@Override
	public void run() {
		// On first install the privacy policy opens instead of the main screen.
		if (thread.coruna.dataReady) {
			if (thread.prefs.isFirstInstall()) {
				Navigator.openPrivacyPolicy(thread.coruna);
			} else {
				// Everything ok, we can open the main activity
				Navigator.openMain(thread.coruna);
			}
		} else {
			// We cant init data
			TextView tv = (TextView) thread.coruna.findViewById(R.id.init_text);
			tv.setText("");
			ProgressBar progress = (ProgressBar) thread.coruna
					.findViewById(R.id.init_progress);
			progress.setVisibility(View.GONE);

			// No dialog is shown on an activity that is already finishing, since its window is
			// going away.
			if (!thread.coruna.isFinishing()) {
				// Show error dialog
				DialogHelper.createDialogWithTitleRes(thread.coruna,
						R.string.init_error_title, R.string.init_error_message,
						0, null).show();
			}
		}
	}
}
