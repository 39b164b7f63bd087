/*
 * Wraps a listener for a downloaded resource archive: on success it unzips file into
 * MapConfig.getResDir(), where MapFileLoader resolves logos and mark pictures, and only then
 * reports success. The no-download-needed callback goes to completeListener, and the others go to
 * listener. A message is skipped when its target is null.
 */
package com.norralin.ubimaplib.data;

import android.os.Bundle;
import android.os.Message;

import com.norralin.ubimaplib.MapConfig;
import com.norralin.ubimaplib.UbiMapDownloadListener;
import com.norralin.ubimaplib.Utils.AppUtils;

import java.io.File;
import java.io.IOException;

/**
 * Forwards download callbacks to downloader.handler as Messages whose obj is the listener. The what
 * codes are 1 start, 2 progress (a "percent" float), 3 failure (an "error" string), 4 no download
 * needed, and 5 success.
 */
class MessageDownloadListener implements UbiMapDownloadListener {
    final UbiMapDownloadListener listener;
    /**
     * Receives only the no-download-needed message, and may be null.
     */
    final UbiMapDownloadListener completeListener;
    /**
     * Archive unpacked into the resource directory on success.
     */
    final File file;
    final UbiMapDownloader downloader;

    MessageDownloadListener(UbiMapDownloader downloader,
                                   UbiMapDownloadListener listener, File file, UbiMapDownloadListener completeListener) {
        this.downloader = downloader;
        this.listener = listener;
        this.file = file;
        this.completeListener = completeListener;
    }

    @Override
    public void onDownloadStart() {
        UbiMapDownloader.log("onDownloadStart");
        if (listener == null) {
            return;
        }
        Message msg = new Message();
        msg.what = 1;
        msg.obj = listener;
        downloader.handler.sendMessage(msg);
    }

    @Override
    public void onDownloading(float progress) {
        UbiMapDownloader.log("onDownloading" + progress);
        if (listener == null) {
            return;
        }
        Message msg = new Message();
        msg.what = 2;
        msg.obj = listener;
        Bundle bundle = new Bundle();
        bundle.putFloat("percent", progress);
        msg.setData(bundle);
        downloader.handler.sendMessage(msg);
    }

    @Override
    public void onDownloadSuccess() {
        //process File from network.
        Message msg = new Message();
        // The unzip runs even without a listener, so resources are still unpacked and only the
        // message is skipped.
        try {
            AppUtils.unzip(file, MapConfig.getResDir());
            if (listener == null) {
                return;
            }
            msg.what = 5;
            msg.obj = listener;
            downloader.handler.sendMessage(msg);

            UbiMapDownloader.log("onDownloadSuccess");
        } catch (IOException e) {
            if (listener == null) {
                return;
            }
            // An unzip failure is reported as failure message 3 carrying the IOException's message
            // instead of success.
            msg.what = 3;
            msg.obj = listener;
            Bundle bundle = new Bundle();
            bundle.putString("error", e.getMessage());
            msg.setData(bundle);
            downloader.handler.sendMessage(msg);
            UbiMapDownloader.log("onDownloadFaield " + e.getMessage());
        }
    }

    @Override
    public void onNoNeedDownload() {
        UbiMapDownloader.log("onNoNeedDownload");
        if (completeListener == null) {
            return;
        }
        Message msg = new Message();
        msg.what = 4;
        // Here obj is completeListener, so the handler delivers this message to a different target
        // than the other callbacks.
        msg.obj = completeListener;
        downloader.handler.sendMessage(msg);
    }

    @Override
    public void onFailed(String error) {
        UbiMapDownloader.log("onFailed " + error);
        if (listener == null) {
            return;
        }
        Message msg = new Message();
        msg.what = 3;
        msg.obj = listener;
        Bundle bundle = new Bundle();
        bundle.putString("error", error);
        msg.setData(bundle);
        downloader.handler.sendMessage(msg);
    }
}
