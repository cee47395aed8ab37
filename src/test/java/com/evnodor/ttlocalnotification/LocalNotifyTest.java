/*
 * Checks that LocalNotify.create schedules one RTC_WAKEUP alarm the given number of seconds ahead,
 * that firing it posts the expected notification aimed back at the game activity, and that clear()
 * cancels the alarm. Alarms are read through Robolectric's alarm shadow. fire() plays the system's
 * part by sending the alarm's PendingIntent and running the main looper.
 */
package com.evnodor.ttlocalnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotifyTest {
    private Activity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Sending the PendingIntent only queues the broadcast; idling the main looper delivers it,
     * after which every posted notification is returned.
     */
    private List<Notification> fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void createSetsAnAlarmWhoseFiringPostsTheNotification() throws Exception {
        // Taken before create(), so 3600 s becomes 3,600,000 ms ahead, and the check below allows
        // a minute of drift.
        long hourAhead = System.currentTimeMillis() + 3600 * 1000L;
        LocalNotify.create(3600);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // getNextScheduledAlarm removes what it returns, so a second null proves exactly one alarm
        // was set.
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(Math.abs(alarm.triggerAtTime - hourAhead) < 60 * 1000L);

        List<Notification> shown = fire(alarm);
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        int appIcon = activity.getApplicationInfo().icon;
        // A zero icon would make the next comparison pass trivially.
        assertNotEquals(0, appIcon);
        assertEquals(appIcon, notification.icon);
        assertEquals("さあ冒険の再開だ！", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("スタミナが完全回復しました", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(UnityPlayerNativeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Firing the same alarm twice still yields one notification, so a repeat posting replaces the
     * earlier one instead of adding a second.
     */
    @Test
    public void aSecondFiringStillShowsOneNotification() throws Exception {
        LocalNotify.create(60);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        fire(alarm);
        assertEquals(1, fire(alarm).size());
    }

    @Test
    public void clearCancelsTheAlarm() {
        LocalNotify.create(60);
        LocalNotify.clear();
        // Peek does not remove anything, so null here means clear() cancelled the alarm.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
