/*
 * Handles the broadcast that a scheduled alarm fires. It rebuilds the notice from the serialized
 * string in the KEY_NOTIFY extra and posts it to the status bar. onReceive accepts only the
 * TIMER_ACTION action and decodes the payload. SendNotice first checks repeating notices against a
 * cutoff time stored in SharedPreferences under the notice's preferenceID, and skips the notice
 * while that cutoff is still ahead. Otherwise it builds a Notification on the code path that
 * matches the device's API level and posts it under the notice's id.
 */
package com.custom.notice;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * 收推送达AlarmService
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("BroadcastReceiver", "收到推送消息******");

        // AlarmService tags its pending intent with TIMER_ACTION, and only that intent carries a
        // payload; broadcasts with any other action are ignored.
        if ("TIMER_ACTION".equals(intent.getAction())) {

            String notifyString = intent.getStringExtra("KEY_NOTIFY");
            NotifyObject notifyObject;
            try {
                notifyObject = NotifyObject.from(notifyString);
                // A decode failure is only logged, so a malformed payload drops this alarm without
                // posting anything and without crashing the receiver.
                if (notifyObject != null)
                    SendNotice(context, intent, notifyObject);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送推送
     */
    private void SendNotice(Context context, Intent intent, NotifyObject notifyObject) {

        //如果是循环推送，则判断是否到了推送时限
        if(notifyObject.isLoop) {

            SharedPreferences sharedPreferences=context.getSharedPreferences(notifyObject.preferencePack,
                    Activity.MODE_PRIVATE);
            // A missing key reads as 0, which is never later than the current time, so a repeating
            // notice with no saved cutoff always shows.
            long lastTime=sharedPreferences.getLong(notifyObject.preferenceID, 0);
            Log.d("AlarmReceiver", "循环推送时限***************" + notifyObject.preferenceID+", "+lastTime);

            // Example: if SavePreference stored a time one hour ahead, every repeat inside that
            // hour returns here without posting; once the clock passes that time, the notices show
            // again.
            if(lastTime > System.currentTimeMillis())
                return;
        }

        Log.d("AlarmReceiver", "展示消息***************");

        //设置消息点击行为
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, ActivityLauncher.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        //初始化通知栏
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;

        //8.0以上
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){

            // createNotificationChannel runs for every notice. When channel_1 already exists, the
            // system keeps that channel's earlier importance, light and vibration settings, so
            // changing these values has no effect on installs that already created the channel.
            int importance = NotificationManager.IMPORTANCE_LOW;  //modify import level
            String channelId = "channel_1";
            String channelName = "notice";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setDescription("just show notice");//channel's description,only use for oreo system or higher
            notificationChannel.enableLights(true);//is can flash light
            notificationChannel.setLightColor(Color.GREEN); // light color
            notificationChannel.enableVibration(true);// is can vibrate
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});//set vibrate pattern,only work when enableVibration is true
            notificationManager.createNotificationChannel(notificationChannel); //NotificationManager also have a method(deleteNotificationChannel) to delete NotificationChannel

            Notification.Builder builder = new Notification.Builder(context, channelId);
            // Auto-cancel removes the notice when it is tapped. Its timestamp is the scheduled
            // showTime, while the older code path below stamps the current time instead.
            builder.setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setContentText(notifyObject.content)
                    .setOngoing(false)
                    .setSmallIcon(notifyObject.icon)
                    .setWhen(notifyObject.showTime);

            // Title and sub text are set only when they are non-empty, so an empty string leaves
            // the notice without that line rather than showing a blank one.
            if(notifyObject.title != null && !notifyObject.title.isEmpty()){
                builder.setContentTitle(notifyObject.title);
            }
            if(notifyObject.subText != null && !notifyObject.subText.isEmpty()){
                builder.setSubText(notifyObject.subText);
            }

            notification = builder.build();

        //4.1-7.1
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1){

            // API levels 16 to 25 have no channels, so the builder takes only the context.
            Notification.Builder builder = new Notification.Builder(context);
            builder.setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setContentText(notifyObject.content)
                    .setOngoing(false)
                    .setSmallIcon(notifyObject.icon)
                    .setWhen(System.currentTimeMillis());

            if(notifyObject.title != null && !notifyObject.title.isEmpty()){
                builder.setContentTitle(notifyObject.title);
            }
            if(notifyObject.subText != null && !notifyObject.subText.isEmpty()){
                builder.setSubText(notifyObject.subText);
            }

            notification = builder.build();
        }

        // The value stays null below API 16, where neither branch builds a notification, so
        // nothing is posted on those devices.
        if (notification != null){

            // Posting again with the same id replaces the notice already shown instead of adding a
            // second one.
            notificationManager.notify(notifyObject.id, notification);
        }
    }
}
