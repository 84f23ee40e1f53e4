/*
 * Base class for per-channel platform states. It keeps the Unity object name and turns each
 * platform outcome into a UnitySendMessage call on that object; the argument is an empty string, a
 * JSON text or an enum name. setMessageObjName must be called before any on* method, because
 * sendMessage passes the stored name unchanged. The class also reads application meta-data values
 * from the manifest.
 */
package com.lk.sdk;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各渠道的PlatformState的基类：保存Unity回调对象名，把渠道结果发给Unity
 */
public abstract class BasePlatformState {

    private static final String SDK_VERSION = "1.0.0";

    public enum PAY_STATUS {
        SUCCESS, FAILED
    }

    private String mMessageObjName = null;

    public void setMessageObjName(String objName) {
        mMessageObjName = objName;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * AndroidManifest.xml中application的meta-data值，没有时为""
     */
    protected String getMeteDataByKey(Activity activity, String key) {
        try {
            // GET_META_DATA is needed for metaData to be filled in. A missing bundle, a missing
            // key and an unknown package all yield "".
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public void onInitFinish() {
        sendMessage("onInitFinish", "");
    }

    public void onLoginFinish(String userId, String sessionId) {
        JSONObject object = new JSONObject();
        // JSONObject.put declares JSONException. If it is thrown, the message is still sent with
        // whatever fields were already added.
        try {
            object.put("userId", userId);
            object.put("sessionId", sessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage("onLoginFinish", object.toString());
    }

    public void onLoginCancel() {
        sendMessage("onLoginCancel", "");
    }

    public void onLogoutFinish() {
        sendMessage("onLogoutFinish", "");
    }

    public void onPayFinish(PAY_STATUS status) {
        // name() gives "SUCCESS" or "FAILED", which Unity receives as onPayFinish(SUCCESS) or
        // onPayFinish(FAILED).
        sendMessage("onPayFinish", status.name());
    }

    public void onLeavePlatform() {
        sendMessage("onLeavePlatform", "");
    }

    private void sendMessage(String method, String message) {
        UnityPlayer.UnitySendMessage(mMessageObjName, method, message);
    }
}
