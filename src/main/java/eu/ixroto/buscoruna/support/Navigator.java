/*
 * Builds Intents and starts each screen, attaching models as Serializable extras under fixed keys
 * such as linea, parada, tramo, Sentido, rutas and markerBasic. Three private helpers cover a
 * single optional extra, a map of extras, and one extra with a scene transition. The public
 * methods choose a helper and a target class, and most of those that take a model start nothing
 * when it is null.
 */
package eu.ixroto.buscoruna.support;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import eu.ixroto.buscoruna.activity.AddFavouriteActivity;
import eu.ixroto.buscoruna.activity.AyudaActivity;
import eu.ixroto.buscoruna.activity.EstadoLineaActivity;
import eu.ixroto.buscoruna.activity.InfoActivity;
import eu.ixroto.buscoruna.activity.MainActivity;
import eu.ixroto.buscoruna.activity.MapaV2BusquedaResultadoActivity;
import eu.ixroto.buscoruna.activity.MapaV2LineaActivity;
import eu.ixroto.buscoruna.activity.PrivacyPolicyActivity;
import eu.ixroto.buscoruna.activity.RouteActivity;
import eu.ixroto.buscoruna.activity.SettingsActivity;
import eu.ixroto.buscoruna.activity.SubscriptionActivity;
import eu.ixroto.buscoruna.activity.TiemposLineaActivity;
import eu.ixroto.buscoruna.activity.TiemposParadaActivity;
import eu.ixroto.buscoruna.activity.TimetableActivity;
import eu.ixroto.buscoruna.model.Line;
import eu.ixroto.buscoruna.model.Stop;
import eu.ixroto.buscoruna.model.Trip;
import eu.ixroto.buscoruna.model.map.MapMarkerData;
import eu.ixroto.buscoruna.model.route.RouteLeg;
import eu.ixroto.buscoruna.model.route.RouteResult;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Navigator {
    /**
     * The extra is attached only when both key and value are non-null, so passing null for both
     * starts the screen with no extras.
     */
    private static void startActivityWithExtra(String key, Serializable extra, Context context, Class<?> c) {
        final Intent myIntent = new Intent();
        if (key != null && extra != null) myIntent.putExtra(key, extra);
        myIntent.setClass(context, c);
        context.startActivity(myIntent);
    }

    /**
     * A null map means no extras; a null value inside the map is still put under its key.
     */
    private static void startActivityWithExtras(Map<String, Serializable> extras, Context context, Class<?> c) {
        final Intent myIntent = new Intent();
        if (extras != null) {
            for (String key : extras.keySet()) {
                myIntent.putExtra(key, extras.get(key));
            }
        }
        myIntent.setClass(context, c);
        context.startActivity(myIntent);
    }

    /**
     * makeSceneTransitionAnimation needs API 21, which is why openAddFavourite calls this only on
     * Lollipop or later.
     */
    private static void startActivityWithTransition(String key, Serializable extra, Activity activity, Class<?> c) {
        final Intent myIntent = new Intent();
        if (key != null && extra != null) myIntent.putExtra(key, extra);
        myIntent.setClass(activity, c);
        activity.startActivity(myIntent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle());
    }


    /**
     * Starts from the package's launch intent and then replaces its target with MainActivity;
     * FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing MainActivity in the task
     * instead of stacking another copy on top.
     */
    public static void restartApp(Context context) {
        /* Restart the app */
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mStartActivity.setClass(context, MainActivity.class);
        context.startActivity(mStartActivity);
    }

    public static void openAddFavourite(Activity activity) {
        // Scene transitions exist from Lollipop on; older devices get a plain start with no
        // extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivityWithTransition(null, null, activity, AddFavouriteActivity.class);
        } else {
            startActivityWithExtra(null, null, activity, AddFavouriteActivity.class);
        }
    }

    public static void openHelp(Context context) {
        startActivityWithExtra(null, null, context, AyudaActivity.class);
    }

    public static void openLineStatus(Context context, Line line) {
        if (line != null) {
            startActivityWithExtra("linea", line, context, EstadoLineaActivity.class);
        }
    }

    public static void openInfo(Context context) {
        startActivityWithExtra(null, null, context, InfoActivity.class);
    }

    public static void openTimetable(Context context, Line line) {
        if (line != null) {
            startActivityWithExtra("linea", line, context, TimetableActivity.class);
        }
    }

    public static void openMain(Context context) {
        Intent myIntent = new Intent();
        myIntent.setClass(context, MainActivity.class);
        context.startActivity(myIntent);
    }

    /**
     * The list is wrapped in a Serializable RouteResult so it can go as a single extra under
     * rutas; the marker goes under markerBasic.
     */
    public static void openSearchResults(Context context, List<RouteLeg> routes, MapMarkerData marker) {
        Intent myIntent = new Intent();
        myIntent.putExtra("rutas", new RouteResult(routes));
        myIntent.putExtra("markerBasic", marker);
        myIntent.setClass(context, MapaV2BusquedaResultadoActivity.class);
        context.startActivity(myIntent);
    }

    public static void openLineMap(Context context, Line line) {
        if (line != null) {
            startActivityWithExtra("linea", line, context, MapaV2LineaActivity.class);
        }
    }

    public static void openPrivacyPolicy(Context context) {
        Intent myIntent = new Intent();
        myIntent.setClass(context, PrivacyPolicyActivity.class);
        context.startActivity(myIntent);
    }

    /**
     * Both extras are put even when line is null, and direction is boxed to an Integer to fit the
     * Serializable map.
     */
    public static void openRoute(Context context, Line line, int direction) {
        Map<String, Serializable> extras = new HashMap<>();
        extras.put("linea", line);
        extras.put("Sentido", direction);
        startActivityWithExtras(extras, context, RouteActivity.class);
    }

    public static void openSettings(Context context) {
        startActivityWithExtra(null, null, context, SettingsActivity.class);
    }

    public static void openSubscription(Context context) {
        // With a null map the screen starts without extras.
        startActivityWithExtras(null, context, SubscriptionActivity.class);
    }

    /**
     * A null trip starts nothing, as in the other guarded methods that take a model.
     */
    public static void openSectionTimes(Context context, Trip trip) {
        if (trip != null) {
            startActivityWithExtra("tramo", trip, context, TiemposLineaActivity.class);
        }
    }

    public static void openStopTimes(Context context, Stop stop) {
        if (stop != null) {
            startActivityWithExtra("parada", stop, context, TiemposParadaActivity.class);
        }
    }
}
