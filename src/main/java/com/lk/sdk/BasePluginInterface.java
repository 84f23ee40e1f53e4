/*
 * Base class for channel plugins that Unity calls into. It finds the channel state class from the
 * subclass's generic type argument, wires up callbacks and crash handling, and runs a one-time
 * device check before handing initialization to the subclass. setMessageObjName uses reflection on
 * that type to reach its static getInstance and pass the callback object name on. init then parses
 * a game id, calls Utils.init with the stored name, runs check and finally onInit, so
 * setMessageObjName should come first or Utils.init receives null. check posts the check result,
 * tagged with the game id, and writes a private marker file after an HTTP 200 so later launches
 * skip it.
 */
package com.lk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.lk.sdk.exception.CrashHandler;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * 各个渠道对应的游戏类请求继承此抽象类，并实现相应的方法即可以对接渠道的sdk。<br>
 * 此抽象类，有一个泛型，对应类{@link PlatformState}实现具体方法
 */
public abstract class BasePluginInterface<T extends BasePlatformState> {

    /**
     * Assets properties file read by getAdId; its ADID key holds the ad id.
     */
    public static final String FILE_NAME = "lk_adid.properties";
    private static final String TAG = "BasePluginInterface";
    /**
     * Default upload target for check results. initCheckUrl replaces it with check_url from the
     * lk-platform-config asset when that value is a network URL; being static, the replacement is
     * shared by every instance.
     */
    private static String mCheckUrl = "http://activation.example/tempSdkApi/activation.php";

    /**
     * Constant switch: when true, init runs Utils.init and check before onInit.
     */
    private final boolean ANTI_ROBOT_ENABLE = true;

    /**
     * Set by setMessageObjName and later passed to Utils.init during init.
     */
    private String mMessageObjName = null;
    /**
     * Game id parsed by init, read through getPlatform and added to the uploaded check result;
     * null until init finds one.
     */
    private String mGameId = null;
    /**
     * Keeps CrashHandler from being initialized again when setMessageObjName is called more than
     * once.
     */
    private boolean mCrashHandlerIsInited = false;

    /**
     * 设定当前平台回调接收对象名字。所有派生类共用此方法
     */
    public final void setMessageObjName(String objName) throws NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {

        // Reads T from the direct superclass's type arguments. This only works when the concrete
        // class extends BasePluginInterface with a concrete type, as PluginInterface does with
        // PlatformState; otherwise the cast to ParameterizedType fails.
        Class<T> mClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        Log.d(TAG, "setMessageObjName(" + objName + ") start!");
		/* 设置各平台消息回调 */
        Method method = mClass.getMethod("getInstance");
        // getInstance is invoked as a static method with a null receiver. A null result skips both
        // the name forwarding and the version lookup, leaving sdkVersion null for the crash
        // handler.
        T tObject = (T) method.invoke(null);
        if (null != tObject) {
            method = mClass.getMethod("setMessageObjName", String.class);
            method.invoke(tObject, objName);
        }

        String sdkVersion = null;
        if (null != tObject) {
            Method method2 = mClass.getMethod("getSdkVersion");
            sdkVersion = (String) method2.invoke(tObject);
        }
        
        mMessageObjName = objName;
        // The crash handler gets the application context rather than the activity, and the SDK
        // version found above.
        if (!mCrashHandlerIsInited) {
            // 异常处理
            CrashHandler.getInstance().init(UnityPlayer.currentActivity.getApplicationContext(),sdkVersion);
        }
        mCrashHandlerIsInited = true;
        Log.d(TAG, "setMessageObjName(" + objName + ") end!");
    }

    public final String getDeviceId() {
        // Needs UnityPlayer.currentActivity to be set; the id itself comes from Utils.id.
        return Utils.id((Activity) UnityPlayer.currentActivity);
    }

	/* 抽象方法 */

    /**
     * 渠道初始化，由各派生类实现
     *
     * @param info 初始化参数，可含gameId
     */
    protected abstract void onInit(String info);

