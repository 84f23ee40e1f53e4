/*
 * Runs the whole app in Robolectric against a local GameServer serving stubs/server. It launches
 * UpdateActivity and pumps the main looper until the launcher either shows a dialog or starts an
 * activity. It then opens UnityPlayerNativeActivity with that intent and drives PluginInterface as
 * the game's scripts would. Along the way it prints each new launcher text, the installed version
 * files, the posts the server received and each info-level message logged under the "Unity" tag.
 */
package com.cm.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import com.lk.sdk.PluginInterface;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start (README): plays the Android host and the game's scripts, and prints what the player and
 * the game get. Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Lines already printed; show is called on every loop pass but prints each distinct text only
     * once.
     */
    private final List<String> shown = new ArrayList<>();
    /**
     * Index of the next "Unity" log entry not yet printed. printUnity advances it, so each call
     * shows only new messages.
     */
    private int unityLogs = 0;

    @Test
    public void start() throws Exception {
        GameServer server = new GameServer(new File("stubs/server"));
        try {
            // Gives the launcher a device ID, mounted external storage and a StatFs for the files
            // directory with 2^20 blocks, 2^19 of them free and available.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 1 << 20, 1 << 19, 1 << 19);

            System.out.println("== launcher: UpdateActivity");
            ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).create();
            UpdateActivity launcher = controller.get();
            // Read once right after create and before start, to catch what the layout shows first.
            show(launcher, "textView2", "splash");
            controller.start().resume().visible();
            Intent game = null;
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // Runs one queued main-thread task at a time and sleeps briefly while the queue is
            // idle, so work on other threads can post more. The loop stops when an activity is
            // started or after 20 seconds.
            for (long end = System.currentTimeMillis() + 20000; game == null && System.currentTimeMillis() < end; ) {
                if (looper.isIdle())
                    Thread.sleep(5);
                else
                    looper.runOneTask();
                show(launcher, "textView2", "splash");
                show(launcher, "textView1", "tip");
                show(launcher, "textView3", "version");
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog != null) {
                    System.out.println("dialog: " + shadowOf(dialog).getMessage());
                    // A dialog ends the run after its message is printed, and the game part below
                    // is skipped.
                    return;
                }
                game = shadowOf(launcher).getNextStartedActivity();
            }
            System.out.println("started: " + game.getComponent().getClassName() + " apkpath=" + game.getStringExtra("apkpath"));
            // apkpath is the SD data root; the version files sit under its assetbundles folder.
            File data = new File(game.getStringExtra("apkpath"), "assetbundles");
            System.out.println("SD card: ClientVersion.txt = " + read(new File(data, "ClientVersion.txt"))
                    + ", version.txt = " + read(new File(data, "version.txt")).replace('\n', ' '));

            System.out.println("== game: " + game.getComponent().getShortClassName() + ", the game's scripts call PluginInterface");
            Robolectric.buildActivity(UnityPlayerNativeActivity.class, game).setup();
            // The object name is set before init because every result reaches Unity through that
            // name.
            PluginInterface sdk = PluginInterface.getInstance();
            sdk.setMessageObjName("GameRoot");
            sdk.init("{\"gameId\":\"42\"}");
            System.out.println("activation server got: " + server.posts);
            printUnity();
            sdk.login("onLogin");
            printUnity();
            sdk.pay("order-1", "6", "", "Gems", "60 gems", "gems60", "10", "", "");
            printUnity();
            sdk.logout("onLogout");
            printUnity();
            sdk.deinit();
            printUnity();
        } finally {
            server.stop();
        }
    }

    /**
     * The view ID is looked up by name. A missing view or empty text prints nothing.
     */
    private void show(UpdateActivity activity, String id, String what) {
        TextView view = activity.findViewById(activity.GetResourceId("id", id));
        String line = what + ": " + (view == null ? "" : view.getText());
        if (view != null && view.getText().length() > 0 && !shown.contains(line)) {
            shown.add(line);
            System.out.println(line);
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Only INFO entries count as messages to Unity. PrintStack's error logs under the same tag are
     * skipped.
     */
    private void printUnity() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        for (; unityLogs < logs.size(); unityLogs++) {
            if (logs.get(unityLogs).type == Log.INFO)
                System.out.println("to Unity: " + logs.get(unityLogs).msg);
        }
    }
}
