/*
 * Hosts a plain Activity that keeps itself in a static field from onCreate, so static calls from
 * game script can reach it. It shows the update dialog and is that dialog's listener: close and
 * download-complete dismiss it, and download-fail also shows a failure toast.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.liulishuo.filedownloader.FileDownloader;

import org.cocos2dx.javascript.update.UpdateDialog;

/**
 * 启动页：游戏里这是引擎的 Activity，这里是一个普通的 Activity（不重建引擎）
 */
public class AppActivity extends Activity implements UpdateDialog.Listener {
    /**
     * Set only in onCreate, so the static methods below need an instance to have been created
     * first.
     */
    public static AppActivity appActivity;

    private UpdateDialog mUpdateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appActivity = this;
        // Sets up the FileDownloader library with this context; the download flow started from the
        // update dialog depends on it.
        FileDownloader.setup(this);
    }

    public static Context getContext() {
        return appActivity;
    }

    /**
     * 游戏脚本调用：显示更新弹窗
     */
    public static void showUpdateDialog(final String downUrl, final String contentStr) {
        // runOnUiThread moves the view work onto the UI thread, since views must be built there
        // whichever thread the script call comes from.
        appActivity.runOnUiThread(() -> {
            appActivity.mUpdateDialog = new UpdateDialog(appActivity, downUrl, contentStr);
            appActivity.mUpdateDialog.setListener(appActivity);
            appActivity.mUpdateDialog.show();
        });
    }

    @Override
    public void onClose() {
        mUpdateDialog.dismiss();
    }

    @Override
    public void onDownloadComplete() {
        mUpdateDialog.dismiss();
    }

    @Override
    public void onDownloadFail() {
        Toast.makeText(this, "下载失败", Toast.LENGTH_LONG).show();
        mUpdateDialog.dismiss();
    }
}
