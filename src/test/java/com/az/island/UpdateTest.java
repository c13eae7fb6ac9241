/*
 * Serves a release.json and a package file from a temporary folder through UpdateServer, then
 * opens MainActivity, whose update check runs on a thread named "az-update". The tests check the
 * dialog for a soft and a hard release, and that no dialog appears for versionCode 1, the version
 * the main screen reports. Download is completed by DownloadStandIn: a file that is not a package
 * must be deleted with a toast, and a signed package must reach the installer through
 * UpdateProvider's content URI with a read grant.
 */
package com.az.island;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A fresh folder for each test holds the JSON and the dl directory the server serves.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private UpdateServer server;

    /**
     * Stops the server after each test so the next one can start its own.
     */
    @After
    public void stop() { if (server != null) server.stop(); }

    /** Serves a release with this versionCode and mode, opens MainActivity and lets its check finish. */
    private MainActivity openWith(int versionCode, String mode) throws Exception {
        // The url is relative; the download request must resolve it against Updater.BASE.
        Files.writeString(new File(dir.getRoot(), "release.json").toPath(), "{\"update\":{\"versionCode\":" + versionCode
                + ",\"versionName\":\"1.1\",\"notes\":\"修复若干问题\",\"url\":\"dl/azisland.apk\",\"mode\":\"" + mode + "\"}}");
        new File(dir.getRoot(), "dl").mkdir();
        // Plain text in place of a package, which the download check must reject.
        Files.writeString(new File(dir.getRoot(), "dl/azisland.apk").toPath(), "not a package");
        server = new UpdateServer(dir.getRoot());
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // Waits up to 10 s for the update thread, then idles the looper so the dialog it posts is
        // shown.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("az-update")) t.join(10000);
        ShadowLooper.idleMainLooper();
        return a;
    }

    @Test
    public void newerReleaseOpensDialog() throws Exception {
        openWith(2, "soft");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.1", Shadows.shadowOf(d).getTitle().toString());
        assertEquals("修复若干问题", Shadows.shadowOf(d).getMessage().toString());
        assertEquals("稍后", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(Shadows.shadowOf(d).isCancelable());
    }

    @Test
    public void hardModeCannotBeDismissedAndOlderReleaseShowsNothing() throws Exception {
        openWith(2, "hard");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(Shadows.shadowOf(d).isCancelable());
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // The server is stopped and dialogs are reset before reopening, so a null latest dialog
        // proves the older release opened none.
        stop();
        ShadowAlertDialog.reset();
        openWith(1, "soft");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateDownloadsAndRejectsForeignPackage() throws Exception {
        MainActivity a = openWith(2, "soft");
        Ui.tap(a, "立即更新");
        // DownloadStandIn completes the queued download so that the app's completion handling
        // runs.
        new DownloadStandIn().run(a.getApplication());
        ShadowLooper.idleMainLooper();
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(UpdateProvider.fileIn(a).getPath(),
                Shadows.shadowOf(Shadows.shadowOf(dm).getRequest(0)).getDestination().getPath());
        assertEquals(Updater.BASE + "/dl/azisland.apk", Shadows.shadowOf(Shadows.shadowOf(dm).getRequest(0)).getUri().toString());
        // The rejected file must be gone from the provider's location.
        assertFalse(UpdateProvider.fileIn(a).exists());
        assertEquals("更新包校验失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedPackageGoesToInstallerThroughProvider() throws Exception {
        MainActivity a = openWith(2, "soft");
        File apk = new File("stubs/release/dl/azisland.apk");
        // Swaps the served file for the signed package before tapping update, so the download
        // fetches it.
        Files.copy(apk.toPath(), new File(dir.getRoot(), "dl/azisland.apk").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Prepares the installed app's signing data through PackageManagerStandIn and allows
        // install requests, so the check passes and the installer intent is sent.
        PackageManagerStandIn.signInstalled(a);
        Shadows.shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        Ui.tap(a, "立即更新");
        new DownloadStandIn().run(a.getApplication());
        ShadowLooper.idleMainLooper();
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        while (i != null && !Intent.ACTION_VIEW.equals(i.getAction())) i = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(UpdateProvider.uriFor(), i.getData());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the provider URI must yield exactly the bytes of the signed package.
        try (InputStream in = a.getContentResolver().openInputStream(i.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
    }
}
