/*
 * Posts one notification in the big_notification layout when a request from NotificationBridge
 * comes due. doWork reads the same input keys and fills the same views as the standard worker. It
 * then uses that single RemoteViews as the collapsed, expanded and heads-up content, asks for
 * maximum priority, and attaches the launch activity both as the tap action and as a full-screen
 * intent. It returns success after posting under the requested ID.
 */
package com.torbevan.richnotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ScheduleBigNotificationWorker extends Worker
{
    private static final String TAG = "GG_Rich";
    Context context;
    WorkerParameters workerParams;

    public ScheduleBigNotificationWorker(Context ctx, WorkerParameters params)
    {
        super(ctx, params);
    }

    @Override
    public Result doWork()
    {
        int ID = getInputData().getInt("NOTIF_ID", 0);
        String title = getInputData().getString("NOTIF_TITLE");
        String message = getInputData().getString("NOTIF_MESSAGE");
        boolean vibrate = getInputData().getBoolean("NOTIF_VIBR", false);
        boolean lights = getInputData().getBoolean("NOTIF_LIGHT", false);
        String light_color = getInputData().getString("NOTIF_LIGHT_CLR");
        String channelId = getInputData().getString("NOTIF_CHANNEL");
        String big_icon_img_name = getInputData().getString("NOTIF_BIG_IMG");
        String small_icon_img_name = getInputData().getString("NOTIF_SMALL_IMG");
        String app_icon_name = getInputData().getString("APP_ICON");
        String text_color = getInputData().getString("NOTIF_TXT_CLR");
        String accent_color = getInputData().getString("NOTIF_ACCEBT_CLR");

        Intent notificationIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        // Request code 0 and the same intent, so every notification from this worker shares one
        // PendingIntent, which also serves as the full-screen intent below.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.big_notification);
        // Shows the time the worker runs, so a delayed or periodic notification carries its own
        // posting time.
        contentView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME));
        contentView.setTextViewText(R.id.content_title, title);
        contentView.setTextViewText(R.id.content_text, message);
        // getIdentifier takes names without file extension and returns 0 when the app has no
        // matching drawable.
        int big_icon_drawable_id = getApplicationContext().getResources().getIdentifier(big_icon_img_name, "drawable", getApplicationContext().getPackageName());
        int small_icon_drawable_id = getApplicationContext().getResources().getIdentifier(small_icon_img_name, "drawable", getApplicationContext().getPackageName());
        contentView.setImageViewBitmap(R.id.big_icon, BitmapFactory.decodeResource(getApplicationContext().getResources(), big_icon_drawable_id));
        // Drawn through getBitmapFromDrawable because a mipmap icon may be a vector or adaptive
        // drawable that decodeResource cannot decode.
        int app_icon_drawable_id = getApplicationContext().getResources().getIdentifier(app_icon_name, "mipmap", getApplicationContext().getPackageName());
        Drawable drawable = ResourcesCompat.getDrawable(getApplicationContext().getResources(), app_icon_drawable_id, null);
        contentView.setImageViewBitmap(R.id.app_icon, getBitmapFromDrawable(drawable));

        // A non-empty colour recolours title, text and timestamp alike; an empty one keeps the
        // layout's colours.
        if (text_color.length() > 0)
        {
            contentView.setTextColor(R.id.content_title, Color.parseColor(text_color));
            contentView.setTextColor(R.id.content_text, Color.parseColor(text_color));
            contentView.setTextColor(R.id.timestamp, Color.parseColor(text_color));
        }

        // PRIORITY_MAX governs heads-up display only below API 26; from 26 the channel's
        // importance decides, and channels from createChannelIfNeeded use default importance.
        // Passing true to setFullScreenIntent marks the notification as high priority, so the
        // system may open the activity directly instead of only showing it.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(small_icon_drawable_id)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setCustomBigContentView(contentView)
                .setCustomContentView(contentView)
                .setCustomHeadsUpContentView(contentView)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                // An empty or missing accent colour keeps the default colour.
                .setColor(accent_color != null && accent_color.length() > 0 ? Color.parseColor(accent_color)
                        : NotificationCompat.COLOR_DEFAULT)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true);

        // Below API 26 the notification itself carries vibration and lights; from 26 its channel does.
        if (vibrate)
            builder.setVibrate(new long[]{0, 250, 250, 250});
        if (lights && light_color != null && light_color.length() > 0)
            builder.setLights(Color.parseColor(light_color), 1000, 1000);

        // Reusing an ID that is already showing replaces that notification instead of adding one.
        NotificationManagerCompat.from(getApplicationContext()).notify(ID, builder.build());

        return Result.success();
    }

    /**
     * Draws the drawable at its intrinsic size onto a new ARGB_8888 bitmap; that size must be
     * positive for createBitmap.
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable)
    {
        final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }
}
