package com.ralnemex.apps.screenshotservice;

import android.os.Handler;
import android.os.Message;

class ScreenshotServiceHandler extends Handler {

    final ScreenshotService service;

    ScreenshotServiceHandler(ScreenshotService callingService) {
        service = callingService;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                service.stopSelf();
                break;
            }
            default: {
                break;
            }
        }
    }

}
