/*
 * Robolectric tests for PluginInterface on top of a running UnityPlayerNativeActivity. A local
 * GameServer records activation posts, and the tests set and read the DkPlatform static fields
 * settings, suspendWindowCallBack and nextAnswer. Messages to Unity are read back as INFO entries
 * under the "Unity" tag, in the form Obj.method(arg). PluginInterface and PlatformState are
 * singletons, so each test clears their static instance fields by reflection to keep one test's
 * state out of the next.
 */
package com.lk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.cm.update.UnityPlayerNativeActivity;
import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkPlatformSettings;
import com.duoku.platform.ui.DKContainerActivity;
import com.duoku.platform.ui.DKPaycenterActivity;

import gameserver.GameServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginInterfaceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity game;
    private GameServer server;
    private PluginInterface sdk;

    @Before
    public void setUp() throws Exception {
        // The DkPlatform statics outlive a test, so they are reset before each one.
        DkPlatform.settings = null;
        DkPlatform.suspendWindowCallBack = null;
        DkPlatform.nextAnswer = null;
        game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        server = new GameServer(folder.getRoot());
        startPluginInterface();
    }

    private void startPluginInterface() throws Exception {
        for (Class<?> singleton : new Class<?>[] { PluginInterface.class, PlatformState.class }) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            // A null instance makes the next getInstance build fresh objects that pick up the
            // current activity and settings.
            instance.set(null, null);
        }
        sdk = PluginInterface.getInstance();
        sdk.setMessageObjName("Obj");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initRunsTheActivationCheckOnceAndInitialisesTheSdk() throws Exception {
        // The first init posts one activation check with gameid and deviceId and writes the
        // lk-check-config marker file. It also configures DkPlatform with an app ID, a key and
        // landscape orientation.
        sdk.init("{\"gameId\":\"42\"}");
        assertEquals(1, server.posts.size());
        JSONObject check = new JSONObject(server.posts.get(0));
        assertEquals("42", check.getString("gameid"));
        assertEquals("device-7", check.getString("deviceId"));
        File marker = game.getFileStreamPath("lk-check-config");
        assertTrue(marker.exists());
        assertEquals("10001", DkPlatform.settings.appid);
        assertEquals("demo-app-key", DkPlatform.settings.appkey);
        assertEquals(DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE, DkPlatform.settings.orient);
        assertTrue(unity().contains("Obj.onInitFinish()"));

        // A second init with the marker present posts nothing more.
        sdk.init("{\"gameId\":\"42\"}");
        assertEquals(1, server.posts.size());

        assertTrue(marker.delete());
        // gameId may also come as plain text rather than JSON; "7" is sent as it is.
        sdk.init("7");
        assertEquals("7", new JSONObject(server.posts.get(1)).getString("gameid"));

        assertTrue(marker.delete());
        // With gameId "0", no check is posted and no marker is written.
        sdk.init("0");
        assertEquals(2, server.posts.size());
        assertFalse(marker.exists());
    }

    @Test
    public void floatingWindowLogsOut() {
        sdk.init("42");
        // Of the four floating-window answers the test expects exactly two logouts. Text that is
        // not JSON, such as "oops", must not throw.
        for (String answer : new String[] { "{\"state_code\":2005}", "{\"state_code\":1004}", "{\"state_code\":1001}", "oops" })
            DkPlatform.suspendWindowCallBack.onResponse(answer);
        assertEquals(2, count("Obj.onLogoutFinish()"));
    }

    @Test
    public void loginAnswers() {
        // With no nextAnswer queued, DKContainerActivity opens with function code 1001 and the
        // result is reported as a cancel.
        sdk.login("cb");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(DKContainerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1001, intent.getIntExtra("function_code", 0));
        assertTrue(unity().contains("Obj.onLoginCancel()"));

        // 1021 with a user and session gives onLoginFinish, and 1004 gives onLogoutFinish. 1021
        // without user_id sends nothing, so the four logins leave three Unity messages in all.
        DkPlatform.nextAnswer = "{\"state_code\":1021,\"user_id\":\"u1\",\"user_sessionid\":\"s1\"}";
        sdk.login("cb");
        DkPlatform.nextAnswer = "{\"state_code\":1004}";
        sdk.login("cb");
        DkPlatform.nextAnswer = "{\"state_code\":1021,\"user_sessionid\":\"s2\"}";
        sdk.login("cb");
        assertEquals(3, unity().size());
        assertTrue(unity().contains("Obj.onLoginFinish({\"userId\":\"u1\",\"sessionId\":\"s1\"})"));
        assertTrue(unity().contains("Obj.onLogoutFinish()"));
    }

    @Test
    public void payOpensRechargeAndReportsTheAnswer() {
        // An empty description reaches the pay screen as "none", and a pay with no queued answer
        // reports FAILED.
        sdk.pay("order1", "6", "", "Gems", "desc", "p1", "10", "url", "ext");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(DKPaycenterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2001, intent.getIntExtra("function_code", 0));
        assertEquals("6", intent.getStringExtra("cp_amount"));
        assertEquals("10", intent.getStringExtra("cp_exchange_ratio"));
        assertEquals("order1", intent.getStringExtra("cp_order_id"));
        assertEquals("Gems", intent.getStringExtra("cp_gamebi_name"));
        assertEquals("none", intent.getStringExtra("cp_pay_desc"));
        assertTrue(unity().contains("Obj.onPayFinish(FAILED)"));

        DkPlatform.nextAnswer = "{\"state_code\":0,\"message\":\"paid\"}";
        sdk.pay("order2", "6", "gift", "Gems", "desc", "p1", "10", "url", "ext");
        assertEquals("gift", shadowOf(game).getNextStartedActivity().getStringExtra("cp_pay_desc"));
        assertTrue(unity().contains("Obj.onPayFinish(SUCCESS)"));

        // "6.00" is sent as "6", while "6.5" opens no screen. order1, order3 and order4 each
        // report FAILED, which shows the queued answer applied to order2 only.
        sdk.pay("order3", "6.00", "", "Gems", "desc", "p1", "10", "url", "ext");
        assertEquals("6", shadowOf(game).getNextStartedActivity().getStringExtra("cp_amount"));
        sdk.pay("order4", "6.5", "", "Gems", "desc", "p1", "10", "url", "ext");
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(3, count("Obj.onPayFinish(FAILED)"));
    }

    @Test
    public void logoutAndDeinit() {
        sdk.init("42");
        // deinit reports onLeavePlatform and clears DkPlatform.settings.
        sdk.logout("cb");
        assertTrue(unity().contains("Obj.onLogoutFinish()"));
        sdk.deinit();
        assertTrue(unity().contains("Obj.onLeavePlatform()"));
        assertNull(DkPlatform.settings);
    }

    @Test
    public void deviceFacts() throws Exception {
        // getDeviceId returns the ANDROID_ID set in setUp, and getAdId returns "" for a null
        // activity.
        assertEquals("device-7", sdk.getDeviceId());
        assertEquals("demo-adid-0001", sdk.getAdId(game));
        assertEquals("", sdk.getAdId(null));

        sdk.init("42");
        // The last Unity message carries the check JSON as its argument. The test strips the
        // method prefix and the closing parenthesis to parse it.
        sdk.check(7, "x");
        String message = unity().get(unity().size() - 1);
        assertTrue(message.startsWith("Obj.onCheckFinish("));
        JSONObject check = new JSONObject(message.substring("Obj.onCheckFinish(".length(), message.length() - 1));
        assertEquals(7, check.getInt("action"));
        assertEquals("x", check.getString("ext"));
    }

    @Test
    public void crashHandlerWritesALogAndHandsOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        try {
            // The recorder is installed first, so the crash handler set up while PluginInterface
            // is rebuilt records it as the handler to pass crashes on to.
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
            startPluginInterface();
            Throwable crash = new IllegalStateException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, handedOn.get(0));
            File[] logs = game.getFilesDir().listFiles((dir, name) -> name.startsWith("crash"));
            assertEquals(1, logs.length);
            String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(log.contains("IllegalStateException: boom"));
            assertTrue(log.contains("sdk version: 1.0.0"));
        } finally {
            // Restoring the original handler keeps the recorder out of later tests.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    private List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Only INFO entries count; PrintStack's error logs under the same tag are left out.
            if (item.type == Log.INFO)
                messages.add(item.msg);
        }
        return messages;
    }

    private int count(String message) {
        int n = 0;
        for (String m : unity())
            n += m.equals(message) ? 1 : 0;
        return n;
    }
}
