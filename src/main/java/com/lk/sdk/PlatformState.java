/*
 * Singleton bridge to the channel SDK (DkPlatform). It initializes the platform from manifest
 * meta-data, opens the SDK's login and recharge activities, and turns the SDK's JSON callbacks
 * into the base-class notifications onLoginFinish, onLoginCancel, onPayFinish and onLogoutFinish.
 * Public calls move onto the UI thread of the activity captured when the singleton was built. Each
 * response carries state_code, matched against fixed values: 1021, 1106 and 1004 for login, 0 and
 * -1 for payment, and 2005 and 1004 for the floating window.
 */
package com.lk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkPlatformSettings;
import com.duoku.platform.IDKSDKCallBack;
import com.duoku.platform.ui.DKContainerActivity;
import com.duoku.platform.ui.DKPaycenterActivity;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 百度sdk对接类{@link BasePlatformState}
 */
public class PlatformState extends BasePlatformState {

    private static final String TAG = "lk_sdk";
    /**
     * Taken from UnityPlayer.currentActivity when the singleton is created, so getInstance must
     * first run after Unity has an activity; later activity changes are not picked up.
     */
    private Activity mActivity = UnityPlayer.currentActivity;
    private static PlatformState instance;

    /**
     * Created lazily on first call; BasePluginInterface.setMessageObjName also calls this by
     * reflection.
     */
    public static PlatformState getInstance() {
        if (null == instance) {
            instance = new PlatformState();
        }
        return instance;
    }

