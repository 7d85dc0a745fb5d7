/*
 * Downloads a text file line by line from a primary host and, if that yields nothing, from a
 * mirror host. It returns the lines together with the base URL that answered and whether the
 * mirror was used. The scheme comes from ServerUrl, and the checker classes pass the returned base
 * URL on to RemotePackageInstaller.
 */
package eu.ixroto.buscoruna.support;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HttpFetcher {
    private static List<String> downloadLines(String _url) throws IOException {
        // The current time in milliseconds is appended as a query parameter, so each request URL
        // differs from the one before.
        final String url = _url + "?tmp=" + (new Date()).getTime();
        BufferedReader in = null;

        try {
            final HttpURLConnection conection = (HttpURLConnection) (new URL(url)).openConnection();
            // Connecting may take up to 3 s and each read up to 10 s before a timeout exception,
            // which the catch below turns into null.
            conection.setReadTimeout(10000);
            conection.setConnectTimeout(3000);
            conection.setRequestMethod("GET");
            conection.setDoInput(true);
            conection.connect();
            final int response = conection.getResponseCode();

            // Only 200 and 304 count as success; any other status gives null, which
            // fetchWithFallback treats as a reason to try the mirror.
            if (response != HttpURLConnection.HTTP_OK && response != HttpURLConnection.HTTP_NOT_MODIFIED)
                return null;

            in = new BufferedReader(new InputStreamReader(conection.getInputStream(), "UTF-8"));
            final List<String> ret = new ArrayList<>();
            String nl;

            while ((nl = in.readLine()) != null) ret.add(nl);

            in.close();
            return ret;
        } catch (Exception ex) {
            // Every failure inside the request is logged and turned into null; only an IOException
            // from closing the reader in finally escapes.
            Log.e("BusCoruna", "Excepcion en descarga", ex);
        } finally {
            if (in != null) in.close();
        }

        return null;
    }

    public static FetchResult fetchWithFallback(String file) {
        FetchResult ret = null;

        try {
            String baseUrl = ServerUrl.getBaseUrl() + "transit-data.example/";
            List<String> checkerLines = downloadLines(baseUrl + file);

            boolean fromFallback = false;

            // The mirror is tried only when the primary returned null, and baseUrl is switched
            // with it, so the result names the host that answered.
            if (checkerLines == null) {
                fromFallback = true;
                baseUrl = ServerUrl.getBaseUrl() + "mirror.transit-data.example/";
                checkerLines = downloadLines(baseUrl + file);
            }

            if (checkerLines != null) {
                ret = new FetchResult(checkerLines, baseUrl, fromFallback);
            }
        } catch (IOException ex) {
            Log.e("BusCoruna", "IOExeption", ex);
        }
        // Null when both hosts fail or when closing a reader threw.
        return ret;
    }

    /**
     * Read-only result; only fetchWithFallback can build one, through the private constructor.
     */
    public static class FetchResult {
        private List<String> lines;
        private String baseUrl;
        private boolean fromFallback;

        public List<String> getLines() {
            return lines;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public boolean isFromFallback() {
            return fromFallback;
        }

        private FetchResult(List<String> lines, String baseUrl, boolean fromFallback) {
            this.lines = lines;
            this.baseUrl = baseUrl;
            this.fromFallback = fromFallback;
        }
    }
}
