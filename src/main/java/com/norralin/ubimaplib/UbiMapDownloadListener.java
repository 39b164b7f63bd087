/*
 * Download progress callbacks: start, percent, success, no download needed, or failure with a
 * description.
 */
package com.norralin.ubimaplib;

public interface UbiMapDownloadListener {
    void onDownloadStart();
    void onDownloading(float percent);
    void onDownloadSuccess();
    void onNoNeedDownload();
    void onFailed(String description);
}
