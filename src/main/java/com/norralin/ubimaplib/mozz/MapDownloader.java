/*
 * Builds the form for one map download and queues a DownloadTask on the shared executor, which
 * exists once this client has been constructed.
 */
package com.norralin.ubimaplib.mozz;

import com.norralin.ubimaplib.MapConfig;
import com.norralin.ubimaplib.UbiMapDownloadListener;

import java.util.HashMap;
import java.util.Map;

public class MapDownloader extends BaseHttpClient {

    /**
     * A whole-zip request sends mapid "0" and type "2"; otherwise it sends the given mapId and
     * type "1". The task is given defaultConfig.
     */
    public void download(String url, UbiMapDownloadListener listener, int mapVersion, long mapId,
                         String filename, String targetSavePath, String targetSaveName, boolean downloadWholeZip) {
        Map<String, String> form = new HashMap<String, String>();
        form.put("filename", filename);
        form.put("version", mapVersion + "");
        form.put("key", MapConfig.getApiKey());
        form.put("mapid", downloadWholeZip ? "0" : mapId + "");
        form.put("type", downloadWholeZip ? "2" : "1");
        executor.submit(new DownloadTask(url, listener, defaultConfig, form, targetSavePath, targetSaveName));
    }

}
