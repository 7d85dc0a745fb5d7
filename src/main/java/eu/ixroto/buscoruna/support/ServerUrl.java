/*
 * Picks the URL scheme: https on Android N (API 24) or later, and http on older devices.
 */
package eu.ixroto.buscoruna.support;

import android.os.Build;

public class ServerUrl {
    public static String getBaseUrl() {
        return (supportsTls()) ? "https://" : "http://";
    }

    public static boolean supportsTls() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
