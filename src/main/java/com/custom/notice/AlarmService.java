/*
 * Turns a serialized notice into a scheduled alarm. It reads the KEY_NOTIFY string, decodes it to
 * get the id, start time and repeat settings, and registers a broadcast PendingIntent that passes
 * the same string on to AlarmReceiver. Every start request ends with stopSelf(startId), so the
 * service stays alive only long enough to schedule one alarm.
 */
package com.custom.notice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public class AlarmService extends Service {

    /**
     * 激活推送任务
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // 服务被系统重启时 intent 可能为 null
        String notifyString = intent == null ? null : intent.getStringExtra("KEY_NOTIFY");
        // When the system restarts the service with no intent, or the payload is blank, nothing is
        // scheduled and this start request ends at once.
        if(notifyString == null || notifyString.trim().length()==0) {
            stopSelf(startId);
            return super.onStartCommand(intent, flags, startId);
        }

        try {
            Log.d("AlarmService", "开启推送闹钟**********");

            NotifyObject notifyObject = NotifyObject.from(notifyString);
            Intent pintent = new Intent(this, AlarmReceiver.class);
            pintent.setAction("TIMER_ACTION");
            pintent.putExtra("KEY_NOTIFY", notifyString);
            // The notice id is the request code. Scheduling again with the same id updates this
            // PendingIntent's extras, and the new alarm replaces the old one; different ids get
            // separate alarms.
            PendingIntent pi = PendingIntent.getBroadcast(this, notifyObject.id, pintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);//闹钟服务

            if (notifyObject.isLoop) {
                // Repeating alarms are inexact. The system may batch them, so each delivery can
                // drift from showTime plus a whole multiple of loopInterval.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, notifyObject.showTime, notifyObject.loopInterval, pi);
            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // 在Android 6.0开启了Google的“节能模式”（Doze模式），在该模式下AlarmManager的定时管理出现问题
                    // 使用这个方法，可以保证设备在处于空闲状态时定时发送通知
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notifyObject.showTime, pi);

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // On API 21 and 22 the alarm is registered as an alarm clock, which fires at
                    // the exact time. The same PendingIntent also serves as the clock's show
                    // intent.
                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(notifyObject.showTime, pi);
                    alarmManager.setAlarmClock(alarmClockInfo, pi);

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    // 在API 19以上版本使用时进行校准
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, notifyObject.showTime, pi);

                } else {

                    alarmManager.set(AlarmManager.RTC_WAKEUP, notifyObject.showTime, pi);
                }
            }

        }catch (IOException e) {
            e.printStackTrace();
        }catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // This is reached both after a successful schedule and after a decode failure.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
