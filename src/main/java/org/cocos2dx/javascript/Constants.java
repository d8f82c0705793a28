/*
 * Static values for notifications: the download title, and optional icon and logo drawable ids.
 */
package org.cocos2dx.javascript;

public class Constants {
    /**
     * 应用名，下载通知的标题
     */
    public static String appName = "游戏";

    /**
     * 常驻通知的图标和 logo（drawable id），大于 0 时替换布局里的图片
     */
    public static int notific_icon = 0;
    public static int notific_logo = 0;
}
