/*
 * Provides a shared static thread pool plus helpers for download tasks. configureConnection sets
 * an HttpURLConnection's timeouts, user agent and method from a numeric request type. encodeUrl
 * percent-encodes the last path segment of a URL. The first constructed instance creates the pool,
 * so a client must be constructed before tasks are submitted to executor.
 */
package com.norralin.ubimaplib.mozz;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseHttpClient {

    protected static ExecutorService executor;
    private static AtomicInteger instanceCount;
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Twice the available processors plus one, e.g. 9 threads on a 4-core device.
     */
    private static final int threadPoolSize = cpuCount * 2 + 1;

    /**
     * Gives 10000 ms for both timeouts; the RequestConfig constructor takes the read timeout
     * first.
     */
    protected static final RequestConfig defaultConfig = new RequestConfig(10000, 10000);
    protected static RequestConfig config = defaultConfig;

    static {
        instanceCount = new AtomicInteger(0);
    }

    public BaseHttpClient() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(threadPoolSize);
            instanceCount.addAndGet(1);
        }
    }

    /**
     * Type 1 sets GET without caching, 2 sets POST with input and output, and 6 sets a chunked
     * multipart POST; any other type keeps only the timeouts and user agent. A ProtocolException
     * is printed or ignored, not thrown. This must run before connect, since an HttpURLConnection
     * rejects these settings once connected.
     */
    protected static void configureConnection(int type, HttpURLConnection con,
                                              RequestConfig config) {
        con.setConnectTimeout(config.connectTimeout);
        con.setReadTimeout(config.readTimeout);
        con.setRequestProperty("User-Agent", config.userAgent);

        switch (type) {
            case 1://GET
                try {
                    con.setRequestMethod("GET");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }
                con.setUseCaches(false);
                break;
            case 2://POST
                con.setDoOutput(true);
                con.setDoInput(true);
                try {
                    con.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }
                con.setUseCaches(false);
                break;
            case 6://multipart/formdata
                con.setConnectTimeout(config.connectTimeout);
                con.setReadTimeout(config.readTimeout);
                try {
                    con.setRequestMethod("POST");
                } catch (ProtocolException e) {
                }
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setUseCaches(false);
                con.setChunkedStreamingMode(1024);
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Charset", "UTF-8");
                con.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=MOZZEEDN9JOFxnp3Q8_2lXBfEexEE_Rnsey");
                break;
        }
    }
    
    protected static String encodeUrl(String url){
        String safeUrl=url;
        try {
            int index=url.lastIndexOf("/");
            String urlPrefix=url.substring(0, index+1);
            String fileName=url.substring(index+1);
            fileName=URLEncoder.encode(fileName, "UTF-8");
            safeUrl=urlPrefix+fileName;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return safeUrl;
    }

}
