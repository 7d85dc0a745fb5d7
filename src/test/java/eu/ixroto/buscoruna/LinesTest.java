/*
 * Drives the app's line screens under Robolectric against the transitstub server. Before each
 * test, AppDriver resets the app and starts MainActivity past the policy screen. Each test then
 * reaches a screen in one of two ways: through the lines list and the option dialog of a line
 * (openLines, option, open), or through a drawer item (drawer). Each click that starts a screen is
 * paired with AppDriver.nextStarted, and AppDriver.open turns that intent into the activity under
 * test. Assertions read texts, drawable resource ids and text colours from the resulting views.
 */
package eu.ixroto.buscoruna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import eu.ixroto.buscoruna.activity.AyudaActivity;
import eu.ixroto.buscoruna.activity.EstadoLineaActivity;
import eu.ixroto.buscoruna.activity.InfoActivity;
import eu.ixroto.buscoruna.activity.InfoLineaActivity;
import eu.ixroto.buscoruna.activity.MainActivity;
import eu.ixroto.buscoruna.activity.MapaV2LineaActivity;
import eu.ixroto.buscoruna.activity.RouteActivity;
import eu.ixroto.buscoruna.activity.TiemposLineaActivity;
import eu.ixroto.buscoruna.activity.TimetableActivity;
import eu.ixroto.buscoruna.model.Line;
import eu.ixroto.buscoruna.model.Trip;
import eu.ixroto.buscoruna.support.AppVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import transitstub.TransitServer;

/** Lines and their options, route, map and its type toggle, timetables, fares, about, the line timetable as text. */
@RunWith(RobolectricTestRunner.class)
public class LinesTest {

