package eu.ixroto.buscoruna.support;

import android.content.Context;

import androidx.core.content.ContextCompat;

import eu.ixroto.buscoruna.R;

/**
 * Resolves the app's colour resources once at construction through ContextCompat, so callers can
 * read the colour ints later without a Context.
 */
public class ColorPalette {
    /**
     * These hold packed ARGB colour values as returned by ContextCompat.getColor.
     */
    private final int darkYellow, mapButton, mapButtonDisabled;

    public ColorPalette(Context context) {
        ContextCompat.getColor(context, R.color.dark_grey);
        darkYellow = ContextCompat.getColor(context, R.color.dark_yellow);
        mapButton = ContextCompat.getColor(context, R.color.map_button);
        mapButtonDisabled = ContextCompat.getColor(context, R.color.map_button_disabled);
    }

    public int getDarkYellow() {
        return darkYellow;
    }

    public int getMapButton() {
        return mapButton;
    }

    public int getMapButtonDisabled() {
        return mapButtonDisabled;
    }
}
