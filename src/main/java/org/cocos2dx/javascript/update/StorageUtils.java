/*
 * Maps a download URL to a local file path and chooses a cache directory. Both path methods take
 * the text after the URL's last dot, cut it at the first ? or & and drop it if it contains a
 * slash. They then name the file with the MD5 of the whole URL plus that extension, differing only
 * in the AppDirHelper directory. getUrlFilePath chooses between them by SDK level, the same way
 * DownloadService does.
 */
package org.cocos2dx.javascript.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import org.cocos2dx.javascript.Util;

public final class StorageUtils {
    private static final String EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    private StorageUtils() {
    }

    /**
     * Uses the external app cache only when storage is mounted and write permission is held. It
     * falls back to the internal cache when either condition fails or the directory cannot be
     * made.
     */
    public static File getCacheDirectory(Context context) {
        File cacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && hasExternalStoragePermission(context)) {
            cacheDir = getExternalCacheDir(context);
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return cacheDir;
    }

    private static File getExternalCacheDir(Context context) {
        File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        File appCacheDir = new File(new File(dataDir, context.getPackageName()), "cache");
        if (!appCacheDir.exists()) {
            if (!appCacheDir.mkdirs()) {
                return null;
            }
            try {
                // .nomedia is created only when the directory is first made, and a failure to
                // create it is ignored.
                new File(appCacheDir, ".nomedia").createNewFile();
            } catch (IOException e) {
            }
        }
        return appCacheDir;
    }

    public static String getFilePath(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String[] fileNameSplits = url.split("\\.");
        String fileSuffixName = "";
        String[] suffixNameSplits = null;
        // split drops trailing empty strings, so a URL made only of dots yields an empty array and
        // an empty path.
        if (fileNameSplits != null && fileNameSplits.length > 0) {
            fileSuffixName = fileNameSplits[fileNameSplits.length - 1];
        } else {
            return "";
        }
        // ? is checked first, so apk?a=1&b=2 also becomes apk.
        if (fileSuffixName.contains("?")) {
            suffixNameSplits = fileSuffixName.split("\\?");
        } else if (fileSuffixName.contains("&")) {
            suffixNameSplits = fileSuffixName.split("&");
        }

        if (suffixNameSplits != null && suffixNameSplits.length > 0) {
            fileSuffixName = suffixNameSplits[0];
        }
        //最后一个点在域名或目录里时，文件没有后缀
        if (fileSuffixName.contains("/")) {
            fileSuffixName = "";
        }

        return AppDirHelper.getFilePath(AppDirHelper.getDownloadDirectory(), Util.getMD5(url) + "." + fileSuffixName);
    }

    /**
     * Names the file the same way as getFilePath; only the base directory, taken from the context,
     * differs.
     */
    public static String getInnerFilePath(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String[] fileNameSplits = url.split("\\.");
        String fileSuffixName = "";
        String[] suffixNameSplits = null;
        if (fileNameSplits != null && fileNameSplits.length > 0) {
            fileSuffixName = fileNameSplits[fileNameSplits.length - 1];
        } else {
            return "";
        }
        if (fileSuffixName.contains("?")) {
            suffixNameSplits = fileSuffixName.split("\\?");
        } else if (fileSuffixName.contains("&")) {
            suffixNameSplits = fileSuffixName.split("&");
        }

        if (suffixNameSplits != null && suffixNameSplits.length > 0) {
            fileSuffixName = suffixNameSplits[0];
        }
        //最后一个点在域名或目录里时，文件没有后缀
        if (fileSuffixName.contains("/")) {
            fileSuffixName = "";
        }

        return AppDirHelper.getFilePath(AppDirHelper.getInnerDwonloadDirectory(context), Util.getMD5(url) + "." + fileSuffixName);
    }

    public static String getUrlFilePath(Context context, String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getInnerFilePath(context, url);
        } else {
            return getFilePath(url);
        }
    }

    private static boolean hasExternalStoragePermission(Context context) {
        int perm = context.checkCallingOrSelfPermission(EXTERNAL_STORAGE_PERMISSION);
        return perm == PackageManager.PERMISSION_GRANTED;
    }
}
