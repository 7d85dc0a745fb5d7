/*
 * Checks a typed promo code against a fixed list when the menu's add item is pressed. A match
 * calls setAdsFlagTwo on the database and closes the screen.
 */
package eu.ixroto.buscoruna.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public final class AddPromoCodeActivity extends BaseActivity {

	private final List<String> validCodes = new ArrayList<String>();

	private BusDatabase database;

	private EditText promoCodeInput;

	/**
	 * Codes must match exactly as strings, so surrounding spaces make a code fail.
	 */
	private void addPromoCodes() {
		// Here you can add the needed codes
		validCodes.add("8883322477");
		validCodes.add("2256885432");
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = BusDatabase.getInstance(this);
		setContentView(R.layout.main_addpromocode);
		setupToolbar();

		addPromoCodes();

		promoCodeInput = (EditText) findViewById(R.id.promoCodeBox);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Cargamos el menu
		MenuInflater inflater = this.getMenuInflater();
		// The add-favourite menu is reused, so its R.id.addOnMenu item serves as the confirm
		// action.
		inflater.inflate(R.menu.menu_addfavourite, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.addOnMenu) {
			// Check the entered code
			String code = this.promoCodeInput.getText().toString();

			// A wrong code leaves the screen open and shows no message.
			if (validCodes.contains(code)) {
				database.setAdsFlagTwo();
				finish();
			}
		}

		return super.onOptionsItemSelected(item);
	}

}
