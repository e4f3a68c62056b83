// Stand-in for the device's frame buffer (the hidden Surface.screenshot of Android 4.x), which SDK 35 lacks:
// it hands back a new, blank bitmap of the asked size. See README.md.
package com.ralnemex.apps.screenshotservice;

import android.graphics.Bitmap;

class FrameBuffer {

    static Bitmap screenshot(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

}
