/*
 * Delivers download progress to a listener on the thread that owns this Handler: each Message
 * carries the listener in obj and a code in what. handleMessage turns codes 1 to 5 into the start,
 * progress, failure, no-download-needed and success callbacks.
 */
package com.norralin.ubimaplib.data;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norralin.ubimaplib.UbiMapDownloadListener;

class DownloadHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		// Any other code is ignored; obj must be null or a listener, or the cast throws
		// ClassCastException.
		switch (msg.what) {
		case 2:
			UbiMapDownloadListener listener = (UbiMapDownloadListener) msg.obj;
			if (listener != null) {
				Bundle bundle = msg.getData();
				float percent = bundle.getFloat("percent");
				listener.onDownloading(percent);
			}
			break;
		case 5:
			UbiMapDownloadListener listener2 = (UbiMapDownloadListener) msg.obj;
			if (listener2 != null)
				listener2.onDownloadSuccess();
			break;
		case 1:
			UbiMapDownloadListener listener3 = (UbiMapDownloadListener) msg.obj;
			if (listener3 != null)
				listener3.onDownloadStart();
			break;
		case 3:
			UbiMapDownloadListener listener4 = (UbiMapDownloadListener) msg.obj;
			if (listener4 != null) {
				Bundle bundle = msg.getData();
				String error = bundle.getString("error");
				listener4.onFailed(error);
			}
			break;
		case 4:
			UbiMapDownloadListener listener5 = (UbiMapDownloadListener) msg.obj;
			if (listener5 != null)
				listener5.onNoNeedDownload();
			break;
		}
	}

}
