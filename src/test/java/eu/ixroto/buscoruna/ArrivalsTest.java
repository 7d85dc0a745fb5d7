/*
 * Drives the stop, line-at-stop and line-state screens through Robolectric against the local
 * transit server, and checks arrival alerts, push notifications, token upload and BusApi's reply
 * parsing. Each test begins from a fresh install with the server clock pinned by at(), so every
 * minute count the server predicts is fixed and can be asserted exactly. Helpers read list rows as
 * their visible trimmed texts and idle the main looper until HTTP replies have posted back. They
 * also drive long presses, the toolbar star and pull-to-refresh. tearDown leaves the server reset
 * and running, because single tests stop it or mark its main host down.
 */
package eu.ixroto.buscoruna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import eu.ixroto.buscoruna.activity.EstadoLineaActivity;
import eu.ixroto.buscoruna.activity.MainActivity;
import eu.ixroto.buscoruna.activity.MapaV2LineaActivity;
import eu.ixroto.buscoruna.activity.TiemposLineaActivity;
import eu.ixroto.buscoruna.activity.TiemposParadaActivity;
import eu.ixroto.buscoruna.model.Arrival;
import eu.ixroto.buscoruna.model.BusArrival;
import eu.ixroto.buscoruna.model.Line;
import eu.ixroto.buscoruna.model.ServiceGroup;
import eu.ixroto.buscoruna.model.Stop;
import eu.ixroto.buscoruna.model.Trip;
import eu.ixroto.buscoruna.service.MyFirebaseMessagingService;
import eu.ixroto.buscoruna.support.BusApi;
import eu.ixroto.buscoruna.support.Navigator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import transitstub.TransitServer;

