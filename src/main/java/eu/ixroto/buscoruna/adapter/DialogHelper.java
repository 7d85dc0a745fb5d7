package eu.ixroto.buscoruna.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.model.Line;
import eu.ixroto.buscoruna.model.Stop;
import eu.ixroto.buscoruna.rest.Endpoint;
import eu.ixroto.buscoruna.rest.Response;
import eu.ixroto.buscoruna.rest.RestApiAdapter;
import eu.ixroto.buscoruna.support.Navigator;
import retrofit2.Call;
import retrofit2.Callback;

/**
 * Utility class for building and showing dialogs.
 */
public class DialogHelper {

    // -------------------------------------------------------------------------
    // Generic dialog builders
    // -------------------------------------------------------------------------

    /**
     * Creates an AlertDialog with a title resource and a 'Accept' button.
     *
     * @param context         The context for which the dialog is created.
     * @param titleId         The resource ID of the title of the dialog.
     * @param messageId       The resource ID of the message to be displayed in the dialog.
     * @param neutralButtonId The resource ID of the text for the neutral button.
     * @param clickListener   The click listener for the neutral button.
     * @return The created AlertDialog.
     */
    public static AlertDialog createDialogWithTitleRes(final Context context,
                                                       final int titleId,
                                                       final int messageId,
                                                       final int neutralButtonId,
                                                       final DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = createAcceptDialogBuilder(context, messageId, neutralButtonId, clickListener);
        builder.setTitle(titleId);
        return builder.create();
    }

    /**
     * Creates an AlertDialog with a raw title string and a 'Accept' button.
     *
     * @param context         The context for which the dialog is created.
     * @param title           The title of the dialog as a raw string.
     * @param messageId       The resource ID of the message to be displayed.
     * @param neutralButtonId The resource ID of the text for the neutral button.
     * @param clickListener   The click listener for the neutral button.
     * @return The created AlertDialog.
     */
    public static AlertDialog createDialogWithTitle(final Context context,
                                                    final String title,
                                                    final int messageId,
                                                    final int neutralButtonId,
                                                    final DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = createAcceptDialogBuilder(context, messageId, neutralButtonId, clickListener);
        builder.setTitle(title);
        return builder.create();
    }

    // -------------------------------------------------------------------------
    // Specific dialog builders
    // -------------------------------------------------------------------------

    /**
     * Creates a 'No connection' dialog.
     *
     * @param context The context for which the dialog is created.
     * @return The created AlertDialog.
     */
    public static AlertDialog createNoConnectionDialog(Context context) {
        String title = context.getResources().getString(R.string.no_connection_title);
        // A -1 id with a null listener yields a dialog with Accept as its only button, because the
        // neutral button is skipped when its listener is null.
        AlertDialog.Builder builder = createAcceptDialogBuilder(context, R.string.no_connection, -1, null);
        builder.setTitle(title);
        return builder.create();
    }

    /**
     * Shows a dialog indicating that data is being downloaded.
     *
     * @param context The context for which the dialog is shown.
     * @return The displayed ProgressDialog.
     */
    public static ProgressDialog showDownloadProgress(Context context) {
        String title = context.getResources().getString(R.string.wait);
        String message = context.getResources().getString(R.string.downloadInformation);
        // Indeterminate and cancelable, so the back key can dismiss it. The caller receives the
        // dialog and must dismiss it once the download ends.
        return ProgressDialog.show(context, title, message, true, true);
    }

    /**
     * Shows a generic progress dialog.
     *
     * @param context   The context for which the dialog is shown.
     * @param messageId The resource ID of the message to display.
     * @return The displayed ProgressDialog.
     */
    public static ProgressDialog showProgressDialog(Context context, int messageId) {
        String title = context.getResources().getString(R.string.wait);
        String message = context.getResources().getString(messageId);
        // Same settings as showDownloadProgress; only the message comes from the caller.
        return ProgressDialog.show(context, title, message, true, true);
    }

    /**
     * Creates a dialog with a button that opens the settings.
     *
     * @param context   The context for which the dialog is created.
     * @param title     The title of the dialog.
     * @param messageId The resource ID of the message to be displayed.
     * @return The created AlertDialog.
     */
    public static AlertDialog createSettingsDialog(Context context, String title, int messageId) {
        return createDialogWithTitle(context, title, messageId, R.string.settings,
                createSettingsListener(context));
    }

