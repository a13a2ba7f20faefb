/*
 * Builds and posts status-bar notifications for push messages. showNotificationMessage drops empty
 * messages and wraps the caller's intent in a PendingIntent. With no image URL it posts a text
 * notification under the caller's id. With a URL that downloads and decodes, it posts a
 * big-picture notification under the fixed id 101, and falls back to text when the download fails.
 * The download blocks the calling thread. clearNotifications cancels one id or all of them.
 */
package com.selvefen.glo3d.firebase.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.app.NotificationCompat;

import com.selvefen.glo3d.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationHandler {

    public static final int NOTIFICATION_ID = 100;
    /**
     * Every big-picture notification uses this id, so a new one replaces the previous one instead
     * of stacking.
     */
    public static final int NOTIFICATION_ID_BIG_IMAGE = 101;
    /**
     * Used for pending intents, icon resources, system services and ringtone lookup.
     */
    private final Context mContext;

    public NotificationHandler(Context context) {
        this.mContext = context;
    }

    /**
     * Passes a null image URL, so the result is always a text-only notification.
     */
    public void showNotificationMessage(int notificationId, String title, String message, Intent intent) {
        showNotificationMessage(notificationId, title, message, intent, null);
    }

    public void showNotificationMessage(int notificationId, String title, String message, Intent intent, String imageUrl) {
        // Check for empty push message
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // If the target activity is already in the task, the activities above it are cleared and
        // the running instance receives this intent instead of a new one being created; this
        // overwrites the caller's intent flags.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_CANCEL_CURRENT, an earlier PendingIntent matching this
        // intent is cancelled and replaced, so an older notification with a matching intent loses
        // its tap action.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
        // The default notification sound is attached to whichever notification is built.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // A null or empty URL takes the text-only path.
        if (TextUtils.isEmpty(imageUrl)) {
            showSmallNotification(mBuilder, title, message, notificationId, resultPendingIntent, alarmSound);
        } else if (imageUrl != null && imageUrl.length() > 4 && Patterns.WEB_URL.matcher(imageUrl).matches()) {
            // A synchronous network download; it returns null on any I/O error.
            Bitmap bitmap = getBitmapFromURL(imageUrl);
            if (bitmap != null) {
                showBigNotification(bitmap, mBuilder, title, message, resultPendingIntent, alarmSound);
            } else {
                showSmallNotification(mBuilder, title, message, notificationId, resultPendingIntent, alarmSound);
            }
        }
    }

    /**
     * BigTextStyle lets a long message expand, and posting under the caller's id replaces any
     * notification already shown with that id.
     */
    private void showSmallNotification(NotificationCompat.Builder mBuilder, String title, String message, int notificationId, PendingIntent resultPendingIntent, Uri alarmSound) {
        long when = System.currentTimeMillis();
        Notification notification = mBuilder
                .setTicker(title)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setSound(alarmSound)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setWhen(when)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), getNotificationIcon()))
                .setSmallIcon(getNotificationSmallIcon())
                .setContentText(message)
                .build();
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }

    private void showBigNotification(Bitmap picture, NotificationCompat.Builder mBuilder, String title, String message,
                                     PendingIntent resultPendingIntent, Uri alarmSound) {
        NotificationCompat.BigPictureStyle styleBigPicture = new NotificationCompat.BigPictureStyle();
        styleBigPicture.setBigContentTitle(title);
        // Html.fromHtml strips markup for the expanded summary, while the collapsed content text
        // keeps the raw message.
        styleBigPicture.setSummaryText(Html.fromHtml(message).toString());
        styleBigPicture.bigPicture(picture);
        Notification notification = mBuilder
                .setTicker(title)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setSound(alarmSound)
                .setSmallIcon(getNotificationSmallIcon())
                .setStyle(styleBigPicture)
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), getNotificationIcon()))
                .setContentText(message)
                .build();
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID_BIG_IMAGE, notification);
    }

    /**
     * Connects, decodes the response stream into a bitmap, and closes the stream and the
     * connection on both the success and failure paths. A malformed URL or a network error is an
     * IOException and yields null. Data that does not decode as an image also yields null.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = new URL(strURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Plays the default notification tone once, separately from posting. Any exception from the
     * lookup or playback is printed and swallowed.
     */
    public void playNotificationSound() {
        try {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(mContext, alarmSound);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getNotificationSmallIcon() {
        return R.mipmap.ic_notify;
    }

    /**
     * The same resource as the small icon; it is decoded to a bitmap for the large icon.
     */
    private int getNotificationIcon() {
        return R.mipmap.ic_notify;
    }

    /**
     * A negative id cancels all of this app's notifications, so -1 clears everything. Zero or a
     * positive id cancels only that one, so 101 removes the big-picture notification.
     */
    public static void clearNotifications(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationId < 0) {
            notificationManager.cancelAll();
        } else {
            notificationManager.cancel(notificationId);
        }
    }
}
