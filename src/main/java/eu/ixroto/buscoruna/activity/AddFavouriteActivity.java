/*
 * Lets the user pick a stop from autocomplete suggestions and, when several line groups serve it,
 * choose one in a spinner. The choice is saved as a favourite from the menu. The listeners fill
 * selectedStop and selectedFavourite, and the add item reads them.
 */
package eu.ixroto.buscoruna.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.adapter.FavouriteLineSpinnerAdapter;
import eu.ixroto.buscoruna.adapter.LineSearchAdapter;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.model.Stop;
import eu.ixroto.buscoruna.model.Trip;

import java.util.ArrayList;
import java.util.List;

public final class AddFavouriteActivity extends BaseActivity {

	private BusDatabase database;

	private Stop selectedStop;
	private Trip selectedFavourite;

	private LineSearchAdapter suggestionAdapter;
	private Spinner lineSpinner;
	private TextView noticeText;

	private OnItemClickListener createSuggestionListener(
			final AutoCompleteTextView autoCompleteTextView) {
		return new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				// Disabling the field once a stop is picked keeps the text from changing away from
				// selectedStop.
				selectedStop = suggestionAdapter.getItem(position);

				// Stop the typing
				autoCompleteTextView.setEnabled(false);

				List<Trip> groupedLines = database
						.getGroupedLinesForStop(selectedStop);

				// With no grouped lines, selectedFavourite stays null and a stop-only Trip is
				// saved later. With exactly one group, that group is used directly and the spinner
				// stays hidden.
				if (!groupedLines.isEmpty()) {
					if (groupedLines.size() == 1) {
						selectedFavourite = groupedLines.get(0);
					} else {
						// The first spinner entry is a Trip built from the stop alone, offered
						// ahead of the line groups.
						List<Trip> favouriteItems = new ArrayList<>();
						favouriteItems.add(new Trip(selectedStop));
						favouriteItems.addAll(groupedLines);

						FavouriteLineSpinnerAdapter adapter = new FavouriteLineSpinnerAdapter(
								AddFavouriteActivity.this, favouriteItems);
						lineSpinner.setAdapter(adapter);
						lineSpinner.setVisibility(View.VISIBLE);

						noticeText.setVisibility(View.VISIBLE);
					}
				}
			}
		};
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = BusDatabase.getInstance(this);
		setContentView(R.layout.main_addfavourite);
		setupToolbar();

		final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.busquedaAutoComplete);
		suggestionAdapter = new LineSearchAdapter(this, this.database,
				R.layout.row_busqueda);
		autoCompleteTextView.setAdapter(suggestionAdapter);
		autoCompleteTextView
				.setOnItemClickListener(createSuggestionListener(autoCompleteTextView));

		// Lineas favoritas
		noticeText = (TextView) findViewById(R.id.avisoLineas);

		lineSpinner = (Spinner) findViewById(R.id.spinnerLineas);
		lineSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				selectedFavourite = (Trip) lineSpinner.getAdapter()
						.getItem(position);
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
				// NOP
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Cargamos el menu
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.menu_addfavourite, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.addOnMenu) {
			// Check that we has selected something
			if (selectedStop != null) {
				// A null favourite means no line group was picked, so a Trip for the whole stop is
				// stored.
				if (selectedFavourite == null) {
					database.addFavorite(new Trip(selectedStop));
				} else {
					database.addFavorite(selectedFavourite);
				}

				finish();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
