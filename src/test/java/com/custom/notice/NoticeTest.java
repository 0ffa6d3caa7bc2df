/*
 * Checks the notice library under Robolectric by standing in for both the game and Android. Each
 * test calls NoticeHelper as the game would, runs AlarmService on the queued service intent and
 * inspects the alarm it set. It then fires that alarm and reads the notification posted under the
 * notice id. The tests cover exact one-time and inexact repeating alarms, rescheduling an id, the
 * saved-time gate on repeating notices, tap handling and NotifyObject's string form. They also
 * cover inputs that must post or schedule nothing.
 */
package com.custom.notice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.yuzijiang.survivalgame.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    private static final String PACK = "notice_pack";
    private static final long HOUR = 3600_000L;

    /**
     * JUnit builds a new instance for each test, so these shadows follow the application
     * Robolectric sets up for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));

    @Before
    public void initAsTheGame() {
        // Runs before each test, so every NoticeHelper call sees the same pack name, as it would
        // after the game's own startup.
        NoticeHelper.init(app, PACK);
    }

    /** Runs AlarmService with the intent that the game's call handed to startService; returns the alarm it set. */
    private ScheduledAlarm startService() {
        Intent started = shadowOf(app).getNextStartedService();
        // Fails fast if the helper's call started anything other than AlarmService.
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        return alarms.peekNextScheduledAlarm();
    }

    /** Fires the alarm and returns the notification posted under id, or null when there is none. */
    private Notification fire(ScheduledAlarm alarm, int id) throws Exception {
        alarm.operation.send();
        // PendingIntent.send only queues the broadcast; idling the main looper lets the receiver
        // run before the notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        return notices.getNotification(id);
    }

    @Test
    public void oneTimeNoticeIsPostedAtItsTime() throws Exception {
        long showTime = System.currentTimeMillis() + HOUR;
        NoticeHelper.AddNoticeOnce(7, "Title", "Text", "Sub", showTime);

        ScheduledAlarm alarm = startService();
        // A one-time notice must wake the device at exactly showTime, with no repeat interval.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(showTime, alarm.triggerAtTime);
        assertEquals(0, alarm.interval);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());

        Notification notification = fire(alarm, 7);
        Bundle extras = notification.extras;
        assertEquals("Title", extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Sub", extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(showTime, notification.when);
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        assertEquals("channel_1", notification.getChannelId());
    }

    @Test
    public void rescheduledIdShowsItsNewContent() throws Exception {
        // A showTime of 0 is already past, yet the alarm is still set and is fired by hand here.
        NoticeHelper.AddNoticeOnce(14, "Title", "Old", "Sub", 0);
        startService();
        // Re-adding id 14 before the first alarm fires means the alarm that startService then
        // reports must carry the new text, not Old.
        NoticeHelper.AddNoticeOnce(14, "Title", "New", "Sub", 0);
        assertEquals("New", fire(startService(), 14).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void noticeIsPostedOnAndroid6To7() throws Exception {
        // Sets SDK_INT to Android 7.0 (N, 24), below the Oreo level where notification channels
        // arrived, and still expects a notice to be posted.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        NoticeHelper.AddNoticeOnce(15, "Title", "Text", "Sub", 0);
        assertNotNull(fire(startService(), 15));
    }

    @Test
    public void repeatingNoticeIsPostedEachInterval() throws Exception {
        long showTime = System.currentTimeMillis() + HOUR;
        NoticeHelper.AddNoticeLoop(8, "Daily", "Come back", "", showTime, AlarmManager.INTERVAL_DAY, "daily");

        ScheduledAlarm alarm = startService();
        assertEquals(showTime, alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // A repeating notice is set with a window rather than exactly, unlike the one-time case.
        assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertEquals("Come back", fire(alarm, 8).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void savedTimeHoldsRepeatingNoticeBackUntilItPasses() throws Exception {
        // Fires the same alarm twice; only the time saved under daily changes between the two
        // firings.
        NoticeHelper.AddNoticeLoop(9, "Daily", "Come back", "", 0, AlarmManager.INTERVAL_DAY, "daily");
        ScheduledAlarm alarm = startService();

        // With the saved time an hour ahead, the notice is held back, so nothing is posted under
        // id 9.
        NoticeHelper.SavePreference("daily", System.currentTimeMillis() + HOUR);
        assertNull(fire(alarm, 9));

        // With the saved time an hour past, the same alarm now posts.
        NoticeHelper.SavePreference("daily", System.currentTimeMillis() - HOUR);
        assertNotNull(fire(alarm, 9));
    }

    @Test
    public void tappingNoticeOpensGameInNewTask() throws Exception {
        ComponentName game = new ComponentName(app, "com.yuzijiang.survivalgame.GameActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a launcher activity so getLaunchIntentForPackage has something to resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);

        NoticeHelper.AddNoticeOnce(10, "Title", "Text", "Sub", System.currentTimeMillis());
        // Sends the notice's content intent as a tap would; idling the looper lets its broadcast
        // be handled.
        fire(startService(), 10).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(game, started.getComponent());
        // The launch must carry FLAG_ACTIVITY_NEW_TASK, since it starts from a non-activity
        // context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void noticeSurvivesTheTripThroughAString() throws Exception {
        NotifyObject notice = new NotifyObject();
        notice.id = 11;
        notice.title = "Title";
        notice.content = "Text";
        notice.showTime = 1234L;
        notice.isLoop = true;
        notice.loopInterval = 60_000L;
        notice.preferenceID = "daily";
        notice.preferencePack = PACK;

        String text = NotifyObject.to(notice);
        NotifyObject back = NotifyObject.from(text);
        assertEquals(notice.id, back.id);
        assertEquals(notice.title, back.title);
        assertEquals(notice.content, back.content);
        // subText was never set, so it must come back as null rather than as an empty string.
        assertNull(back.subText);
        assertEquals(notice.showTime, back.showTime);
        assertTrue(back.isLoop);
        assertEquals(notice.loopInterval, back.loopInterval);
        assertEquals(notice.preferenceID, back.preferenceID);
        assertEquals(notice.preferencePack, back.preferencePack);
        // toBytes must equal the ISO-8859-1 bytes of the string that to returns, so both forms use
        // the same encoding.
        assertArrayEquals(text.getBytes(StandardCharsets.ISO_8859_1), NotifyObject.toBytes(notice));
    }

    @Test
    public void serviceStartWithNoNoticeSchedulesNothing() {
        AlarmService service = Robolectric.buildService(AlarmService.class).create().get();
        // A null intent, as a restarted sticky service gets, and an intent with no notice must
        // each schedule nothing.
        service.onStartCommand(null, 0, 1);
        service.onStartCommand(new Intent(app, AlarmService.class), 0, 2);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void broadcastWithAnotherActionPostsNothing() throws Exception {
        NoticeHelper.AddNoticeOnce(12, "Title", "Text", "Sub", 0);
        Intent other = new Intent("OTHER_ACTION");
        // Borrows the serialized notice from the queued service start, so the receiver gets a real
        // notice and only the action can explain the empty result.
        other.putExtra("KEY_NOTIFY", shadowOf(app).getNextStartedService().getStringExtra("KEY_NOTIFY"));
        new AlarmReceiver().onReceive(app, other);
        assertTrue(notices.getAllNotifications().isEmpty());
    }

    @Test
    public void emptyTitleAndSubtextAreLeftOff() throws Exception {
        // Empty strings count as absent: the posted extras must have no title or subtext key at
        // all.
        NoticeHelper.AddNoticeOnce(13, "", "Text", "", 0);
        Bundle extras = fire(startService(), 13).extras;
        assertFalse(extras.containsKey(Notification.EXTRA_TITLE));
        assertFalse(extras.containsKey(Notification.EXTRA_SUB_TEXT));
        assertEquals("Text", extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
