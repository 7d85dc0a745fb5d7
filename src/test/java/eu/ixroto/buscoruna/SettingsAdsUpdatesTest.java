/*
 * Robolectric tests that drive the app's screens through AppDriver against TransitServer and check
 * saved settings, the remove-ads subscription, which ad layout each screen gets, promo codes, the
 * changelog and update notices, and data package refresh. Much of the state these tests touch is
 * static: the BusDatabase singleton, AppCompatDelegate's night mode and its registered delegates,
 * the default Locale, the billing client's test purchases and the server. setUp and tearDown put
 * back the locale, night mode, delegates and server. restart() clears the database singleton so
 * that the next AppDriver.start() opens the database again, as a new process would. CheckerThread
 * imports run in the background, so they are joined before this state is reset or checked.
 */
package eu.ixroto.buscoruna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import eu.ixroto.buscoruna.activity.AddPromoCodeActivity;
import eu.ixroto.buscoruna.activity.EstadoLineaActivity;
import eu.ixroto.buscoruna.activity.MainActivity;
import eu.ixroto.buscoruna.activity.PrivacyPolicyActivity;
import eu.ixroto.buscoruna.activity.RouteActivity;
import eu.ixroto.buscoruna.activity.SettingsActivity;
import eu.ixroto.buscoruna.activity.TiemposLineaActivity;
import eu.ixroto.buscoruna.activity.TiemposParadaActivity;
import eu.ixroto.buscoruna.fragment.LinesFragment;
import eu.ixroto.buscoruna.model.ListOptions;
import eu.ixroto.buscoruna.model.Stop;
import eu.ixroto.buscoruna.model.Trip;
import eu.ixroto.buscoruna.service.MyFirebaseMessagingService;
import eu.ixroto.buscoruna.support.CheckerThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import transitstub.TransitServer;

