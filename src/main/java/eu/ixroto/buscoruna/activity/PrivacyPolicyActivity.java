/*
 * Shows the privacy policy. Pressing the button records acceptance in AppPreferences, logs a
 * privacy_policy analytics event and opens the main screen through Navigator.
 */
package eu.ixroto.buscoruna.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.support.AppPreferences;
import eu.ixroto.buscoruna.support.Navigator;

public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        // The returned instance is not kept; only the effect of the call is used here.
        BusDatabase.getInstance(this);
        // The toolbar is set directly here instead of through setupToolbar.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        Button aceptar = findViewById(R.id.button);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPreferences appPreferences = new AppPreferences(PrivacyPolicyActivity.this);
                appPreferences.markPrivacyPolicyAccepted();

                Bundle bundle = new Bundle();
                // accepted_policy is sent with a fixed value on every acceptance.
                bundle.putString("accepted_policy", "201810");
                PrivacyPolicyActivity.this.analytics.logEvent("privacy_policy", bundle);

                Navigator.openMain(PrivacyPolicyActivity.this);
            }
        });
    }
}
