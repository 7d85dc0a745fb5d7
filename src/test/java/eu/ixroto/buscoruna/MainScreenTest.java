/*
 * Drives MainActivity under Robolectric through its launcher. startMain builds the launcher
 * activity, accepts the privacy screen when it appears, builds MainActivity from the intent the
 * launcher started and answers a pending location-permission request. restart shuts that activity
 * down, resets the app and starts again, so config and favourites written through db between
 * starts are read afresh. The controller, main and db fields are replaced on each start, so
 * helpers act on the current activity. started() consumes the next started intent, and
 * answerLocationPermission, fix and tap feed the screen permission answers, location fixes and
 * real touch events.
 */
package eu.ixroto.buscoruna;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import eu.ixroto.buscoruna.activity.AddFavouriteActivity;
import eu.ixroto.buscoruna.activity.MainActivity;
import eu.ixroto.buscoruna.fragment.LinesFragment;
import eu.ixroto.buscoruna.fragment.MainFragment;
import eu.ixroto.buscoruna.fragment.MapSearchFragment;
import eu.ixroto.buscoruna.fragment.NearbyMapFragment;
import eu.ixroto.buscoruna.fragment.StopsFragment;
import eu.ixroto.buscoruna.model.Stop;
import eu.ixroto.buscoruna.model.Trip;
import eu.ixroto.buscoruna.search.BusStopSuggestionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** MainActivity's drawer, home, search, favourites, nearby map and its map type toggle. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** The device's search service: it reads the activity's searchable meta-data, as Android does. */
    @Implements(SearchManager.class)
    public static class DeviceSearchManager {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName activity) throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            // The activity's "android.app.searchable" meta-data holds the id of its searchable XML
            // resource.
            int xml = context.getPackageManager().getActivityInfo(activity, PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable");
            // getActivityMetaData is a hidden static method, reached by reflection and invoked
            // with a null receiver; it parses that XML into the SearchableInfo for the activity.
            Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
            read.setAccessible(true);
            return (SearchableInfo) read.invoke(null, context, context.getResources().getXml(xml), activity);
        }
    }

    /**
     * Controller of the current MainActivity, kept so tests can pause, stop, resume and destroy it
     * around the other activities they open.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Database instance for the current start, fetched again by startMain after each reset.
     */
    private BusDatabase db;
    /** The user's answer when home asks for the location permission. */
    private boolean grantAtPrompt;

    @Before
    public void setUp() throws Exception {
        // Only the reset happens here; each test calls startMain itself, since some tests set
        // grantAtPrompt first.
        AppDriver.freshInstall();
    }

    @Test
    public void drawerItemsOpenTheirScreensWithTitleAndCheckedItemAndBackReturns() throws Exception {
        startMain();
        assertTrue(content() instanceof MainFragment);
        int[] items = {R.id.menu_lineas, R.id.menu_favoritas, R.id.menu_rutas, R.id.menu_cercanas, R.id.menu_inicio};
        Class<?>[] screens = {LinesFragment.class, StopsFragment.class, MapSearchFragment.class, NearbyMapFragment.class, MainFragment.class};
        int[] titles = {R.string.nav_lineas, R.string.nav_favoritas, R.string.nav_rutas, R.string.nav_cercanas, R.string.app_name};
        // Each item must replace the content fragment, set the toolbar title and become the
        // checked drawer item.
        for (int i = 0; i < items.length; i++) {
            drawer(items[i]);
            assertEquals(screens[i], content().getClass());
            assertEquals(main.getString(titles[i]), main.getSupportActionBar().getTitle().toString());
            assertEquals(items[i], navigation().getCheckedItem().getItemId());
        }
        // Back goes one fragment step at a time, so two presses after the home item lead to the
        // nearby map and then to the route search.
        main.onBackPressed();
        idle();
        assertTrue(content() instanceof NearbyMapFragment);
        main.onBackPressed();
        idle();
        assertTrue(content() instanceof MapSearchFragment);

        int[] others = {R.id.menu_ajustes, R.id.menu_ads, R.id.menu_tarifas, R.id.menu_acerca};
        List<String> opened = new ArrayList<>();
        // These items start activities instead of replacing the fragment; their short class names
        // are relative to the app package.
        for (int item : others) {
            drawer(item);
            opened.add(started().getComponent().getShortClassName());
        }
        assertEquals(asList(".activity.SettingsActivity", ".activity.SubscriptionActivity", ".activity.InfoActivity", ".activity.AyudaActivity"), opened);
        drawer(R.id.menu_blog);
        assertEquals(main.getString(R.string.url_bus_urbano), started().getDataString());
        // The other bus app is not installed: its store page opens.
        drawer(R.id.menu_metrobus);
        assertTrue(started().getDataString().startsWith("market://details?id="));
        // None of the activity items changed the content, which is still the route search left by
        // the back presses.
        assertTrue(content() instanceof MapSearchFragment);
    }

    @Test
    public void startScreenFollowsInitActivity() throws Exception {
        String[] labels = {"LINEAS", "FAV", "CERCANAS", "OTHER"};
        Class<?>[] screens = {LinesFragment.class, StopsFragment.class, NearbyMapFragment.class, MainFragment.class};
        int[] checked = {R.id.menu_lineas, R.id.menu_favoritas, R.id.menu_cercanas, R.id.menu_inicio};
        startMain();
        // A favourite exists before the loop, so the favourites start screen has a row to show.
        db.addFavorite(new Trip(db.getStopById(103)));
        // Each pass stores an INIT_ACTIVITY value and restarts; the value "OTHER" leads to home.
        for (int i = 0; i < labels.length; i++) {
            db.setConfig("INIT_ACTIVITY", labels[i]);
            restart();
            assertEquals(screens[i], content().getClass());
            assertEquals(checked[i], navigation().getCheckedItem().getItemId());
            // Favourites as start screen: loaded after it is made, and then shown.
            if (i == 1) {
                assertEquals(asList("103 - Plaza de España (1)"), rows(R.id.launcher_recycler));
            }
        }
    }

    @Test
    public void homeShowsFavouritesNearbyStopsAndShortcutCards() throws Exception {
        // Granted at the first start's prompt: the nearby stops follow the fix at once.
        grantAtPrompt = true;
        startMain();
        // The fix lies near 102, 101 and 103, which fill the nearby section in that order.
        fix(43.3806, -8.4034);
        assertEquals(asList("102 - Monte Alto (1)", "101 - Torre de Hércules (1)", "103 - Plaza de España (1)"), rows(R.id.launcher_recycler_cercanas));
        for (int stop : new int[]{106, 102, 108, 101}) {
            // Stop 102 is saved with its first line and the others as whole stops, so rows()
            // counts 1 icon for 102 and 3 each for 106 and 108.
            db.addFavorite(stop == 102 ? db.getGroupedLinesForStop(db.getStopById(stop)).get(0) : new Trip(db.getStopById(stop)));
        }
        // Reopening home reloads the favourites just written to the database.
        drawer(R.id.menu_inicio);
        // LAUNCHER_FAV_NUM and LAUNCHER_NEAR_NUM are 3: the first favourites with their lines'
        // icons, and the stops nearest the device's fix, nearest first.
        assertEquals(asList("106 - Plaza de Pontevedra (3)", "102 - Monte Alto (1)", "108 - Cuatro Caminos (3)"), rows(R.id.launcher_recycler));
        // A second fix moves the nearby list to the stops around the new position.
        fix(43.3680, -8.4030);
        assertEquals(asList("105 - Juana de Vega (2)", "106 - Plaza de Pontevedra (3)", "104 - Puerta Real (2)"), rows(R.id.launcher_recycler_cercanas));
        // Both sections: no big icon, and one row of cards.
        assertFalse(main.findViewById(R.id.icon_big).isShown());
        assertFalse(main.findViewById(R.id.lb_row_2).isShown());
        // The map-type item is hidden on home.
        assertFalse(optionsMenu().findItem(R.id.map_type_selector).isVisible());

        tap(row(R.id.launcher_recycler, 1).findViewById(R.id.text));
        assertEquals("1", ((Trip) started().getSerializableExtra("tramo")).getLine().getShortName());
        tap(row(R.id.launcher_recycler_cercanas, 0).findViewById(R.id.text));
        assertEquals(105, ((Stop) started().getSerializableExtra("parada")).getCode());

        int[] links = {R.id.lb_1_card_view, R.id.lb_2_card_view, R.id.todasFavoritas, R.id.todasCercanas};
        Class<?>[] screens = {LinesFragment.class, MapSearchFragment.class, StopsFragment.class, NearbyMapFragment.class};
        for (int i = 0; i < links.length; i++) {
            // Home is reopened before each card, since each tap leaves it.
            drawer(R.id.menu_inicio);
            tap(main.findViewById(links[i]));
            assertEquals(screens[i], content().getClass());
        }
    }

    @Test
    public void homeSectionsFollowPermissionLocationAndFavourites() throws Exception {
        // First start: the permission is asked for (and refused); no favourites, so the nearby
        // section alone shows, with cards for lines, favourites and routes.
        startMain();
        // The first start records in config that the permission was asked.
        assertEquals("true", db.getConfig("REQUESTED_NETWORK_PERMISSIONS"));
        assertFalse(main.findViewById(R.id.cardFavoritas).isShown());
        assertTrue(main.findViewById(R.id.cardCercanas).isShown());
        // With one section shown, three cards appear; here lb_2 opens the favourites list.
        assertEquals(asList("Líneas", "Paradas", "Rutas"), cards());
        tap(main.findViewById(R.id.lb_2_card_view));
        assertTrue(content() instanceof StopsFragment);

        // Next start: the nearby section is switched off; with no section, the four cards show.
        restart();
        // The config now holds NO for the nearby section; with no section shown, four cards appear
        // and lb_3, Mapa, opens the nearby map.
        assertEquals("NO", db.getConfig("LAUNCHER_HAS_NEAR"));
        assertFalse(main.findViewById(R.id.cardCercanas).isShown());
        assertEquals(asList("Líneas", "Paradas", "Mapa", "Rutas"), cards());
        tap(main.findViewById(R.id.lb_3_card_view));
        assertTrue(content() instanceof NearbyMapFragment);

        // Favourites alone: lines, nearby map and routes.
        db.addFavorite(new Trip(db.getStopById(103)));
        restart();
        assertTrue(main.findViewById(R.id.cardFavoritas).isShown());
        assertEquals(asList("Líneas", "Mapa", "Rutas"), cards());

        // Permission granted but location off: the prompt shows and no location is asked for.
        db.setConfig("LAUNCHER_HAS_NEAR", "YES");
        // The permission is granted in the application shadow while the location service reports
        // itself disabled.
        grantLocation();
        location().setLocationEnabled(false);
        restart();
        assertTrue(AppDriver.texts(main.getWindow().getDecorView()).contains(main.getString(R.string.location_prompt)));
        // An empty listener list means home did not request location updates while location is
        // off.
        assertTrue(location().getLocationUpdateListeners().isEmpty());
        assertTrue(main.findViewById(R.id.cardCercanas).isShown());
    }

    @Test
    @Config(shadows = DeviceSearchManager.class)
    public void toolbarSearchListsMatchingStopsWithLinesAndOpensArrivals() throws Exception {
        startMain();
        // Each row pairs a stop's "code - name" with the lines serving it, here in code order.
        assertEquals(asList("108 - Cuatro Caminos | Líneas 1, 3, 5", "112 - Campus de Elviña | Líneas 5",
                "113 - Los Castros | Líneas 3", "121 - Cuatro Caminos | Líneas 3, 5"), search("Ca"));
        // A tap on the second suggestion opens that stop's arrivals.
        ((SearchView.SearchAutoComplete) main.findViewById(androidx.appcompat.R.id.search_src_text)).getOnItemClickListener().onItemClick(null, null, 1, 1);
        // The listener ran with position 1, the second suggestion, stop 112.
        Intent arrivals = started();
        assertEquals(".activity.TiemposParadaActivity", arrivals.getComponent().getShortClassName());
        assertEquals(112, ((Stop) arrivals.getSerializableExtra("parada")).getCode());

        // Codes match too, and no more than ten stops are listed.
        assertEquals(asList("112 - Campus de Elviña | Líneas 5"), search("112"));
        // "1" occurs in every stop code here, so ten is the cap rather than the number of matches.
        assertEquals(10, search("1").size());

        // In Galician the Galician names are listed.
        db.setDefaultLanguage("gl");
        // restart registers the suggestion provider again, so the Galician names are read by the
        // new instance.
        restart();
        assertEquals(asList("108 - Catro Camiños | Líneas 1, 3, 5", "112 - Campus de Elviña | Líneas 5",
                "113 - Os Castros | Líneas 3", "121 - Catro Camiños | Líneas 3, 5"), search("Ca"));
    }

    @Test
    public void favouritesOpenReorderRenameAndDelete() throws Exception {
        startMain();
        db.addFavorite(new Trip(db.getStopById(106)));
        db.addFavorite(db.getGroupedLinesForStop(db.getStopById(102)).get(0));
        db.addFavorite(new Trip(db.getStopById(108)));
        // The restart makes the favourites written straight to the database appear on the reloaded
        // screen.
        restart();
        drawer(R.id.menu_favoritas);
        assertEquals(asList("106 - Plaza de Pontevedra (3)", "102 - Monte Alto (1)", "108 - Cuatro Caminos (3)"), rows(R.id.launcher_recycler));

        // A stop favourite opens the stop's arrivals, a line favourite that line's times.
        row(R.id.launcher_recycler, 0).findViewById(R.id.container).performClick();
        // Row 0 is a whole-stop favourite; row 1 is the line favourite of 102.
        assertEquals(".activity.TiemposParadaActivity", started().getComponent().getShortClassName());
        row(R.id.launcher_recycler, 1).findViewById(R.id.container).performClick();
        assertEquals(".activity.TiemposLineaActivity", started().getComponent().getShortClassName());

        // Long press and drag the first card below the second: the drop saves the new order.
        dragFirstCardDown();
        List<String> reordered = asList("102 - Monte Alto (1)", "106 - Plaza de Pontevedra (3)", "108 - Cuatro Caminos (3)");
        assertEquals(reordered, rows(R.id.launcher_recycler));
        assertNull(actionMenu());
        // The order holds on home, on the list and after a restart, so it was saved to the
        // database and not only in the adapter.
        drawer(R.id.menu_inicio);
        assertEquals(reordered, rows(R.id.launcher_recycler));
        drawer(R.id.menu_favoritas);
        assertEquals(reordered, rows(R.id.launcher_recycler));
        restart();
        assertEquals(reordered, rows(R.id.launcher_recycler));

        // Rename the second card through the action mode.
        drawer(R.id.menu_favoritas);
        // Action item 1 opens a rename dialog with a text field.
        longPressAndPick(1, 1);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.editText)).setText("Casa");
        // The positive button saves the name; idling lets the list refresh, where the new name
        // replaces the stop's.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<String> renamed = asList("102 - Monte Alto (1)", "106 - Casa (3)", "108 - Cuatro Caminos (3)");
        assertEquals(renamed, rows(R.id.launcher_recycler));
        assertNull(actionMenu());
        drawer(R.id.menu_inicio);
        assertEquals(renamed, rows(R.id.launcher_recycler));

        // Delete the first card.
        drawer(R.id.menu_favoritas);
        // Action item 2 deletes the pressed card.
        longPressAndPick(0, 2);
        List<String> left = asList("106 - Casa (3)", "108 - Cuatro Caminos (3)");
        assertEquals(left, rows(R.id.launcher_recycler));
        drawer(R.id.menu_inicio);
        assertEquals(left, rows(R.id.launcher_recycler));
        restart();
        assertEquals(left, rows(R.id.launcher_recycler));

        drawer(R.id.menu_favoritas);
        // The floating button starts the add-favourite screen.
        main.findViewById(R.id.addFab).performClick();
        assertEquals(".activity.AddFavouriteActivity", started().getComponent().getShortClassName());
    }

    @Test
    public void addFavouriteSavesAStopOrOneOfItsLines() throws Exception {
        startMain();
        drawer(R.id.menu_favoritas);

        // Several lines: the spinner offers the whole stop, then each line; line 1 is picked.
        AddFavouriteActivity add = openAddFavourite();
        // Typing part of a name yields one stop; picking it fills the line spinner.
        assertEquals(asList("106 - Plaza de Pontevedra"), type(add, "Pontevedra"));
        Spinner lines = add.findViewById(R.id.spinnerLineas);
        assertTrue(lines.isShown());
        List<String> choices = new ArrayList<>();
        for (int i = 0; i < lines.getCount(); i++) {
            Trip choice = (Trip) lines.getItemAtPosition(i);
            choices.add(choice.getLine() == null ? "stop" : choice.getLine().getShortName());
        }
        assertEquals("stop", choices.get(0));
        // Four entries: the whole stop first, then one per serving line.
        assertTrue(choices.containsAll(asList("1", "3", "5")) && choices.size() == 4);
        // Idling after the selection lets the spinner's listener run before saving.
        lines.setSelection(choices.indexOf("1"));
        idle();
        saveAndReturn(add);
        assertEquals(asList("106 - Plaza de Pontevedra (1)"), rows(R.id.launcher_recycler));

        // The whole stop, as the spinner offers it first.
        add = openAddFavourite();
        type(add, "Pontevedra");
        saveAndReturn(add);
        assertEquals(asList("106 - Plaza de Pontevedra (1)", "106 - Plaza de Pontevedra (3)"), rows(R.id.launcher_recycler));

        // A code; one line serves that stop: it is saved with the line, and no spinner shows.
        add = openAddFavourite();
        assertEquals(asList("102 - Monte Alto"), type(add, "102"));
        assertFalse(add.findViewById(R.id.spinnerLineas).isShown());
        saveAndReturn(add);
        List<String> saved = asList("106 - Plaza de Pontevedra (1)", "106 - Plaza de Pontevedra (3)", "102 - Monte Alto (1)");
        assertEquals(saved, rows(R.id.launcher_recycler));
        assertEquals("1", db.getFavorites().get(2).getLine().getShortName());

        // Nothing picked: add saves nothing and the screen stays.
        add = openAddFavourite();
        // The add item is pressed with no stop chosen.
        shadowOf(add).clickMenuItem(R.id.addOnMenu);
        assertFalse(add.isFinishing());
        assertEquals(3, db.getFavorites().size());
        add.finish();
        // Main is brought back by hand after finishing add, as saveAndReturn does.
        controller.restart().start().resume();
        drawer(R.id.menu_inicio);
        assertEquals(saved, rows(R.id.launcher_recycler));
    }

    @Test
    public void busDatabaseRefusesDuplicateFavouritesOfAStopOrOfOneOfItsLines() throws Exception {
        startMain();
        Stop stop = db.getStopById(108);
        Trip line = db.getGroupedLinesForStop(stop).get(0);
        assertTrue(db.addFavorite(new Trip(stop)));
        // addFavorite returns false when the same stop without a line is already saved.
        assertFalse(db.addFavorite(new Trip(stop)));
        // The same stop with a line is another favourite; that line again is refused.
        assertTrue(db.addFavorite(line));
        assertFalse(db.addFavorite(line));
        assertTrue(db.addFavorite(new Trip(db.getStopById(101))));
        // Three entries: stop 108, 108 with its first line, and 101.
        assertEquals(3, db.getFavorites().size());
    }

    @Test
    public void nearbyMapShowsTheTenNearestStopsWithTheirLines() throws Exception {
        startMain();
        drawer(R.id.menu_cercanas);
        // The map-type item is visible on the nearby map.
        assertTrue(optionsMenu().findItem(R.id.map_type_selector).isVisible());
        // The permission is asked for; once granted, the first fix places the markers, also after
        // the screen was paused and resumed before it.
        answerLocationPermission(true);
        // Pausing and resuming before the first fix checks that the markers still arrive with a
        // fix after that cycle.
        controller.pause().resume();
        fix(43.3806, -8.4034);
        // The map's texts: its surface, then one row per marker.
        List<String> map = AppDriver.texts(main.findViewById(R.id.map_location));
        // One surface text plus ten marker rows.
        assertEquals(11, map.size());
        // The camera sits on the fix, printed to five decimals.
        assertTrue(map.get(0).startsWith("map 43.38060, -8.40340"));
        String lines = main.getString(R.string.lineasMapa);
        assertEquals(asList("102 - Monte Alto\n" + lines + " 1", "101 - Torre de Hércules\n" + lines + " 1"), map.subList(1, 3));
        assertEquals("104 - Puerta Real\n" + lines + " 1, 5", map.get(4));
        // A later fix changes nothing.
        fix(43.3441, -8.3893);
        // A distant second fix leaves every text unchanged, so the markers come from the first fix
        // only.
        assertEquals(map, AppDriver.texts(main.findViewById(R.id.map_location)));

        // One line: its times; several: the stop's arrivals.
        view("102 - Monte Alto").performClick();
        assertEquals(102, ((Trip) started().getSerializableExtra("tramo")).getStop().getCode());
        view("104 - Puerta Real").performClick();
        assertEquals(104, ((Stop) started().getSerializableExtra("parada")).getCode());

        // The map-type item switches between normal and satellite.
        optionsMenu().performIdentifierAction(R.id.map_type_selector, 0);
        // The surface keeps the camera position after each switch of map type.
        assertTrue(view("satellite 43.38060") != null);
        optionsMenu().performIdentifierAction(R.id.map_type_selector, 0);
        assertTrue(view("map 43.38060") != null);
        drawer(R.id.menu_inicio);
        assertFalse(optionsMenu().findItem(R.id.map_type_selector).isVisible());
    }

    /** Launcher start; on a first start the privacy policy is accepted. */
    private void startMain() throws Exception {
        // The launcher starts either the privacy screen or MainActivity.
        Robolectric.buildActivity(BusCoruna.class).setup();
        Intent next = AppDriver.nextStarted();
        if (!next.getComponent().getClassName().equals(MainActivity.class.getName())) {
            // On a first start the policy button accepts, and MainActivity is started next.
            AppDriver.open(next).findViewById(R.id.button).performClick();
            next = AppDriver.nextStarted();
        }
        // MainActivity is built from the launcher's own intent, so it receives the same extras.
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        db = BusDatabase.getInstance(main);
        idle();
        // Home asks for the location permission when it is not granted.
        if (shadowOf(main).peekNextStartedActivity() != null) {
            answerLocationPermission(grantAtPrompt);
        }
    }

    /** A new process: a fresh database instance and suggestion provider, then the launcher. */
    private void restart() throws Exception {
        controller.pause().stop().destroy();
        AppDriver.freshInstall();
        // The suggestion provider is registered again under the app's authority, so search queries
        // reach a new instance after the reset.
        Robolectric.setupContentProvider(BusStopSuggestionProvider.class, "eu.ixroto.buscoruna.suggestions");
        startMain();
    }

    /** The user's answer in the system's permission dialog, which pauses the screen until then. */
    private void answerLocationPermission(boolean granted) {
        // The system dialog would cover the screen, so main is paused while it is up.
        controller.pause();
        Intent asked = started();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        if (granted) {
            // Granting in the application shadow before the result arrives makes permission checks
            // in the callback agree with the answer.
            grantLocation();
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Delivers the answer to main as the result of the request intent consumed above.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, answer);
        controller.resume();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started() {
        // Consumes the queued intent, so a second call returns the next one or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private ShadowLocationManager location() {
        return shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location().simulateLocation(location);
        // Advancing the looper 100 ms lets posted and delayed location callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private NavigationView navigation() {
        return main.findViewById(R.id.navview);
    }

    private void drawer(int item) {
        navigation().getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private Object content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private Menu optionsMenu() {
        return shadowOf(main).getOptionsMenu();
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger's tap on the middle of a view, scrolled into sight first. */
    private void tap(View target) {
        // Scrolls the parents until the view is on screen; otherwise its window position could lie
        // outside the visible area and the touch would miss.
        target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), true);
        idle();
        int[] at = new int[2];
        target.getLocationInWindow(at);
        View window = main.getWindow().getDecorView();
        // Touches go to the decor view at the target's centre, so normal hit-testing picks the
        // receiver, unlike performClick.
        touch(window, MotionEvent.ACTION_DOWN, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
        touch(window, MotionEvent.ACTION_UP, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
        idle();
    }

    /** Touches the first favourite card, holds it, moves it down past the next card and lets go. */
    private void dragFirstCardDown() {
        RecyclerView list = main.findViewById(R.id.launcher_recycler);
        View card = list.getChildAt(0);
        float x = card.getWidth() / 2f;
        float y = card.getTop() + card.getHeight() / 2f;
        // A down event on the list followed by a long press on the card's container starts the
        // drag.
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        card.findViewById(R.id.container).performLongClick();
        idle();
        // Twelve moves of one eighth of a card height each, 1.5 heights in all, carry the card's
        // centre past the middle of the next card.
        for (int step = 1; step <= 12; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + step * card.getHeight() / 8f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        touch(list, MotionEvent.ACTION_UP, x, y + 12 * card.getHeight() / 8f);
        // Two seconds of looper time let the drop settle before rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void longPressAndPick(int position, int actionItem) {
        row(R.id.launcher_recycler, position).findViewById(R.id.container).performLongClick();
        idle();
        actionMenu().performIdentifierAction(actionItem, 0);
        idle();
    }

    /** The action mode's menu (edit, delete), or null while it is closed. */
    private Menu actionMenu() {
        for (View view : views(main.getWindow().getDecorView(), new ArrayList<>())) {
            // The action mode's ActionMenuView is told apart from the toolbar's by holding item id
            // 2.
            if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(2) != null) {
                return ((ActionMenuView) view).getMenu();
            }
        }
        return null;
    }

    /** The shown text view whose text starts so, or null. */
    private View view(String start) {
        for (View view : views(main.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
                return view;
            }
        }
        return null;
    }

    private static List<View> views(View view, List<View> out) {
        // Only shown views are collected, but the walk still visits every child.
        if (view.isShown()) {
            out.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private View row(int list, int position) {
        // getChildAt indexes attached rows, which match adapter positions only while the list is
        // scrolled to the top.
        return ((RecyclerView) main.findViewById(list)).getChildAt(position);
    }

    /** Each row's text and, in brackets, its number of line icons. */
    private List<String> rows(int list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) main.findViewById(list)).getChildCount(); i++) {
            // The bracketed number is the count of icon views in containerIcons.
            out.add(((TextView) row(list, i).findViewById(R.id.text)).getText() + " (" + ((ViewGroup) row(list, i).findViewById(R.id.containerIcons)).getChildCount() + ")");
        }
        return out;
    }

    /** The labels of the shortcut cards a user sees. */
    private List<String> cards() {
        List<String> out = new ArrayList<>();
        for (int id : new int[]{R.id.lb_1_text, R.id.lb_2_text, R.id.lb_3_text, R.id.lb_4_text}) {
            // Card ids missing from the current layout, or hidden, are skipped.
            if (main.findViewById(id) != null && main.findViewById(id).isShown()) {
                out.add(((TextView) main.findViewById(id)).getText().toString());
            }
        }
        return out;
    }

    /** Opens the toolbar search, types the text and returns the suggestions' two lines. */
    private List<String> search(String text) throws Exception {
        // Expanding the search item creates its SearchView.
        optionsMenu().findItem(R.id.search).expandActionView();
        // The window is shown to the user, as the device's window manager reports.
        Object window = View.class.getMethod("getViewRootImpl").invoke(main.getWindow().getDecorView());
        window.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(window, true);
        idle();
        SearchView searchView = (SearchView) optionsMenu().findItem(R.id.search).getActionView();
        // false types the query without submitting it, so only the suggestions update.
        searchView.setQuery(text, false);
        List<String> out = new ArrayList<>();
        // Until the suggestions for this text arrive, the list shown is the one for earlier text.
        assertTrue(AppDriver.waitUntil(() -> {
            out.clear();
            Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
            // Reads rows until moveToNext returns false; a null or empty cursor yields none.
            for (boolean row = cursor != null && cursor.moveToFirst(); row; row = cursor.moveToNext()) {
                out.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " | "
                        + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
            }
            // Every suggestion's first line must contain the typed text, ignoring case, before the
            // list counts as current; for "112" the match is in the code.
            return !out.isEmpty() && out.stream().allMatch(suggestion -> suggestion.split(" \\| ")[0].toLowerCase().contains(text.toLowerCase()));
        }));
        return out;
    }

    private AddFavouriteActivity openAddFavourite() throws Exception {
        main.findViewById(R.id.addFab).performClick();
        // Main is paused and stopped, as it would be under the new screen.
        controller.pause().stop();
        return AppDriver.open(started());
    }

    /** Types into the stop field, picks the first suggestion and returns what was suggested. */
    private List<String> type(AddFavouriteActivity add, String text) throws Exception {
        AutoCompleteTextView field = add.findViewById(R.id.busquedaAutoComplete);
        field.setText(text);
        // Waits until the asynchronous filter has filled the adapter.
        assertTrue(AppDriver.waitUntil(() -> field.getAdapter().getCount() > 0));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            out.add(field.getAdapter().getItem(i).toString());
        }
        // Position 0 picks the first suggestion, as a tap on it would.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle();
        return out;
    }

    private void saveAndReturn(AddFavouriteActivity add) {
        shadowOf(add).clickMenuItem(R.id.addOnMenu);
        // Saving must finish the screen; main is then restarted, started and resumed as on a
        // return.
        assertTrue(add.isFinishing());
        controller.restart().start().resume();
        idle();
    }

}
