/*
 * Drives the notice library end to end in a Robolectric run and prints what comes out instead of
 * asserting it. It registers a launcher activity and schedules two one-time notices and one daily
 * repeating notice through NoticeHelper. It then plays Android's side: it runs AlarmService for
 * each queued service start, fires every scheduled alarm and taps a posted notice. The order
 * matters, because services can only run after the helper calls queue them, and alarms exist only
 * once the services have run.
 */
package com.custom.notice.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.custom.notice.AlarmService;
import com.custom.notice.NoticeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The example: it plays the game's part, calling NoticeHelper as a game would, under Robolectric,
 * which is Android here. It does for Android only what Robolectric leaves to its caller: it runs
 * AlarmService with each intent handed to startService, fires each alarm that was set and taps a notice.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The game's launch activity, as the game's manifest declares it.
        ComponentName game = new ComponentName(app, "com.yuzijiang.survivalgame.GameActivity");
        // Registering a MAIN/LAUNCHER filter gives the package manager a launch intent to resolve,
        // which the tap at the end needs.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);

        // The game's calls.
        long now = System.currentTimeMillis();
        NoticeHelper.init(app, "game_notices");
        NoticeHelper.AddNoticeOnce(1, "Energy full", "Your energy is full again", "Camp", now + 60_000L);
        // Empty title and subtext are left off the posted notification rather than shown blank.
        NoticeHelper.AddNoticeOnce(2, "", "A new day has begun", "", now + 120_000L);
        NoticeHelper.AddNoticeLoop(3, "Come back", "Your camp misses you", "Daily", now + 180_000L,
                AlarmManager.INTERVAL_DAY, "daily_notice");
        // The repeating notice may show from now on.
        NoticeHelper.SavePreference("daily_notice", now);

        // Android's part.
        Intent started;
        // Drains every queued service start; running AlarmService on each one is what sets its
        // alarm.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        }
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Alarms fire at once whatever their trigger time, and idling the main looper delivers
        // each broadcast before the next one fires.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
        }

        StatusBarNotification[] active = app.getSystemService(NotificationManager.class).getActiveNotifications();
        for (StatusBarNotification posted : active) {
            Bundle extras = posted.getNotification().extras;
            // (when - now) / 1000 gives whole seconds, so notice 2, due at now + 120000 ms, prints
            // time=now+120s.
            System.out.println("notice " + posted.getId()
                    + ": title=" + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", text=" + extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ", subtext=" + extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
                    + ", time=now+" + (posted.getNotification().when - now) / 1000 + "s");
        }

        StatusBarNotification tapped = active[0];
        tapped.getNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("tapped notice " + tapped.getId() + ", started: "
                + shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
