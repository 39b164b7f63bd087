/*
 * Relays download callbacks for one map id to downloader.handler as Messages whose obj is the
 * wrapped listener: what 1 for start, 2 for progress with a "percent" float, 3 for failure with an
 * "error" string, 4 when no download is needed and 5 for success. On success it first unzips the
 * downloaded .map archive into that map's temp directory, the same directory MapFileLoader reads
 * the .idx and .ubi files from.
 */
package com.norralin.ubimaplib.data;

import android.os.Bundle;
import android.os.Message;

import com.norralin.ubimaplib.UbiMapDownloadListener;
import com.norralin.ubimaplib.Utils.AppUtils;

import java.io.File;
import java.io.IOException;

class MapFileDownloadListener implements UbiMapDownloadListener {
    final UbiMapDownloadListener listener;
    final long mapId;
    final UbiMapDownloader downloader;

    MapFileDownloadListener(UbiMapDownloader downloader,
                            UbiMapDownloadListener listener,
                            long mapId) {
        this.downloader = downloader;
        this.listener = listener;
        this.mapId = mapId;
    }

    @Override
    public void onDownloadStart() {
        // With no listener nothing is posted, so this callback never sends the handler a null obj.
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
        File dir = new File(MapFileLoader.getMapDirectory(mapId));
        File mapZip = new File(MapFileLoader.getMapFilePath(mapId));
        // The directory is created only when it is missing and the archive exists, and unzip then
        // extracts straight into it.
        if (!dir.exists() && mapZip.exists()) {
            dir.mkdir();
        }
        try {
            // Message 5 is posted only after unzip returns. An unzip IOException turns the success
            // into failure message 3, carrying the exception's message.
            AppUtils.unzip(mapZip, MapFileLoader.getMapDirectory(mapId));
            msg.what = 5;
            msg.obj = listener;
            downloader.handler.sendMessage(msg);
            UbiMapDownloader.log("onDownloadSuccess");
        } catch (IOException e) {
            if (listener == null) {
                return;
            }
            msg.what = 3;
            msg.obj = listener;
            Bundle bundle = new Bundle();
            bundle.putString("error", e.getMessage());
            msg.setData(bundle);
            downloader.handler.sendMessage(msg);
        }
    }

    @Override
    public void onNoNeedDownload() {
        if (listener == null) {
            return;
        }
        Message msg = new Message();
        msg.what = 4;
        msg.obj = listener;
        downloader.handler.sendMessage(msg);
    }

    @Override
    public void onFailed(String error) {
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
