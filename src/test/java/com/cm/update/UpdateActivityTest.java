/*
 * Robolectric tests for the launcher's update flow. A GameServer serves files from a temporary web
 * folder, and the app's external files directory plays the SD card. serve writes serverlist.xml
 * with a data version and a launcher version, and launch runs UpdateActivity. The helpers then
 * pump the main looper until an activity is started or a new dialog appears. Scenarios cover
 * storage checks, first-run unpacking, a data update by zip (fresh and resumed), an apk update,
 * server-list retries and re-entry while the game runs, plus direct checks of VersionUtil,
 * UpdateConfig and ContinueFile.
 */
package com.cm.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File web;
    private File sd;
    private GameServer server;

    @Before
    public void setUp() throws IOException {
        // currentActivity is static. A game activity left from an earlier test would otherwise
        // send the launcher straight to the game, as launchWhileTheGameRunsBringsTheGameToFront
        // shows.
        UnityPlayer.currentActivity = null;
        web = folder.newFolder("web");
        sd = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Default storage is 2^20 blocks with 2^19 free, which lets the launcher go on.
        // storageChecks lowers it to 51200 to trigger the limit dialog.
        ShadowStatFs.registerStats(sd, 1 << 20, 1 << 19, 1 << 19);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    @Test
    public void storageChecks() {
        // With storage removed, the first dialog is cm_storage_none. Its positive button kills the
        // process, which is checked once the click's posted work has run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        launch();
        AlertDialog dialog = dialogAfter(null);
        assertEquals(text("cm_storage_none"), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted again but with only 51200 blocks available, so the next launch shows
        // cm_storage_limit. dialogAfter(dialog) waits for a dialog other than the first.
        ShadowStatFs.registerStats(sd, 1 << 20, 51200, 51200);
        launch();
        assertEquals(text("cm_storage_limit"), shadowOf(dialogAfter(dialog)).getMessage());
    }

    @Test
    public void firstRunUnpacksTheApkDataAndStartsTheGame() throws IOException {
        // Server data and launcher are both at 1.0.0, so nothing is downloaded. The game starts
        // after the data packed in the apk is copied to the SD card.
        serve("1.0.0", "1.0.0");
        Intent game = gameStartedBy(launch());

        assertEquals(UnityPlayerNativeActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(sd.getAbsolutePath() + "/", game.getStringExtra("apkpath"));
        assertTrue(new File(sd, "assetbundles/ui.unity3d").isFile());
        assertTrue(new File(sd, "assets/bin/Data/level0").isFile());
        assertEquals("1.0.0", read("assetbundles/ClientVersion.txt"));
        assertEquals(Arrays.asList("ui.unity3d"), Arrays.asList(read("assetbundles/version.txt").split("\n")));
        assertTrue(new File(sd, "gameDefine.txt").isFile());
        assertFalse(new File(sd, "1.0.0.zip").exists());
    }

    @Test
    public void dataUpdateThenLaterLaunchUnpacksNothing() throws IOException {
        // The first launch installs 1.0.0. The server then offers 1.0.1 with the pak
        // 1.0.0_1.0.1.zip, named as VersionUtil.TargetPath builds it.
        serve("1.0.0", "1.0.0");
        gameStartedBy(launch());
        File pak = new File(web, "1.0.0_1.0.1.zip");
        Files.write(pak.toPath(), updatePak());
        serve("1.0.1", "1.0.0");

        gameStartedBy(launch());
        assertUpdated();
        // An empty ranges list means the pak was fetched whole, with no Range header.
        assertTrue(server.ranges.isEmpty());

        // With the pak gone from the server, a third launch still starts the game and keeps the
        // 1.0.1 data. An installed copy that is already current therefore does not need the pak
        // again.
        assertTrue(pak.delete());
        gameStartedBy(launch());
        assertUpdated();
    }

    @Test
    public void dataUpdateResumesAPartialDownload() throws IOException {
        serve("1.0.0", "1.0.0");
        gameStartedBy(launch());
        byte[] pak = updatePak();
        Files.write(new File(web, "1.0.0_1.0.1.zip").toPath(), pak);
        // The first 100 bytes of the pak are placed as the .tmp file ContinueFile would have left,
        // so the assertion below expects the resumed request to ask for "bytes=100-".
        try (FileOutputStream partial = new FileOutputStream(new File(sd, "1.0.0_1.0.1.zip.tmp"))) {
            partial.write(pak, 0, 100);
        }
        serve("1.0.1", "1.0.0");

        gameStartedBy(launch());
        assertEquals(Arrays.asList("bytes=100-"), server.ranges);
        assertUpdated();
    }

    @Test
    public void newerLauncherDownloadsAndInstallsTheApk() throws IOException {
        // A launcher version above the installed one makes the launcher fetch 18_1.0.1.apk. The
        // test expects an install intent for the downloaded copy on the SD root instead of a game
        // start.
        serve("1.0.0", "1.0.1");
        Files.write(new File(web, "18_1.0.1.apk").toPath(), "apk".getBytes(StandardCharsets.UTF_8));
        Activity launcher = launch();
        Intent install = waitFor(() -> shadowOf(launcher).getNextStartedActivity());

        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(new File(sd, "18_1.0.1.apk")), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("apk", read("18_1.0.1.apk"));
        assertTrue(new File(sd, "assetbundles/base.unity3d").isFile());
        assertTrue(read("assetbundles/version.txt").contains("base.unity3d"));
    }

    @Test
    public void serverListErrorsOfferRetry() throws IOException {
        // No server has been started yet, so the server-list request fails and the cm_net_error
        // dialog offers a retry.
        Activity launcher = launch();
        AlertDialog down = dialogAfter(null);
        assertEquals(text("cm_net_error"), shadowOf(down).getMessage());

        // The retry gets a file that is not XML, which is reported with the same cm_net_error
        // dialog.
        Files.write(new File(web, "serverlist.xml").toPath(), "no server list".getBytes(StandardCharsets.UTF_8));
        server = new GameServer(web);
        down.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog notXml = dialogAfter(down);
        assertEquals(text("cm_net_error"), shadowOf(notXml).getMessage());

        serve("1.0.0", "1.0.0");
        notXml.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        gameStartedBy(launcher);
    }

    @Test
    public void launchWhileTheGameRunsBringsTheGameToFront() {
        // The running game is visible through UnityPlayer.currentActivity. A new launcher only
        // reorders that activity to the front and finishes itself during create.
        Activity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        assertEquals(game, UnityPlayer.currentActivity);

        Activity launcher = Robolectric.buildActivity(UpdateActivity.class).create().get();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(UnityPlayerNativeActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void versionRules() throws IOException {
        // Parts compare as numbers, so 10 beats 9, and a missing part counts as 0: 1.0.1 is larger
        // than 1.0, but 1.0 equals 1.0.0.
        assertTrue(VersionUtil.LargerThan("1.0.10", "1.0.9"));
        assertFalse(VersionUtil.LargerThan("1.0.9", "1.0.10"));
        assertFalse(VersionUtil.LargerThan("1.0.1", "1.0.1"));
        assertTrue(VersionUtil.LargerThan("1.0.1", "1.0"));
        assertFalse(VersionUtil.LargerThan("1.0", "1.0.0"));

        UpdateConfig config = new UpdateConfig();
        // pingtaicode "other:7" makes mServerlist the outside_serverlist_url_7 value rather than
        // _3. The assertions show the number after the colon choosing the key.
        UpdateConfig.DefineValue define = config.ReadGameDefine(new ByteArrayInputStream((
                "version = 2.0.0\npingtaicode = other:7\noutside_serverlist_url_3 = http://a/\n"
                        + "outside_serverlist_url_7 = http://b/\n").getBytes(StandardCharsets.UTF_8)));
        assertEquals("2.0.0", define.mVersion);
        assertEquals("http://b/", define.mServerlist);
    }

    @Test
    public void continueFileIsComplete() throws IOException {
        String name = new File(folder.getRoot(), "d/pak.zip").getPath();
        ContinueFile file = new ContinueFile(name);
        file.WriteData("abc".getBytes(StandardCharsets.UTF_8), 3);
        assertFalse(ContinueFile.Exist(name));

        // A second ContinueFile on the same name appends, so its position is the 3 bytes already
        // there. Succeed then renames all 6 bytes into place.
        file = new ContinueFile(name);
        assertEquals(3, file.GetPosition());
        file.WriteData("def".getBytes(StandardCharsets.UTF_8), 3);
        file.Succeed();
        assertTrue(ContinueFile.Exist(name));
        assertEquals("abcdef", new String(Files.readAllBytes(new File(name).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * What the 1.0.1 pak should leave: ui.unity3d replaced, hero.unity3d listed in version.txt,
     * level1 absent as named in remove.txt, level0 kept, ClientVersion at 1.0.1 and the zip
     * removed.
     */
    private void assertUpdated() throws IOException {
        assertEquals("ui 1.0.1", read("assetbundles/ui.unity3d"));
        assertFalse(new File(sd, "assets/bin/Data/level1").exists());
        assertTrue(new File(sd, "assets/bin/Data/level0").exists());
        assertEquals("1.0.1", read("assetbundles/ClientVersion.txt"));
        assertTrue(read("assetbundles/version.txt").contains("hero.unity3d"));
        assertFalse(new File(sd, "1.0.0_1.0.1.zip").exists());
    }

    /**
     * Builds the pak in memory: two bundles plus remove.txt, whose content names a path to delete
     * from the SD card.
     */
    private static byte[] updatePak() throws IOException {
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(pak)) {
            for (String[] entry : new String[][] { { "assetbundles/ui.unity3d", "ui 1.0.1" },
                    { "assetbundles/hero.unity3d", "hero 1.0.1" }, { "remove.txt", "assets/bin/Data/level1" } }) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return pak.toByteArray();
    }

    private void serve(String version, String lancherVersion) throws IOException {
        Files.write(new File(web, "serverlist.xml").toPath(), ("<serverlist version=\"" + version + "\" lancherversion=\""
                + lancherVersion + "\" updateserver=\"http://127.0.0.1:18080/\"/>").getBytes(StandardCharsets.UTF_8));
        // Only the first call starts a server. Later calls just rewrite the list, which the same
        // server then serves.
        if (server == null)
            server = new GameServer(web);
    }

    private Activity launch() {
        return Robolectric.buildActivity(UpdateActivity.class).setup().get();
    }

    private Intent gameStartedBy(Activity launcher) {
        Intent intent = waitFor(() -> shadowOf(launcher).getNextStartedActivity());
        assertEquals(UnityPlayerNativeActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private AlertDialog dialogAfter(AlertDialog previous) {
        return waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog counts only if it differs from previous and is showing, so a retry waits
            // for the new dialog rather than returning the old one.
            return dialog != previous && dialog != null && dialog.isShowing() ? dialog : null;
        });
    }

    private static <T> T waitFor(Supplier<T> result) {
        // Polls for up to 10 seconds, running queued main-looper work before each check and
        // sleeping 10 ms between checks. Downloads and unpacking run on their own threads and post
        // their results later.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.get();
            if (value != null)
                return value;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(sd, path).toPath()), StandardCharsets.UTF_8);
    }

    private static String text(String name) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The string is looked up by resource name, so the tests compare against the same text the
        // launcher shows.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
