/*
 * Gives download directory locations, one on external storage and one under the app's files dir,
 * and joins a file name onto a directory once that directory exists.
 */
package org.cocos2dx.javascript.update;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 下载目录
 */
public final class AppDirHelper {
    private static final String DOWNLOAD_DIR = "download";

    private AppDirHelper() {
    }

    /**
     * 外部存储上的下载目录（SDK 24 以下使用）
     */
    public static File getDownloadDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DOWNLOAD_DIR);
    }

    /**
     * 应用自己文件里的下载目录，FileProvider 的 file_paths 覆盖它
     */
    public static File getInnerDwonloadDirectory(Context context) {
        return new File(context.getFilesDir(), DOWNLOAD_DIR);
    }

    /**
     * 目录里文件的路径，目录不可用时返回 ""
     */
    public static String getFilePath(File dir, String fileName) {
        // mkdirs is only tried when the directory is missing; a null dir, a plain file at that
        // path or a failed mkdirs all give "".
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return "";
        }
        return new File(dir, fileName).getAbsolutePath();
    }
}
