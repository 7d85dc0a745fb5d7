/*
 * Shows the lines list on its own screen by putting a new `LinesFragment` into the default
 * layout's content frame, under the shared toolbar.
 */
package eu.ixroto.buscoruna.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.fragment.LinesFragment;

public class LineasActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.main_default);
        setupToolbar();

        Fragment fragment = new LinesFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
    }
}