    /**
     * Creates a privacy policy dialog with 'Review' and 'Later' buttons.
     *
     * @param context The context for which the dialog is created.
     * @return The created AlertDialog.
     */
    public static AlertDialog createPrivacyPolicyDialog(final Context context) {
        // Review cancels this dialog before opening the policy, and Later only cancels it. Neither
        // button can be skipped, since buildDialogBuilder makes the dialog non-cancelable.
        AlertDialog.Builder builder = buildDialogBuilder(context, R.string.privacy_policy_popup_message,
                R.string.privacy_policy_button_review, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Navigator.openPrivacyPolicy(context);
                    }
                }, R.string.privacy_policy_button_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.setTitle(R.string.privacy_policy_popup_title);
        return builder.create();
    }

    // -------------------------------------------------------------------------
    // TextView factory
    // -------------------------------------------------------------------------

    /**
     * Creates a TextView with the specified text, size, and padding.
     *
     * @param context The context for which the TextView is created.
     * @param text    The text to be displayed in the TextView.
     * @param size    The text size of the TextView.
     * @param padding The padding top of the TextView.
     * @return The created TextView.
     */
    public static TextView createTextView(Context context, String text, float size, int padding) {
        TextView tv = new TextView(context);
        tv.setText(text);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(params);
        // The size is in sp, so it follows the user's font scale. The padding is in raw pixels and
        // applies to the top edge only.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        tv.setPadding(0, padding, 0, 0);
        return tv;
    }

    // -------------------------------------------------------------------------
    // Private builder helpers
    // -------------------------------------------------------------------------

    private static AlertDialog.Builder createAcceptDialogBuilder(Context context, int messageId,
                                                                 int neutralButtonId,
                                                                 final DialogInterface.OnClickListener clickListener) {
        // Builds a dialog whose Accept button only cancels it. The neutral button is added only
        // when clickListener is non-null, so passing null leaves Accept as the sole button.
        return buildDialogBuilder(context, messageId, R.string.buttonAccept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }, neutralButtonId, clickListener);
    }

    private static AlertDialog.Builder buildDialogBuilder(Context context, int messageId,
                                                          int positiveButtonId,
                                                          DialogInterface.OnClickListener positiveClickListener,
                                                          int neutralButtonId,
                                                          DialogInterface.OnClickListener neutralClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so back presses and outside taps are ignored and the dialog can be
        // closed only through one of its buttons.
        builder.setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(positiveButtonId, positiveClickListener);
        // With a null listener the neutral button is skipped entirely, and neutralButtonId is
        // never read, so any placeholder id is harmless there.
        if (neutralClickListener != null) {
            builder.setNeutralButton(neutralButtonId, neutralClickListener);
        }
        return builder;
    }

    // -------------------------------------------------------------------------
    // Drawable resolution helpers
    // -------------------------------------------------------------------------

    /**
     * Resolves the drawable resource ID for the given line's icon.
     */
    public static int getLineDrawableId(Line line, Context context) {
        return getLineDrawableIdByCode(line.getIcon(), context);
    }

    /**
     * Resolves the drawable resource ID for a line with the given icon code.
     * Falls back to the default line icon if the specific one is not found.
     */
    public static int getLineDrawableIdByCode(String icon, Context context) {
        // getIdentifier returns 0 when no drawable has that name. An icon of "12" looks up
        // "linea_12", and on a miss "linea_default" is used. If that is missing as well, 0 is
        // returned.
        int id = context.getResources().getIdentifier("linea_" + icon, "drawable", context.getPackageName());
        if (id == 0) {
            id = context.getResources().getIdentifier("linea_default", "drawable", context.getPackageName());
        }
        return id;
    }

    /**
     * Checks if the device's UI mode is set to night mode.
     *
     * @param context The context from which the UI mode is obtained.
     * @return true if the device's UI mode is night mode, false otherwise.
     */
    public static boolean isNightMode(Context context) {
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    // -------------------------------------------------------------------------
    // Settings listener
    // -------------------------------------------------------------------------

    private static DialogInterface.OnClickListener createSettingsListener(final Context context) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Navigator.openSettings(context);
            }
        };
    }

    // -------------------------------------------------------------------------
    // Push notification registration
    // -------------------------------------------------------------------------

    /**
     * Tries to register the push token with the backup node,
     * and dismisses the dialog on success.
     */
    private static void registerTokenWithFallback(Endpoint endpoint, final Activity activity,
                                                  final String token, final String busNumber,
                                                  Stop stop, final String idLine,
                                                  int minutes, final DialogInterface dialog) {
        // busNumber and idLine must be decimal integer strings. Otherwise Integer.valueOf
        // throws NumberFormatException before any request is sent.
        Call<Response> call = endpoint.registrarTokenID(token, Integer.valueOf(busNumber), stop.getCode(),
                Integer.valueOf(idLine), minutes);
        call.enqueue(new Callback<Response>() {
            @Override
            public void onResponse(Call<Response> call, retrofit2.Response<Response> response) {
                if (response.isSuccessful()) {
                    Response respuestaServidor = response.body();
                    Log.i("BusCoruna", "Respuesta servidor: " + respuestaServidor.getToken());
                    // Only a token equal to "OK", ignoring case, counts as success and closes the
                    // dialog.
                    if ("OK".equalsIgnoreCase(respuestaServidor.getToken())) {
                        final Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.content_frame), R.string.alert_ok, Snackbar.LENGTH_SHORT);
                        snackbar.show();
                        dialog.dismiss();
                    } else {
                        // Any other token gets the longer alert_max message, and the dialog stays
                        // open so the user can change the time or cancel.
                        final Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.content_frame), R.string.alert_max, Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                } else {
                    // This is the last node tried, so an HTTP error here or a network failure ends
                    // with the error snackbar.
                    showErrorSnackbar(activity);
                }
            }

            @Override
            public void onFailure(Call<Response> call, Throwable t) {
                Log.i("BusCoruna", "Respuesta servidor: " + t.getMessage());
                showErrorSnackbar(activity);
            }
        });
    }

    /**
     * Tries to register the push token with the primary node,
     * falling back to the secondary node on failure.
     */
    static void registerTokenWithRetry(final String token, final Activity activity,
                                       final String busNumber, final Stop stop,
                                       final String idLine, final int minutes,
                                       final DialogInterface dialog) {
        final RestApiAdapter restApiAdapter = new RestApiAdapter();
        // The first attempt goes to the primary node. A non-successful HTTP status and a network
        // failure both lead to the same single retry against the second node.
        Endpoint endpoint = restApiAdapter.establecerConexionRestAPI(BusDatabase.getInstance(activity).getNodeBaseUrl());
        Call<Response> call = endpoint.registrarTokenID(token, Integer.valueOf(busNumber), stop.getCode(),
                Integer.valueOf(idLine), minutes);
        call.enqueue(new Callback<Response>() {
            @Override
            public void onResponse(Call<Response> call, retrofit2.Response<Response> response) {
                if (response.isSuccessful()) {
                    Response respuestaServidor = response.body();
                    Log.i("BusCoruna", "Respuesta servidor: " + respuestaServidor.getToken());
                    // Same success rule as registerTokenWithFallback: only "OK", ignoring case,
                    // dismisses the dialog.
                    if ("OK".equalsIgnoreCase(respuestaServidor.getToken())) {
                        final Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.content_frame), R.string.alert_ok, Snackbar.LENGTH_SHORT);
                        snackbar.show();
                        dialog.dismiss();
                    } else {
                        final Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.content_frame), R.string.alert_max, Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                } else {
                    // A reply that arrives but is not successful is treated like a network failure
                    // and retried on node 2, with the same arguments.
                    registerTokenWithFallback(
                            restApiAdapter.establecerConexionRestAPI(BusDatabase.getInstance(activity).getNode2BaseUrl()),
                            activity, token, busNumber, stop, idLine, minutes, dialog);
                }
            }

            @Override
            public void onFailure(Call<Response> call, Throwable t) {
                Log.i("BusCoruna", "Respuesta servidor: " + t.getMessage());
                registerTokenWithFallback(
                        restApiAdapter.establecerConexionRestAPI(BusDatabase.getInstance(activity).getNode2BaseUrl()),
                        activity, token, busNumber, stop, idLine, minutes, dialog);
            }
        });
    }

    // -------------------------------------------------------------------------
    // Ad display helpers
    // -------------------------------------------------------------------------

    /**
     * Loads an ad script into the WebView found in the given activity.
     */
    public static void loadAdWebView(final BaseActivity activity, String jsLink, String adKey) {
        // A null key becomes "Default", so both the script URL and the analytics bundle
        // always carry a value.
        if (null == adKey) {
            adKey = "Default";
        }
        WebView webView = (WebView) activity.findViewById(R.id.webViewByPic);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollContainer(false);
        // The key is appended directly to jsLink with no separator. For example, a jsLink
        // ending in "?s=" with the key "Default" produces "...?s=Default", so jsLink must end
        // exactly where the key belongs.
        String adScript = "<html>\n" +
                "<head>\n" +
                "<script src=\"" + jsLink + adKey + "\"></script>\t\n" +
                "</head>\n" +
                "<body style=\"margin:0\">\n" +
                "<script type=\"text/javascript\">\n" +
                "document.addEventListener('DOMContentLoaded', window.abp.initialize());</script>\n" +
                "</body>\n" +
                "</html>";
        // The bundle is built after the null check, so it holds the resolved key rather than
        // null.
        Bundle bundle = new Bundle();
        bundle.putString("ad_key", adKey);
        activity.analytics.logEvent("ad_click_bc", bundle);
        // JavaScript must already be enabled at this point, or the inline script that initialises
        // the ad will not run.
        webView.loadDataWithBaseURL(null, adScript, "text/html", "utf-8", null);
    }

    /**
     * Loads a Google AdMob banner into the activity.
     */
    public static AdView createAdView(BaseActivity activity) {
        // The activity layout must contain R.id.adView. Otherwise findViewById returns null and
        // loadAd throws.
        AdView adView = (AdView) activity.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        return adView;
    }

    // -------------------------------------------------------------------------
    // Alert dialog for bus arrival notification
    // -------------------------------------------------------------------------

    /**
     * Shows a dialog allowing the user to set an alert for a bus arrival.
     */
    public static void showArrivalAlert(final Activity activity, Stop stop,
                                        final String idLine, final String busNumber,
                                        String lineName, String nextArrivalText) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The positive button gets a null listener here. DialogShowListener replaces its click
        // handling once the dialog is shown, so Accept does not close the dialog by itself.
        builder.setMessage(R.string.alert_title)
                .setCancelable(false)
                .setPositiveButton(R.string.buttonAccept, null)
                .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_alert, null);
        TextView textBusMensaje = (TextView) view.findViewById(R.id.arrivalText);
        TextView textTiempoMensaje = (TextView) view.findViewById(R.id.arrivalTimeText);
        textBusMensaje.setText(activity.getResources().getString(R.string.arrival_text_alert, lineName, busNumber));
        textTiempoMensaje.setText(activity.getResources().getString(R.string.arrival_time_text_alert, nextArrivalText));
        SeekBar barraTiempo = (SeekBar) view.findViewById(R.id.seekBar);
        final TextView textBarraTiempo = (TextView) view.findViewById(R.id.seekBar_tv);
        // A one-element array gives the seek bar listener and the button listener a shared,
        // mutable value. It stays at 5 until the bar is moved.
        final int[] minutos = {5};
        barraTiempo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // The bar's progress is offset by 5, so a progress of 0 means 5 minutes and a
                // progress of 10 means 15 minutes.
                minutos[0] = (progresValue + 5);
                textBarraTiempo.setText(minutos[0] + " minutos");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Not used
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Not used
            }
        });
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // The show listener is attached before show(), because the positive button exists only
        // once the dialog is displayed.
        dialog.setOnShowListener(new DialogShowListener(activity, busNumber, stop, idLine, minutos));
        dialog.show();
    }

    // -------------------------------------------------------------------------
    // Shared utility methods
    // -------------------------------------------------------------------------

    /**
     * Shows an error snackbar with the alert error message.
     */
    static void showErrorSnackbar(Activity activity) {
        // The activity must contain R.id.content_frame to anchor the snackbar.
        final Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.content_frame), R.string.alert_error, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

}
