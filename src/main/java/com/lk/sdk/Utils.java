/*
 * Device helpers: id reads the Android ID, and check packs an action code, an extra string and the
 * device's ID, model, maker and OS release into one JSON object. init stores the Unity object name
 * that check uses when it is given no listener, so init must come first on that path.
 */
package com.lk.sdk;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息与反作弊检查
 */
public class Utils {

    private static String sMessageObjName = null;

    public interface CheckListener {
        void onFinish(String result);
    }

    public static String id(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void init(String objName) {
        sMessageObjName = objName;
    }

    /**
     * 把action、ext和设备信息组成JSON交给listener；listener为null时发给Unity对象的onCheckFinish
     */
    public static void check(Activity activity, int action, String ext, CheckListener listener) {
        JSONObject object = new JSONObject();
        try {
            object.put("action", action);
            object.put("ext", ext);
            object.put("deviceId", id(activity));
            object.put("model", Build.MODEL);
            object.put("manufacturer", Build.MANUFACTURER);
            object.put("osVersion", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onFinish(object.toString());
        } else {
            // The JSON text is the single string argument of onCheckFinish; a reader recovers the
            // object by parsing that argument.
            UnityPlayer.UnitySendMessage(sMessageObjName, "onCheckFinish", object.toString());
        }
    }
}
