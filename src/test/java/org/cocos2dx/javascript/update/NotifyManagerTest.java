/*
 * Checks the three kinds of notification NotifyManager posts, each read back by its own id from
 * the shadow NotificationManager. The common notification carries title, text and the tap intent.
 * The resident one is ongoing and built from the notification_changzhu layout. The download one
 * changes its text with the status, and each call replaces the last under the same id.
 */
package org.cocos2dx.javascript.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import org.cocos2dx.javascript.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifyManagerTest {
    private Application app;
    private NotificationManager nm;
    private PendingIntent intent;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_IMMUTABLE declares the PendingIntent's mutability, which newer SDKs require; the
        // tests compare this same object by identity.
        intent = PendingIntent.getActivity(app, 0, new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void commonNotificationHasTitleTextAndIntent() {
        NotifyManager.showCommonNotification(app, "活动", "今日登录有奖", intent);

        Notification n = shadowOf(nm).getNotification(NotifyManager.COMMON_NOTIFICATION_ID);
        assertEquals("活动", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("今日登录有奖", n.extras.getString(Notification.EXTRA_TEXT));
        assertSame(intent, n.contentIntent);
    }

    @Test
    public void residentNotificationIsOngoingWithGameView() {
        // Null title and text still produce the resident notification.
        NotifyManager.showCommonNotification2(app, null, null, intent);

        Notification n = shadowOf(nm).getNotification(NotifyManager.CHANGZHU_NOTIFICATION_ID);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.layout.notification_changzhu, n.contentView.getLayoutId());
        // apply inflates the RemoteViews into real views, so the icon and logo ids can be looked
        // up.
        View view = n.contentView.apply(app, new FrameLayout(app));
        assertNotNull(view.findViewById(R.id.gameIcon));
        assertNotNull(view.findViewById(R.id.gamelogo));
    }

    @Test
    public void downloadNotificationShowsEachState() {
        // Progress 42 is carried in the notification extras.
        NotifyManager.showDownloadNotification(app, "游戏", NotifyManager.STATUS_PROGRESS, 42, null);
        Notification n = shadowOf(nm).getNotification(NotifyManager.DOWNLOAD_NOTIFICATION_ID);
        assertEquals("正在下载", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(42, n.extras.getInt(Notification.EXTRA_PROGRESS));

        // Success attaches the tap intent.
        NotifyManager.showDownloadNotification(app, "游戏", NotifyManager.STATUS_SUCCESS, 100, intent);
        n = shadowOf(nm).getNotification(NotifyManager.DOWNLOAD_NOTIFICATION_ID);
        assertEquals("下载完成", n.extras.getString(Notification.EXTRA_TEXT));
        assertSame(intent, n.contentIntent);

        // Failure with progress 0 and a null intent; the title is still the app name that was
        // passed in.
        NotifyManager.showDownloadNotification(app, "游戏", NotifyManager.STATUS_FAILE, 0, null);
        n = shadowOf(nm).getNotification(NotifyManager.DOWNLOAD_NOTIFICATION_ID);
        assertEquals("下载失败", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("游戏", n.extras.getString(Notification.EXTRA_TITLE));
    }
}
