/*
 * Checks each public method of NotificationBridge against Robolectric's Android and the real
 * WorkManager. Every test gets a fresh activity through setUp, which reuses Example.startApp. A
 * test schedules through the bridge, releases the delay with Example.passDelay, then checks the
 * posted notification, its channel and the work states found under the tag for its ID. The helpers
 * are small: notify fills in fixed defaults, shown finds a posted notification by ID, and text
 * inflates the notification's layout so its TextViews can be read. Each test uses its own
 * notification IDs (101, 201 and so on) and its own channel IDs.
 */
package com.torbevan.richnotification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.service.notification.StatusBarNotification;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.view.View;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Each job through NotificationBridge and the real WorkManager, the way the engine's app calls it.
 * The bridge's channel set is static and outlives a test, so each test uses its own channel IDs.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationBridgeTest
{
    /**
     * Equal to 60,000 ms; it is the initial delay in every test and the base for the 20- and
     * 30-minute periods.
     */
    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    private Context context;
    private ComponentName launcher;
    private NotificationManager manager;
    private WorkManager workManager;
    private NotificationBridge bridge;

    @Before
    public void setUp()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Example.startApp(activity);
        context = activity.getApplicationContext();
        // The same component that startApp registered as launcher, so assertOpensLauncher compares
        // against the activity the bridge should open.
        launcher = new ComponentName(activity, Activity.class);
        workManager = WorkManager.getInstance(context);
        manager = context.getSystemService(NotificationManager.class);
        bridge = new NotificationBridge(activity);
    }

    /**
     * Varies only the ID, title, text colour, app icon and channel. The message is "Message " plus
     * the ID, so 101 gives "Message 101". Lights and vibration get 0, and the accent is "#2196f3".
     */
    private void notify(int id, String title, String textColor, String appIcon, String channelId)
    {
        bridge.SetNotification(id, MINUTE, title, "Message " + id, 0, 0, "#00ff00", "big_image", "small_image",
                appIcon, textColor, channelId, "#2196f3");
    }

    private List<WorkInfo> work(int id) throws Exception
    {
        // The tag "rich_notif" plus the ID is what both the bridge's work and passDelay are looked
        // up by.
        return workManager.getWorkInfosByTag("rich_notif" + id).get();
    }

    private List<WorkInfo.State> states(int id) throws Exception
    {
        List<WorkInfo.State> states = new ArrayList<>();
        for (WorkInfo info : work(id))
            states.add(info.getState());
        return states;
    }

    private void passDelay(int id, boolean period) throws Exception
    {
        Example.passDelay(context, id, period);
    }

    /** The notification shown with this ID, or null. */
    private Notification shown(int id)
    {
        // Scans the currently posted notifications; one that was cancelled or never posted yields
        // null.
        for (StatusBarNotification posted : manager.getActiveNotifications())
            if (posted.getId() == id)
                return posted.getNotification();
        return null;
    }

    private String layout(RemoteViews views)
    {
        return context.getResources().getResourceEntryName(views.getLayoutId());
    }

    private TextView text(Notification notification, int viewId)
    {
        // apply() inflates the RemoteViews into real views, with the FrameLayout as their parent,
        // so a TextView's text and colour can be read.
        View view = notification.contentView.apply(context, new FrameLayout(context));
        return view.findViewById(viewId);
    }

    private void assertOpensLauncher(PendingIntent intent)
    {
        assertEquals(launcher, shadowOf(intent).getSavedIntent().getComponent());
    }

    @Test
    public void createChannelAppliesEverySetting()
    {
        // The 1s after the importance and after the light colour switch lights and vibration on.
        bridge.CreateChannel("create-raid", "Raid alerts", "When a raid starts", NotificationManager.IMPORTANCE_HIGH,
                1, "#ff8800", 1, new long[]{0, 100, 50});

        NotificationChannel channel = manager.getNotificationChannel("create-raid");
        assertEquals("Raid alerts", channel.getName());
        assertEquals("When a raid starts", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldShowLights());
        assertEquals(Color.parseColor("#ff8800"), channel.getLightColor());
        assertTrue(channel.shouldVibrate());
        assertArrayEquals(new long[]{0, 100, 50}, channel.getVibrationPattern());
        // Bypassing Do Not Disturb, showing a badge and public lock-screen visibility are not
        // passed in, yet they are expected, so the bridge sets them for every channel.
        assertTrue(channel.canBypassDnd());
        assertTrue(channel.canShowBadge());
        assertEquals(Notification.VISIBILITY_PUBLIC, channel.getLockscreenVisibility());
    }

    @Test
    public void setNotificationPostsTheSmallLayoutAfterItsDelay() throws Exception
    {
        notify(101, "Energy full", "", "app_icon", "small");
        // Before the delay is released nothing is posted and exactly one request waits.
        assertNull(shown(101));
        assertEquals(List.of(WorkInfo.State.ENQUEUED), states(101));

        passDelay(101, false);

        // A one-time request ends SUCCEEDED once its worker has posted.
        assertEquals(List.of(WorkInfo.State.SUCCEEDED), states(101));
        Notification notification = shown(101);
        assertEquals("small", notification.getChannelId());
        assertEquals("my_notification", layout(notification.contentView));
        assertEquals("Energy full", text(notification, R.id.content_title).getText().toString());
        assertEquals("Message 101", text(notification, R.id.content_text).getText().toString());
        assertFalse(text(notification, R.id.timestamp).getText().toString().isEmpty());
        // The small icon is expected to be the drawable whose name was passed in, resolved through
        // getIdentifier.
        assertEquals(context.getResources().getIdentifier("small_image", "drawable", context.getPackageName()),
                notification.getSmallIcon().getResId());
        assertEquals(Color.parseColor("#2196f3"), notification.color);
        assertOpensLauncher(notification.contentIntent);
    }

    @Test
    public void setPeriodicNotificationPostsAgainAfterItsPeriod() throws Exception
    {
        bridge.SetPeriodicNotification(201, MINUTE, 20 * MINUTE, "Daily chest", "A chest is waiting", 0, 0, "#00ff00",
                "big_image", "small_image", "app_icon", "", "periodic", "#4caf50");
        passDelay(201, false);

        // A periodic request goes back to ENQUEUED after each run rather than ending SUCCEEDED.
        assertEquals(List.of(WorkInfo.State.ENQUEUED), states(201));
        assertEquals("my_notification", layout(shown(201).contentView));
        assertEquals(20 * MINUTE, work(201).get(0).getPeriodicityInfo().getRepeatIntervalMillis());

        // Removes the first showing, so the title checked after the period can only come from the
        // second run.
        manager.cancel(201);
        passDelay(201, true);

        assertEquals(List.of(WorkInfo.State.ENQUEUED), states(201));
        assertEquals("Daily chest", shown(201).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /**
     * Checks that a big notification uses big_notification for its normal, expanded and heads-up
     * views, has maximum priority, and has a full-screen intent that opens the launcher.
     */
    private void assertBig(int id) throws Exception
    {
        Notification notification = shown(id);
        assertEquals("big_notification", layout(notification.contentView));
        assertEquals("big_notification", layout(notification.bigContentView));
        assertEquals("big_notification", layout(notification.headsUpContentView));
        assertEquals(Notification.PRIORITY_MAX, notification.priority);
        assertOpensLauncher(notification.fullScreenIntent);
    }

    @Test
    public void setBigNotificationPostsTheBigLayoutHeadsUp() throws Exception
    {
        bridge.SetBigNotification(301, MINUTE, "Raid!", "Your base is under attack", 1, 1, "#ff0000",
                "big_image", "small_image", "app_icon", "", "big", "#f44336");
        assertNull(shown(301));
        passDelay(301, false);

        assertEquals(List.of(WorkInfo.State.SUCCEEDED), states(301));
        assertBig(301);
    }

    @Test
    public void setBigPeriodicNotificationRepeatsTheBigLayout() throws Exception
    {
        bridge.SetBigPeriodicNotification(401, MINUTE, 30 * MINUTE, "Event", "The event is live", 0, 0, "#00ff00",
                "big_image", "small_image", "app_icon", "", "big-periodic", "#9c27b0");
        passDelay(401, false);

        assertEquals(List.of(WorkInfo.State.ENQUEUED), states(401));
        assertBig(401);

        manager.cancel(401);
        passDelay(401, true);

        assertEquals(List.of(WorkInfo.State.ENQUEUED), states(401));
        assertBig(401);
    }

    @Test
    public void cancelNotificationByIdCancelsOnlyThatIdsWork() throws Exception
    {
        // ID 501 gets a one-time request that has already run, a pending one-time request and a
        // periodic request; ID 502 gets one pending request.
        notify(501, "Shown", "", "app_icon", "cancel");
        passDelay(501, false);
        notify(501, "Pending", "", "app_icon", "cancel");
        bridge.SetPeriodicNotification(501, MINUTE, 20 * MINUTE, "Repeating", "Again", 0, 0, "#00ff00",
                "big_image", "small_image", "app_icon", "", "cancel", "#4caf50");
        notify(502, "Other", "", "app_icon", "cancel");

        bridge.CancelNotificationByID(501);

        List<WorkInfo.State> states = states(501);
        // Three entries under one tag show that a later call with the same ID adds a request
        // instead of replacing the earlier one. Of these, only the finished request escapes
        // cancellation.
        assertEquals(3, states.size());
        assertTrue(states.contains(WorkInfo.State.SUCCEEDED));
        assertEquals(2, states.stream().filter(state -> state == WorkInfo.State.CANCELLED).count());
        assertEquals(List.of(WorkInfo.State.ENQUEUED), states(502));
        // Cancelling by ID stops work only; the notification already posted for 501 stays visible.
        assertEquals("Shown", shown(501).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void clearNotificationsCancelsAllWorkAndHidesAll() throws Exception
    {
        notify(601, "Shown", "", "app_icon", "clear");
        passDelay(601, false);
        notify(602, "Pending", "", "app_icon", "clear");
        // This request has no rich_notif tag, so its CANCELLED state shows that ClearNotifications
        // cancels all work, not just the bridge's own.
        OneTimeWorkRequest foreign = new OneTimeWorkRequest.Builder(OneTimeScheduleWorker.class)
                .setInitialDelay(1, TimeUnit.HOURS).build();
        // Waiting on the result ensures the request is stored before the clear runs.
        workManager.enqueue(foreign).getResult().get();

        bridge.ClearNotifications();

        assertEquals(List.of(WorkInfo.State.CANCELLED), states(602));
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfoById(foreign.getId()).get().getState());
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void channelsFallBackToDefaultAndAreMadeOncePerId() throws Exception
    {
        // A null channel ID falls back to "default", and that channel takes its name from the
        // title of the notification that first created it.
        bridge.SetNotification(701, MINUTE, "First title", "Message", 0, 0, "#00ff00", "big_image", "small_image",
                "app_icon", "", null, "#2196f3");
        passDelay(701, false);
        assertEquals("default", shown(701).getChannelId());
        assertEquals("First title", manager.getNotificationChannel("default").getName());

        notify(702, "Later title", "", "app_icon", "default");
        // A later notification on the same channel ID leaves the existing channel, and its name,
        // unchanged.
        assertEquals("First title", manager.getNotificationChannel("default").getName());

        // A channel made first with CreateChannel keeps its own name and importance when a
        // notification later names it.
        bridge.CreateChannel("made-first", "Made first", "By the app", NotificationManager.IMPORTANCE_HIGH, 0,
                "#ffffff", 0, null);
        notify(703, "Scheduled title", "", "app_icon", "made-first");
        NotificationChannel channel = manager.getNotificationChannel("made-first");
        assertEquals("Made first", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void lightsAndVibrationAreOnOnlyForOne()
    {
        // The value 2 leaves lights and vibration off, because only 1 switches them on.
        bridge.SetNotification(801, MINUTE, "Two", "Message", 2, 2, "#00ff00", "big_image", "small_image",
                "app_icon", "", "two", "#2196f3");
        assertFalse(manager.getNotificationChannel("two").shouldShowLights());
        assertFalse(manager.getNotificationChannel("two").shouldVibrate());

        // With vibration set to 0, the channel does not vibrate but still stores the pattern it
        // was given.
        bridge.CreateChannel("silent", "Silent", "No vibration", NotificationManager.IMPORTANCE_HIGH, 1, "#ff8800", 0,
                new long[]{0, 100, 50});
        NotificationChannel silent = manager.getNotificationChannel("silent");
        assertFalse(silent.shouldVibrate());
        assertArrayEquals(new long[]{0, 100, 50}, silent.getVibrationPattern());

        // With vibration on and a null pattern, the pattern read back is {0, 250, 250, 250}.
        bridge.CreateChannel("buzz", "Buzz", "Default pattern", NotificationManager.IMPORTANCE_HIGH, 1, "#ff8800", 1,
                null);
        NotificationChannel buzz = manager.getNotificationChannel("buzz");
        assertTrue(buzz.shouldVibrate());
        assertArrayEquals(new long[]{0, 250, 250, 250}, buzz.getVibrationPattern());
    }

    @Test
    public void textColourAppliesToTitleTextAndTimeUnlessEmpty() throws Exception
    {
        int red = Color.parseColor("#ff0000");
        notify(901, "Plain", "", "app_icon", "colour");
        notify(902, "Red", "#ff0000", "app_icon", "colour");
        passDelay(901, false);
        passDelay(902, false);

        // An empty text colour leaves the layout's own colour. "#ff0000" turns the title, message
        // and time all red.
        assertNotEquals(red, text(shown(901), R.id.content_title).getCurrentTextColor());
        for (int viewId : new int[]{R.id.content_title, R.id.content_text, R.id.timestamp})
            assertEquals(red, text(shown(902), viewId).getCurrentTextColor());
    }

    @Test
    public void anEmptyOrMissingAccentColourKeepsTheDefault() throws Exception
    {
        // An empty string and a null accent both leave the notification colour at COLOR_DEFAULT,
        // for the small and the big layout alike.
        bridge.SetNotification(1201, MINUTE, "Plain", "Message", 0, 0, "#00ff00", "big_image", "small_image",
                "app_icon", "", "accent", "");
        bridge.SetBigNotification(1202, MINUTE, "Big", "Message", 0, 0, "#00ff00", "big_image", "small_image",
                "app_icon", "", "accent", null);
        passDelay(1201, false);
        passDelay(1202, false);

        assertEquals(Notification.COLOR_DEFAULT, shown(1201).color);
        assertEquals(Notification.COLOR_DEFAULT, shown(1202).color);
    }

    @Test
    public void aLaterNotificationWithTheSameIdReplacesTheEarlier() throws Exception
    {
        // Both showings use ID 1001 and both delays are released, so the second post replaces the
        // first and only one notification stays.
        notify(1001, "First", "", "app_icon", "replace");
        passDelay(1001, false);
        notify(1001, "Second", "", "app_icon", "replace");
        passDelay(1001, false);

        assertEquals(1, manager.getActiveNotifications().length);
        assertEquals("Second", shown(1001).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void anAppIconWithNoMipmapFailsTheWorkAndShowsNothing() throws Exception
    {
        // With "missing_icon" as the app icon, the work ends FAILED and nothing is posted.
        notify(1101, "No icon", "", "missing_icon", "no-icon");
        passDelay(1101, false);

        assertEquals(List.of(WorkInfo.State.FAILED), states(1101));
        assertNull(shown(1101));
    }
}
