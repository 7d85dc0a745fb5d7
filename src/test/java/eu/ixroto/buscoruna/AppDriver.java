package eu.ixroto.buscoruna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import transitstub.TransitServer;

/**
 * Drives the app as a user does: starts the stand-in server, launches the screens the app opens and
 * waits for its background work.
 */
public final class AppDriver {

    /** A fresh install: no database instance kept from an earlier test, the server up and reset. */
    public static void freshInstall() throws Exception {
        Field instance = BusDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BillingClient.clearTestPurchases();
        TransitServer.start();
        TransitServer.reset();
    }

    /** Runs the UI thread until the app starts another of its screens, and returns its intent. */
    public static Intent nextStarted() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Runs the UI thread until the condition holds (background threads and HTTP replies post to it). */
    public static boolean waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Launcher start: BusCoruna, then the screen it opens. */
    public static Activity start() throws Exception {
        Robolectric.buildActivity(BusCoruna.class).setup();
        return open(nextStarted());
    }

    /** First start with the policy accepted: the main screen. */
    public static Activity startAndAccept() throws Exception {
        Activity privacy = start();
        privacy.findViewById(R.id.button).performClick();
        return open(nextStarted());
    }

    /** The texts a user sees on a view tree. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (!view.isShown()) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /*
     * On a device Retrofit hands its replies to the main thread, as it finds java.vm.name "Dalvik";
     * the JVM under Robolectric is not, so Retrofit's Platform is made the Android one, once per
     * sandbox, before any test reaches the app. Only that class reads the name in the meantime:
     * OkHttp keeps the JVM's TLS.
     */
    static {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppDriver.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }
}
