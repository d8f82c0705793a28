/*
 * Downloads an update package from a URL inside a started service, reports progress to an
 * UpdateDialog and to a system notification, then opens the system installer on the saved file.
 * start stores the dialog in a static field and sends the URL as the DOWNURL extra. onStartCommand
 * saves that URL in downurl and passes it to startDownload, whose FileDownloader listener turns
 * each library callback into a DownloadEvent. On completion installApk launches the installer. A
 * receiver registered in onCreate watches for newly added packages and launches one only when its
 * name matches the package read from the downloaded archive.
 */
package org.cocos2dx.javascript.update;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Constants;

public class DownloadService extends Service {
    private DownloadReceiver mDownloadReceiver;
    /**
     * Last URL received by onStartCommand. The receiver derives the archive path from it again, so
     * it must be the URL the file was saved under.
     */
    String downurl = "";

    /**
     * Static so that start can hand the dialog over before the service instance exists. Every
     * listener callback reads it at call time, so a later start call sends events to the newer
     * dialog.
     */
    static UpdateDialog updateDialog;

    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //接收安装广播
            String packageName = intent.getDataString();
            // The data string has the form package:<name>, and the 8 characters of package: are
            // dropped. For example, package:com.example.game becomes com.example.game.
            packageName = packageName.substring(8);
            //只打开下载的安装包里的应用
            PackageInfo archiveInfo = getPackageManager().getPackageArchiveInfo(StorageUtils.getUrlFilePath(context, downurl), 0);
            // getUrlFilePath chooses the directory by SDK level just as startDownload does, so
            // this reads the downloaded file. A missing or unparsable archive gives null, and
            // nothing is launched.
            if (archiveInfo != null && packageName.equals(archiveInfo.packageName)) {
                startAPP(packageName);
            }
        }
    }

    //安装应用的逻辑
    private void installApk(String filePath) {
        Uri fileUri;
        // From Android 7 on, a file URI cannot be shared with another app, so a content URI from
        // FileProvider is used instead. Its authority must match a provider declared for this
        // package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(filePath));
        } else {
            fileUri = Uri.fromFile(new File(filePath));
        }
        try {
            // Makes the file readable by other users so the installer process can open it by path.
            // If chmod cannot be run, the failure is ignored and the install intent is still sent.
            String[] commands = {"chmod", "644", filePath};//修改文件权限的命令
            ProcessBuilder builder = new ProcessBuilder(commands);
            builder.start();
        } catch (IOException e) {
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK is required because a service has no activity task to start into. The read
        // grant lets the installer open the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        startActivity(intent);

        // stopSelf is posted to the UI thread of AppActivity.appActivity, so that static must be
        // set when a download completes.
        AppActivity.appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        });
    }

    /**
     * Sets the static dialog before startService delivers the intent, because the listener reports
     * to that field. The extra key DOWNURL is the one onStartCommand reads.
     */
    public static void start(Context context, String downUrl, UpdateDialog updateDialog) {
        DownloadService.updateDialog = updateDialog;
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("DOWNURL", downUrl);
        context.startService(intent);
    }

    private void startAPP(String appPackageName) {
        try {
            // getLaunchIntentForPackage can return null for a package with no launcher activity.
            // Any exception from starting the activity is swallowed, and the service stops either
            // way.
            Intent intent = getPackageManager().getLaunchIntentForPackage(appPackageName);
            startActivity(intent);
        } catch (Exception e) {
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so the service is driven only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //在创建的时候，添加安装监听
        mDownloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        // The receiver lives exactly as long as the service and is removed in onDestroy, so
        // package-added broadcasts are seen only while the service runs.
        registerReceiver(mDownloadReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mDownloadReceiver);//销毁的时候，需要移除
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The system can pass a null intent when it restarts the service. In that case no download
        // is started.
        if (intent != null) {
            downurl = intent.getStringExtra("DOWNURL");
            startDownload(downurl);
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    private void startDownload(String downurl) {
        // This toast appears before any check, so it shows even when the download is then aborted.
        Toast.makeText(DownloadService.this, "开始下载", Toast.LENGTH_LONG).show();
        //存储卡不可用
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(DownloadService.this, "请先插入SD卡", Toast.LENGTH_LONG).show();
            return;
        }
        //下载地址为空
        if (TextUtils.isEmpty(downurl)) {
            return;
        }

        // Used only as the notification title.
        final String apkName = Constants.appName;
        String filePath = "";
        // Same SDK split as StorageUtils.getUrlFilePath, which the install receiver relies on to
        // find this file again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            filePath = StorageUtils.getInnerFilePath(AppActivity.getContext(), downurl);
        } else {
            filePath = StorageUtils.getFilePath(downurl);
        }
        // Empty when the URL splits into no pieces around dots.
        if (TextUtils.isEmpty(filePath)) {
            Toast.makeText(DownloadService.this, "文件名不合法", Toast.LENGTH_LONG).show();
            return;
        }
        final String finalFilePath = filePath;
        FileDownloader.getImpl().create(downurl)
                .setPath(filePath)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        Log.d("jdoe", "pending taskId:" + task.getId() + ",soFarBytes:" + soFarBytes + ",totalBytes:" + totalBytes + ",percent:" + soFarBytes * 1.0 / totalBytes);
                        // Status 4 tells the dialog the download is pending. The dialog then hides
                        // the update button and shows the progress bar.
                        if (updateDialog != null) {
                            DownloadEvent event = new DownloadEvent();
                            event.setStatus(4);
                            updateDialog.receive(event);
                        }
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        Log.d("jdoe", "progress taskId:" + task.getId() + ",soFarBytes:" + soFarBytes + ",totalBytes:" + totalBytes + ",percent:" + soFarBytes * 1.0 / totalBytes + ",speed:" + task.getSpeed());
                        if (updateDialog != null) {
                            // Multiplies as a long so large files do not overflow int. For
                            // 50,000,000 of 200,000,000 bytes this gives 5,000,000,000 /
                            // 200,000,000 = 25, whereas the int product would overflow.
                            int p = (int) (soFarBytes * 100L / totalBytes);
                            DownloadEvent event = new DownloadEvent();
                            event.setStatus(1);
                            event.setProgress(p);
                            updateDialog.receive(event);
                        }
                        // Float math gives the same 25 for that example. STATUS_PROGRESS is the
                        // notification's own code 2, separate from the dialog's status 1.
                        NotifyManager.showDownloadNotification(DownloadService.this, apkName, NotifyManager.STATUS_PROGRESS, (int) (soFarBytes / (float) totalBytes * 100), null);
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        Log.d("jdoe", "paused taskId:" + task.getId() + ",soFarBytes:" + soFarBytes + ",totalBytes:" + totalBytes + ",percent:" + soFarBytes * 1.0 / totalBytes);
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        Log.d("jdoe", "blockComplete taskId:" + task.getId() + ",filePath:" + task.getPath() + ",fileName:" + task.getFilename() + ",speed:" + task.getSpeed() + ",isReuse:" + task.isReusedOldFile());
                        if (updateDialog != null) {
                            DownloadEvent event = new DownloadEvent();
                            // Status 2 with progress 100 marks completion for the dialog.
                            event.setStatus(2);
                            event.setProgress(100);
                            updateDialog.receive(event);
                        }

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri fileUri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            fileUri = FileProvider.getUriForFile(DownloadService.this, DownloadService.this.getPackageName() + ".fileprovider", new File(finalFilePath));
                        } else {
                            fileUri = Uri.fromFile(new File(finalFilePath));
                        }
                        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                        // Tapping the notification opens the same installer view that installApk
                        // starts. FLAG_CANCEL_CURRENT replaces any earlier pending intent with
                        // request code 0 for this intent.
                        PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        NotifyManager.showDownloadNotification(DownloadService.this, apkName, NotifyManager.STATUS_SUCCESS, 100, pendingIntent);
                        //下载完成，安装
                        installApk(finalFilePath);
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        Log.d("jdoe", "warn taskId:" + task.getId());
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        Log.d("jdoe", "error taskId:" + task.getId() + ",e:" + e.getLocalizedMessage());
                        if (updateDialog != null) {
                            DownloadEvent event = new DownloadEvent();
                            // Status 3 reports failure to the dialog. No failure notification is
                            // posted here.
                            event.setStatus(3);
                            updateDialog.receive(event);
                        }
                    }
                }).start();
    }
}
