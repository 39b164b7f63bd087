/*
 * Opens the loading dialog for MapSurfaceView on the thread that owns this Handler, so code on a
 * background loading thread can ask for it by sending a message.
 */
package com.norralin.ubimaplib;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

final class LoadingHandler extends Handler {

    final MapSurfaceView mapView;

    LoadingHandler(MapSurfaceView mapView) {
        this.mapView = mapView;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case OPEN_LOADING:
                // The dialog is kept in mapView.pd so onLoadSuccess, onLoadFailed and
                // setDialogPermitted can dismiss it later; other what values are ignored.
                mapView.pd = new ProgressDialog(mapView.context);
                mapView.pd.setMessage("正在加载，请稍后");
                mapView.pd.show();
                break;
        }
    }

    /**
     * The what value that MapSurfaceView.onLoadStart sends.
     */
    static final int OPEN_LOADING = 1;
}
