/*
 * Stand-in for the channel's sign-in and billing SDK (not the real service). init keeps the settings,
 * invokeActivity opens the SDK's window and answers as a user who neither signs in nor pays:
 * login (function_code 1001) is cancelled, recharge (2001) is unpaid. Only a test's own call may set
 * nextAnswer, the answer to the next invokeActivity.
 */
package com.duoku.platform;

import android.app.Activity;
import android.content.Intent;

/**
 * invokeActivity calls back at once, on the calling thread, before the started window shows; the
 * real SDK replies only after the user acts there.
 */
public class DkPlatform {

    public static DkPlatformSettings settings;
    public static IDKSDKCallBack suspendWindowCallBack;
    public static String nextAnswer;

    public static void init(Activity activity, DkPlatformSettings appInfo) {
        settings = appInfo;
    }

    public static void setDKSuspendWindowCallBack(IDKSDKCallBack callBack) {
        suspendWindowCallBack = callBack;
    }

    public static void invokeActivity(Activity activity, Intent intent, IDKSDKCallBack callBack) {
        activity.startActivity(intent);
        String answer = nextAnswer;
        nextAnswer = null;
        if (answer == null) {
            answer = intent.getIntExtra("function_code", 0) == 1001
                    ? "{\"state_code\":1106}" : "{\"state_code\":-1,\"message\":\"unpaid\"}";
        }
        callBack.onResponse(answer);
    }

    public static void destroy(Activity activity) {
        settings = null;
        suspendWindowCallBack = null;
    }
}