    /**
     * SDK初始化
     */
    public void init() {
        // Runs the SDK init on the UI thread and reports completion with onInitFinish right
        // afterwards, without waiting for any SDK callback.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                baiduInit();
                onInitFinish();
            }
        });
    }

    /**
     * 横屏:landscape,竖屏:portrait
     * <p>
     * 根据需求，构建竖屏DKPlatformSettings.SCREEN_ORIENTATION_PORTRAIT,构建横屏DKPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE
     */
    private void baiduInit() {
        // Only the exact value "landscape" selects landscape orientation; any other value selects
        // portrait.
        String screenOrition = getMeteDataByKey(mActivity, "LK_Orientation");
        String appid = getMeteDataByKey(mActivity, "AppID");
        String appkey = getMeteDataByKey(mActivity, "AppKey");
        DkPlatformSettings appInfo = new DkPlatformSettings();
        appInfo.setGameCategory(DkPlatformSettings.GameCategory.ONLINE_Game);// 设置游戏类型在线游戏或者单机游戏
        appInfo.setAppid(appid);
        appInfo.setAppkey(appkey);
        if (screenOrition.equals("landscape")) {
            appInfo.setOrient(DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE); // 横屏发布
        } else {
            appInfo.setOrient(DkPlatformSettings.SCREEN_ORIENTATION_PORTRAIT); // 竖屏发布
        }
        DkPlatform.init(mActivity, appInfo);
        // The floating-window callback is registered right after DkPlatform.init.
        setCallBack();
    }

    private void setCallBack() {
        DkPlatform.setDKSuspendWindowCallBack(new IDKSDKCallBack() {

            @Override
            public void onResponse(String paramString) {
                // If the response cannot be parsed, the code stays 0 and neither branch fires.
                int _stateCode = 0;
                try {
                    _stateCode = new JSONObject(paramString).getInt("state_code");
                } catch (Exception e) {

                    e.printStackTrace();
                }
                // Both 2005 and 1004 are reported to the game as a logout.
                if (_stateCode == 2005) {
                    onLogoutFinish();
                } else if (_stateCode == 1004) {
                    onLogoutFinish();
                }
            }
        });
    }

    /**
     * function_code 1001 asks the SDK's container activity for the login window.
     */
    public Intent getLoginIntent() {
        Bundle bundle = new Bundle();
        // 指定启动为游戏登录功能窗口
        bundle.putInt("function_code", 1001);

        Intent intent = new Intent(mActivity, DKContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * 登录
     */
    public void login() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DkPlatform.invokeActivity(mActivity, getLoginIntent(), new IDKSDKCallBack() {
                    @Override
                    public void onResponse(String paramString) {
                        // On a parse failure these defaults stand, so state 0 matches no branch.
                        // If state_code parses but a later key is missing, loginState keeps its
                        // value while the ids stay empty.
                        int loginState = 0;
                        String userId = "";
                        String userSessionId = "";
                        try {
                            JSONObject jsonObj = new JSONObject(paramString);
                            loginState = jsonObj.getInt("state_code");
                            userId = jsonObj.getString("user_id");
                            userSessionId = jsonObj.getString("user_sessionid");

                        } catch (JSONException e) {

                            e.printStackTrace();
                        }

                        // 1021:登录成功, 1106:取消登录, 1004:修改密码
                        if (1021 == loginState) {
                            // A response is skipped only when both ids are empty; one non-empty id
                            // is enough to call onLoginFinish.
                            if (!(TextUtils.isEmpty(userId) && TextUtils.isEmpty(userSessionId))) {
                                onLoginFinish(userId, userSessionId);
                            }

                        } else if (1106 == loginState) {
                            onLoginCancel();
                        } else if (1004 == loginState) {
                            Log.i(TAG, "修改密码");
                            // A password change ends the session, so the game is told the user
                            // logged out.
                            onLogoutFinish();
                        }
                    }
                });
            }
        });
    }

    /**
     * 支付
     */
    public void pay(final String rate, final String productName, final String code, final String ext, final String feeAmt, final String des) {
        // code is used as the order id and feeAmt as the amount; recharge runs on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recharge(feeAmt, productName, des, code, ext);
            }
        });
    }

    /**
     * function_code 2001 opens the recharge window. money and exchangeRatio travel as decimal
     * strings, e.g. 6 and 10 become "6" and "10".
     */
    private Intent getRechargeIntent(int money, int exchangeRatio,
                                     String strGamebiName, String strOrderId,
                                     String strPayDesc) {
        Bundle bundle = new Bundle();
        // 指定启动为充值功能窗口
        bundle.putInt("function_code", 2001);
        // 设置充值功能窗口传入的其他参数------
        bundle.putString("cp_amount", money + "");
        bundle.putString("cp_exchange_ratio", exchangeRatio + "");
        // 游戏订单号：货币兑换功能时指游戏货币订单号
        bundle.putString("cp_order_id", strOrderId);
        // 充值功能窗口上方提示文
        bundle.putString("cp_pay_desc", strPayDesc);
        // 充值功能窗口游戏里游戏币名称
        bundle.putString("cp_gamebi_name", strGamebiName);

        Intent intent = new Intent(mActivity, DKPaycenterActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    private void recharge(String strAmount, String strGamebiName, String productDesc,
                          String strOrderId, String ext) {
        // The amount must be a whole number: "6" and "6.00" pass; "6.5" or a non-number reports
        // FAILED to the game and opens no recharge window.
        int money;
        try {
            // Amounts beyond int range and a null amount are rejected the same way, since all
            // these failures are RuntimeExceptions.
            money = new BigDecimal(strAmount).intValueExact();
        } catch (RuntimeException e) {
            onPayFinish(PAY_STATUS.FAILED);
            return;
        }
        // Fixed at 10 for every order.
        int exchangeRatio = 10;
        // ext becomes the prompt shown above the recharge window; a null or empty ext shows
        // "none".
        String strPayDesc = TextUtils.isEmpty(ext) ? "none" : ext;
        DkPlatform.invokeActivity(mActivity, this.getRechargeIntent(money,
                exchangeRatio, strGamebiName, strOrderId, strPayDesc),
                new IDKSDKCallBack() {

                    @Override
                    public void onResponse(String paramString) {
                        Log.i(getClass().getName(), paramString);
                        try {
                            JSONObject jsonObject = new JSONObject(paramString);
                            // Any other state_code, or a response missing state_code or message,
                            // reports nothing to the game.
                            int mStateCode = jsonObject.getInt("state_code");
                            String mMessage = jsonObject.getString("message");
                            // 0:支付成功, -1:支付失败
                            if (mStateCode == 0) {
                                onPayFinish(PAY_STATUS.SUCCESS);
                            } else if (mStateCode == -1) {
                                onPayFinish(PAY_STATUS.FAILED);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 用户中心
     */
    public void userCenter() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * 登出
     */
    public void logout() {
        // Makes no SDK call; it only notifies the game of a logout.
        onLogoutFinish();
    }

    /**
     * 销毁
     */
    public void destory() {
        // Releases the SDK using the activity captured at construction.
        DkPlatform.destroy(mActivity);
    }


}
