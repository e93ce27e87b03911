/*
 * Schedules custom-layout notifications through WorkManager and manages the Android notification
 * channels they post to. Each Set* method first makes sure the target channel exists on API 26 and
 * above. It then packs every display option into a Data bundle under fixed keys and enqueues a
 * one-time or periodic request for OneTimeScheduleWorker or ScheduleBigNotificationWorker, tagged
 * "rich_notif" plus the ID so CancelNotificationByID can find it. The static channels set is
 * shared by all instances and records the channel ids created in this process, so repeated
 * schedules skip channel setup. Every method reaches the system services through the Activity
 * given to the constructor.
 */
package com.torbevan.richnotification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class NotificationBridge
{

    /**
     * Used only as a Context, directly for NotificationManagerCompat and through its application
     * context for WorkManager.
     */
    private Activity activity;

    /**
     * Static and held in memory only, so it is shared across instances and starts empty in each
     * new process, while the system keeps the channels; the first use of an id after that creates
     * it again.
     */
    private static Set<String> channels = new HashSet<>();

    public NotificationBridge(final Activity act)
    {
        activity = act;
    }

    /**
     * Creates a channel from raw values: lights and vibrate count as on only when 1, lightsColor
     * must be a string Color.parseColor accepts such as "#00ff00", and a null vibrationPattern
     * falls back to a default. Once an id exists, the system lets later calls change little beyond
     * its name and description, so the light and vibration settings passed here take effect only
     * when the id is first created.
     */
    public void CreateChannel(String id, String name, String description,
                              int importance, int lights,
                              String lightsColor, int vibrate, long[] vibrationPattern)
    {
        // Channels exist only from API 26; below that the method does nothing and does not record
        // the id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        // Recorded before any of the steps below, so createChannelIfNeeded skips this id from now
        // on.
        channels.add(id);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.enableLights(lights == 1);
        channel.setLightColor(Color.parseColor(lightsColor));
        // The default pattern lists alternating off and on times in milliseconds: wait 0, vibrate
        // 250, pause 250, vibrate 250.
        channel.setVibrationPattern(vibrationPattern != null ? vibrationPattern : new long[]{0, 250, 250, 250});
        // After the pattern, which turns vibration on whenever it is not empty.
        channel.enableVibration(vibrate == 1);
        // DND bypass, launcher badge and full lock-screen content are set on every channel created
        // here, whatever the parameters.
        channel.setBypassDnd(true);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Derives a channel from the first notification that uses the id: the title becomes the
     * channel name, the description is the id plus " notifications", and importance, green light
     * colour and default vibration pattern are fixed. For example, id "promo" with title "Sale"
     * gives a channel named "Sale" described as "promo notifications".
     */
    private void createChannelIfNeeded(String channelId, String title, boolean lights, boolean vibrate)
    {
        if (channels.contains(channelId))
            return;

        channels.add(channelId);
        CreateChannel(channelId, title, channelId + " notifications", NotificationManager.IMPORTANCE_DEFAULT,
                lights ? 1 : 0, "#00ff00", vibrate ? 1 : 0, null);
    }

    /**
     * Cancels every WorkManager request of the app, not only those tagged here, then removes every
     * notification the app is showing.
     */
    public void ClearNotifications()
    {
        WorkManager.getInstance(activity.getApplicationContext()).cancelAllWork();
        NotificationManagerCompat.from(activity).cancelAll();
    }

    /**
     * Cancels pending one-time and periodic requests with this ID's tag, so ID 7 cancels every
     * request tagged "rich_notif7"; a notification already on screen stays.
     */
    public void CancelNotificationByID(int ID)
    {
        WorkManager.getInstance(activity.getApplicationContext()).cancelAllWorkByTag("rich_notif"+ID);
    }

    /**
     * Schedules one standard notification that OneTimeScheduleWorker posts after
     * delayFromNowMills. Requests are added rather than replaced, so scheduling the same ID twice
     * runs both; because the worker posts under ID, the later one replaces the earlier on screen.
     */
    public void SetNotification(int ID, long delayFromNowMills, String title, String message, int vibrate, int lights,
                                String light_color, String big_image, String small_image, String app_icon, String textColor, String channelId,
                                String accent_color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // A null channel id becomes "default" on API 26+; below 26 channelId passes on
            // unchanged, since there are no channels.
            if (channelId == null)
                channelId = "default";
            createChannelIfNeeded(channelId, title, lights == 1, vibrate == 1);
        }

        // These keys, including the spelling "NOTIF_ACCEBT_CLR", must match the ones the workers
        // read, or the worker gets the default value for that key.
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(OneTimeScheduleWorker.class)
                        .setInputData(
                                new Data.Builder()
                                        .putInt("NOTIF_ID", ID)
                                        .putString("NOTIF_TITLE", title)
                                        .putString("NOTIF_MESSAGE", message)
                                        .putBoolean("NOTIF_VIBR", vibrate == 1)
                                        .putBoolean("NOTIF_LIGHT", lights == 1)
                                        .putString("NOTIF_LIGHT_CLR", light_color)
                                        .putString("NOTIF_CHANNEL", channelId)
                                        .putString("NOTIF_BIG_IMG", big_image)
                                        .putString("NOTIF_SMALL_IMG", small_image)
                                        .putString("APP_ICON", app_icon)
                                        .putString("NOTIF_TXT_CLR", textColor)
                                        .putString("NOTIF_ACCEBT_CLR", accent_color)
                                        .build()
                        )
                        .setInitialDelay(delayFromNowMills, TimeUnit.MILLISECONDS)
                        .addTag("rich_notif" + ID)
                        .build();

        WorkManager.getInstance(activity.getApplicationContext()).enqueue(request);
    }

    /**
     * Takes the same inputs and handles the channel like SetNotification, but the worker reruns
     * every repeatingEveryMills after the initial delay. WorkManager raises intervals below its
     * 15-minute minimum, so 60000 becomes 900000. Each run posts under the same ID, replacing the
     * previous notification rather than stacking.
     */
    public void SetPeriodicNotification(int ID,
                                         long delayFromNowMills,
                                         long repeatingEveryMills,
                                         String title,
                                         String message,
                                         int vibrate, int lights,
                                         String light_color,
                                         String big_image,
                                         String small_image,
                                         String app_icon,
                                         String textColor,
                                         String channelId,
                                         String accent_color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (channelId == null)
                channelId = "default";
            createChannelIfNeeded(channelId, title, lights == 1, vibrate == 1);
        }

        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(OneTimeScheduleWorker.class, repeatingEveryMills, TimeUnit.MILLISECONDS)
                        .setInputData(
                                new Data.Builder()
                                        .putInt("NOTIF_ID", ID)
                                        .putString("NOTIF_TITLE", title)
                                        .putString("NOTIF_MESSAGE", message)
                                        .putBoolean("NOTIF_VIBR", vibrate == 1)
                                        .putBoolean("NOTIF_LIGHT", lights == 1)
                                        .putString("NOTIF_LIGHT_CLR", light_color)
                                        .putString("NOTIF_CHANNEL", channelId)
                                        .putString("NOTIF_BIG_IMG", big_image)
                                        .putString("NOTIF_SMALL_IMG", small_image)
                                        .putString("APP_ICON", app_icon)
                                        .putString("NOTIF_TXT_CLR", textColor)
                                        .putString("NOTIF_ACCEBT_CLR", accent_color)
                                        .build())
                        .setInitialDelay(delayFromNowMills, TimeUnit.MILLISECONDS)
                        .addTag("rich_notif" + ID)
                        .build();

        WorkManager.getInstance(activity.getApplicationContext()).enqueue(request);
    }

    /**
     * Same as SetNotification except that ScheduleBigNotificationWorker renders it, with the
     * expanded layout, maximum priority and a full-screen intent.
     */
    public void SetBigNotification(int ID, long delayFromNowMills, String title, String message, int vibrate, int lights,
                                   String light_color, String big_image, String small_image, String app_icon, String textColor, String channelId,
                                   String accent_color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (channelId == null)
                channelId = "default";
            createChannelIfNeeded(channelId, title, lights == 1, vibrate == 1);
        }

        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(ScheduleBigNotificationWorker.class)
                        .setInputData(
                                new Data.Builder()
                                        .putInt("NOTIF_ID", ID)
                                        .putString("NOTIF_TITLE", title)
                                        .putString("NOTIF_MESSAGE", message)
                                        .putBoolean("NOTIF_VIBR", vibrate == 1)
                                        .putBoolean("NOTIF_LIGHT", lights == 1)
                                        .putString("NOTIF_LIGHT_CLR", light_color)
                                        .putString("NOTIF_CHANNEL", channelId)
                                        .putString("NOTIF_BIG_IMG", big_image)
                                        .putString("NOTIF_SMALL_IMG", small_image)
                                        .putString("APP_ICON", app_icon)
                                        .putString("NOTIF_TXT_CLR", textColor)
                                        .putString("NOTIF_ACCEBT_CLR", accent_color)
                                        .build()
                        )
                        .setInitialDelay(delayFromNowMills, TimeUnit.MILLISECONDS)
                        .addTag("rich_notif"+ID)
                        .build();

        WorkManager.getInstance(activity.getApplicationContext()).enqueue(request);
    }

    /**
     * Periodic form of SetBigNotification, with the same interval rules as
     * SetPeriodicNotification.
     */
    public void SetBigPeriodicNotification(int ID,
                                        long delayFromNowMills,
                                        long repeatingEveryMills,
                                        String title,
                                        String message,
                                        int vibrate, int lights,
                                        String light_color,
                                        String big_image,
                                        String small_image,
                                        String app_icon,
                                        String textColor,
                                        String channelId,
                                        String accent_color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (channelId == null)
                channelId = "default";
            createChannelIfNeeded(channelId, title, lights == 1, vibrate == 1);
        }

        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(ScheduleBigNotificationWorker.class, repeatingEveryMills, TimeUnit.MILLISECONDS)
                        .setInputData(
                                new Data.Builder()
                                        .putInt("NOTIF_ID", ID)
                                        .putString("NOTIF_TITLE", title)
                                        .putString("NOTIF_MESSAGE", message)
                                        .putBoolean("NOTIF_VIBR", vibrate == 1)
                                        .putBoolean("NOTIF_LIGHT", lights == 1)
                                        .putString("NOTIF_LIGHT_CLR", light_color)
                                        .putString("NOTIF_CHANNEL", channelId)
                                        .putString("NOTIF_BIG_IMG", big_image)
                                        .putString("NOTIF_SMALL_IMG", small_image)
                                        .putString("APP_ICON", app_icon)
                                        .putString("NOTIF_TXT_CLR", textColor)
                                        .putString("NOTIF_ACCEBT_CLR", accent_color)
                                        .build())
                        .setInitialDelay(delayFromNowMills, TimeUnit.MILLISECONDS)
                        .addTag("rich_notif" + ID)
                        .build();

        WorkManager.getInstance(activity.getApplicationContext()).enqueue(request);
    }

}
