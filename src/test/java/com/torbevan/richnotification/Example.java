/*
 * Drives the plug-in the way the engine's app would, and prints the channels, the posted
 * notifications and the work states after each call. startApp has to run first, because it
 * registers the launcher activity and switches WorkManager to its test mode, and the test driver
 * used by passDelay needs that test mode. run() then makes one call to each bridge method. Between
 * the scheduling calls, passDelay releases the waiting WorkManager requests so that their workers
 * run at once. NotificationBridgeTest reuses startApp and passDelay.
 */
package com.torbevan.richnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.StatusBarNotification;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.TimeUnit;

/**
 * Plays the game engine's app around the plug-in, under Robolectric (Android's host here): it
 * starts an Activity, makes it the launcher, starts WorkManager, then calls every public method
 * of NotificationBridge once and prints what Android holds after each step. Not a test: start it
 * with mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    /**
     * Set at the start of run(), so show() and passDelay only work after that point.
     */
    private Context context;

    /**
     * What the app's manifest and startup do around the plug-in: its activity is the launcher,
     * and WorkManager is initialised, since a library's manifest carries no initializer.
     */
    static void startApp(Activity activity)
    {
        // Names the Activity class itself inside the activity's package, which is the component
        // the tests expect a notification tap to open.
        ComponentName launcher = new ComponentName(activity, Activity.class);
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        // Without this ACTION_MAIN / CATEGORY_LAUNCHER filter, no activity in the package would
        // answer a launcher lookup.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        // SynchronousExecutor runs work on the calling thread, so a worker has already finished by
        // the time a TestDriver call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity.getApplicationContext(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Lets the initial delay, or the period, of every enqueued request of this ID pass. */
    static void passDelay(Context context, int id, boolean period) throws Exception
    {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        // Finds the requests by the tag "rich_notif" plus the ID, so ID 3 looks up "rich_notif3".
        // get() blocks until the list is ready.
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag("rich_notif" + id).get())
        {
            // Requests that have succeeded, failed or been cancelled under the same tag have no
            // delay left to release, so they are skipped.
            if (info.getState() != WorkInfo.State.ENQUEUED)
                continue;
            // A request's first run waits on its initial delay. A periodic request's later runs
            // wait on its period instead.
            if (period)
                driver.setPeriodDelayMet(info.getId());
            else
                driver.setInitialDelayMet(info.getId());
        }
    }

    @Test
    public void run() throws Exception
    {
        // The activity has to be fully set up first, because startApp reads its package manager.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = activity.getApplicationContext();
        startApp(activity);

        NotificationBridge bridge = new NotificationBridge(activity);
        long minute = TimeUnit.MINUTES.toMillis(1);

        // The two 1s switch on lights and vibration, and the long array is the vibration pattern.
        bridge.CreateChannel("raid", "Raid alerts", "When a raid starts", NotificationManager.IMPORTANCE_HIGH,
                1, "#ff8800", 1, new long[]{0, 100, 50, 100});
        show("CreateChannel raid");

        // With a five-minute delay nothing is posted yet, so the first show prints only channels
        // and an enqueued request.
        bridge.SetNotification(1, 5 * minute, "Energy full", "Your energy is full again", 0, 0, "#00ff00",
                "big_image", "small_image", "app_icon", "", "energy", "#2196f3");
        show("SetNotification 1, before its delay");
        passDelay(context, 1, false);
        show("SetNotification 1, after its delay");

        bridge.SetPeriodicNotification(2, minute, 20 * minute, "Daily chest", "A new chest is waiting", 0, 0,
                "#00ff00", "big_image", "small_image", "app_icon", "#3e2723", "daily", "#4caf50");
        passDelay(context, 2, false);
        show("SetPeriodicNotification 2, after its delay");
        // Dismissing the notification through the system manager, as a user would, means that a
        // notification seen after the period can only have come from the repeated run.
        context.getSystemService(NotificationManager.class).cancel(2);
        passDelay(context, 2, true);
        show("SetPeriodicNotification 2, dismissed, then after its period");

        bridge.SetBigNotification(3, minute, "Raid!", "Your base is under attack", 1, 1, "#ff0000",
                "big_image", "small_image", "app_icon", "", "raid", "#f44336");
        passDelay(context, 3, false);
        show("SetBigNotification 3, after its delay");

        bridge.SetBigPeriodicNotification(4, minute, 30 * minute, "Event", "The weekly event is live", 0, 0,
                "#00ff00", "big_image", "small_image", "app_icon", "", "events", "#9c27b0");
        passDelay(context, 4, false);
        show("SetBigPeriodicNotification 4, after its delay");

        // Only the work for ID 2 is cancelled; the notification already posted stays.
        bridge.CancelNotificationByID(2);
        show("CancelNotificationByID 2");

        bridge.ClearNotifications();
        show("ClearNotifications");
    }

    /**
     * Prints every channel, then each posted notification with its layout name and the short class
     * name of the activity its tap opens, then the work states for IDs 1 to 4.
     */
    private void show(String step) throws Exception
    {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        System.out.println("== " + step);
        for (NotificationChannel channel : manager.getNotificationChannels())
            System.out.println("  channel " + channel.getId() + " '" + channel.getName() + "' importance "
                    + channel.getImportance() + " vibrates " + channel.shouldVibrate());
        for (StatusBarNotification posted : manager.getActiveNotifications())
        {
            Notification notification = posted.getNotification();
            System.out.println("  shown " + posted.getId() + " on " + notification.getChannelId() + ": '"
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "' / '"
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "' layout "
                    + context.getResources().getResourceEntryName(notification.contentView.getLayoutId())
                    + ", tap opens " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getShortClassName());
        }
        // These are the four IDs that run() schedules.
        for (int id = 1; id <= 4; id++)
            for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag("rich_notif" + id).get())
                System.out.println("  work rich_notif" + id + " " + info.getState());
    }
}