/** Arrivals at a stop, of one line, along a line; alerts, push messages, token upload. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ArrivalsTest {

    /**
     * Zone used both to build the fixed instants in at() and as the zone the pinned clock reports.
     */
    private static final ZoneId MADRID = ZoneId.of("Europe/Madrid");

    @Before
    public void setUp() throws Exception {
        // Runs before any screen opens so no database instance, test purchase or server state from
        // an earlier test carries over.
        AppDriver.freshInstall();
        at(10, 2, 30); // a Wednesday
    }

    @After
    public void tearDown() {
        // Reset, then start: a test may have called stop() or setMainHostDown(true), and the next
        // test expects a running server in its default state.
        TransitServer.reset();
        TransitServer.start();
    }

    /**
     * Every expected minute count depends on this clock. For bus 401 at stop 108, 10:02:30 gives
     * 13 min, 10:04:30 gives 11 and 10:12:30 gives 3, one minute less per minute passed.
     */
    private static void at(int hour, int minute, int second) {
        TransitServer.setClock(Clock.fixed(ZonedDateTime.of(2025, 9, 17, hour, minute, second, 0, MADRID).toInstant(), MADRID));
    }

    /**
     * An expected row: its texts in the order rows() reads them from the item view.
     */
    private static List<String> row(String... texts) {
        return List.of(texts);
    }

    /** The rows of a list screen once loaded, each as its visible texts. */
    private static List<List<String>> rows(Activity screen) throws InterruptedException {
        // Waits until the adapter has items and the list has laid out children; only attached
        // children are read, so rows outside the visible height are not returned.
        RecyclerView list = screen.findViewById(R.id.recyclerList);
        assertTrue(AppDriver.waitUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0));
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            for (String t : AppDriver.texts(list.getChildAt(i))) {
                // Blank texts are dropped and the rest trimmed, so a time drawn as " 13 min"
                // compares as "13 min".
                if (!t.isBlank()) {
                    texts.add(t.trim());
                }
            }
            out.add(texts);
        }
        return out;
    }

    private static AlertDialog longPress(Activity screen, int row) throws InterruptedException {
        // Calling rows() first makes sure the list has loaded and laid out the row before it is
        // long-pressed.
        rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recyclerList)).getChildAt(row).performLongClick();
        // Idling lets the long-click handler build and show its dialog before it is fetched as the
        // latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean shows(Activity screen, String text) {
        // Exact match against any shown, non-empty TextView in the whole window, which is how the
        // confirmation and error messages are found.
        return AppDriver.texts(screen.getWindow().getDecorView()).contains(text);
    }

    private static MenuItem star(Activity screen) {
        // The star's visibility tells the tests whether the stop or line is already a favourite.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.icon_fav);
    }

    private static void tapStar(Activity screen) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.icon_fav, 0);
        // Idling applies the menu handler's work, such as hiding the star and showing the message,
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TiemposParadaActivity openStop(Activity from, int code) throws Exception {
        // as the toolbar search's suggestion does
        Navigator.openStopTimes(from, BusDatabase.getInstance(from).getStopById(code));
        // Navigator only starts the screen; the started intent is taken and built into a live
        // activity here.
        return AppDriver.open(AppDriver.nextStarted());
    }

    /** Pulls the list to refresh and waits for the text. */
    private static void refresh(Activity screen, String text) throws Exception {
        // SwipeRefreshLayout has no public call that fires its listener, so the private field is
        // read and invoked, as a user's pull would do.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.swipeRefresh))).onRefresh();
        // The wait ends only when the new time appears, so a stale list from before the refresh
        // cannot pass.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(screen.findViewById(R.id.recyclerList)).contains(text)));
    }

    private static CharSequence subtitle(Activity screen) {
        // The stop screen reports a connection failure as the action bar subtitle.
        return ((AppCompatActivity) screen).getSupportActionBar().getSubtitle();
    }

    @Test
    public void stopScreenShowsEachLineRefreshesExpandsOffersOptionsAndStarsTheStop() throws Exception {
        MainActivity main = (MainActivity) AppDriver.startAndAccept();
        // Stop 108 gives one row per serving line, each holding its nearest bus, the minutes and
        // the stop that bus was last seen at.
        TiemposParadaActivity stop = openStop(main, 108);
        assertEquals("108 - Cuatro Caminos", stop.getSupportActionBar().getTitle());
        assertEquals(List.of(row("Bus 401", "13 min", "Torre de Hércules"), row("Bus 431", "5 min", "Los Rosales"),
                row("Bus 461", "35 min", "Los Rosales"), row("Bus 482", "9 min", "Campus de Elviña")), rows(stop));

        // a tap expands the row to the line's following buses
        ((RecyclerView) stop.findViewById(R.id.recyclerList)).getChildAt(0).performClick();
        // Expanding adds the line's later buses and their minutes as two newline-joined texts: 403
        // at 28 and 405 at 43 min.
        assertEquals(row("Bus 401", "13 min", "Torre de Hércules", "Bus 403\nBus 405", "28 min\n43 min"), rows(stop).get(0));

        // pull to refresh, two minutes later
        at(10, 4, 30);
        // Two minutes on, 401 drops from 13 to 11 min; the leading space matches the untrimmed
        // text in the list.
        refresh(stop, " 11 min");

        // long press: alert, that line's times, the line's map
        AlertDialog options = longPress(stop, 0);
        assertEquals("Bus 401", shadowOf(options).getTitle().toString());
        // Dialog items in order: 0 opens the alert, 1 opens the line's times and 2 opens the map,
        // as the later tests rely on.
        assertEquals(List.of("Avisarme de la llegada", "Tiempos de la línea", "Ver la línea en el mapa"),
                List.of(shadowOf(options).getItems()).stream().map(CharSequence::toString).toList());
        shadowOf(options).clickOnItem(2);
        Intent map = AppDriver.nextStarted();
        assertEquals(MapaV2LineaActivity.class.getName(), map.getComponent().getClassName());
        // The map receives the pressed row's line as the serialized extra "linea".
        assertEquals(10, ((Line) map.getSerializableExtra("linea")).getNumber());

        // the star adds the stop to favourites and hides itself
        assertTrue(star(stop).isVisible());
        tapStar(stop);
        // Starring stores stop 108 as a favourite, hides the star and shows add_fav_ok.
        assertTrue(BusDatabase.getInstance(stop).isStopFavorite(new Stop(108, "", "")));
        assertFalse(star(stop).isVisible());
        assertTrue(shows(stop, stop.getString(R.string.add_fav_ok)));

        // home, then the favourite's card opens the stop again
        shadowOf(stop).clickMenuItem(android.R.id.home);
        // Up navigation starts the home screen, whose favourites list now begins with the starred
        // stop's card.
        MainActivity home = AppDriver.open(AppDriver.nextStarted());
        RecyclerView favourites = home.findViewById(R.id.launcher_recycler);
        assertEquals(row("108 - Cuatro Caminos"), AppDriver.texts(favourites.getChildAt(0)).subList(0, 1));
        favourites.getChildAt(0).performClick();
        TiemposParadaActivity again = AppDriver.open(AppDriver.nextStarted());
        assertEquals("108 - Cuatro Caminos", again.getSupportActionBar().getTitle());
        // The reopened screen reads the favourite from the database, so the star stays hidden.
        assertFalse(star(again).isVisible());
        // The clock is still at 10:04:30, so the row shows 11 min and a newer last stop.
        assertEquals(row("Bus 401", "11 min", "Monte Alto"), rows(again).get(0));
    }

    @Test
    public void lineAtStopFromAStopRowSwitchesLineByTheSpinnerStarsAndGoesBackToTheStop() throws Exception {
        MainActivity main = (MainActivity) AppDriver.startAndAccept();
        TiemposParadaActivity stop = openStop(main, 108);
        // Item 1 of the long-press dialog opens the pressed row's line at this stop.
        shadowOf(longPress(stop, 0)).clickOnItem(1);
        TiemposLineaActivity line = AppDriver.open(AppDriver.nextStarted());
        // Unlike the stop screen, the line screen has one row per bus of that line: 401, 403 and
        // 405.
        assertEquals(List.of(row("Bus 401", "13 min", "Torre de Hércules"), row("Bus 403", "28 min", "Torre de Hércules"),
                row("Bus 405", "43 min", "Torre de Hércules")), rows(line));

        Spinner spinner = line.findViewById(R.id.spinner_nav);
        SpinnerAdapter entries = spinner.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            // Labels come from the drop-down views; the closed spinner shows the "L<line> -
            // <stop>" text instead.
            labels.add(((TextView) entries.getDropDownView(i, null, spinner).findViewById(R.id.tv_spin)).getText().toString());
        }
        assertEquals(List.of("Línea 1", "Línea 3", "Línea 3A", "Línea 5", "Todas"), labels);
        assertTrue(AppDriver.texts(spinner).contains("L1 - 108 - Cuatro Caminos"));

        spinner.setSelection(3);
        // Selecting a line reloads the list for it; the wait ends once its bus 482 appears.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(line.findViewById(R.id.recyclerList)).contains("Bus 482")));
        assertEquals(row("Bus 482", "9 min", "Campus de Elviña"), rows(line).get(0));
        assertTrue(AppDriver.texts(spinner).contains("L5 - 108 - Cuatro Caminos"));

        // the star adds line 5 at this stop to favourites
        tapStar(line);
        assertFalse(star(line).isVisible());
        // The stored favourite is the segment of stop 108 on the line the database knows as 50,
        // the one selected.
        assertTrue(BusDatabase.getInstance(line).isSegmentFavorite(BusDatabase.getInstance(line).getFirstSegment(new Stop(108, "", ""), 50)));

        // "Todas" opens the whole stop
        spinner.setSelection(4);
        // The last entry starts the stop screen, passing the stop as "parada", instead of loading
        // another line.
        Intent whole = AppDriver.nextStarted();
        assertEquals(TiemposParadaActivity.class.getName(), whole.getComponent().getClassName());
        assertEquals(108, ((Stop) whole.getSerializableExtra("parada")).getCode());

        // the favourite's card on the home screen opens line 5 at the stop
        MainActivity home = AppDriver.open(new Intent(main, MainActivity.class));
        ((RecyclerView) home.findViewById(R.id.launcher_recycler)).getChildAt(0).performClick();
        TiemposLineaActivity fromFavourite = AppDriver.open(AppDriver.nextStarted());
        assertEquals(row("Bus 482", "9 min", "Campus de Elviña"), rows(fromFavourite).get(0));
    }

    @Test
    public void lineStateListsEachRunningBusOrTheNoBusRow() throws Exception {
        MainActivity main = (MainActivity) AppDriver.startAndAccept();
        NavigationView drawer = main.findViewById(R.id.navview);
        // The drawer's lines item refills the same launcher list with lines instead of favourites.
        drawer.getMenu().performIdentifierAction(R.id.menu_lineas, 0);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView lines = main.findViewById(R.id.launcher_recycler);
        lines.getChildAt(0).performClick();
        // Tapping a line shows an options dialog; item 4 opens the line's state screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        EstadoLineaActivity state = AppDriver.open(AppDriver.nextStarted());
        assertEquals("1 - Torre de Hércules - Matogrande", state.getSupportActionBar().getTitle());
        // One row per running bus, giving the stop where it was last seen and the line's next
        // stop.
        assertEquals(List.of(row("Bus 401", "Última: Torre de Hércules", "Próxima: Monte Alto"),
                row("Bus 405", "Última: Cuatro Caminos", "Próxima: Alfonso Molina"),
                row("Bus 402", "Última: Matogrande", "Próxima: Estación de Autobuses"),
                row("Bus 406", "Última: Riazor", "Próxima: Torre de Hércules")), rows(state));

        // line 3 after its last trip
        at(23, 30, 0);
        lines.getChildAt(1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        EstadoLineaActivity none = AppDriver.open(AppDriver.nextStarted());
        assertEquals(List.of(row("No hay autobuses en la línea")), rows(none));
    }

    /** Opens the alert from the first row's long press, sets the minutes and accepts. */
    private static AlertDialog alert(Activity stop, int minutes) throws InterruptedException {
        // Item 0 of the long-press dialog opens the arrival alert dialog for the first row's bus.
        shadowOf(longPress(stop, 0)).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(minutes - 5);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void arrivalAlertRegistersTheTokenWithTheChosenMinutes() throws Exception {
        TiemposParadaActivity stop = openStop(AppDriver.startAndAccept(), 108);
        shadowOf(longPress(stop, 0)).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog names the bus, its line and its next arrival; the seek bar starts at 5
        // minutos.
        assertEquals(List.of("Avisarme de la llegada del bus", "Bus 401 de la línea 1", "Próxima llegada en 13 min", "5 minutos",
                "Cancelar", "Aceptar"), AppDriver.texts(dialog.getWindow().getDecorView()));
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(10);
        // Progress 10 shows 15 minutos, the progress plus 5.
        assertEquals("15 minutos", ((TextView) dialog.findViewById(R.id.seekBar_tv)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Success shows as the alert_ok message on the stop screen once the HTTP reply has posted
        // back.
        assertTrue(AppDriver.waitUntil(() -> shows(stop, stop.getString(R.string.alert_ok))));
        assertFalse(dialog.isShowing());
        // The server records one alert carrying the device token, bus 401, stop 108, line code
        // 100, the chosen 15 minutes and the host that took it.
        assertEquals(List.of(Map.of("token", FirebaseInstanceId.getInstance().getToken(), "bus", "401", "parada", "108",
                "linea", "100", "tiempo", "15", "host", TransitServer.MAIN_HOST)), TransitServer.alerts());
    }

    @Test
    public void alertFallsBackToTheSecondNodeThenShowsTheMaxAndErrorMessages() throws Exception {
        TiemposParadaActivity stop = openStop(AppDriver.startAndAccept(), 108);
        // With the main host down, each alert has to be taken by the mirror host.
        TransitServer.setMainHostDown(true);
        for (int i = 0; i < TransitServer.MAX_ALERTS_PER_TOKEN; i++) {
            // Each alert uses a different minute count; the dialog closing is the sign that it was
            // accepted.
            AlertDialog dialog = alert(stop, 5 + i);
            assertTrue(AppDriver.waitUntil(() -> !dialog.isShowing()));
        }
        assertEquals(TransitServer.MAX_ALERTS_PER_TOKEN, TransitServer.alerts().size());
        // The first stored alert names the mirror host, so the fallback was taken.
        assertEquals(TransitServer.MIRROR_HOST, TransitServer.alerts().get(0).get("host"));

        AlertDialog past = alert(stop, 10);
        // Past the token's limit the server refuses the alert; the screen shows alert_max and the
        // dialog stays open for another try.
        assertTrue(AppDriver.waitUntil(() -> shows(stop, stop.getString(R.string.alert_max))));
        assertTrue(past.isShowing());

        TransitServer.stop();
        // With the server stopped, accepting again reaches no host at all.
        past.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitUntil(() -> shows(stop, stop.getString(R.string.alert_error))));
        assertTrue(past.isShowing());
        // The failed attempt shows alert_error, keeps the dialog open and stores nothing more.
        assertEquals(TransitServer.MAX_ALERTS_PER_TOKEN, TransitServer.alerts().size());
    }

    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments are read in key and value pairs, so an even count is expected.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The bundle becomes the message's data map, as a received push would carry it.
        return new RemoteMessage(bundle);
    }

    @Test
    public void pushMessagesBecomeNotificationsAndEachAlarmOpensItsOwnStop() throws Exception {
        Activity main = AppDriver.startAndAccept();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);

        service.onMessageReceived(message("tipo_mensaje", "alarma", "tiempo", "5", "parada", "108", "linea", "100", "num_bus", "401"));
        // Alarm notifications are posted under the bus number as their id, here 401.
        Notification alarm = shadowOf(notifications).getNotification(401);
        assertEquals("Línea 1 llegando a Cuatro Caminos", alarm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Faltan menos de 5 minutos. ¡Date prisa!", alarm.extras.getString(Notification.EXTRA_TEXT));
        // A second alarm for bus 403 gets its own id, so the first notification and its intent for
        // stop 108 are kept.
        service.onMessageReceived(message("tipo_mensaje", "alarma", "tiempo", "3", "parada", "110", "linea", "100", "num_bus", "403"));
        // The saved intent inside the notification's PendingIntent is what a tap on it would
        // start.
        TiemposParadaActivity stop = AppDriver.open(shadowOf(alarm.contentIntent).getSavedIntent());
        assertEquals("108 - Cuatro Caminos", stop.getSupportActionBar().getTitle());
        assertEquals(row("Bus 401", "13 min", "Torre de Hércules"), rows(stop).get(0));
        TiemposParadaActivity second = AppDriver.open(shadowOf(shadowOf(notifications).getNotification(403).contentIntent).getSavedIntent());
        assertEquals("110 - Alfonso Molina", second.getSupportActionBar().getTitle());

        service.onMessageReceived(message("tipo_mensaje", "error", "parada", "108", "linea", "500", "num_bus", "482"));
        Notification lost = shadowOf(notifications).getNotification(482);
        assertEquals("El bus 482 ha desaparecido", lost.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Se ha anulado la alerta de la línea 5 llegando a Cuatro Caminos", lost.extras.getString(Notification.EXTRA_TEXT));

        // "error_generico" gives only a generic title, again under the bus number 431.
        service.onMessageReceived(message("tipo_mensaje", "error_generico", "parada", "104", "linea", "300", "num_bus", "431"));
        assertEquals("Ha ocurrido un error procesando la alarma",
                shadowOf(notifications).getNotification(431).extras.getString(Notification.EXTRA_TITLE));

        // A message carrying only notification title and body keys is posted under id 8.
        service.onMessageReceived(message("gcm.n.title", "Aviso", "gcm.n.body", "Cambios en la línea 3"));
        Notification other = shadowOf(notifications).getNotification(8);
        assertEquals("Aviso", other.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Cambios en la línea 3", other.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theTokenIsUploadedWhenTheDataAsksForIt() throws Exception {
        // A data file that sets the COLLECT_TOKEN parameter to true.
        Path on = Files.createTempFile("collect-token", ".sql");
        Files.writeString(on, "INSERT OR REPLACE INTO PARAMETERS (KEY, VALUE) VALUES ('COLLECT_TOKEN', 'true');\n");
        // Published as the server's export.sql before the app starts, so the data the app loads
        // carries the flag.
        TransitServer.publish(TransitServer.dataDir().resolve("export.sql"), on);
        AppDriver.startAndAccept();
        // The app then uploads its Firebase token, which the server lists as live.
        assertTrue(AppDriver.waitUntil(() -> TransitServer.liveTokens().contains(FirebaseInstanceId.getInstance().getToken())));
    }

    @Test
    public void providerAnswersFollowBusApisParsingRules() throws Exception {
        Activity main = AppDriver.startAndAccept();
        BusDatabase db = BusDatabase.getInstance(main);

        // "<1" is 0 minutes, "0" is -1 (arriving); an unknown last stop keeps its code as name;
        // a line without buses and a later bus whose time is not a number drop that line only
        JSONObject lines = new JSONObject("{\"resultado\":\"OK\",\"buses\":{\"lineas\":["
                + "{\"linea\":\"100\",\"buses\":[{\"bus\":\"401\",\"tiempo\":\"<1\",\"ult_parada\":\"105\"},"
                + "{\"bus\":\"403\",\"tiempo\":\"12\",\"ult_parada\":\"999\"}]},"
                + "{\"linea\":\"300\",\"buses\":[]},"
                + "{\"linea\":\"500\",\"buses\":[{\"bus\":\"481\",\"tiempo\":\"0\",\"ult_parada\":\"112\"}]},"
                + "{\"linea\":\"301\",\"buses\":[{\"bus\":\"461\",\"tiempo\":\"3\",\"ult_parada\":\"116\"},"
                + "{\"bus\":\"462\",\"tiempo\":\"<1\",\"ult_parada\":\"116\"}]}]}}");
        List<ServiceGroup> groups = BusApi.parseLines(lines, db);
        assertEquals(2, groups.size());
        assertEquals(0, groups.get(0).getMinutes());
        assertEquals("Juana de Vega (provisional)", groups.get(0).getStop().getName());
        // The later bus's unknown stop 999 gets code -1 and keeps "999" as its name.
        assertEquals(-1, groups.get(0).getServices().get(0).getStop().getCode());
        assertEquals("999", groups.get(0).getServices().get(0).getStop().getName());
        assertEquals("500", groups.get(1).getLineUrl());
        assertEquals(-1, groups.get(1).getMinutes());

        // for one line: a bad bus drops the rest of its line and keeps the earlier ones
        Trip one = db.getFirstSegment(db.getStopById(108), 10);
        JSONObject arrivals = new JSONObject("{\"resultado\":\"OK\",\"buses\":{\"lineas\":["
                + "{\"linea\":\"500\",\"buses\":[{\"bus\":\"481\",\"tiempo\":\"2\",\"ult_parada\":\"112\"}]},"
                + "{\"linea\":\"100\",\"buses\":[{\"bus\":\"401\",\"tiempo\":\"0\",\"ult_parada\":\"999\"},"
                + "{\"bus\":\"403\",\"tiempo\":\"<1\",\"ult_parada\":\"101\"},{\"bus\":\"405\",\"tiempo\":\"x\",\"ult_parada\":\"101\"},"
                + "{\"bus\":\"407\",\"tiempo\":\"20\",\"ult_parada\":\"101\"}]}]}}");
        List<Arrival> found = BusApi.parseArrivals(arrivals, one, db, main);
        // 401 and 403 are kept; 405's "x" ends the line, so 407 is never read.
        assertEquals(List.of("401", "403"), found.stream().map(Arrival::getLabel).toList());
        assertEquals(-1.0, found.get(0).getMinutes(), 0);
        assertEquals("999", found.get(0).getStop().getName());
        // 401's "0" gives -1.0 and 403's "<1" gives 0.0.
        assertEquals(0.0, found.get(1).getMinutes(), 0);

        // along a line: an unknown stop is skipped, a bus is listed once
        JSONObject stops = new JSONObject("{\"resultado\":\"OK\",\"paradas\":[{\"paradas\":["
                + "{\"parada\":\"999\",\"buses\":[{\"bus\":\"409\"}]},{\"parada\":\"101\",\"buses\":[{\"bus\":\"401\"}]},"
                + "{\"parada\":\"102\",\"buses\":null},{\"parada\":\"103\",\"buses\":[{\"bus\":\"401\"}]}]}]}");
        // Stop 999 is skipped and 102's null bus list adds nothing; bus 401, seen at 101 and 103,
        // yields one entry.
        List<BusArrival> running = BusApi.parseStops(stops, db.getLine(10), db);
        assertEquals(1, running.size());
        assertEquals("Torre de Hércules", running.get(0).getLastStop());
        assertEquals("Monte Alto", running.get(0).getNextStop());

        // status: 0 with the body, -2 when "resultado" is not OK, -1 when the host is unknown
        assertEquals(0, BusApi.fetchArrivals(db, 108).getStatus());
        // Stop -1 draws a reply whose "resultado" is not OK, which gives status -2 and no body.
        assertEquals(-2, BusApi.fetchArrivals(db, -1).getStatus());
        assertNull(BusApi.fetchArrivals(db, -1).getBody());
        // Pointing the PROVIDER parameter at a host that does not resolve makes the next fetch
        // fail at the connection.
        db.db.execSQL("UPDATE PARAMETERS SET VALUE = ? WHERE KEY = ?", new Object[] {"https://unknown.transit-data.example/provider/", "PROVIDER"});
        assertEquals(-1, BusApi.fetchArrivals(db, 108).getStatus());
        TiemposParadaActivity stop = openStop(main, 108);
        // The same failure in the stop screen shows errorConexion as its action bar subtitle.
        assertTrue(AppDriver.waitUntil(() -> stop.getString(R.string.errorConexion).equals(String.valueOf(subtitle(stop)))));
    }

    /** On a later return, the no-bus row gives way to the buses; a last stop under works is highlighted, others not. */
    @Test
    public void aStopOrLineWithoutBusesShowsTheNoBusRowUntilBusesRunOnALaterReturn() throws Exception {
        // At 3:00 no bus runs, so both screens open on their no-bus rows.
        at(3, 0, 0);
        MainActivity main = (MainActivity) AppDriver.startAndAccept();
        BusDatabase db = BusDatabase.getInstance(main);
        ActivityController<TiemposParadaActivity> stop = Robolectric.buildActivity(TiemposParadaActivity.class,
                new Intent(main, TiemposParadaActivity.class).putExtra("parada", db.getStopById(108))).setup();
        assertEquals(List.of(row("No hay autobuses para esta parada")), rows(stop.get()));
        ActivityController<TiemposLineaActivity> line = Robolectric.buildActivity(TiemposLineaActivity.class,
                new Intent(main, TiemposLineaActivity.class).putExtra("tramo", db.getFirstSegment(new Stop(108, "", ""), 10))).setup();
        assertEquals(List.of(row("No hay autobuses en la línea")), rows(line.get()));

        // Colour used for a last stop under works, compared against the first row's last-stop
        // text.
        int highlight = ContextCompat.getColor(main, R.color.dark_yellow);
        for (ActivityController<?> screen : List.of(stop, line)) {
            // the user leaves the screen and comes back: it refreshes
            at(10, 12, 30);
            // Pausing and resuming is the user's return; the screen reloads on resume with no
            // pull.
            screen.pause().resume();
            Activity shown = (Activity) screen.get();
            assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(shown.findViewById(R.id.recyclerList)).contains(" 3 min")));
            // At 10:12:30 bus 401 is 3 min away and its last stop is one under works.
            assertEquals(row("Bus 401", "3 min", "Juana de Vega (provisional)"), rows(shown).get(0));
            assertEquals(highlight, lastStopColor(shown));
            // Back to 10:02:30 and a pull: 401 shows 13 min and an ordinary last stop, drawn in
            // another colour.
            at(10, 2, 30);
            refresh(shown, " 13 min");
            assertEquals(row("Bus 401", "13 min", "Torre de Hércules"), rows(shown).get(0));
            assertNotEquals(highlight, lastStopColor(shown));
        }
    }

    private static int lastStopColor(Activity screen) {
        // The text colour of the first row's last-stop view.
        return ((TextView) ((RecyclerView) screen.findViewById(R.id.recyclerList)).getChildAt(0).findViewById(R.id.ult_parada)).getCurrentTextColor();
    }
}
