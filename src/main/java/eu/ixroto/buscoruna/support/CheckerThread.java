/*
 * Runs the same checker flow as CheckerHandler on its own thread. It fetches the checker and
 * splits the first line into a version and a file name. When the version is new, it installs the
 * package and stores the version. Unlike CheckerHandler, it returns quietly on an empty or
 * malformed checker, sets no ready flag, and sends errors to Crashlytics and analytics.
 */
package eu.ixroto.buscoruna.support;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.ixroto.buscoruna.BusDatabase;

/**
 * Thread para descargar datos nuevos.
 * Si el checker ya lo tienes no hace nada
 */
public class CheckerThread extends Thread {
    private final AppPreferences prefs;
    private final BusDatabase database;
    private final Context context;

    /**
     * Only stores references; the work starts when start() runs run() on the new thread.
     */
    public CheckerThread(Context context, AppPreferences prefs, BusDatabase database) {
        this.context = context;
        this.prefs = prefs;
        this.database = database;
    }

    @Override
    public void run() {
        try {
            Log.i("BusCoruna", "Inicio checker thread");
            HttpFetcher.FetchResult result = HttpFetcher.fetchWithFallback("cloud_v4/checker");

            // A null result means both hosts failed, and the thread ends without logging anything
            // further.
            if (result != null) {
                if (result.getLines() == null || result.getLines().isEmpty()) return;

                // Parseo checker
                String[] split = CheckerHandler.splitChecker(result.getLines().get(0));

                // Exactly two parts are required; a line with more or fewer separators is ignored
                // instead of throwing later.
                if (split.length != 2) return;

                final String checkerVersion = split[0].trim();
                final String fileName = split[1].trim();

                // installPackage runs before setCheckerVersion, so a failed install keeps the old
                // version and is retried on a later run.
                if (prefs.isNewCheckerVersion(checkerVersion)) {
                    Log.i("BusCoruna", "Inicio zip thread");
                    new RemotePackageInstaller(
                            context,
                            database,
                            checkerVersion,
                            result.getBaseUrl(),
                            "cloud_v4/",
                            fileName
                    ).installPackage();

                    // Se guarda el checker version descargado
                    prefs.setCheckerVersion(checkerVersion);

                    // [log analytics]
                    Bundle b = new Bundle();
                    b.putString("origin", result.isFromFallback()?"w2":"w1");
                    b.putString("file_name", fileName);
                    FirebaseAnalytics.getInstance(context).logEvent("checker_thread", b);
                }
            }
        } catch (Exception err) {
            // Errors are logged, recorded and counted but not rethrown, so the thread simply ends.
            Log.e("BusCoruna", "Error en el tratamiento del checker", err);
            FirebaseCrashlytics.getInstance().recordException(err);

            // [log analytics]
            Bundle b = new Bundle();
            // getMessage() may return null, which a Bundle accepts as a value.
            b.putString("error", err.getMessage());
            FirebaseAnalytics.getInstance(context).logEvent("checker_thread_error", b);
        }
    }
}
