/*
 * Builds and posts the app's system notifications through static methods that need only a Context.
 * The download notification shows progress, success or failure under one fixed ID, so each call
 * replaces the one before. The other two methods post a plain notification with the default sound
 * and a persistent custom-layout notification, each under its own ID. On Android 8 and later, the
 * two methods with a channel create it on every call with vibration and sound off; earlier
 * versions use NotificationCompat.
 */
package org.cocos2dx.javascript.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import org.cocos2dx.javascript.Constants;
import org.cocos2dx.javascript.R;

/**
 * 状态提示管理
 */

public class NotifyManager {

    /**
     * 通知状态：下载开始--下载状态--下载完成--取消
     */
    public static final int STATUS_SUCCESS = 1;     //下载完成
    /**
     * These codes are for showDownloadNotification and are not the numbers DownloadEvent uses.
     * STATUS_CANCEL, like any other unmatched value, hits no branch there and leaves the
     * notification with only its icon.
     */
    public static final int STATUS_FAILE = 3;       //下载失败
    public static final int STATUS_CANCEL = 4;      //取消
    public static final int STATUS_PROGRESS = 2;    //下载中

    /**
     * 通知ID
     */
    public static final int DOWNLOAD_NOTIFICATION_ID = 284904;
    /**
     * notify with an ID that is already showing replaces that notification, so each of the three
     * kinds keeps at most one on screen.
     */
    public static final int COMMON_NOTIFICATION_ID = 284905;
    public static final int CHANGZHU_NOTIFICATION_ID = 284906;



    /**
     * 设置常用的自定义提醒
     */
    public static void showCommonNotification(Context context,String title,String message,PendingIntent pendingIntent){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        // Plays the default notification sound. Auto-cancel removes the notification when the user
        // taps it.
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setAutoCancel(true);
        if(pendingIntent!=null){
            mBuilder.setContentIntent(pendingIntent);
        }
        notificationManager.notify(COMMON_NOTIFICATION_ID,mBuilder.build());
    }

    /**
     * 设置常驻的自定义提醒
     */
    public static void showCommonNotification2(Context context, String title, String message, PendingIntent pendingIntent){
        String packageName = context.getPackageName();
        // The notification_changzhu layout provides the gameIcon and gamelogo views that the next
        // steps fill.
        RemoteViews remoteViews = new RemoteViews(packageName,R.layout.notification_changzhu);
        // A Constants value of 0 or less keeps the layout's own image. Any positive value is used
        // as a drawable resource ID.
        if(Constants.notific_icon>0){
            remoteViews.setImageViewResource(R.id.gameIcon, Constants.notific_icon);//这里可以设置自定义ICON
        }

        if(Constants.notific_logo>0){
            remoteViews.setImageViewResource(R.id.gamelogo, Constants.notific_logo);//这里可以设置自定义ICON
        }
        Notification notification;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder mBuilder = new Notification.Builder(context);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setChannelId("my_channel_02");
            mBuilder.setCustomContentView(remoteViews);
            // Ongoing, so the user cannot swipe it away. It stays until it is cancelled in code or
            // replaced under CHANGZHU_NOTIFICATION_ID.
            mBuilder.setOngoing(true);
            if(pendingIntent!=null){
                mBuilder.setContentIntent(pendingIntent);
            }
            // Creating a channel whose ID already exists keeps the existing channel, so repeated
            // calls add no new channels. This one has sound and vibration off.
            NotificationChannel adChannel = new NotificationChannel("my_channel_02", "my_channel2", NotificationManager.IMPORTANCE_DEFAULT);
            adChannel.enableVibration(false);
            adChannel.setSound(null, null);
            notificationManager.createNotificationChannel(adChannel);
            notification = mBuilder.build();
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setCustomContentView(remoteViews);
            mBuilder.setOngoing(true);
            if(pendingIntent!=null){
                mBuilder.setContentIntent(pendingIntent);
            }
            notification = mBuilder.build();
        }

        notificationManager.notify(CHANGZHU_NOTIFICATION_ID, notification);
    }


    /**
     * 设置通知
     */
    public static void showDownloadNotification(Context context, String title, int status , int progress, PendingIntent pendingIntent){
        Notification notification;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later require a channel ID on the builder, so this branch uses the
        // platform builder with my_channel_01.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder mBuilder = new Notification.Builder(context);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setChannelId("my_channel_01");
            if(status == STATUS_SUCCESS){
                mBuilder.setContentTitle(title);
                mBuilder.setContentText("下载完成");
                // Success shows a full bar here, while the pre-8 branch shows no bar on success.
                mBuilder.setProgress(100,100,false);
                if(pendingIntent!=null){
                    mBuilder.setContentIntent(pendingIntent);
                }
            }else if(status == STATUS_PROGRESS){
                mBuilder.setContentTitle(title);
                mBuilder.setContentText("正在下载");
                // Max 100 and determinate, so progress is a percentage from 0 to 100, as
                // DownloadService computes it.
                mBuilder.setProgress(100,progress,false);
                if(pendingIntent!=null){
                    mBuilder.setContentIntent(pendingIntent);
                }
            }else if(status== STATUS_FAILE){
                mBuilder.setContentTitle(title);
                mBuilder.setContentText("下载失败");
                if(pendingIntent!=null){
                    mBuilder.setContentIntent(pendingIntent);
                }
            }

            // A silent channel, so frequent progress updates make no sound or vibration.
            NotificationChannel adChannel = new NotificationChannel("my_channel_01", "my_channel", NotificationManager.IMPORTANCE_DEFAULT);
            adChannel.enableVibration(false);
            adChannel.setSound(null, null);
            notificationManager.createNotificationChannel(adChannel);
            notification = mBuilder.build();
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            if(status == STATUS_SUCCESS){
                mBuilder.setContentTitle(title);
                mBuilder.setContentText("下载完成");
                if(pendingIntent!=null){
                    mBuilder.setContentIntent(pendingIntent);
                }
            }else if(status == STATUS_PROGRESS){
                mBuilder.setContentTitle(title);
                mBuilder.setContentText("正在下载");
                mBuilder.setProgress(100,progress,false);
                if(pendingIntent!=null){
                    mBuilder.setContentIntent(pendingIntent);
                }
            }else if(status== STATUS_FAILE){
                mBuilder.setContentTitle(title);
                mBuilder.setContentText("下载失败");
                if(pendingIntent!=null){
                    mBuilder.setContentIntent(pendingIntent);
                }
            }
            notification = mBuilder.build();
        }

        // One ID for every status, so the success notification replaces the progress one.
        notificationManager.notify(DOWNLOAD_NOTIFICATION_ID, notification);
    }
}
