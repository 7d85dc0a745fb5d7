/*
 * Turns incoming Firebase messages into background work or notifications, switching on the data
 * key tipo_mensaje. A checker message starts a CheckerThread and shows nothing. Alarma, error and
 * error_generico messages look up the stop and line named in the data in BusDatabase. They then
 * post a notification on ALARM_CHANNEL that opens TiemposParadaActivity for that stop. Any other
 * message is shown from its notification payload's title and body.
 */
package eu.ixroto.buscoruna.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.activity.TiemposParadaActivity;
import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.model.Stop;
import eu.ixroto.buscoruna.model.Line;
import eu.ixroto.buscoruna.support.AppPreferences;
import eu.ixroto.buscoruna.support.CheckerThread;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * On Android O and later notifications need a channel, and creating one whose ID already
     * exists adds no duplicate, so this can run before every notification.
     */
    private void createAlarmChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getApplicationContext().getString(R.string.channel_name);
            String description = getApplicationContext().getString(R.string.channel_description);
            // On O and later the channel's importance, not the builder priority, decides how
            // intrusively these notifications appear.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("ALARM_CHANNEL", name, importance);
            mChannel.setDescription(description);
            NotificationManager notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("BusCoruna", "Mensaje recibido");

        boolean error, error_generico, alarma;

        // The three flags exclude each other because each compares the same value, and a missing
        // key makes all of them false.
        alarma = "alarma".equals(remoteMessage.getData().get("tipo_mensaje"));
        error = "error".equals(remoteMessage.getData().get("tipo_mensaje"));
        error_generico = "error_generico".equals(remoteMessage.getData().get("tipo_mensaje"));
        // The thread runs on its own, so this method returns without waiting for it.
        if ("checker".equals(remoteMessage.getData().get("tipo_mensaje"))) {
            AppPreferences appPreferences = new AppPreferences(this);
            CheckerThread t = new CheckerThread(this, appPreferences, BusDatabase.getInstance(this));
            t.start();
        } else {
            NotificationManager notificationManager = (NotificationManager)
                    getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            createAlarmChannel();

            if (alarma || error || error_generico) {
                BusDatabase database = BusDatabase.getInstance(this);

                String tiempo = remoteMessage.getData().get("tiempo");
                String parada = remoteMessage.getData().get("parada");
                String linea = remoteMessage.getData().get("linea");

                // parada must be a decimal integer string, or Integer.valueOf throws
                // NumberFormatException; linea is looked up as a URL, not an ID.
                Stop paradaObj = database.getStopById(Integer.valueOf(parada));
                Line lineaObj = database.getLineByUrl(linea);

                String title = "";
                String body = "";

                if (alarma) {
                    title = "Línea " + lineaObj.getShortName() + " llegando a " + paradaObj.getName();
                    body = "Faltan menos de " + tiempo + " minutos. ¡Date prisa!";
                } else if (error_generico) {
                    title = "Ha ocurrido un error procesando la alarma";
                    body = "Se ha anulado la alerta de la línea " + lineaObj.getShortName() + " llegando a " + paradaObj.getName();
                } else {
                    title = "El bus " + remoteMessage.getData().get("num_bus") + " ha desaparecido";
                    body = "Se ha anulado la alerta de la línea " + lineaObj.getShortName() + " llegando a " + paradaObj.getName();
                }

                String channel_id = "ALARM_CHANNEL";

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext(), channel_id);
                mBuilder.setSmallIcon(R.drawable.ic_notif_24dp);
                mBuilder.setContentTitle(title);
                mBuilder.setContentText(body);
                mBuilder.setAutoCancel(true);
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                // Pattern: no delay, then vibrate for 1500 ms.
                mBuilder.setVibrate(new long[]{0, 1500});
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                Intent intent = new Intent();
                // The stop travels as an extra, so the opened activity receives it under the key
                // parada.
                intent.putExtra("parada", paradaObj);
                intent.setClass(getApplicationContext(), TiemposParadaActivity.class);
                // num_bus serves as both request code and notification ID, so a new alert for the
                // same bus replaces its earlier notification, and FLAG_UPDATE_CURRENT refreshes
                // the existing intent's extras; for example, two alarms for bus 512 leave one
                // notification.
                mBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), Integer.valueOf(remoteMessage.getData().get("num_bus")), intent, PendingIntent.FLAG_UPDATE_CURRENT));
                notificationManager.notify(Integer.valueOf(remoteMessage.getData().get("num_bus")), mBuilder.build());
            } else {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext(), "ALARM_CHANNEL");
                mBuilder.setSmallIcon(R.drawable.ic_notif_24dp);
                // Requires the message to carry a notification payload, since getNotification
                // returns null for data-only messages.
                mBuilder.setContentTitle(remoteMessage.getNotification().getTitle());
                mBuilder.setContentText(remoteMessage.getNotification().getBody());
                mBuilder.setAutoCancel(true);
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                // Fixed ID 8, so each such message replaces the previous one of its kind, and this
                // notification sets no vibration pattern.
                notificationManager.notify(8, mBuilder.build());

            }
        }
    }
}
