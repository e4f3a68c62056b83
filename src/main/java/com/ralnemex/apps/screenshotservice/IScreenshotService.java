package com.ralnemex.apps.screenshotservice;

import android.os.IInterface;

public interface IScreenshotService extends IInterface {

    public byte[] getScreenshotPng();
    public byte[] getScreenshotJpeg(int quality);

}
