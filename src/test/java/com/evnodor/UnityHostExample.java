/*
 * Drives both plug-ins once under Robolectric and prints what each produced, asserting nothing. A
 * purchase flow runs first, and its messages to the game are read back from the log. Then a local
 * notification is scheduled, its alarm is fired by hand, the posted notification is printed, and
 * the alarm is checked again after clear().
 */
package com.evnodor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.evnodor.aumarkethelper.AuMarketHelper;
import com.evnodor.ttlocalnotification.LocalNotify;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

/**
 * Does Unity's part, and Android's alarm, for a try of both plug-ins under Robolectric:
 * mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        AuMarketHelper helper = new AuMarketHelper();
        helper.Init("AuMarketHelper");
        // With the client's default answers, each purchase reports CANCEL, as for an unpaid user.
        helper.BuyItem(0);
        helper.BuyItem(6);
        helper.Destroy();
        // UnitySendMessage logs under the tag "Unity", which is how the game's messages are read
        // back here.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("sent to Unity: " + item.msg);
        }

        LocalNotify.create(3600);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Peek leaves the alarm scheduled, so the line after clear() can tell whether clear()
        // removed it.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        System.out.println("alarm set for " + new Date(alarm.triggerAtTime));
        alarm.operation.send();
        // Sending only queues the broadcast; idling the main looper delivers it so the
        // notification gets posted.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        LocalNotify.clear();
        System.out.println("alarm after clear: " + (alarms.peekNextScheduledAlarm() == null ? "none" : "still set"));
    }
}
