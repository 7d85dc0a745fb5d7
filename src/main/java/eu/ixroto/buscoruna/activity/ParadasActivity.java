/*
 * Shows the stops list by placing a new StopsFragment in content_frame once the toolbar is set up.
 */
package eu.ixroto.buscoruna.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.fragment.StopsFragment;

public class ParadasActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_default);
        setupToolbar();
        StopsFragment fragment = new StopsFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the frame, such as one restored on recreation.
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
    }
}
