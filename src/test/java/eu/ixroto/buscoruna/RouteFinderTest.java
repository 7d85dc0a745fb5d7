/*
 * Robolectric tests of the route finder, checked in three ways: through the main screen's routes
 * page, through the result screen it opens, and directly through AppRepository.findRoutesBetween
 * and the ordering of StopDistance, RouteOption and LineInfo. Each test starts from a fresh
 * install with fine location granted. The helpers chain together: homeRoutes opens the routes
 * page, search fills both boxes with choose and opens the started result screen, and markerRows,
 * markerRow and mapSurface read the map container's view tree. The map tests rely on that tree:
 * the container's first child holds a surface TextView and a list of marker rows.
 */
package eu.ixroto.buscoruna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import eu.ixroto.buscoruna.activity.MainActivity;
import eu.ixroto.buscoruna.activity.MapaV2BusquedaResultadoActivity;
import eu.ixroto.buscoruna.activity.TiemposLineaActivity;
import eu.ixroto.buscoruna.model.Stop;
import eu.ixroto.buscoruna.model.Trip;
import eu.ixroto.buscoruna.model.map.StopDistance;
import eu.ixroto.buscoruna.model.route.LineInfo;
import eu.ixroto.buscoruna.model.route.RouteLeg;
import eu.ixroto.buscoruna.model.route.RouteOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import transitstub.TransitServer;

/** The route finder, its result map and the map type toggle. */
@RunWith(RobolectricTestRunner.class)
public class RouteFinderTest {

    // Places of stubs/data/places.txt.
    private static final LatLng JUAN_FLOREZ = new LatLng(43.36520, -8.40490);
    /**
     * Alfonso Molina is the destination in most searches below; stop 110 is the one expected near
     * it.
     */
    private static final LatLng ALFONSO_MOLINA = new LatLng(43.34900, -8.41000);
    /**
     * The aquarium's nearest stop is about 660 m off, so only the widest radius reaches it.
     */
    private static final LatLng AQUARIUM = new LatLng(43.38000, -8.41150);
    private static final LatLng MARIA_PITA = new LatLng(43.37130, -8.39600);
    /**
     * No stop lies within 800 m of this point, so a search from it yields null.
     */
    private static final LatLng MARINEDA = new LatLng(43.33600, -8.42700);
    /** 500 m north of stop 113, the nearest. */
    private static final LatLng NORTH_OF_113 = new LatLng(43.35980, -8.38970);