/** Settings, remove-ads subscription, ads and consent, changelog and update notice, data refresh, promo code. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAdsUpdatesTest {

    /**
     * Default locale saved in setUp and restored in tearDown, so that a language picked in one
     * test does not carry into the next; Locale's default is shared by the whole JVM.
     */
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        AppDriver.freshInstall();
    }

    @After
    public void tearDown() throws Exception {
        // Checker threads are joined first, so no background import is still writing while state
        // is reset.
        joinCheckers();
        // The delegates are forgotten before night mode is reset, so the reset recreates no screen
        // that is still open.
        forgetOtherScreens();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        Locale.setDefault(locale);
        TransitServer.reset();
    }

    @Test
    public void settingsAreSavedShownAgainAndFollowedByHomeAndTheNextStart() throws Exception {
        // Fine location is granted before the app starts; the count of nearby rows checked after
        // the settings change relies on it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        BusDatabase db = BusDatabase.getInstance(AppDriver.startAndAccept());
        // A favourite on stop 102 makes home show its favourites header, which the first assertion
        // checks.
        db.addFavorite(new Trip(db.getStopById(102)));
        // The controller is kept, not just the activity, so home can be paused and resumed around
        // the settings changes.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        assertTrue(main.findViewById(R.id.cabeceraFavoritas).isShown());
        SettingsActivity settings = openFromDrawer(main, R.id.menu_ajustes);
        // Home is paused while settings change, so the resume below makes it reread them, as on
        // returning from the settings screen.
        home.pause();
        ((Switch) settings.findViewById(R.id.switchFavoritas)).performClick();
        ((SeekBar) settings.findViewById(R.id.seekBarCercanas)).setProgress(3);

        // Back on home, it is rebuilt without the favourites section and with five nearby rows.
        home.resume().postResume();
        // Runs the work the resume posted to the main looper before home's views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.findViewById(R.id.cabeceraFavoritas).isShown());
        assertEquals(5, ((RecyclerView) main.findViewById(R.id.launcher_recycler_cercanas)).getAdapter().getItemCount());

        // Cleared before dark mode is chosen, so the night mode change recreates neither home nor
        // this settings screen while the test still holds them.
        forgetOtherScreens();
        ((RadioButton) settings.findViewById(R.id.theme_dark)).performClick();
        ((RadioButton) settings.findViewById(R.id.radio_lineas)).performClick();
        ((RadioButton) settings.findViewById(R.id.lang_galician)).performClick();
        // Choosing Galician shows an alert with the language message. It is read from the latest
        // dialog Robolectric recorded.
        assertEquals(settings.getString(R.string.language_alert_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // A fresh settings screen shows the saved values: favourites off, progress 3 as five
        // stops, dark theme and lines as the start screen.
        SettingsActivity again = AppDriver.open(new Intent(main, SettingsActivity.class));
        assertFalse(((Switch) again.findViewById(R.id.switchFavoritas)).isChecked());
        assertEquals("Mostrar 5 paradas", ((TextView) again.findViewById(R.id.seekBarCercanasText)).getText().toString());
        assertTrue(((RadioButton) again.findViewById(R.id.theme_dark)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.radio_lineas)).isChecked());

        // The next start opens the lines, in Galician, in dark mode.
        forgetOtherScreens();
        // Night mode is set back to follow the system before the restart, so dark mode at the next
        // start has to come from the saved setting and not from the static value left over.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        restart();
        MainActivity next = (MainActivity) AppDriver.start();
        Fragment shown = next.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof LinesFragment);
        // A Galician route name in the lines list and "Liñas" in the drawer show that the saved
        // language is applied at start.
        assertTrue(AppDriver.texts(shown.getView()).contains("Os Rosales - Os Castros"));
        NavigationView drawer = next.findViewById(R.id.navview);
        assertEquals("Liñas", drawer.getMenu().findItem(R.id.menu_lineas).getTitle().toString());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        SettingsActivity later = AppDriver.open(new Intent(next, SettingsActivity.class));
        assertTrue(((RadioButton) later.findViewById(R.id.lang_galician)).isChecked());
    }

    @Test
    public void removeAdsSellsUnpaidThenAPurchaseMakesTheAppAdFreeAndIsAcknowledged() throws Exception {
        MainActivity main = (MainActivity) AppDriver.startAndAccept();
        NavigationView drawer = main.findViewById(R.id.navview);
        // While nothing is bought, the drawer offers the remove-ads screen.
        assertTrue(drawer.getMenu().findItem(R.id.menu_ads).isVisible());
        Activity shop = openFromDrawer(main, R.id.menu_ads);
        SettingsActivity settings = AppDriver.open(new Intent(main, SettingsActivity.class));
        // The shop screen and settings both show the billing client's price with " al año".
        // Tapping buy ends with USER_CANCELED, so each screen keeps the buy layout and shows no
        // thanks.
        for (Activity screen : new Activity[] {shop, settings}) {
            assertTrue(AppDriver.texts(screen.findViewById(R.id.buyLayout)).contains("1,99 €  al año"));
            screen.findViewById(R.id.buttonBuy).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.findViewById(R.id.buyLayout).isShown());
            assertFalse(screen.findViewById(R.id.tv_subscription_thanks).isShown());
        }
        BusDatabase db = BusDatabase.getInstance(main);
        // hasNoAds() stays true while nothing is bought. It turns false once a purchase is found,
        // as the assertions below show.
        assertTrue(db.hasNoAds());

        // A purchase the store now holds: the main screen makes the app ad-free and acknowledges it.
        Purchase owned = purchase("remove_ads_19", "t1");
        // Added under SUBS so that queryPurchases("subs") reports it to the next screen that asks.
        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, owned);
        MainActivity adFree = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Acknowledgement is waited for, not checked at once, because the billing client answers
        // through posts to the main looper.
        assertTrue(AppDriver.waitUntil(owned::isAcknowledged));
        assertFalse(db.hasNoAds());
        assertFalse(((NavigationView) adFree.findViewById(R.id.navview)).getMenu().findItem(R.id.menu_ads).isVisible());
        // Once the app is ad-free, consent information is never set up.
        assertNull(adFree.consentInformation);
        SettingsActivity thanks = AppDriver.open(new Intent(main, SettingsActivity.class));
        assertTrue(thanks.findViewById(R.id.tv_subscription_thanks).isShown());
        assertFalse(thanks.findViewById(R.id.buyLayout).isShown());
        assertFalse(thanks.findViewById(R.id.tv_subscription_title).isShown());

        // A new purchase reported to each screen's billing listener is acknowledged; the subscription screen thanks.
        for (Activity screen : new Activity[] {adFree, shop, thanks}) {
            // Each purchase gets its own token (the screen's toString()), because
            // acknowledgePurchase marks purchases by token. The purchase from the previous step,
            // already acknowledged, then cannot make this check pass.
            Purchase bought = purchase("remove_ads_19", screen.toString());
            BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, bought);
            // Reflection reads the screen's private billingClient field, then that client's
            // listener, to call it as the store would after a purchase.
            PurchasesUpdatedListener listener = (PurchasesUpdatedListener) get(get(screen, "billingClient"), "listener");
            // Response code 0 is BillingResponseCode.OK.
            listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(bought));
            assertTrue(bought.isAcknowledged());
        }
        // The shop screen, still open, switches to the thanks text once its listener reports the
        // purchase.
        assertTrue(shop.findViewById(R.id.tv_subscription_thanks).isShown());
        assertFalse(shop.findViewById(R.id.buyLayout).isShown());
    }

    @Test
    public void adLayoutsFollowThePublisherTablesAndStopWhenAdFree() throws Exception {
        MainActivity main = (MainActivity) AppDriver.startAndAccept();
        // With ads still shown, the main screen sets up consent information.
        assertNotNull(main.consentInformation);
        BusDatabase db = BusDatabase.getInstance(main);
        Stop stop = db.getStopById(102);
        // The counter walks ADS_PREFERENCY: 2 banner, 3 large banner, 1 the line's (ADS_PREFERENCY_LINE) picture ad, 0 none.
        assertEquals(50, adHeightDp(stopScreen(main, stop)));
        assertEquals(100, adHeightDp(stopScreen(main, stop)));
        Activity picture = stopScreen(main, stop);
        // The picture ad has no adView, so the height helper gives -1. The ad is a WebView whose
        // HTML loads the script with the line's key.
        assertEquals(-1, adHeightDp(picture));
        WebView web = picture.findViewById(R.id.webViewByPic);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("https://transit-data.example/ads/banner.js?key=linea1"));
        Activity none = stopScreen(main, stop);
        assertEquals(-1, adHeightDp(none));
        // At the "none" entry neither kind of ad view exists.
        assertNull(none.findViewById(R.id.webViewByPic));

        // Key 4 (2): the line-state screen's banner. Key 6 (1) on line 5 at stop 104: ADS_PREFERENCY_STOP's large banner.
        Intent state = new Intent(main, EstadoLineaActivity.class).putExtra("linea", db.getLineByUrl("100"));
        // The line-state screen takes the next key, here 4.
        assertEquals(50, adHeightDp(AppDriver.open(state)));
        // Skips key 5, so that the line-times screen reads key 6.
        db.nextAdCounter();
        Trip line5 = null;
        // Picks, among stop 104's segments, the one whose line number is 50; if several match, the
        // last one wins.
        for (Trip t : db.getSegmentsForStop(db.getStopById(104))) {
            if (t.getLine().getNumber() == 50) {
                line5 = t;
            }
        }
        assertEquals(100, adHeightDp(AppDriver.open(new Intent(main, TiemposLineaActivity.class).putExtra("tramo", line5))));

        // Key 7 without its ADS_PREFERENCY row: no ad.
        db.db.execSQL("DELETE FROM ADS_PREFERENCY WHERE KEY = ?", new Object[] {7});
        Activity unlisted = stopScreen(main, stop);
        assertEquals(-1, adHeightDp(unlisted));
        assertNull(unlisted.findViewById(R.id.webViewByPic));

        // Ad-free: no ad layout, and no consent is asked.
        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, purchase("premium", "t3"));
        MainActivity adFree = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppDriver.waitUntil(() -> !db.hasNoAds()));
        assertNull(adFree.consentInformation);
        // Opened from the first main screen: being ad-free is read from the database, not from the
        // screen that found the purchase.
        Activity plain = stopScreen(main, stop);
        assertEquals(-1, adHeightDp(plain));
        assertNull(plain.findViewById(R.id.webViewByPic));
    }

    @Test
    public void aWrongOrEmptyPromoCodeIsRefusedAndChangesNothing() throws Exception {
        AppDriver.startAndAccept();
        AddPromoCodeActivity promo = Robolectric.buildActivity(AddPromoCodeActivity.class).setup().get();
        BusDatabase db = BusDatabase.getInstance(promo);
        // An empty code and a ten-digit one are both tried. Each time the screen stays open and
        // the app is not ad-free.
        for (String code : new String[] {"", "1234567890"}) {
            ((EditText) promo.findViewById(R.id.promoCodeBox)).setText(code);
            // Tapping the add menu item is what submits the code.
            shadowOf(promo).clickMenuItem(R.id.addOnMenu);
            assertFalse(promo.isFinishing());
            assertTrue(db.hasNoAds());
        }
    }

    @Test
    public void anUpdateShowsTheChangelogAndLaterStartsNotifyNewVersionsAnnouncementsAndThePolicy() throws Exception {
        MainActivity main = (MainActivity) AppDriver.startAndAccept();
        // Right after the policy is accepted, the first start shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SharedPreferences prefs = main.getSharedPreferences("preferencias", Context.MODE_PRIVATE);

        // An update of the version code: the changelog.
        prefs.edit().putInt("VApliAct", 2).commit();
        restart();
        AppDriver.start();
        // The changelog title carries the installed version name, 1.0.
        assertDialog("Novedades de la versión 1.0", main.getString(R.string.changelog));

        // A later start, the server announcing version 2 and a notice.
        TransitServer.setVersion("2", "Aviso", "Obras en Juana de Vega");
        restart();
        Activity later = AppDriver.start();
        NotificationManager manager = (NotificationManager) later.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications are expected, one for the new version and one for the notice. They are
        // waited for because the version check answers in the background.
        assertTrue(AppDriver.waitUntil(() -> shadowOf(manager).getAllNotifications().size() == 2));
        // The version notice opens the store page through a market: link. The server's notice
        // opens its announcement page.
        assertNotification(shadowOf(manager).getNotification(1), main.getString(R.string.versionNotificationTitle), "market://details?id=com.example.buscoruna");
        assertNotification(shadowOf(manager).getNotification(2), "Aviso", "https://transit-data.example/anuncio.html");

        // The policy not accepted: the privacy dialog instead of the changelog, and on later starts.
        prefs.edit().remove("privacyPolicty").putInt("VApliAct", 2).commit();
        for (int i = 0; i < 2; i++) {
            // Reset so the latest dialog can only come from this start. The loop shows the dialog
            // returning on every start until the policy is accepted.
            ShadowAlertDialog.reset();
            restart();
            AppDriver.start();
            assertDialog(main.getString(R.string.privacy_policy_popup_title), main.getString(R.string.privacy_policy_popup_message));
        }
        // The positive button opens the privacy policy screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aNewerPackageIsImportedOnTheNextStartAndByPushKeepingFavouritesAndSettings() throws Exception {
        MainActivity main = (MainActivity) AppDriver.startAndAccept();
        BusDatabase db = BusDatabase.getInstance(main);
        db.addFavorite(new Trip(db.getStopById(102)));
        db.setConfig("LAUNCHER_FAV_NUM", "5");
        // The first start downloaded one package.
        assertEquals(1, TransitServer.packageDownloads());

        // The published package now also carries update.sql, so its checker differs from the
        // installed one.
        TransitServer.publish(TransitServer.dataDir().resolve("export.sql"), TransitServer.dataDir().resolve("update.sql"));
        restart();
        MainActivity next = (MainActivity) AppDriver.start();
        // The import runs on a CheckerThread, so it is joined before counting downloads or reading
        // data.
        joinCheckers();
        BusDatabase now = BusDatabase.getInstance(next);
        assertEquals(2, TransitServer.packageDownloads());
        assertEquals(1, now.getFavorites().size());
        // The stored 5 survives the import, so the default 2 is not used.
        assertEquals(Integer.valueOf(5), now.getConfigInteger("LAUNCHER_FAV_NUM", 2));
        Intent route = new Intent(next, RouteActivity.class).putExtra("linea", now.getLineByUrl("500")).putExtra("Sentido", 0);
        assertTrue(AppDriver.texts(AppDriver.open(route).getWindow().getDecorView()).toString().contains("Elviña"));

        // The same checker again: nothing is downloaded.
        restart();
        AppDriver.start();
        joinCheckers();
        assertEquals(2, TransitServer.packageDownloads());

        // The push message "checker" brings the next package.
        TransitServer.publish(TransitServer.dataDir().resolve("export.sql"));
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle push = new Bundle();
        push.putString("tipo_mensaje", "checker");
        // A push message of type "checker" starts the same check as a start does.
        service.onMessageReceived(new RemoteMessage(push));
        joinCheckers();
        assertEquals(3, TransitServer.packageDownloads());
        // Stop 124 is gone after this import, while the favourite is kept.
        assertNull(BusDatabase.getInstance(service).getStopById(124));
        assertEquals(1, BusDatabase.getInstance(service).getFavorites().size());
    }

    @Test
    public void settingsAreReadWithTheirKeysAndFlags() throws Exception {
        // Data is imported without starting the app, so the settings read are the package's
        // defaults.
        BusDatabase db = importedData();
        ListOptions options = db.loadSettings();
        assertEquals("INICIO", options.getInitActivity());
        assertTrue(options.isFavoritesEnabled() && options.isNearbyEnabled() && !options.isPermissionsRequested());
        assertEquals(3, options.getFavoritesCount());
        // These values show how each setting is parsed. loadSettings takes "yes" as false while
        // getConfigBoolean takes it as true, "NO" as false, and "7" as is. For "-4",
        // getConfigInteger returns its default 9 and loadSettings falls back to 2. Even "false"
        // makes isPermissionsRequested() true.
        db.setConfig("LAUNCHER_HAS_FAVS", "yes");
        db.setConfig("LAUNCHER_HAS_NEAR", "NO");
        db.setConfig("LAUNCHER_FAV_NUM", "-4");
        db.setConfig("LAUNCHER_NEAR_NUM", "7");
        db.setConfig("REQUESTED_NETWORK_PERMISSIONS", "false");
        options = db.loadSettings();
        assertFalse(options.isFavoritesEnabled());
        assertTrue(db.getConfigBoolean("LAUNCHER_HAS_FAVS", false));
        assertFalse(options.isNearbyEnabled());
        assertEquals(2, options.getFavoritesCount());
        assertEquals(Integer.valueOf(9), db.getConfigInteger("LAUNCHER_FAV_NUM", 9));
        assertEquals(7, options.getNearbyCount());
        assertTrue(options.isPermissionsRequested());
    }

    @Test
    public void aTieAmongAStopsLinesKeepsTheLastKeyedLinesPublisherAndTheAdKeyFallsBackToTheStop() throws Exception {
        BusDatabase db = importedData();
        // ADS_PREFERENCY by counter key: 2, 3, 1, ...
        db.nextAdCounter();
        db.nextAdCounter();
        // Key 2 (1): stop 104's lines tie one keyed to one not, so line 1's picture ad and key win.
        assertEquals(Integer.valueOf(1), db.getPublisher(null, 104));
        assertEquals("linea1", db.getAdKey(null, 104));
        assertEquals("parada104", db.getAdKey(50, 104));
    }

    // ------------------------------------------------------------------ helpers

    /** A new start of the app's process: the database is opened again, files and preferences stay. */
    private static void restart() throws Exception {
        // Joined first so no checker is still using the instance about to be dropped.
        joinCheckers();
        Field instance = BusDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the private static singleton makes the next getInstance open the database again.
        // Files and preferences on disk stay as they are.
        instance.set(null, null);
    }

    /** A change of night mode recreates every screen still registered, also those left by earlier tests: forget them. */
    private static void forgetOtherScreens() throws Exception {
        // AppCompatDelegate keeps its active delegates in this private static collection, and
        // setDefaultNightMode applies the new mode to each of them.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
    }

    /**
     * Waits up to 30 s for each CheckerThread alive at the moment of the call. Threads started
     * afterwards are not joined, and one still running after the timeout is left to run.
     */
    private static void joinCheckers() throws InterruptedException {
        for (Thread t : new ArrayList<>(Thread.getAllStackTraces().keySet())) {
            if (t instanceof CheckerThread) {
                t.join(30000);
            }
        }
    }

    /**
     * Imports export.sql straight into the database, with no app start and no download.
     */
    private static BusDatabase importedData() throws Exception {
        BusDatabase db = BusDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.importDatabase(TransitServer.dataDir().resolve("export.sql").toFile());
        return db;
    }

    /**
     * The cast is unchecked: if the caller's type does not match the screen the drawer item
     * starts, the ClassCastException is thrown where the result is used.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T openFromDrawer(MainActivity main, int item) throws Exception {
        NavigationView drawer = main.findViewById(R.id.navview);
        // Runs the drawer's handler for the item, which starts the next screen.
        // AppDriver.nextStarted() then returns that intent.
        drawer.getMenu().performIdentifierAction(item, 0);
        T screen = AppDriver.open(AppDriver.nextStarted());
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Each call opens a new stop screen. The ad tests count on every opening reading the next
     * counter key.
     */
    private static Activity stopScreen(Activity from, Stop stop) throws Exception {
        return AppDriver.open(new Intent(from, TiemposParadaActivity.class).putExtra("parada", stop));
    }

    /** The banner's height in dp, or -1 when the screen has no banner. */
    private static int adHeightDp(Activity screen) {
        View ad = screen.findViewById(R.id.adView);
        // The layout height in pixels divided by the density and rounded. For example, 150 px at
        // density 1.5 gives 100.
        return ad == null ? -1 : Math.round(ad.getLayoutParams().height / screen.getResources().getDisplayMetrics().density);
    }

    private static Purchase purchase(String sku, String token) throws Exception {
        // Builds an unacknowledged purchase with purchaseState 0 and a fixed signature. sku and
        // token are pasted into the JSON unescaped, so they must contain no quote.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":0,\"acknowledged\":false}", "signature");
    }

    private static Object get(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there, not in a superclass, or NoSuchFieldException is thrown.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void assertDialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest recorded dialog must still be showing. A dismissed one fails here even if its
        // texts match.
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    private static void assertNotification(Notification n, String title, String url) {
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's target is read from the intent saved in its PendingIntent.
        assertEquals(url, shadowOf(n.contentIntent).getSavedIntent().getDataString());
    }
}