    /**
     * Synchronized, so concurrent calls parse the game id and run the check one at a time. info
     * may be JSON such as {"gameId":"123"}, giving 123, or a bare integer such as "123"; anything
     * else leaves mGameId unchanged.
     */
    public synchronized final void init(String info) {
        Log.d(TAG, "init:" + info);

        if (info != null) {
            try {
                mGameId = new org.json.JSONObject(info).getString("gameId");
            } catch (JSONException e) {
                Log.d(TAG, "init: parameter format error, " + e.getMessage());
                try {
                    // The Integer round trip normalizes the text, e.g. "007" becomes "7";
                    // non-numbers and values outside int range are only logged.
                    mGameId = String.valueOf(Integer.valueOf(info));
                } catch (Exception e1) {
                    Log.d(TAG, "Game id format error." + info);
                }
            }
        }

        Log.d(TAG, "init:ANTI_ROBOT_ENABLE=" + ANTI_ROBOT_ENABLE);
        // Any exception from the check or from onInit is printed and swallowed, so init never
        // throws to its caller.
        try {
            if (ANTI_ROBOT_ENABLE) {
                Utils.init(mMessageObjName);
                check();
            }
            onInit(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解除所有回调
     */
    public abstract void deinit();

    /**
     * 调起登陆窗
     */
    public abstract void login(String mCallbackMethodName);

    /**
     * 调起注册窗
     */
    public void register() {
    }

    /**
     * 调起注册窗
     */
    public void register(String callbackName) {
    }

    /**
     * 调起绑定窗口
     */
    public void bindAccount(String callbackName) {
    }

    /**
     * 向渠道更新用户id
     */
    public void setSid(String id) {
    }

    /**
     * 登出
     */
    public abstract void logout(String mCallbackMethodName);

    /**
     * 显示用户中心窗
     */
    public abstract void userCenter(String mCallbackMethodName);

    /**
     * 显示客服中心窗
     */
    public void feedback(String callbackString) {
    }

    /**
     * 起论坛
     */
    public void enterBBS(String callbackName) {
    }

    /**
     * 创建角色信息
     */
    public void createRole(String oper, String mInfo) {
    }

    /**
     * Hook for reporting entry into the game; it does nothing unless a subclass overrides it.
     */
    public void enterGame(String oper, String mInfo) {

    }

    /**
     * 调起支付窗
     *
     * @param orderID     订单号
     * @param amount      金额
     * @param customInfo  自定义信息
     * @param productName 物品名称
     * @param productDesc 物品描述
     * @param productID   产品ID
     * @param rate        兑换比例
     * @param notifyURL   游戏服回调的url
     * @param ext         扩展字段
     */
    public abstract void pay(String orderID, String amount, String customInfo, String productName, String productDesc,
                             String productID, String rate, String notifyURL, String ext);

    /**
     * 分享信息
     */
    public void share(String platform, ShareInfo shareInfo, String callbackName) {

    }

    public final void share(String appId, String title, String subTitle, String
            url, String icon, String desc, String callbackName) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }

        });
    }

    /**
     * 调起邀请窗
     */
    public void inviteFriend(String callbackName) {
    }

    /**
     * 添加渠道鉴权相关参数
     */
    public void setAuth(String key, String value) {
    }

    /**
     * 调起实名注册窗
     */
    public void realNameRegister() {
    }

    /**
     * 调起查询用户信息窗
     */
    public void queryUserInfo() {
    }

    /**
     * 获取广告ID,当assets下有 lk_adid.properties文件并且包含ADID这个key的时候才会读取
     *
     * @param mActivity 当前的Activity
     * @return 广告ID
     */
    public String getAdId(Activity mActivity) {
        // Returns an empty string when the activity is null or the asset is missing, but null when
        // the file exists without an ADID key, since Properties.getProperty returns null for an
        // absent key.
        String adid = "";
        if (null == mActivity) {
            Log.d(TAG, "Please pass in Context is available !");
        } else {
            try {
                InputStream open = mActivity.getAssets().open(FILE_NAME);
                Properties properties = new Properties();
                properties.load(open);
                open.close();
                adid = properties.getProperty("ADID");
            } catch (IOException e) {
                Log.e(TAG, FILE_NAME + " is not exist !");
                e.printStackTrace();
            }
        }
        return adid;
    }

    /**
     * 公司内反作弊专用接口
     */
    public final void check(int action, String ext) {
        // Passes no listener, so the result of this check is not uploaded, unlike the private
        // check run during init.
        Utils.check(UnityPlayer.currentActivity, action, ext, null);
    }

    /**
     * Plain holder for the share content passed to share(platform, shareInfo, callbackName); each
     * string field starts null and imageId starts at 0.
     */
    public static final class ShareInfo {
        private String title;
        private String content;
        private String desc;
        private String shareUrl;
        private String subTitle;
        private String imageUrl;
        private int imageId;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getShareUrl() {
            return shareUrl;
        }

        public void setShareUrl(String shareUrl) {
            this.shareUrl = shareUrl;
        }

        public String getSubTitle() {
            return subTitle;
        }

        public void setSubTitle(String subTitle) {
            this.subTitle = subTitle;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public int getImageId() {
            return imageId;
        }

        public void setImageId(int imageId) {
            this.imageId = imageId;
        }
    }

    /**
     * Reads the lk-platform-config asset as UTF-8 JSON and takes its check_url. A missing asset,
     * bad JSON, a missing key or a non-network URL leaves mCheckUrl as it was, and each failure is
     * only logged.
     */
    private void initCheckUrl() {
        final Context context = UnityPlayer.currentActivity;
        if (null != context) {
            AssetManager assetManager = context.getResources().getAssets();
            InputStream inputStream = null;
            try {
                inputStream = assetManager.open("lk-platform-config");
                if (null != inputStream) {
                    byte[] buffer = new byte[1024];
                    int count;
                    String configInfo = "";
                    // Appends chunks of up to 1024 bytes until read reports end of stream.
                    while ((count = inputStream.read(buffer)) > 0) {
                        configInfo += new String(buffer, 0, count, "UTF-8");
                    }
                    org.json.JSONObject jsonObject = new org.json.JSONObject(configInfo);
                    String url = jsonObject.getString("check_url");
                    if (URLUtil.isNetworkUrl(url)) {
                        mCheckUrl = url;
                    }
                    Log.d(TAG, "Fetch check url:" + mCheckUrl);
                }
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            } finally {
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs only while the private file lk-check-config is absent, that is, before any upload has
     * succeeded. Utils.check reports its result through the listener; a null result, or an empty
     * or "0" game id, sends nothing, so the check repeats on the next init.
     */
    private void check() {
        String checkURL = null;
        if (null != UnityPlayer.currentActivity) {
            File file = UnityPlayer.currentActivity.getFileStreamPath("lk-check-config");
            if (!file.exists()) {
                initCheckUrl();
                Log.d(TAG, checkURL + ":" + UnityPlayer.currentActivity);
                // initCheckUrl has already run, so the listener posts to the configured URL when
                // one was found.
                Utils.check(UnityPlayer.currentActivity, -1161903906, checkURL, new Utils.CheckListener() {
                    @Override
                    public void onFinish(String result) {
                        if (result != null) {
                            String gameId = getPlatform();
                            if (!TextUtils.isEmpty(gameId) && !gameId.equalsIgnoreCase("0")) {
                                try {
                                    JSONObject object = new JSONObject(result);
                                    // Adds the game id under key gameid. If the result is not a
                                    // JSON object, the raw result is posted unchanged.
                                    object.put("gameid", getPlatform());
                                    result = object.toString();
                                } catch (Exception e) {
                                    Log.d(TAG, "Check():json object error!");
                                }
                                try {
                                    URL url = new URL(mCheckUrl);
                                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                                    con.setDoOutput(true);
                                    con.setDoInput(true);
                                    con.setUseCaches(false);
                                    con.setRequestMethod("POST");

                                    byte[] mydata = result.getBytes("UTF-8");
                                    // Content-length is the byte count of the UTF-8 encoding, not
                                    // the character count.
                                    con.setRequestProperty("Content-length", "" + mydata.length);
                                    con.setRequestProperty("Content-Type", "text/plain");
                                    con.setRequestProperty("Connection", "Keep-Alive");
                                    con.setRequestProperty("Charset", "UTF-8");

                                    OutputStream outputStream = con.getOutputStream();
                                    try {
                                        outputStream.write(mydata);
                                    } finally {
                                        outputStream.close();
                                    }

                                    // Only HTTP 200 writes the marker file; any other code, or an
                                    // I/O error, leaves it absent, so a later init tries again.
                                    int code = con.getResponseCode();
                                    con.disconnect();
                                    if (HttpURLConnection.HTTP_OK == code) {
                                        Log.d(TAG, "upload check result successful!");
                                        try {
                                            // Only the file's existence is checked later; the
                                            // "init" content is never read.
                                            FileOutputStream fos = UnityPlayer.currentActivity.openFileOutput("lk-check-config", Context.MODE_PRIVATE);
                                            fos.write("init".getBytes("UTF-8"));
                                            fos.close();
                                        } catch (Exception e) {
                                            Log.d(TAG, e.toString());
                                        }
                                    } else {
                                        Log.d(TAG, "upload check result failed!" + code);
                                    }
                                } catch (MalformedURLException e) {
                                    Log.d(TAG, "Check result MalformedURLException:" + e.toString());
                                } catch (IOException e) {
                                    Log.d(TAG, "Check result IOException:" + e.toString());
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the game id set by init, which may be null.
     */
    private String getPlatform() {
        return mGameId;
    }
}
