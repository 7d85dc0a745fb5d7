/*
 * Robolectric tests of the app's first screens against TransitServer: the data import on first
 * start, the privacy policy screen that leads to the main screen, the fallback to the mirror when
 * the main host fails, and the error dialog when no server answers. Each test starts from
 * AppDriver.freshInstall(). tearDown brings the main host and the server back up because some
 * tests take them down.
 */
package eu.ixroto.buscoruna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;

import eu.ixroto.buscoruna.activity.MainActivity;
import eu.ixroto.buscoruna.activity.PrivacyPolicyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import transitstub.TransitServer;

/** Data download at start, the privacy policy, the main screen and its drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.freshInstall();
    }

    @After
    public void tearDown() {
        // Both are restored so the next test finds the main host up and the server running.
        TransitServer.setMainHostDown(false);
        TransitServer.start();
    }

    @Test
    public void firstStartImportsDataAndAsksForThePolicyThenOpensTheMainScreen() throws Exception {
        Activity privacy = AppDriver.start();
        assertTrue(privacy instanceof PrivacyPolicyActivity);
        // The data is already imported while the privacy screen is showing.
        assertFalse(BusDatabase.getInstance(privacy).getMainLines().isEmpty());

        privacy.findViewById(R.id.button).performClick();
        MainActivity main = AppDriver.open(AppDriver.nextStarted());
        NavigationView drawer = main.findViewById(R.id.navview);
        // The main screen opens with the home item checked and the app name as its title.
        assertTrue(drawer.getMenu().findItem(R.id.menu_inicio).isChecked());
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());

        // A second start goes straight to the main screen.
        AppDriver.freshInstall();
        assertTrue(AppDriver.start() instanceof MainActivity);
    }

    @Test
    public void theMirrorServesTheDataWhenTheMainHostFails() throws Exception {
        // With the main host down, the data still arrives, which is the mirror's doing.
        TransitServer.setMainHostDown(true);
        Activity privacy = AppDriver.start();
        assertTrue(privacy instanceof PrivacyPolicyActivity);
        assertFalse(BusDatabase.getInstance(privacy).getMainLines().isEmpty());
    }

    @Test
    public void serverDownShowsTheInitErrorDialog() throws Exception {
        TransitServer.stop();
        BusCoruna start = org.robolectric.Robolectric.buildActivity(BusCoruna.class).setup().get();
        // The error dialog appears only after the start fails in the background, so it is waited
        // for.
        assertTrue(AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read from the dialog's android.R.id.message view.
        assertEquals(start.getString(R.string.init_error_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
