/*
 * Downloads the checker file and reads its first line as a version and a package file name. When
 * that version differs from the stored one, it installs the package into the database and then
 * saves the version. The outcome is reported through app.dataReady: true after a successful check,
 * false when nothing could be fetched or any step threw.
 */
package eu.ixroto.buscoruna.support;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import eu.ixroto.buscoruna.BusCoruna;
import eu.ixroto.buscoruna.BusDatabase;

/**
 * Tratamiento de checker de BusCoruna
 */
public class CheckerHandler {

    private final BusCoruna app;
    private final AppPreferences prefs;
    private final BusDatabase database;

    public CheckerHandler(BusCoruna app, AppPreferences prefs, BusDatabase database) {
        this.app = app;
        this.prefs = prefs;
        this.database = database;
    }

    /**
     * Splits on the regular expression of two spaces, so "v12  data.zip" gives ["v12",
     * "data.zip"].
     */
    public static String[] splitChecker(String checker) {
        return TextUtils.split(checker, "  ");
    }

    /**
     * Comprueba la versión del checker del servidor y, si es distinta a la guardada,
     * descarga los datos nuevos.
     */
    public void checkForUpdates() {
        try {

            HttpFetcher.FetchResult result = HttpFetcher.fetchWithFallback("cloud_v4/checker");
            // Both the primary host and the mirror failed, so there is nothing to check against.
            if (result == null) {
                app.dataReady = false;
                return;
            }

            // Parseo checker
            final String[] split = splitChecker(result.getLines().get(0));

            final String checkerVersion = split[0].trim();
            final String fileName = split[1].trim();

            // The version is stored only after installPackage returns, so an install that throws
            // leaves the old version saved and the next check tries again.
            if (prefs.isNewCheckerVersion(checkerVersion)) {
                new RemotePackageInstaller(
                        app,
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
                // w1 marks the primary host and w2 the mirror.
                b.putString("origin", result.isFromFallback()?"w2":"w1");
                b.putString("file_name", fileName);
                FirebaseAnalytics.getInstance(app).logEvent("checker", b);
            }

            app.dataReady = true;
        } catch (Exception err) {
            // Any failure, including a checker line that does not split into two parts, ends here
            // with dataReady set to false.
            Log.e("BusCoruna", "Error en el tratamiento del checker", err);
            app.dataReady = false;
        }
    }
}
