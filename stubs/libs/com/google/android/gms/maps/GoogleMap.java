// Stand-in for Google Maps (Android SDK): the map's state, drawn as plain views (see SupportMapFragment).
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

/**
 * A tap on the map surface at (x, y) means the point a linear projection puts there: the camera
 * target sits at the centre of the padded area and one pixel spans 360 / (256 * 2^zoom) degrees of
 * latitude and of longitude. A click without a touch position (performClick) is the camera target.
 * A tap on a marker's row is a click on its info window.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final TextView surface;
    private final LinearLayout markerList;
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private int mapType = MAP_TYPE_NORMAL;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private int markerCount;
    private float touchX = Float.NaN, touchY = Float.NaN;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapClickListener onMapClickListener;

    GoogleMap(TextView surface, LinearLayout markerList) {
        this.surface = surface;
        this.markerList = markerList;
        surface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = event.getX();
                touchY = event.getY();
                return false;
            }
        });
        surface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng point = Float.isNaN(touchX) ? target : pointAt(touchX, touchY);
                touchX = touchY = Float.NaN;
                if (onMapClickListener != null) {
                    onMapClickListener.onMapClick(point);
                }
            }
        });
        show();
    }

    private double degreesPerPixel() {
        return 360 / (256 * Math.pow(2, zoom));
    }

    private LatLng pointAt(float x, float y) {
        float centreX = (paddingLeft + surface.getWidth() - paddingRight) / 2f;
        float centreY = (paddingTop + surface.getHeight() - paddingBottom) / 2f;
        return new LatLng(target.latitude - (y - centreY) * degreesPerPixel(),
                target.longitude + (x - centreX) * degreesPerPixel());
    }

    private void show() {
        surface.setBackgroundColor(mapType == MAP_TYPE_SATELLITE ? 0xFF405040 : 0xFFE8E4D8);
        surface.setText(String.format(Locale.ROOT, "%s %.5f, %.5f z%.1f",
                mapType == MAP_TYPE_SATELLITE ? "satellite" : "map", target.latitude, target.longitude, zoom));
    }

    /** The icon is decoded here, so a resource that is not a bitmap fails as with the real map. */
    public final Marker addMarker(MarkerOptions options) {
        Bitmap icon = options.getIcon() == null ? null : options.getIcon().decode(surface.getResources());
        final Marker marker = new Marker("m" + markerCount++);
        TextView row = new TextView(surface.getContext());
        row.setText(options.getSnippet() == null ? options.getTitle() : options.getTitle() + "\n" + options.getSnippet());
        if (icon != null) {
            row.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(surface.getResources(), icon), null, null, null);
        }
        row.setBackgroundColor(0xCCFFFFFF);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        markerList.addView(row);
        return marker;
    }

    public final void clear() {
        markerList.removeAllViews();
    }

    public final void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            target = update.target;
            zoom = update.zoom;
        } else {
            LatLngBounds bounds = update.bounds;
            target = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            // The zoom that fits the bounds into the padded area, when both have a size.
            double width = surface.getWidth() - paddingLeft - paddingRight - 2 * update.padding;
            double height = surface.getHeight() - paddingTop - paddingBottom - 2 * update.padding;
            double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (width > 0 && height > 0 && (latSpan > 0 || lngSpan > 0)) {
                double pixels = Math.min(latSpan > 0 ? height * 360 / latSpan : Double.MAX_VALUE,
                        lngSpan > 0 ? width * 360 / lngSpan : Double.MAX_VALUE);
                zoom = (float) (Math.log(pixels / 256) / Math.log(2));
            }
        }
        show();
    }

    /** Moves at once. */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
        show();
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        surface.setPadding(left, top, right, bottom);
        markerList.setPadding(left, top, 0, bottom);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** The plain map has no buildings, indoor maps, traffic or location layer to show. */
    public final void setBuildingsEnabled(boolean enabled) {
    }

    public final boolean setIndoorEnabled(boolean enabled) {
        return false;
    }

    public final void setTrafficEnabled(boolean enabled) {
    }

    public final void setMyLocationEnabled(boolean enabled) {
    }
}
