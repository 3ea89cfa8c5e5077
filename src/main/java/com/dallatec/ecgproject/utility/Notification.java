/*
 * Posts the app's notifications through the system NotificationManager and, on Android 8 and
 * later, registers the two channels they are routed to. checkChannelIsExists creates a
 * high-importance channel for Notch alerts and a low-importance one for every other id, and caches
 * both in static fields. showNotificationForPush only names those channel ids and never creates
 * them. It drops repeats using the shared static record of the last id, icon and time shown, then
 * builds and posts the notification under the id's number, replacing any earlier one with the same
 * id.
 */
package com.dallatec.ecgproject.utility;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;

public class Notification {
    public static NotificationChannel chan;

    public static NotificationChannel chanSOS;

    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel checkChannelIsExists(Context context) {
        // The early return needs both channels cached, and every path returns the quiet channel,
        // never the SOS one.
        if (chan != null && chanSOS != null)
            return chan;

        if (chanSOS == null) {
            // The high-importance channel that showNotificationForPush picks for Notch.
            chanSOS = new NotificationChannel("com.dallatec.ecgproject.sos", "ECG Warning", NotificationManager.IMPORTANCE_HIGH);
            chanSOS.setLightColor(Color.RED);
            chanSOS.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chanSOS);
        }

        if (chan == null) {
            // Quiet channel used for every id except Notch: shown, without sound.
            chan = new NotificationChannel("com.dallatec.ecgproject", "ECG Background Service", NotificationManager.IMPORTANCE_LOW);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }

        return chan;
    }

    /**
     * Zero means nothing has been shown yet, which turns the repeat check off for the first call.
     */
    private static long lastNotifDT = 0;
    private static NOTIF_ID lastNotifId = NOTIF_ID.NONE;
    private static int lastNotifResId = -1;

    public static void showNotificationForPush(Context context, Intent intent, NOTIF_ID id, String content, int icoResId, boolean force) {
        // force posts even when the user has turned notifications off in Storage.
        if (!force && !Storage.getNotificationEnable(context))
            return;
        // An empty intent still gives PendingIntent.getActivity something to wrap.
        if (intent == null)
            intent = new Intent();
        // Repeats of the same id with the same icon are dropped for 1 s for Notch and
        // PoorIntervalEpoch and 10 min for the rest. For example, BLE with the same icon 5 min
        // after the last BLE post is skipped, while UploadToServer is never skipped.
        if (lastNotifDT != 0 && lastNotifId == id && id != NOTIF_ID.UploadToServer && lastNotifResId == icoResId &&
                System.currentTimeMillis() - lastNotifDT < (isImportantNotif(lastNotifId) ? 1000 : 600000))
            return;

        // The record is updated before posting, so it also covers this notification.
        lastNotifDT = System.currentTimeMillis();
        lastNotifId = id;
        lastNotifResId = icoResId;

        // Request code 0 with FLAG_UPDATE_CURRENT makes an earlier PendingIntent for an equal
        // intent take this call's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                        PendingIntent.FLAG_UPDATE_CURRENT);

        android.app.Notification.Builder builder = new android.app.Notification.Builder(context)
                .setSmallIcon(icoResId)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icoResId))
                .setContentTitle(context.getResources().getString(R.string.appName))
                .setStyle(new android.app.Notification.BigTextStyle()
                        .bigText(content))
                .setContentText(content)
                .setContentIntent(contentIntent)
                .setDefaults(android.app.Notification.DEFAULT_SOUND | android.app.Notification.DEFAULT_VIBRATE | android.app.Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setLights(Color.RED, 3000, 3000)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        // Channels only exist from Android 8; older builds rely on the defaults, lights and
        // vibration set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId(id == NOTIF_ID.Notch ? "com.dallatec.ecgproject.sos" : "com.dallatec.ecgproject");

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the id's number replaces a notification still showing with that id.
        mNotificationManager.notify(id.Val(), builder.build());
    }

    /**
     * Ids not listed (Main, BLE, NONE) fall through to false and get the 10 min window.
     */
    private static boolean isImportantNotif(NOTIF_ID lastNotifId) {
        switch (lastNotifId) {
            case UploadToServer:
            case BringServiceToForeground:
                return false;
            case Notch:
            case PoorIntervalEpoch:
                return true;
        }

        return false;
    }

    public static void cancelAll(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    public enum NOTIF_ID {
        /**
         * NONE(-1) serves only as the starting value of lastNotifId.
         */
        NONE(-1), Main(0), BLE(1), UploadToServer(2), BringServiceToForeground(3), Notch(4), PoorIntervalEpoch(5);

        private int mId;

        NOTIF_ID(int i) {
            mId = i;
        }

        public int Val() {
            return mId;
        }
    }
}
