package eu.ixroto.buscoruna;

import android.app.Activity;
import android.os.Bundle;

import eu.ixroto.buscoruna.support.AppPreferences;
import eu.ixroto.buscoruna.support.Navigator;

/**
 * Actividad de carga de datos iniciales de la aplicación.
 */
public class BusCoruna extends Activity {

	BusDatabase database;
	public boolean dataReady = false;

	private void startInit() {
		AppPreferences appPreferences = new AppPreferences(this);

		// When the app has been updated, run the initialisation in the
		// background
		if (appPreferences.hasAppUpdated()) {
			new Thread(new InitThread(this, appPreferences)).start();
		} else {
			// Open the main activity
			Navigator.openMain(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_buscoruna);

		database = BusDatabase.getInstance(BusCoruna.this);

		// Check for updates and init the app
		startInit();
	}

}
