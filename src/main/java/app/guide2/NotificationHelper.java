/*
 * Builds and posts reminder notifications for a TV programme. createChannel registers the
 * "TV_shows_reminder" channel on Android 8.0 and later. buildNotification posts to that same id,
 * so the channel must exist before a notification is shown on those versions. buildNotification
 * puts the channel name, an optional channel number and the formatted start and end times into the
 * content text, and attaches an intent that opens NotificationActivity with the programme.
 * showNotification posts the result under the programme id, so showing the same programme again
 * replaces its earlier notification.
 */
package app.guide2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;

import com.dalleren.guidatv.NotificationActivity;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.no.R;

public class NotificationHelper {
    // Create a Channel (required for Android 8.0+)
    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the one passed to NotificationCompat.Builder in
            // buildNotification, or notifications target a channel that does not exist.
            String channelId = "TV_shows_reminder";
            String channelName = context.getString(R.string.channel_name);
            String channelDescription = context.getString(R.string.channel_description);
            // On Android 8.0 and later, the channel's importance, sound and vibration apply in
            // place of the builder's priority and defaults. Once a channel exists, re-creating it
            // does not change those settings.
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);

            channel.enableVibration(true);
            // Values alternate wait and vibrate durations in milliseconds: wait 100, vibrate 200,
            // wait 300, and so on.
            channel.setVibrationPattern(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds the notification builder for the given programme.
     */
    public static NotificationCompat.Builder buildNotification(Context context, ProgrammaTV programma) {
        String nomeCanale = "";
        try {
            // A failed lookup of any kind leaves the name empty, and the content text then begins
            // with " | ".
            nomeCanale = ChannelRepository.getInstance(context).getChannel(programma.getIdCanale()).getName();
        } catch (Exception e) {
            nomeCanale = "";
        }

        String oraInizioProgramma = CalendarRepository.formatTime(programma.getOra(), context);
        String oraFineProgramma = CalendarRepository.formatTime(programma.getOraFine(), context);

        String channelNumber = "";
        String notificationContent = "";
        // The channel number is added only when the remote config flag is on; otherwise
        // channelNumber stays "".
        if (RemoteConfigHelper.isShowLcn()) {
            try {
                channelNumber = Integer.toString(ChannelRepository.getInstance(context).getChannel(programma.getIdCanale()).getNumber());
                // A primary number of 9999 is treated as no number, and the secondary number is
                // tried in its place.
                if (channelNumber.equalsIgnoreCase("9999")) {
                    channelNumber = Integer.toString(ChannelRepository.getInstance(context).getChannel(programma.getIdCanale()).getSecondaryNumber());
                }
            } catch (Exception e) {
                channelNumber = "";
            }
            // If the secondary number is also 9999 or the lookup failed, no number is shown. A
            // number 5 becomes " (5)", which gives content such as "Name (5) | 20:30 - 21:30".
            if (!channelNumber.equalsIgnoreCase("9999") && !channelNumber.isEmpty()) {
                channelNumber = " (" + channelNumber + ")";
            } else {
                channelNumber = "";
            }
        }
        notificationContent = nomeCanale + channelNumber + " | " + oraInizioProgramma + " - " + oraFineProgramma;

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_guidatv);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "TV_shows_reminder")
                .setSmallIcon(R.drawable.ic_guidatv_notification)
                .setLargeIcon(largeIcon)
                .setContentTitle(programma.getNome())
                .setContentText(notificationContent)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setLights(Color.BLUE, 500, 500);
        builder.setAutoCancel(true);

        Intent intent = new Intent(context, NotificationActivity.class);
        // The cast selects the Parcelable overload of putExtra, so ProgrammaTV must implement
        // Parcelable or this line throws ClassCastException.
        intent.putExtra("programmaTV", (Parcelable) programma);
        intent.putExtra("normalExit", false);
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK makes
        // NotificationActivity the only activity in its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The programme id as request code gives each programme its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same id.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, programma.getId(),
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);

        return builder;
    }

    /**
     * Builds and immediately shows a notification for the given programme.
     */
    public static void showNotification(Context context, ProgrammaTV programma) {
        NotificationCompat.Builder builder = buildNotification(context, programma);
        // The id matches the PendingIntent request code, so a second reminder for the same
        // programme replaces the first and does not stack.
        int notificationId = programma.getId();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }
}
