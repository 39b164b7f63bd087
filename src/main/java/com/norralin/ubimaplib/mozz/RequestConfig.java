/*
 * Holds request timeouts in milliseconds, read then connect, and the user agent applied by
 * configureConnection; negative timeouts throw IllegalArgumentException.
 */
package com.norralin.ubimaplib.mozz;

public class RequestConfig {
    
    public String userAgent="MozzHttpClient";
    public final int readTimeout;
    public final int connectTimeout;
    
    
    public RequestConfig(int readTimeout,int connectTimeout){
        if(readTimeout<0||connectTimeout<0){
            throw new IllegalArgumentException();
        }
        this.readTimeout=readTimeout;
        this.connectTimeout=connectTimeout;
    }
    
    
}
