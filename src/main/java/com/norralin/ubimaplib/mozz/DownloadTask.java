/*
 * Runs one map download on the shared pool and reports start, progress, success, no-update or
 * failure to an optional listener. The constructor encodes the URL's file name, creates the target
 * directory and fixes the file path. run then POSTs the form parameters, streams a 200 response
 * body into that file, and branches on the status code for every other answer. If an exception
 * occurs, the file is deleted. Streams and the connection are released on every path.
 */
package com.norralin.ubimaplib.mozz;

import android.util.Log;

import com.norralin.ubimaplib.UbiMapDownloadListener;
import com.norralin.ubimaplib.Utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class DownloadTask implements Runnable {

    private RequestConfig config;
    private String url;
    private Map params;
    private UbiMapDownloadListener listener;
    protected byte[] buffer;
    private File file;
    private String filePath;
    private long fileSize;

    /**
     * A missing trailing separator is added, so path "/sdcard/maps" and name "m.zip" give
     * "/sdcard/maps/m.zip". The directory is created here at construction, before run is ever
     * called.
     */
    public DownloadTask(String url, UbiMapDownloadListener listener,
                        RequestConfig config, Map params, String downloadPath, String downloadFileName) {

        this.url=BaseHttpClient.encodeUrl(url);
        this.listener=listener;
        this.config=config;
        this.params=params;

        if(!downloadPath.endsWith(File.separator)){
            downloadPath+=File.separator;
        }
        // A 1 KB buffer is reused for every chunk copied from the response into the file.
        buffer = new byte[1024];

        File dir=new File(downloadPath);
        if(!dir.exists()){
            dir.mkdirs();
        }
        filePath=downloadPath+downloadFileName;
        file=new File(filePath);
    }

    @Override
    public void run() {
        HttpURLConnection con = null;
        OutputStream os = null;
        OutputStreamWriter osw = null;
        InputStream is = null;

        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Type 2 makes this a POST with output enabled, which the form write below needs.
            BaseHttpClient.configureConnection(2, con, config);

            // build form data
            StringBuilder sb = new StringBuilder();
            // Pairs are joined as key=value with '&' between them, in the map's iteration order,
            // with keys and values written as given. An empty map yields an empty body.
            Set<Map.Entry<String, String>> pairs = params.entrySet();
            Iterator<Map.Entry<String, String>> iterator = pairs.iterator();
            Map.Entry<String, String> pair;
            String key;
            String value;
            int i = 0;
            while (iterator.hasNext()) {
                pair = iterator.next();
                key = pair.getKey();
                value = pair.getValue();
                if (i == 0) {
                    sb.append(key + "=" + value);
                } else {
                    sb.append("&" + key + "=" + value);
                }
                i++;
            }

            String data = sb.toString();
            // Bodies longer than 512 characters switch to chunked mode. This has to happen before
            // connect, because streaming mode cannot change once connected.
            if (data != null && data.length() > 512) {
                con.setChunkedStreamingMode(5);
            }

            con.connect();

            // write form data
            if (data != null) {
                osw = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
                osw.write(data);
                osw.flush();
            }

            // start zip reading
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                if (listener != null) {
                    listener.onDownloadStart();
                }

                // The header value is -1 when it is absent or unparseable.
                fileSize=con.getHeaderFieldInt("Content-Length", -1);
                Log.d("FILESIZEBUG","------>fileSize  "+fileSize);

                is = con.getInputStream();
                os = new FileOutputStream(file);
                int len=0,total=0;
                while (true) {
                    len = is.read(buffer);
                    if (len == -1) {
                        break;
                    }
                    if(len>0){
                        // Progress is total divided by fileSize, e.g. 512 of 2048 bytes gives
                        // 0.25.
                        total+=len;
                        os.write(buffer, 0, len);
                        // Without a Content-Length the size is unknown and no progress is reported.
                        if (listener != null && fileSize > 0) {
                            listener.onDownloading((float)total/fileSize);
                        }
                    }

                }
                // Success is reported after the flush, but before the finally block closes the
                // file stream.
                os.flush();
                if (listener != null) {
                    listener.onDownloadSuccess();
                }
            } else if (con.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                // 204指没有此次下载的文件为此设备匹配的最新地图，不需要更新
                Log.i("UbiMap", con.getResponseMessage());
                if (listener != null) {
                    listener.onNoNeedDownload();
                }
            } else if (con.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                Log.i("UbiMap", con.getResponseMessage());
                if (listener != null) {
                    listener.onFailed("no such file on server");
                }
            } else if (listener != null) {
                // Any other status, such as 500, reports its code and leaves the file untouched.
                listener.onFailed("server answered " + con.getResponseCode());
            }

        } catch (Exception exc) {
            exc.printStackTrace();
            // Any file at this path is removed, including one written only partly by the 200
            // branch.
            if (file != null && file.exists()) {
                //下载失败，删除zip
                file.delete();
            }
            if (listener != null) {
                listener.onFailed("io exception " + exc.getMessage());
            }
        } finally {
            // Runs on every path, so each stream opened above is closed and the connection
            // disconnected whether the download succeeded or failed.
            AppUtils.closeQuietly(is);
            AppUtils.closeQuietly(os);
            AppUtils.closeQuietly(osw);
            if (con != null) {
                con.disconnect();
            }
        }
    }

}
