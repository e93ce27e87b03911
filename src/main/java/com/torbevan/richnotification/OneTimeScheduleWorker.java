/*
 * Runs when a request from NotificationBridge comes due and posts one notification built from a
 * custom collapsed layout. doWork reads the display options from the input Data and turns the
 * image names into resource ids by looking them up in the app package. It fills the RemoteViews
 * with the title, message, current time and images, applies the colours, then builds the
 * notification and posts it under the requested ID. Image names are resolved only at run time, so
 * the names passed when scheduling must match drawable or mipmap resources of the app.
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

public class OneTimeScheduleWorker extends Worker
{
    private static final String TAG = "GG_Rich";
    Context context;
    WorkerParameters workerParams;

    public OneTimeScheduleWorker(Context ctx, WorkerParameters params)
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

        // Launch intent of your own app's main activity
        Intent notificationIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        // Create PendingIntent that triggers your app's main activity
        // Request code 0 and an immutable flag. Every notification from this worker shares one
        // PendingIntent that opens the launch activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.my_notification);
        // The timestamp is the time the worker runs, not when the request was made: with a
        // two-hour delay it shows the posting time, and each periodic run shows its own.
        contentView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME));
        contentView.setTextViewText(R.id.content_title, title);
        contentView.setTextViewText(R.id.content_text, message);
        // getIdentifier takes the resource name without file extension and returns 0 when the app
        // has no such drawable.
        int big_icon_drawable_id = getApplicationContext().getResources().getIdentifier(big_icon_img_name, "drawable", getApplicationContext().getPackageName());
        int small_icon_drawable_id = getApplicationContext().getResources().getIdentifier(small_icon_img_name, "drawable", getApplicationContext().getPackageName());
        contentView.setImageViewBitmap(R.id.big_icon, BitmapFactory.decodeResource(getApplicationContext().getResources(), big_icon_drawable_id));
        // The app icon comes from mipmap and is drawn through getBitmapFromDrawable instead of
        // decodeResource, because a mipmap icon may be a vector or adaptive drawable that
        // decodeResource cannot turn into a bitmap.
        int app_icon_drawable_id = getApplicationContext().getResources().getIdentifier(app_icon_name, "mipmap", getApplicationContext().getPackageName());
        Drawable drawable = ResourcesCompat.getDrawable(getApplicationContext().getResources(), app_icon_drawable_id, null);
        contentView.setImageViewBitmap(R.id.app_icon, getBitmapFromDrawable(drawable));

        // A non-empty text colour is applied to all three text views; an empty one keeps the
        // layout's own colours.
        if (text_color.length() > 0)
        {
            contentView.setTextColor(R.id.content_title, Color.parseColor(text_color));
            contentView.setTextColor(R.id.content_text, Color.parseColor(text_color));
            contentView.setTextColor(R.id.timestamp, Color.parseColor(text_color));
        }

        // On API 26+ the channel id must name an existing channel, which NotificationBridge
        // creates before enqueueing; the title and text are also set on the builder besides the
        // custom view.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(small_icon_drawable_id)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setCustomContentView(contentView)
                // An empty or missing accent colour keeps the default colour.
                .setColor(accent_color != null && accent_color.length() > 0 ? Color.parseColor(accent_color)
                        : NotificationCompat.COLOR_DEFAULT)
                .setContentIntent(pendingIntent);

        // Below API 26 the notification itself carries vibration and lights; from 26 its channel does.
        if (vibrate)
            builder.setVibrate(new long[]{0, 250, 250, 250});
        if (lights && light_color != null && light_color.length() > 0)
            builder.setLights(Color.parseColor(light_color), 1000, 1000);

        // Posting with an ID that is already showing replaces that notification, so periodic runs
        // keep updating one entry.
        NotificationManagerCompat.from(getApplicationContext()).notify(ID, builder.build());

        return Result.success();
    }

    /**
     * Renders any drawable at its intrinsic pixel size onto a new ARGB_8888 bitmap; createBitmap
     * needs that width and height to be positive.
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
