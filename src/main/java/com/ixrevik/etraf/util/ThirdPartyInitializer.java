/*
 * Starts the app's SDKs and reloads the saved user session, only in the process whose name equals
 * the package name. Other processes of the app return at once.
 */
package com.ixrevik.etraf.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.billing.UserSession;
import com.tencent.bugly.Bugly;

import cn.jpush.android.api.JPushInterface;

public final class ThirdPartyInitializer {
    /**
     * The SDKs start other processes of the app, which run Application.onCreate too; only the
     * main one, named after the package, loads the session and starts the SDKs.
     */
    public static void initSdksIfMainProcess(Application application) {
        if (!TextUtils.equals(application.getPackageName(), currentProcessName(application))) {
            return;
        }
        // The session is reloaded before any SDK is initialised.
        UserSession.reload();
        // Crash reports and the upgrade check behind Beta.checkUpgrade.
        Bugly.init(application, application.getString(R.string.bugly_app_id), false);
        JPushInterface.init(application);
        com.umeng.a.c.a(application, com.umeng.a.c.a_2.E_UM_NORMAL);
    }

    private static String currentProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null list gives no process name. The check above then fails, so nothing is initialised
        // in that case.
        if (manager == null || manager.getRunningAppProcesses() == null) {
            return null;
        }
        int pid = Process.myPid();
        // Finds this process's name by matching its pid among the app's running processes.
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }
}
