/*
 * Schedules a one-shot wake-up alarm and, when it fires, posts a notification that reopens the
 * Unity activity. create sets the alarm with a broadcast PendingIntent aimed at this receiver.
 * clear builds a matching PendingIntent, with the same component and request code 0, so that
 * cancel removes it. onReceive runs when the alarm fires and builds the notification from the app
 * icon.
 */
package com.evnodor.ttlocalnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalNotify extends BroadcastReceiver{
    /**
     * delayTime is in seconds added to the current time, e.g. 3600 fires one hour from now; a
     * later call with the same intent and request code replaces the earlier alarm.
     */
    public static void create(int delayTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, delayTime);

        Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(activity, LocalNotify.class);
        AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                PendingIntent.getBroadcast(activity, 0, intent, 0));
    }

    public static void clear() {
        AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(UnityPlayer.currentActivity, LocalNotify.class);
        // Same intent target and request code 0 as in create, so AlarmManager treats it as the
        // same alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Class unityPlayerNativeActivity = null;
        try {
            // The activity class is loaded by name; if it cannot be found, no notification is
            // shown.
            unityPlayerNativeActivity = context.getClassLoader().loadClass("com.unity3d.player.UnityPlayerNativeActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }

        PackageManager pm = context.getPackageManager();
        ApplicationInfo app;
        try {
            // Application info is needed only for the app icon used as both small and large icon.
            app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // Random id from 1 to 10000, used both as the notification id and as the PendingIntent
        // request code.
        int messageId = (int)(Math.random() * 10000 + 1);

        int appIconId = app.icon;
        Bitmap largeIcon =  BitmapFactory.decodeResource(context.getResources(), appIconId);

        Intent intentForNotification = new Intent(context, unityPlayerNativeActivity);
        // Brings an existing instance of the activity to the front instead of stacking a new one.
        intentForNotification.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent contentIntent = PendingIntent.getActivity(context, messageId, intentForNotification, PendingIntent.FLAG_UPDATE_CURRENT);

        // 作成と設定
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(appIconId);
        builder.setLargeIcon(largeIcon);
        builder.setTicker("ドラゴンファング");
        builder.setContentTitle("さあ冒険の再開だ！");
        builder.setContentText("スタミナが完全回復しました");
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        // The notification is removed when the user taps it.
        builder.setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears this app's earlier notifications first, so only the new one remains.
        notificationManager.cancelAll();
        notificationManager.notify(messageId, builder.build());
    }
}
