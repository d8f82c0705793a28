/*
 * Runs the in-app update flow under Robolectric against a local HTTP server: the game call opens
 * the dialog, tapping update starts DownloadService, and FileDownloader fetches the file; the test
 * then checks the saved bytes, the install intent, the notification and the service stopping
 * itself. Other tests cover a path the server does not serve, an empty URL, removed storage, and
 * the package-added broadcast launching the new app. setUp wires FileDownloader's separate-process
 * service in-process by handing its binder to bind requests. tearDown unbinds, destroys both
 * services and stops the server.
 */
package org.cocos2dx.javascript.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * 300 KiB payload, sent as 30 slices of 10 KiB.
     */
    private final byte[] apk = new byte[300 * 1024];
    private HttpServer server;
    private Application app;
    private ServiceController<FileDownloadService.SeparateProcessService> downloaderService;
    private ServiceController<DownloadService> downloadService;

    @Before
    public void setUp() throws Exception {
        // A fixed seed makes every run serve the same bytes, so saved files can be compared
        // exactly.
        new Random(7).nextBytes(apk);
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A static file server as a CDN runs it: it answers FileDownloader's ranges with 206.
        server.createContext("/game.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            int to = apk.length - 1;
            if (range != null) {
                // Example: "bytes=1024-" splits with limit -1 into ["1024", ""], so the empty end
                // keeps to at 307199, and Content-Range reads "bytes 1024-307199/307200".
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                from = Integer.parseInt(bounds[0]);
                to = bounds[1].isEmpty() ? to : Integer.parseInt(bounds[1]);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + apk.length);
            }
            // The body length is to - from + 1, e.g. 307200 for a full request; a Range request
            // gets 206 with Content-Range, otherwise 200.
            exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                // In slices, so that the download reports progress on the way.
                for (int off = from; off <= to; off += 10 * 1024) {
                    // The last slice is trimmed by to + 1 - off; with a 20 ms pause per slice, a
                    // full fetch takes about 600 ms.
                    out.write(apk, off, Math.min(10 * 1024, to + 1 - off));
                    out.flush();
                    LockSupport.parkNanos(20_000_000L);
                }
            }
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        // Storage starts as mounted, so the service's storage check passes; one test later
        // switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives StatFs queries on the app's data directory non-zero block counts.
        ShadowStatFs.registerStats(app.getFilesDir().getParentFile(), 1000, 1000, 1000);
        // showUpdateDialog goes through AppActivity's static instance, so an activity must exist
        // first.
        Robolectric.setupActivity(AppActivity.class);
        // FileDownloader's own process: Android binds it; here its binder is handed over.
        downloaderService = Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create();
        // Gives MessageSnapshotFlow a receiver before any download runs, since the library's usual
        // connection path is replaced here.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        // Any bindService to the separate-process service component now receives the in-process
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                downloaderService.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Unbinds while the downloader service still exists, then destroys it.
        FileDownloader.getImpl().unBindService();
        downloaderService.destroy();
        // Only tests that start DownloadService set this field.
        if (downloadService != null) {
            downloadService.destroy();
        }
        server.stop(0);
    }

    /**
     * Builds URLs with the port picked at start.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The game's call opens the dialog, the user taps update, Android starts the service. */
    private Dialog tapUpdate(String downUrl) {
        AppActivity.showUpdateDialog(downUrl, "新版本");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_update).performClick();
        // The click only records the start request; the service is then built from that intent and
        // given onStartCommand with startId 1 by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        downloadService = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        return dialog;
    }

    /**
     * Alternates a 10 ms real sleep, which lets the server and download threads progress, with 10
     * ms of main-looper time for posted callbacks. It stops after 3000 rounds (about 30 s) and
     * then requires the dialog closed.
     */
    private void runUntilDismissed(Dialog dialog) throws InterruptedException {
        for (int i = 0; i < 3000 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertFalse(dialog.isShowing());
    }

    @Test
    public void updateButtonDownloadsFileAndStartsInstall() throws Exception {
        // The server matches only the path, so the query is ignored there, but it is part of the
        // URL that names the saved file.
        String downUrl = url("/game.apk?channel=1");
        Dialog dialog = tapUpdate(downUrl);
        runUntilDismissed(dialog);

        assertEquals(View.GONE, dialog.findViewById(R.id.btn_update).getVisibility());
        NumberProgressBar bar = dialog.findViewById(R.id.view_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(bar.getProgress() > 0);
        // The expected path is derived from the same full URL.
        File file = new File(StorageUtils.getUrlFilePath(app, downUrl));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

        // The install intent carries a content URI through the FileProvider authority, and reading
        // it back gives the downloaded bytes.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("org.cocos2dx.javascript.fileprovider", install.getData().getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification keeps its id, so the final state replaces the progress one.
        Notification done = shadowOf(nm).getNotification(NotifyManager.DOWNLOAD_NOTIFICATION_ID);
        assertEquals("下载完成", done.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(done.contentIntent);
        // Runs pending main-looper work before checking that the service stopped itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(downloadService.get()).isStoppedBySelf());
    }

    @Test
    public void missingFileEndsInDownloadFail() throws Exception {
        // The server has no context for /missing.apk and answers 404, so the download fails:
        // failure toast, dialog dismissed, no install activity.
        Dialog dialog = tapUpdate(url("/missing.apk"));
        runUntilDismissed(dialog);

        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emptyUrlOrMissingStorageDownloadsNothing() {
        // An empty URL still shows the start toast, but nothing downloads: the dialog stays open
        // and no download directory is created.
        Dialog dialog = tapUpdate("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(AppDirHelper.getInnerDwonloadDirectory(app).exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // A second start command, with startId 2 and storage removed, gives the SD card toast
        // instead.
        downloadService.startCommand(0, 2);
        assertEquals("请先插入SD卡", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installedPackageIsLaunched() {
        // Created without a start intent; downurl is set directly, as if a download had taken
        // place.
        downloadService = Robolectric.buildService(DownloadService.class).create();
        // The service has downloaded the package's archive: Android reads its package name.
        downloadService.get().downurl = url("/game.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.example.game";
        // The archive info is registered at the path derived from downurl, so the package name
        // read from it is "com.example.game".
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(StorageUtils.getUrlFilePath(app, downloadService.get().downurl), archive);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.game";
        info.activityInfo.name = "com.example.game.MainActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);

        // After idling, the added package's launcher activity should be started and the service
        // should stop itself.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.game.MainActivity", started.getComponent().getClassName());
        assertTrue(shadowOf(downloadService.get()).isStoppedBySelf());
    }
}
