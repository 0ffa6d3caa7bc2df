/*
 * Opens the app's launch activity when a notice's tap broadcast arrives, using the package
 * manager's launch intent for this package.
 */
package com.custom.notice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ActivityLauncher extends BroadcastReceiver {

    /**
     * 点击推送，打开游戏的启动界面（启动 Intent 自带 FLAG_ACTIVITY_NEW_TASK）
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("ActivityLauncher", "点击推送消息******");

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        context.startActivity(launchIntent);
    }
}
