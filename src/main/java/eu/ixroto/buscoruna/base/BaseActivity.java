/*
 * Serves as a base activity that wraps the base context in a Galician or Spanish locale, chosen
 * from a flag in BusDatabase, before the activity starts. Subclasses call setupToolbar after
 * setting their layout, and the method installs the toolbar as the action bar only once. onCreate
 * obtains FirebaseAnalytics, and the home button restarts the app from any screen other than
 * MainActivity.
 */
package eu.ixroto.buscoruna.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.activity.MainActivity;
import eu.ixroto.buscoruna.model.Language;
import eu.ixroto.buscoruna.support.Navigator;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    private Toolbar toolbar = null;
    public FirebaseAnalytics analytics;

    /**
     * Picks Galician when the database flag is set and Spanish otherwise, and also makes that
     * locale the JVM default for the whole process.
     */
    private Context applyLocale(Context base) {
        BusDatabase busDb = BusDatabase.getInstance(base);
        Language language = busDb.galician ? Language.GALICIAN : Language.SPANISH;
        Locale locale = new Locale(language.getCode());
        Locale.setDefault(locale);
        // On API 24 and above a new configuration context is returned. Older versions change the
        // shared resources' configuration in place and return the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createLocaleContext(base, locale);
        } else {
            return updateLocaleLegacy(base, locale);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Context createLocaleContext(Context base, Locale locale) {
        Configuration configuration = base.getResources().getConfiguration();
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private Context updateLocaleLegacy(Context base, Locale locale) {
        Resources resources = base.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return base;
    }

    /**
     * Needs the layout containing R.id.toolbar to be set first. The null check turns repeat calls
     * into no-ops.
     */
    protected void setupToolbar() {
        // Configure the toolbar only once
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar); // Setting toolbar as the ActionBar with setSupportActionBar() call

            // MainActivity shows a menu icon in place of the up arrow; every subclass gets the
            // home button enabled.
            if (this instanceof MainActivity) {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    // Apply the configured language to the base context
    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so resources are loaded in the chosen language
        // from the start.
        super.attachBaseContext(applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field stays null until onCreate has run.
        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The non-short-circuit & evaluates both sides but gives the same result as &&. In
        // MainActivity the home item falls through to the superclass.
        if (! (this instanceof MainActivity) & item.getItemId() == android.R.id.home) {
            Navigator.restartApp(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
