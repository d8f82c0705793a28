/*
 * Mutable holder that pairs a download status code with a progress value; both are 0 until set.
 */
package org.cocos2dx.javascript.update;

/**
 * 下载状态：1 下载中，2 下载完成，3 下载失败，4 等待下载
 */
public class DownloadEvent {
    private int status;
    private int progress;

    public int getStatus() {
        return status;
    }

    /**
     * The setter accepts any int; the codes in the class comment are not enforced.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
