package eu.ixroto.buscoruna.support;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import eu.ixroto.buscoruna.R;

/**
 * This class check if there is a newer app version and show a notification if needed
 */
public class UpdateNotifier {

    /**
     * The activity from which notification will be generated
     */
    private final Activity activity;

    /**
     * The version code of the current application
     */
    private final int versionCode;

    /**
     * The URL path for current version
     */
    private final String updateUrl;

    /**
     * The newest app version read from the remote file
     */
    private String remoteVersion = null;

    /**
     * The announcement Title from the remote file
     */
    private String announcementTitle = null;

    /**
     * The announcement Message from the remote file
     */
    private String announcementMessage = null;

    /**
     * The base URL of the announcement
     */
    private String announcementPath = null;

    /**
     * Class constructor
     *
     * @param activity It will generate and show the notification
     * @param updateUrl The path of the update when a newer version is detected
     */
    public UpdateNotifier(Activity activity, String updateUrl) {
        // The installed version code is read once, here, and the same value is used by every later
        // check.
        this.activity = activity;
        this.versionCode = AppVersion.getVersionCode(activity);
        this.updateUrl = updateUrl;
    }

    /**
     * Create notification channel on Oreo and newer
     */
    private void createChannel() {
        // Only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = activity.getString(R.string.channel_name);
            String description = activity.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // This id must match the channel id given to the NotificationCompat.Builder below.
            // Android allows re-creating an existing channel on every notification, and doing so
            // keeps the importance the channel already has.
            NotificationChannel channel = new NotificationChannel("UPDATE_CHANNEL", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Generate and show a notification with title, message and a given url when notification is clicked
     *
     * @param notificationId The id that identifies a notification
     * @param title Notification title
     * @param message Notification message
     * @param url The URL path
     */
    private void showNotification(int notificationId, String title, String message, String url){
        // The version notice uses id 1 and announcements use id 2. Each one replaces only its own
        // earlier notification.
        NotificationManager mNotificationManager;
        mNotificationManager = (NotificationManager) activity.
                getSystemService(Context.NOTIFICATION_SERVICE);

        // look for url action when selected
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, i, 0);

        // create notification channel for Oreo
        createChannel();

        // compile notification with title, message and trigger action
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(activity, "UPDATE_CHANNEL");
        builder.setSmallIcon(R.drawable.ic_notif_24dp);
        builder.setLargeIcon(((BitmapDrawable) ResourcesCompat.getDrawable(activity.getResources(), R.mipmap.ic_launcher_round, null)).getBitmap());
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        mNotificationManager.notify(notificationId, builder.build());
    }

    /**
     * Checks if a new version exists and triggers a notifications
     */
    public void checkForUpdates() {

        // The download runs off the UI thread, and the notification is posted on the UI thread.
        // The fields are never reset, so if a later fetch fails, the values from an earlier
        // successful call are shown again.
        Thread thread = new Thread() {

            public void run() {
                try {
                    // Download update file
                    HttpFetcher.FetchResult result = HttpFetcher.fetchWithFallback("version");

                    // obtain announcement path
                    announcementPath = result.getBaseUrl();

                    // Parse version file
                    if (!result.getLines().isEmpty()) {
                        // Compare versions
                        remoteVersion = result.getLines().get(0);
                        if (remoteVersion != null) {
                            if (result.getLines().size() == 3){
                                // get announcement header and content
                                announcementTitle = result.getLines().get(1);
                                if (announcementTitle != null){
                                    announcementMessage = result.getLines().get(2);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("BusCoruna", "UpdateNotificacion Exception", e);
                }

                // Create notification if new version
                activity.runOnUiThread(versionCheckTask);
            }
        };
        thread.start();
    }

    /**
     * It generates and shows a notification when a newer version is detected
     */
    private final Runnable versionCheckTask = new Runnable() {

        // Notifies only when the remote version is a greater integer, for example installed 41 and
        // remote "42". A non-numeric version is logged, and the announcement is still checked.
        public void run() {
            try {
                if (remoteVersion != null) {
                    if (versionCode < Integer.parseInt(remoteVersion)) {
                        String title = activity.getResources().getString(R.string.versionNotificationTitle);
                        String message = activity.getResources().getString(R.string.versionNotificationMessage);
                        showNotification(1, title, message, updateUrl);
                    }
                }
            } catch (NumberFormatException e) {
                Log.e("BusCoruna", "Error comprobando las notificaciones", e);
            }
            // show announcements notifications
            if (announcementTitle != null && announcementMessage != null){
                // The base URL is joined directly to "anuncio.html", so it must already end with a
                // path separator.
                showNotification(2,
                        announcementTitle,
                        announcementMessage,
                        (announcementPath + "anuncio.html"));
            }
        }
    };

}
