/*
 * Static entry point for scheduling notices. init must run first, because every other method reads
 * the Context and the SharedPreferences file name that it stores. AddNoticeOnce and AddNoticeLoop
 * pack their arguments into a NotifyObject, serialize it to a string and start AlarmService with
 * it. SavePreference writes the cutoff time that AlarmReceiver compares against the clock before
 * it shows a repeating notice.
 */
package com.custom.notice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.yuzijiang.survivalgame.R;

import java.io.IOException;

public class NoticeHelper {

    /**
     * Both fields are null until init runs.
     */
    private static Context pContext;
    private static String pPreferencePack;

    public static void init(Context context,String preferencePack){
        pContext=context;
        pPreferencePack=preferencePack;
    }

    public static void AddNoticeOnce(
            int id,
            String title,
            String content,
            String subText,
            long showTime)throws IOException {

        NotifyObject notifyObject = new NotifyObject();
        notifyObject.id = id;
        notifyObject.title = title;
        notifyObject.content = content;
        notifyObject.subText = subText;
        notifyObject.showTime = showTime;
        notifyObject.icon = R.drawable.icon;
        notifyObject.isLoop = false;
        notifyObject.loopInterval = 0;
        // One-time notices skip the cutoff check in AlarmReceiver, so these empty preference names
        // are never read.
        notifyObject.preferenceID = "";
        notifyObject.preferencePack = "";

        Intent intent = new Intent(pContext,AlarmService.class);
        intent.putExtra("KEY_NOTIFY", NotifyObject.to(notifyObject));
        pContext.startService(intent);
    }

    public static void AddNoticeLoop(
            int id,
            String title,
            String content,
            String subText,
            long showTime,
            long loopInterval,
            String preferenceID)throws IOException {

        NotifyObject notifyObject = new NotifyObject();
        notifyObject.id=id;
        notifyObject.title=title;
        notifyObject.content=content;
        notifyObject.subText=subText;
        notifyObject.showTime=showTime;
        notifyObject.icon=R.drawable.icon;
        notifyObject.isLoop=true;
        notifyObject.loopInterval=loopInterval;
        notifyObject.preferenceID=preferenceID;
        // The file name comes from init. The receiver's cutoff lookup and SavePreference must use
        // the same file, or the saved cutoff is never found.
        notifyObject.preferencePack=pPreferencePack;

        Intent intent = new Intent(pContext,AlarmService.class);
        intent.putExtra("KEY_NOTIFY", NotifyObject.to(notifyObject));
        pContext.startService(intent);
    }

    /**
     * AlarmReceiver compares time with System.currentTimeMillis, so it must be epoch milliseconds.
     * preferenceID must match the one passed to AddNoticeLoop.
     */
    public static void SavePreference(String preferenceID,long time){

        Log.d("NoticeHelper", "保存下次推送时间***************" + preferenceID+", "+time);

        SharedPreferences sharedPreferences=pContext.getSharedPreferences(pPreferencePack,
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(preferenceID, time);
        // commit writes synchronously, so the new cutoff is stored before this method returns.
        editor.commit();
    }
}