    /**
     * Runs before every test, so none depends on state another one left behind.
     */
    @Before
    public void setUp() throws Exception {
        // Resets the app to a first launch before each test.
        AppDriver.freshInstall();
        // Most tests expect the location button and the location-following map to work; the second
        // test revokes this grant itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Origin comes first from the device location, then from a tap on the map, and destination
     * from a typed place; the search button is enabled only once both are set.
     */
    @Test
    public void originAndDestinationComeFromTypedPlacesTheLocationAndTheMap() throws Exception {
        // The button on the first screen starts MainActivity, which is then built from the intent
        // that was started.
        AppDriver.start().findViewById(R.id.button).performClick();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, AppDriver.nextStarted()).setup();
        MainActivity main = screen.get();
        ((NavigationView) main.findViewById(R.id.navview)).getMenu().performIdentifierAction(R.id.menu_rutas, 0);
        // The finder starts with its search button disabled, since neither point is set yet.
        awaitRoutes(main);
        assertEquals(main.getString(R.string.nav_rutas), main.getSupportActionBar().getTitle());
        View search = main.findViewById(R.id.btn_search);
        assertFalse(search.isEnabled());

        // The screen paused and resumed before the first fix still follows the location.
        screen.pause().resume();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.3857);
        here.setLongitude(-8.4062);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Runs the queued location callback before the location button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.imageLocation).performClick();
        AutoCompleteTextView origin = main.findViewById(R.id.originTextView);
        // The fix is resolved to a place name asynchronously, so the test polls rather than
        // reading the box at once.
        assertTrue(AppDriver.waitUntil(() -> origin.getText().toString().equals("Torre de Hércules")));
        assertEquals(Arrays.asList("Torre de Hércules"), markerRows(main, R.id.map_search));
        // With only the origin set, the search stays off.
        assertFalse(search.isEnabled());

        AutoCompleteTextView destination = main.findViewById(R.id.destinyTextView);
        // Suggestions are matched on the typed fragment: "juan" lists a street and a stop by name.
        List<String> listed = type(destination, "juan");
        assertEquals(Arrays.asList("Calle Juan Flórez", "Juana de Vega (parada 105)"), listed);
        pickFirst(destination);
        assertEquals("Calle Juan Flórez", destination.getText().toString());
        assertEquals(Arrays.asList("Torre de Hércules", "Calle Juan Flórez"), markerRows(main, R.id.map_search));
        // The second point enables the search, and a marker is added for each point, origin first.
        assertTrue(search.isEnabled());

        // A tap on the map between the two markers: the nearest place there becomes the origin.
        mapSurface(main, R.id.map_search).performClick();
        assertTrue(AppDriver.waitUntil(() -> origin.getText().toString().equals("Plaza de España (parada 103)")));
        assertEquals(Arrays.asList("Plaza de España (parada 103)", "Calle Juan Flórez"), markerRows(main, R.id.map_search));

        // Leaving while a tap's address is sought, and the search failing then: the dialog closes, no toast.
        TransitServer.stop();
        mapSurface(main, R.id.map_search).performClick();
        // Leaving the routes page while the lookup runs must dismiss its progress dialog and show
        // no error toast for the failure.
        main.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(AppDriver.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Each result page shows one option: origin stop, destination stop, duration and line icon.
     * Its markers are the destination place followed by the leg's two stops.
     */
    @Test
    public void searchShowsEachLegWithItsStopsLineAndTimesAndAStopOpensItsLineTimes() throws Exception {
        // Location not granted: the result map shows the route all the same.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location is denied here, so the result map cannot use the device position.
        MapaV2BusquedaResultadoActivity result = search(homeRoutes(), "juan", "alfonso molina");
        assertEquals("1 / 2", text(result, R.id.text_pagina));
        assertEquals("Plaza de Pontevedra", text(result, R.id.origen));
        assertEquals("Alfonso Molina", text(result, R.id.destino));
        // About 190 m on foot to the stop, 8 min riding and about 60 m on foot after it.
        assertEquals(result.getString(R.string.duracion, 3, 9), text(result, R.id.duracion));
        assertEquals(R.drawable.linea_5, lineIcon(result));
        assertEquals(Arrays.asList("Avenida de Alfonso Molina", "106 - Plaza de Pontevedra", "110 - Alfonso Molina"),
                markerRows(result, R.id.map_search_result));

        result.findViewById(R.id.button_siguiente).performClick();
        assertEquals("2 / 2", text(result, R.id.text_pagina));
        assertEquals("Juana de Vega", text(result, R.id.origen));
        assertEquals(result.getString(R.string.duracion, 4, 9), text(result, R.id.duracion));
        assertEquals(R.drawable.linea_1, lineIcon(result));
        assertEquals(Arrays.asList("Avenida de Alfonso Molina", "105 - Juana de Vega", "110 - Alfonso Molina"),
                markerRows(result, R.id.map_search_result));
        result.findViewById(R.id.button_anterior).performClick();
        assertEquals("1 / 2", text(result, R.id.text_pagina));

        // Row 1 is the boarding stop's marker, 106 on the first page; tapping it opens that stop's
        // times for the page's line.
        markerRow(result, R.id.map_search_result, 1).performClick();
        Intent times = AppDriver.nextStarted();
        assertEquals(TiemposLineaActivity.class.getName(), times.getComponent().getClassName());
        // The trip reaches the times screen as a serializable extra under "tramo".
        Trip trip = (Trip) times.getSerializableExtra("tramo");
        assertEquals(106, trip.getStop().getCode());
        assertEquals("5", trip.getLine().getShortName());
    }

    @Test
    public void pointsWithNoConnectingLineShowTheNoRouteDialog() throws Exception {
        MainActivity main = homeRoutes();
        choose(main.findViewById(R.id.originTextView), "aquarium");
        choose(main.findViewById(R.id.destinyTextView), "campus");
        main.findViewById(R.id.btn_search).performClick();
        // The progress dialog shown while searching is itself an AlertDialog, so the wait skips it
        // until the real alert appears.
        assertTrue(AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.no_route_results_alert_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Null means the failed search started no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theMapTypeItemSwitchesBothMapsBetweenNormalAndSatellite() throws Exception {
        MainActivity main = homeRoutes();
        toggleMapType(main);
        // The surface text begins with the current map type, so a prefix check is enough.
        assertTrue(mapSurface(main, R.id.map_search).getText().toString().startsWith("satellite"));
        toggleMapType(main);
        assertTrue(mapSurface(main, R.id.map_search).getText().toString().startsWith("map"));

        MapaV2BusquedaResultadoActivity result = search(main, "juan", "alfonso molina");
        toggleMapType(result);
        assertTrue(mapSurface(result, R.id.map_search_result).getText().toString().startsWith("satellite"));
        toggleMapType(result);
        assertTrue(mapSurface(result, R.id.map_search_result).getText().toString().startsWith("map"));
    }

    /** Stops within 400 m of each point, else 600 m, else 800 m; farther: no route. */
    @Test
    public void nearbyStopsAreSoughtWithin400ThenWidenTo600And800Metres() throws Exception {
        // Each check below treats one unit of a leg's time before as 70 m, so that times can be
        // compared with the metre radii.
        AppRepository repository = repository();
        // Every leg from Juan Flórez lies within the first radius and ends at stop 110.
        for (RouteLeg leg : repository.findRoutesBetween(JUAN_FLOREZ, ALFONSO_MOLINA, 5)) {
            assertTrue(leg.getTimeBefore() * 70 <= 400);
            assertEquals(110, leg.getDestination().getStop().getCode());
        }
        // From 500 m north of stop 113 the 400 m ring is empty, so the 600 m ring supplies stop
        // 113.
        RouteLeg widened = repository.findRoutesBetween(NORTH_OF_113, JUAN_FLOREZ, 5).get(0);
        assertEquals(113, widened.getOrigin().getStop().getCode());
        assertTrue(widened.getTimeBefore() * 70 > 400 && widened.getTimeBefore() * 70 <= 600);
        // The nearest stop to the aquarium is about 660 m away: found only at 800 m.
        RouteLeg far = repository.findRoutesBetween(AQUARIUM, MARIA_PITA, 5).get(0);
        assertEquals(102, far.getOrigin().getStop().getCode());
        assertTrue(far.getTimeBefore() * 70 > 600);
        // No stop within 800 m of the shopping centre.
        assertNull(repository.findRoutesBetween(MARINEDA, JUAN_FLOREZ, 5));
    }

    /** Of the legs between the nearby stops, at most the limit, the quickest first. */
    @Test
    public void aLimitOfOneKeepsOnlyTheQuickestOfTheLegsBetweenTheNearbyStops() throws Exception {
        AppRepository repository = repository();
        // Lines 1 and 5 both link stops 105 and 106 to stop 110; line 5 from 106 is the quickest.
        List<RouteLeg> limited = repository.findRoutesBetween(JUAN_FLOREZ, ALFONSO_MOLINA, 1);
        // Exactly one leg survives the limit.
        assertEquals(1, limited.size());
        assertEquals("5", limited.get(0).getLine().getShortName());
    }

    /** Stops by distance and legs by cost rank the smaller first even when they differ by less than half a unit. */
    @Test
    public void distancesAndCostsUnderHalfAUnitApartStillRankTheSmallerFirst() {
        // Values 100.4 and 100.0 would tie if compared as rounded integers; sorting must still put
        // stop 2 first.
        List<StopDistance> stops = new ArrayList<>(Arrays.asList(new StopDistance(0, 0, 100.4, new Stop(1, "", "")),
                new StopDistance(0, 0, 100.0, new Stop(2, "", ""))));
        Collections.sort(stops);
        assertEquals(2, stops.get(0).getStop().getCode());
        // Costs 399.6 and 399.2 would both round to 400, and option 2 is expected first.
        List<RouteOption> options = new ArrayList<>(Arrays.asList(new RouteOption(1, 0, 0, 399.6), new RouteOption(2, 0, 0, 399.2)));
        Collections.sort(options);
        assertEquals(2, options.get(0).getId());
        LineInfo slower = new LineInfo(1, 0, 0, 0, 0, "");
        // Ride times 9.4 and 9.0 would both round to 9; the quicker leg, origin stop 2, must sort
        // first.
        slower.setRideTime(9.4);
        LineInfo quicker = new LineInfo(2, 0, 0, 0, 0, "");
        quicker.setRideTime(9.0);
        List<LineInfo> legs = new ArrayList<>(Arrays.asList(slower, quicker));
        Collections.sort(legs);
        assertEquals(2, legs.get(0).getOriginStopId());
    }

    // ---------------------------------------------------------------- helpers

    private static AppRepository repository() throws Exception {
        // The repository is built on an activity after the startup prompt is accepted.
        Activity main = AppDriver.startAndAccept();
        AppRepository repository = new AppRepository(main);
        // The repository is opened here, before any query is made on it.
        repository.open();
        return repository;
    }

    /** The main screen's home card for routes. */
    private static MainActivity homeRoutes() throws Exception {
        // The routes card can sit in any of the three lower home slots, so each is searched by its
        // visible text.
        MainActivity main = (MainActivity) AppDriver.startAndAccept();
        for (int card : new int[] {R.id.lb_2_card_view, R.id.lb_3_card_view, R.id.lb_4_card_view}) {
            // The first card whose texts include the routes tab title is clicked, and the loop
            // stops there.
            if (AppDriver.texts(main.findViewById(card)).contains(main.getString(R.string.tabRutas))) {
                main.findViewById(card).performClick();
                break;
            }
        }
        // If no card matched, this wait fails the test.
        awaitRoutes(main);
        return main;
    }

    /** The route finder is shown and its map is ready. */
    private static void awaitRoutes(MainActivity main) throws InterruptedException {
        // Waits until the button exists and is still disabled; that state marks the finder as
        // shown with no points chosen.
        assertTrue(AppDriver.waitUntil(() -> main.findViewById(R.id.btn_search) != null
                && !main.findViewById(R.id.btn_search).isEnabled()));
    }

    /**
     * Chooses both points, searches, and opens the result screen from the intent the search
     * started; the screen's extras carry the options.
     */
    private static MapaV2BusquedaResultadoActivity search(MainActivity main, String from, String to) throws Exception {
        choose(main.findViewById(R.id.originTextView), from);
        choose(main.findViewById(R.id.destinyTextView), to);
        main.findViewById(R.id.btn_search).performClick();
        // The next started intent is the search's result screen.
        return AppDriver.open(AppDriver.nextStarted());
    }

    /**
     * Types the text, then takes the first suggestion, so the order of the list decides which
     * place is chosen.
     */
    private static void choose(AutoCompleteTextView box, String text) throws InterruptedException {
        type(box, text);
        pickFirst(box);
    }

    /** Types the text and returns the places listed under the box. */
    private static List<String> type(AutoCompleteTextView box, String text) throws InterruptedException {
        // Focus comes first, so the box treats the text as typed and asks for suggestions.
        box.requestFocus();
        box.setText(text);
        // Suggestions load asynchronously; with none listed the wait fails the test.
        assertTrue(AppDriver.waitUntil(() -> box.getAdapter().getCount() > 0));
        // On a device the list drops down by itself; the host's window reports itself gone.
        box.showDropDown();
        // Lets the drop-down lay out before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < box.getAdapter().getCount(); i++) {
            // Each row is built through the adapter with the box's parent, and its label is read
            // from tvBusqueda.
            listed.add(((TextView) box.getAdapter().getView(i, null, (ViewGroup) box.getParent()).findViewById(R.id.tvBusqueda)).getText().toString());
        }
        return listed;
    }

    /** The first row of the list, chosen from the keyboard. */
    private static void pickFirst(AutoCompleteTextView box) {
        // Down selects the first row and Enter picks it, like a user on a keyboard.
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER}) {
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // Drains the main looper so the pick's listener updates the box and markers before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The selector works through the activity's toolbar menu, so the same call serves both
     * screens.
     */
    private static void toggleMapType(Activity screen) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.map_type_selector, 0);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Gives the drawable resource the icon was made from, compared against R.drawable values such
     * as linea_5.
     */
    private static int lineIcon(Activity screen) {
        return shadowOf(((ImageView) screen.findViewById(R.id.iv_linea)).getDrawable()).getCreatedFromResId();
    }

    /** The map stand-in's view: child 0 the map surface, child 1 a list of marker rows. */
    private static TextView mapSurface(Activity screen, int container) {
        // The container's first child is the map view, and its first child is the surface text.
        return (TextView) ((ViewGroup) ((ViewGroup) screen.findViewById(container)).getChildAt(0)).getChildAt(0);
    }

    /**
     * Row index counts from 0 in marker order: in the result screen 0 is the destination place, 1
     * the boarding stop.
     */
    private static View markerRow(Activity screen, int container, int index) {
        ViewGroup map = (ViewGroup) ((ViewGroup) screen.findViewById(container)).getChildAt(0);
        // The map's second child wraps the row list as its first child.
        return ((ViewGroup) ((ViewGroup) map.getChildAt(1)).getChildAt(0)).getChildAt(index);
    }

    /**
     * Gives the marker labels in the order the rows were added, which is the order the assertions
     * expect.
     */
    private static List<String> markerRows(Activity screen, int container) {
        ViewGroup map = (ViewGroup) ((ViewGroup) screen.findViewById(container)).getChildAt(0);
        List<String> rows = new ArrayList<>();
        // The same path as markerRow, read row by row.
        ViewGroup list = (ViewGroup) ((ViewGroup) map.getChildAt(1)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }
}
