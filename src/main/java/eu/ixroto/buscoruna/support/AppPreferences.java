package eu.ixroto.buscoruna.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Clase para simplificar el acceso a las preferencias de la aplicación persistidas en
 * el dispositivo móvil.
 * <p>
 * Las preferencias se almacenan en un fichero XML privado.
 */
public class AppPreferences {

    private final SharedPreferences preferences;

    /**
     * Versión actual de la aplicación
     */
    private final int currentVersion;

    /**
     * Constructor
     *
     * @param context El contexto Android
     */
    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        currentVersion = AppVersion.getVersionCode(context);
    }

    public void markPrivacyPolicyAccepted() {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("privacyPolicty", "201810");
        editor.apply();
    }

    public boolean isPrivacyPolicyAccepted() {
        final String current = preferences.getString("privacyPolicty", null);
        return current != null && current.equals("201810");
    }

    /**
     * Comprueba si la aplicación ha cambiado
     *
     * @return -1: No existe versión nueva ni vieja, 1: Versión nueva es distinta a la vieja, 0:
     * Versión nueva no es distinta a la vieja
     */
    public int checkAppUpdate() {
        final int last_version = preferences.getInt("VApliAct", 0);

        if (last_version == 0) {
            Log.d("BusCoruna", "Primera instalación");
            // Al ser la primera vez que se instala se almacena la versión nueva
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("VApliAct", currentVersion);
            editor.apply();
            return -1;
        } else if (last_version != currentVersion) {
            Log.d("BusCoruna", "Actualización de aplicación");
            // Cambió la versión y se almacena la nueva
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("VApliAct", currentVersion);
            editor.apply();
            return 1;
        }

        return 0;
    }

    public boolean isFirstInstall() {
        final int last_version = preferences.getInt("VApliAct", 0);
        return last_version == 0;
    }

    public boolean hasAppUpdated() {
        final int last_version = preferences.getInt("VApliAct", 0);

        if (last_version == 0 || last_version != currentVersion) {
            return true;
        }

        return false;
    }

    /**
     * Comprueba si las paradas, líneas etc... son de la misma versión
     *
     * @param checkerVersion Versión del checker a comprobar
     * @return True si la versión es distinta a la guardada o no hay ninguna guardada,
     * False si la versión es la misma
     */
    public boolean isNewCheckerVersion(String checkerVersion) {

        final String savedCheckerVersion = preferences.getString("checkerVersion", null);
        return savedCheckerVersion == null || !savedCheckerVersion.equals(checkerVersion);
    }

    /**
     * Guarda el checker version indicado
     */
    public void setCheckerVersion(String checkerVersion) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("checkerVersion", checkerVersion);
        editor.apply();
    }

}
