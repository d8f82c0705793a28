/*
 * Checks how StorageUtils names a downloaded file: the MD5 of the whole URL plus the ".apk"
 * suffix, with the suffix cut at "?" or "&". The file goes under files/download for getUrlFilePath
 * and under external storage's download dir for getFilePath. An empty URL gives "", and the cache
 * directory is the app's own.
 */
package org.cocos2dx.javascript.update;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    @Test
    public void fileIsNamedByUrlMd5AndSuffixCutAtQueryOrAmpersand() {
        Application app = RuntimeEnvironment.getApplication();
        String dir = new File(app.getFilesDir(), "download").getAbsolutePath();
        // md5 of "http://a.b/c.apk"
        String url = "http://a.b/c.apk";
        assertEquals(dir + "/cc7216d6f5e070201c68ea51b0dfd7ce.apk", StorageUtils.getUrlFilePath(app, url));
        // Offset dir.length() + 33 skips the "/" and the 32 hex digits, leaving only the suffix;
        // "?v=2" changes the hash but the suffix stays ".apk".
        assertEquals(".apk", StorageUtils.getUrlFilePath(app, url + "?v=2").substring(dir.length() + 33));
        assertEquals(".apk", StorageUtils.getUrlFilePath(app, "http://a.b/c.apk&v=2").substring(dir.length() + 33));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "download/cc7216d6f5e070201c68ea51b0dfd7ce.apk").getAbsolutePath(),
                StorageUtils.getFilePath(url));
        // An empty URL gives "" rather than a path.
        assertEquals("", StorageUtils.getUrlFilePath(app, ""));
        assertEquals(app.getCacheDir(), StorageUtils.getCacheDirectory(app));
    }
}
