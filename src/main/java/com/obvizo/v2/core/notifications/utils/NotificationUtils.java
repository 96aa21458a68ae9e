package com.obvizo.v2.core.notifications.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obvizo.gogetta.R;
import com.obvizo.v2.core.common.utils.Utils;

/**
 * Posts the app's notifications.
 */
public class NotificationUtils {

    private static final String CHANNEL_ID = "gb_notifications";

    /**
     * Posts a notification whose tap opens the link
     * @param type kind of notification (1 beacon geopush, 3 geofence geopush, 4 loyalty check-in); with id, tells notifications apart
     * @param sound the name of an alert sound in res/raw, or null for the default one
     * @param section the link's section, put as extra of its intent with the item
     */
    public static void generateNotification(Context context, int type, String message, String id, String sound, String link, String section, String item) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // a channel's sound is fixed once created: one channel for each alert sound
        String channelId = Utils.isStringValid(sound) ? CHANNEL_ID + "_" + sound : CHANNEL_ID;
        NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        if (Utils.isStringValid(sound)) {
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound), Notification.AUDIO_ATTRIBUTES_DEFAULT);
        }
        manager.createNotificationChannel(channel);

        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true);

        if (Utils.isStringValid(link)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    .putExtra("section", section)
                    .putExtra("item", item)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        manager.notify(id, type, builder.build());
    }
}