    /**
     * Default locale captured when the test instance is built, so tearDown can put it back
     * whatever a test changed.
     */
    private final Locale locale = Locale.getDefault();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Resets the app's stored state before each start, so favourites, config and language from
        // another test do not carry over.
        AppDriver.freshInstall();
        main = (MainActivity) AppDriver.startAndAccept();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        // Undoes setMainHostDown(true) and TransitServer.stop() from the fallback and
        // no-connection tests, so the next test finds the stub answering on its first host.
        TransitServer.setMainHostDown(false);
        TransitServer.start();
    }

    private RecyclerView openLines() {
        ((NavigationView) main.findViewById(R.id.navview)).getMenu().performIdentifierAction(R.id.menu_lineas, 0);
        // Idling the main looper lets the fragment transaction from the drawer item run, so the
        // recycler looked up next is the lines list and is laid out.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main.findViewById(R.id.launcher_recycler);
    }

    /** Taps the line's row in the lines list, then the option of its dialog; returns the intent it starts. */
    private Intent option(int row, int option) throws Exception {
        // The row click opens an AlertDialog of the line's options; ShadowAlertDialog returns the
        // latest one, and the option index addresses its list in display order.
        openLines().findViewHolderForAdapterPosition(row).itemView.performClick();
        ListView options = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        shadowOf(options).performItemClick(option);
        return AppDriver.nextStarted();
    }

    private <T extends Activity> T open(int row, int option) throws Exception {
        // The opened activity is cast to whatever type the caller assigns it to; a wrong type
        // fails there with a ClassCastException.
        return AppDriver.open(option(row, option));
    }

    private Activity drawer(int item) throws Exception {
        ((NavigationView) main.findViewById(R.id.navview)).getMenu().performIdentifierAction(item, 0);
        // Fares and about start a separate activity instead of swapping the content fragment, so
        // the started intent is opened here.
        return AppDriver.open(AppDriver.nextStarted());
    }

    /** The stop texts of a route table's rows, or of a map's marker rows. */
    private static List<String> column(ViewGroup table) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            // Map marker rows are plain TextViews; route rows are groups whose third child holds
            // the "code - name" text, trimmed of surrounding whitespace.
            out.add(((TextView) (row instanceof TextView ? row : ((ViewGroup) row).getChildAt(2))).getText().toString().trim());
        }
        return out;
    }

    private static boolean shows(Activity screen, String text) throws InterruptedException {
        // Polls because several screens fill in their text after a background load; it turns true
        // once any view under the window shows exactly this text.
        return AppDriver.waitUntil(() -> AppDriver.texts(screen.getWindow().getDecorView()).contains(text));
    }

    @Test
    public void theLinesListShowsTheMainLinesWithIconsAndTheDialogOpensEachOption() throws Exception {
        RecyclerView list = openLines();
        assertEquals(Arrays.asList("Torre de Hércules - Matogrande", "Los Rosales - Los Castros", "Puerta Real - Campus de Elviña"),
                AppDriver.texts(list));
        int[] icons = {R.drawable.linea_1, R.drawable.linea_3, R.drawable.linea_5};
        // Row i must show its line's icon, checked by the resource id the shadow recorded when the
        // drawable was created.
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.icono_linea);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ListView options = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            labels.add(((TextView) options.getAdapter().getView(i, null, options).findViewById(R.id.text)).getText().toString());
        }
        assertEquals(Arrays.asList("Hacia Los Castros", "Hacia Los Rosales", "Ver en el mapa", "Horarios", "Estado de la línea"), labels);
        TextView state = options.getAdapter().getView(4, null, options).findViewById(R.id.text);
        // The state option carries its icon as the left compound drawable, index 0 of
        // getCompoundDrawables.
        assertEquals(R.drawable.ic_menu_state, shadowOf(state.getCompoundDrawables()[0]).getCreatedFromResId());
        shadowOf(options).performItemClick(0);

        Class<?>[] screens = {RouteActivity.class, RouteActivity.class, MapaV2LineaActivity.class, TimetableActivity.class, EstadoLineaActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Option 0 was already clicked above, so its intent is read directly; every later
            // option reopens the dialog through option(1, i).
            Intent started = i == 0 ? AppDriver.nextStarted() : option(1, i);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals("3", ((Line) started.getSerializableExtra("linea")).getShortName());
            // The two direction options pass "Sentido" equal to their index, 0 or 1.
            if (i < 2) {
                assertEquals(i, started.getSerializableExtra("Sentido"));
            }
        }
    }

    @Test
    public void theRouteListsTheStopsOfTheDirectionAndATapOpensThatStopsLineTimes() throws Exception {
        RouteActivity route = open(0, 0);
        assertEquals("1 - Torre de Hércules >> Matogrande", route.getSupportActionBar().getTitle());
        assertEquals("Paradas en dirección a Matogrande", ((TextView) route.findViewById(R.id.infoRuta)).getText().toString());
        ViewGroup table = route.findViewById(R.id.table);
        // Stop 105 is under works: it shows its substitute's name.
        assertEquals(Arrays.asList("101 - Torre de Hércules", "102 - Monte Alto", "103 - Plaza de España", "104 - Puerta Real",
                "105 - Juana de Vega (provisional)", "108 - Cuatro Caminos", "110 - Alfonso Molina", "111 - Matogrande"), column(table));
        assertFalse(route.findViewById(R.id.table2).isShown());

        ((ViewGroup) table.getChildAt(3)).getChildAt(2).performClick();
        // Tapping the stop text of row 3, 104 - Puerta Real, starts line times with a Trip that
        // carries the stop, the line and the trip id.
        Intent times = AppDriver.nextStarted();
        assertEquals(TiemposLineaActivity.class.getName(), times.getComponent().getClassName());
        Trip trip = (Trip) times.getSerializableExtra("tramo");
        assertEquals(104, trip.getStop().getCode());
        assertEquals(10, trip.getLine().getNumber());
        assertEquals(1030, trip.getTripId());

        // Option 1 is the same line in the other direction, with its own shorter stop list.
        RouteActivity back = open(0, 1);
        assertEquals("1 - Matogrande >> Torre de Hércules", back.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("111 - Matogrande", "109 - Estación de Autobuses", "106 - Plaza de Pontevedra", "107 - Riazor",
                "101 - Torre de Hércules"), column(back.findViewById(R.id.table)));

        // A line run in one direction only, as a circular line is: no other direction's last stop leads.
        BusDatabase.getInstance(main).db.execSQL("DELETE FROM TRAMO WHERE LINEA_TRAMO = ? AND SENTIDO = ?", new Object[] {50, 1});
        // The delete runs on the shared database instance, so the route opened next for row 2
        // reads that line without its direction 1 rows.
        assertEquals(Arrays.asList("106 - Plaza de Pontevedra", "121 - Cuatro Caminos", "110 - Alfonso Molina", "111 - Matogrande",
                "112 - Campus de Elviña"), column(((RouteActivity) open(2, 0)).findViewById(R.id.table)));
    }

    /** RUTA: ID_PARADA_1 a plain stop, ID_PARADA_2 a terminal (accent), a row with neither starts the variant table. */
    @Test
    public void aLineWithVariantsShowsItsVariantTableApartInEitherDirection() throws Exception {
        // The accent colour marks terminal stops; each checked row's text colour is compared
        // against it.
        int accent = ContextCompat.getColor(main, R.color.corporative_accent);
        for (int direction = 0; direction < 2; direction++) {
            RouteActivity route = open(1, direction);
            assertEquals(direction == 0 ? "Paradas en dirección a Los Castros. Las paradas destacadas son variantes del recorrido."
                    : "Paradas en dirección a Los Rosales. Las paradas destacadas son variantes del recorrido.",
                    ((TextView) route.findViewById(R.id.infoRuta)).getText().toString());
            ViewGroup table = route.findViewById(R.id.table);
            ViewGroup table2 = route.findViewById(R.id.table2);
            // The other direction's terminal, that getRoutes puts first, is dropped where this
            // direction's own rows start from it.
            assertEquals(direction == 0
                    ? Arrays.asList("116 - Los Rosales", "115 - Agra del Orzán", "108 - Cuatro Caminos", "113 - Los Castros")
                    : Arrays.asList("113 - Los Castros", "121 - Cuatro Caminos", "106 - Plaza de Pontevedra", "107 - Riazor", "116 - Los Rosales"),
                    column(table));
            assertTrue(table2.isShown());
            assertEquals(direction == 0
                    ? Arrays.asList("116 - Los Rosales", "115 - Agra del Orzán", "108 - Cuatro Caminos", "113 - Los Castros", "114 - Hospital Universitario")
                    : Arrays.asList("114 - Hospital Universitario", "121 - Cuatro Caminos", "106 - Plaza de Pontevedra", "107 - Riazor", "116 - Los Rosales"),
                    column(table2));
            // The first row of the main table is a plain stop and the last is its terminal: 113 -
            // Los Castros in direction 0, 116 - Los Rosales in direction 1.
            TextView first = (TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(2);
            TextView terminal = (TextView) ((ViewGroup) table.getChildAt(table.getChildCount() - 1)).getChildAt(2);
            assertNotEquals(accent, first.getCurrentTextColor());
            assertEquals(accent, terminal.getCurrentTextColor());
        }
    }

    @Test
    public void theLineMapShowsBothDirectionsFittedUnderItsHeaderAndAMarkerOpensLineTimes() throws Exception {
        MapaV2LineaActivity map = open(0, 2);
        assertEquals("Torre de Hércules - Matogrande", ((TextView) map.findViewById(R.id.line_description)).getText().toString());
        assertEquals(R.drawable.linea_1, shadowOf(((ImageView) map.findViewById(R.id.line_image)).getDrawable()).getCreatedFromResId());
        // Child 0 of the map fragment's view is a text surface naming the map type and camera
        // position; child 1 holds the marker rows.
        ViewGroup view = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map_location).getView();
        ViewGroup markers = (ViewGroup) ((ViewGroup) view.getChildAt(1)).getChildAt(0);
        // Direction 0 (102..111) then direction 1 (109..101), each with its own icon.
        assertEquals(Arrays.asList("102 - Monte Alto", "103 - Plaza de España", "104 - Puerta Real", "105 - Juana de Vega", "108 - Cuatro Caminos",
                "110 - Alfonso Molina", "111 - Matogrande", "109 - Estación de Autobuses", "106 - Plaza de Pontevedra", "107 - Riazor",
                "101 - Torre de Hércules"), column(markers));
        // The two direction icons must differ; otherwise the per-marker comparison below would
        // pass with either icon.
        Bitmap ida = BitmapFactory.decodeResource(map.getResources(), R.drawable.parada_ida);
        Bitmap vuelta = BitmapFactory.decodeResource(map.getResources(), R.drawable.parada_vuelta);
        assertFalse(ida.sameAs(vuelta));
        // Seven markers belong to direction 0 (102, 103, 104, 105, 108, 110, 111), so indices 0 to
        // 6 must carry the ida icon and 7 to 10 the vuelta icon.
        for (int i = 0; i < markers.getChildCount(); i++) {
            Bitmap icon = ((BitmapDrawable) ((TextView) markers.getChildAt(i)).getCompoundDrawables()[0]).getBitmap();
            assertTrue(icon.sameAs(i < 7 ? ida : vuelta));
        }
        // The camera is on the centre of the stops: latitudes 43.34450..43.38510, longitudes -8.41680..-8.39870.
        assertTrue(((TextView) view.getChildAt(0)).getText().toString().startsWith("map 43.36480, -8.40775"));

        // Marker 10 is the last stop of direction 1, 101 - Torre de Hércules; tapping it starts
        // line times for that stop.
        markers.getChildAt(10).performClick();
        Trip trip = (Trip) AppDriver.nextStarted().getSerializableExtra("tramo");
        assertEquals(101, trip.getStop().getCode());
        assertEquals(10, trip.getLine().getNumber());
    }

    @Test
    public void theMapTypeItemAlternatesNormalAndSatellite() throws Exception {
        MapaV2LineaActivity map = open(1, 2);
        TextView surface = (TextView) ((ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map_location).getView()).getChildAt(0);
        Toolbar toolbar = map.findViewById(R.id.toolbar);
        assertTrue(surface.getText().toString().startsWith("map "));
        // Each press flips the surface between "map" and "satellite", so two presses return it to
        // the start.
        toolbar.getMenu().performIdentifierAction(R.id.map_type_selector, 0);
        assertTrue(surface.getText().toString().startsWith("satellite "));
        toolbar.getMenu().performIdentifierAction(R.id.map_type_selector, 0);
        assertTrue(surface.getText().toString().startsWith("map "));
    }

    @Test
    public void theTimetableShowsATabPerDayTypeWithDeparturesAndReturnsSideBySide() throws Exception {
        TimetableActivity timetable = open(1, 3);
        assertEquals("Horarios línea 3", timetable.getSupportActionBar().getTitle());
        // Waits for the last day tab, since the timetable loads from the stub server after the
        // screen opens.
        assertTrue(shows(timetable, "Domingos y festivos"));
        List<String> seen = AppDriver.texts(timetable.getWindow().getDecorView());
        // The first text is skipped. Next come the three day tabs, the variant note, the two
        // column headings and the first three rows, each with a departure beside a return.
        assertEquals(Arrays.asList("Laborables", "Sábados", "Domingos y festivos", "Horario especial: 3A Hospital Universitario",
                "Salidas desde Los Rosales", "Salidas desde Los Castros", "07:00", "07:00", "07:20", "07:20", "07:30", "07:30"),
                seen.subList(1, 13));
        // 07:30 is a departure of the variant 3A: marked.
        ListView working = timetable.findViewById(R.id.viewpager).findViewById(android.R.id.list);
        // The fourth child of the working-day list holds 07:30 in its start column.
        TextView variant = working.getChildAt(3).findViewById(R.id.row_init);
        assertEquals("07:30", variant.getText().toString());
        assertEquals(ContextCompat.getColor(timetable, R.color.corporative_accent), variant.getCurrentTextColor());
    }

    @Test
    public void theTimetableComesFromTheSecondAddressWhenTheFirstFailsAndElseShowsTheError() throws Exception {
        // With the first host marked down, the timetable must still load from the second address.
        TransitServer.setMainHostDown(true);
        TimetableActivity timetable = open(0, 3);
        assertTrue(shows(timetable, "Salidas desde Torre de Hércules"));

        // With the server stopped, both addresses fail: the screen shows the error text and no day
        // tab.
        TransitServer.stop();
        TimetableActivity failed = open(0, 3);
        assertTrue(shows(failed, failed.getString(R.string.alert_error)));
        assertFalse(AppDriver.texts(failed.getWindow().getDecorView()).contains("Laborables"));
    }

    @Test
    public void faresShowTheDateTheRowsAndTheNotesInTheAppsLanguage() throws Exception {
        // The fares item starts InfoActivity rather than swapping a fragment.
        Activity fares = drawer(R.id.menu_tarifas);
        assertTrue(fares instanceof InfoActivity);
        assertTrue(shows(fares, "Información a fecha de 01/01/2025"));
        // Each fare row starts with a tab and a dash, rows are joined by newlines, and prices keep
        // the comma as decimal mark.
        assertEquals("\t- Billete sencillo: 1,30 €\n\t- Tarjeta Millennium: 0,85 €\n\t- Tarjeta Millennium joven: 0,45 €\n\t- Bono mensual: 30,00 €",
                ((TextView) fares.findViewById(R.id.precio_message)).getText().toString());
        assertEquals("Transbordo gratuito con la Tarjeta Millennium durante 45 minutos desde la primera validación.\nNo se permite el transbordo a la misma línea.",
                ((TextView) fares.findViewById(R.id.pmus_message)).getText().toString());
        assertTrue(((TextView) fares.findViewById(R.id.observaciones_message)).getText().toString().startsWith("Los menores de 5 años"));

        // Galician chosen, then the app started again.
        BusDatabase.getInstance(main).setDefaultLanguage("gl");
        AppDriver.freshInstall();
        main = (MainActivity) AppDriver.start();
        Activity tarifas = drawer(R.id.menu_tarifas);
        // The heading is built from the resource string, so it matches whatever Galician text the
        // app holds for it.
        assertTrue(shows(tarifas, tarifas.getString(R.string.infoLineaFechaInformacion) + " 01/01/2025"));
        assertTrue(((TextView) tarifas.findViewById(R.id.precio_message)).getText().toString().startsWith("\t- Billete sinxelo: 1,30 €\n"));
        assertTrue(((TextView) tarifas.findViewById(R.id.observaciones_message)).getText().toString().startsWith("Os menores de 5 anos"));
    }

    @Test
    public void aboutShowsTheVersionNameAndTheDemoLink() throws Exception {
        AyudaActivity about = (AyudaActivity) drawer(R.id.menu_acerca);
        // The version is read the same way the screen reads it, then expected inside both the
        // title and the changelog heading.
        String version = AppVersion.getVersionName(about);
        assertFalse(version.isEmpty());
        assertEquals("BusCoruña " + version, about.getSupportActionBar().getTitle());
        assertEquals("Novedades de la versión " + version, ((TextView) about.findViewById(R.id.changelog_title)).getText().toString());
        TextView link = about.findViewById(R.id.video_demo);
        assertEquals("Ver vídeo de demostración", link.getText().toString());
        // The link's target lives in a URLSpan of the Spanned text, not in the visible label.
        assertEquals("https://transit-data.example/demo", ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].getURL());
    }

    @Test
    public void theLineTimetableAsTextShowsItsRowsOrTheNoConnectionDialog() throws Exception {
        // The line is passed as a serialized extra under "linea", the same key the lines dialog
        // uses.
        Intent intent = new Intent(main, InfoLineaActivity.class).putExtra("linea", BusDatabase.getInstance(main).getLine(50));
        InfoLineaActivity text = AppDriver.open(intent);
        assertTrue(shows(text, "Información a fecha de 15/09/2025"));
        // The first four texts of the layout: the working-day heading, one row per terminus with
        // its span and frequency, then the next day heading.
        assertEquals(Arrays.asList("Días laborables", "desde Puerta Real: de 06:30 a 22:30, cada 10 min",
                "desde Campus de Elviña: de 06:30 a 22:30, cada 10 min", "Sábados"),
                AppDriver.texts(text.findViewById(R.id.lallaut)).subList(0, 4));

        TransitServer.stop();
        // The same intent is opened again, now with the server stopped.
        AppDriver.open(intent);
        // ProgressDialog extends AlertDialog, so the loading dialog would also match; the wait
        // lasts until a non-progress dialog has replaced it.
        assertTrue(AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.no_connection),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
