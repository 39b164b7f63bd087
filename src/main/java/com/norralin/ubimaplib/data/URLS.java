/*
 * Native methods in the ubimap library supply the download addresses.
 */
package com.norralin.ubimaplib.data;

public class URLS {

    public static native String mapDownload(long mapId);

    public static native String res(int density);

    static {
        // Runs once, when the class is first initialized.
        System.loadLibrary("ubimap");
    }
}
