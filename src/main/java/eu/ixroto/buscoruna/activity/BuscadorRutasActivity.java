/*
 * Hosts the route-search map screen: each creation puts a new MapSearchFragment into the content
 * frame of the default layout.
 */
package eu.ixroto.buscoruna.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.fragment.MapSearchFragment;

public class BuscadorRutasActivity extends BaseActivity {

	private MapSearchFragment rutasFragment;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_default);
		setupToolbar();

		this.rutasFragment = new MapSearchFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, rutasFragment);
		transaction.commit();
	}

}
