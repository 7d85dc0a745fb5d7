/*
 * Runs the update check off the UI thread and then posts InitFinishedTask back to the activity.
 * The result is therefore handled only after checkForUpdates returns.
 */
package eu.ixroto.buscoruna;

import eu.ixroto.buscoruna.support.AppPreferences;
import eu.ixroto.buscoruna.support.CheckerHandler;

class InitThread implements Runnable {
	final BusCoruna coruna;

	final AppPreferences prefs;

	InitThread(final BusCoruna activity, final AppPreferences prefs) {
		coruna = activity;
		this.prefs = prefs;
	}

	@Override
	public void run() {
		// Check for updates on a background thread
		new CheckerHandler(coruna, prefs, coruna.database).checkForUpdates();

		coruna.runOnUiThread(new InitFinishedTask(this));
	}
}
