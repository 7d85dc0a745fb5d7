package eu.ixroto.buscoruna.support;

import android.os.Build;

/**
 * Comprobaciones de nivel de API para no intentar llamar a código de niveles superiores al
 * dispositivo
 */
public class ApiLevel {
    public static final boolean isApiAbove8 = Build.VERSION_CODES.FROYO < Build.VERSION.SDK_INT;
    public static final boolean isApi14OrHigher = Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT;
}
