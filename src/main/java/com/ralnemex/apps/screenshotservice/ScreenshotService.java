package com.ralnemex.apps.screenshotservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;

public class ScreenshotService extends Service {

    public Context mContext = null; ///< Remember Context.

    /**
     * State variables.
     */
    private boolean initialized = false;

    /**
     * Turn service notification ON/OFF.
     */
    private boolean notify = true;

    private WindowManager mWindowManager;
    private Display display;
    private DisplayMetrics metrics;

    private Bitmap screenBitmap = null;
    private Matrix matrix;

    private Thread thread = null;

    private boolean stopRequested = false;

    private boolean ready = false;
    private int mCount = 0;


    /**
     * Handles message 1 by stopping the service.
     */
    public final Handler mHandler = new ScreenshotServiceHandler(this);

    private void configure(Intent intent) {

        initialized = true;

        // Defaults.
        notify = true;

        if (intent != null) {
            notify = intent.getBooleanExtra("notify", true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // SERVICE METHODS ////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        Log.v("ZiiScreenshotService.ScreenshotService", "[onBind]");

        if (mHandler != null) {
            mHandler.removeMessages(1);
        }

        if (!initialized) {
            configure(intent);
        }

        return binder;
    }

    @Override
    public void onCreate() {
        Log.v("ZiiScreenshotService.ScreenshotService", "[onCreate]");

        // Init state variables.
        mContext = this;
        initialized = false;

        ready = false;
        mCount = 0;

        // Init Window Service state variables
        matrix = new Matrix();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        display = mWindowManager.getDefaultDisplay();
        metrics = new DisplayMetrics();

    }

    @Override
    public void onDestroy() {

        // Cleanup.
        if (mHandler != null) {
            for (int i = 0; i < 2; i++) {
                mHandler.removeMessages(i);
            }
        }

        recycleBitmap();

        // Reset state variables.
        initialized = false;
        mContext = null;

        Log.v("ZiiScreenshotService.ScreenshotService", "[onDestroy]");
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v("ZiiScreenshotService.ScreenshotService", "[onRebind]");


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("ZiiScreenshotService.ScreenshotService", "[onStartCommand]");

        if (mHandler != null) {
            mHandler.removeMessages(1);
        }

        if (!initialized) {
            configure(intent);
        }

        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v("ZiiScreenshotService.ScreenshotService", "[onUnbind]");

        mHandler.sendEmptyMessage(1);

        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // SERVICE APIs /////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private float rotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 270F;
            case Surface.ROTATION_180:
                return 180F;
            case Surface.ROTATION_270:
                return 90F;
            default:
                return 0F;
        }
    }

    private void recycleBitmap() {
        try {
            if (screenBitmap != null && !screenBitmap.isRecycled()) {
                screenBitmap.recycle();
                screenBitmap = null;
            }
        } catch (Exception exc) {
            Log.e("ZiiScreenshotService.ScreenshotService", "[cleanupScreenBitmap] exception - " + exc);
            exc.printStackTrace();
        }
    }

    private Bitmap captureBitmap(int quality) {

        Bitmap result = null;

        display.getRealMetrics(metrics);
        float[] dimensions = {metrics.widthPixels, metrics.heightPixels};
        float[] rotatedDimensions = {metrics.widthPixels, metrics.heightPixels};

        float degrees = rotationToDegrees(display.getRotation());
        boolean requiresRotation = (degrees > 0);
        if (requiresRotation) {
            matrix.reset();
            matrix.preRotate(-degrees);
            matrix.mapPoints(rotatedDimensions);
            rotatedDimensions[0] = Math.abs(rotatedDimensions[0]);
            rotatedDimensions[1] = Math.abs(rotatedDimensions[1]);
        }

        // Reduce bitmap size if necessary.
        if (quality < 95) {
            dimensions[0] = dimensions[0] * 0.75f;
            dimensions[1] = dimensions[1] * 0.75f;
            rotatedDimensions[0] = rotatedDimensions[0] * 0.75f;
            rotatedDimensions[1] = rotatedDimensions[1] * 0.75f;
        }

        recycleBitmap();
        screenBitmap = FrameBuffer.screenshot((int) rotatedDimensions[0], (int) rotatedDimensions[1]);
        if (screenBitmap != null) {

            if (requiresRotation) {
                try {
                    Bitmap rotatedBitmap = Bitmap.createBitmap((int) dimensions[0], (int) dimensions[1], Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(rotatedBitmap);
                    canvas.translate(
                            rotatedBitmap.getWidth() / 2,
                            rotatedBitmap.getHeight() / 2);
                    canvas.rotate(degrees);
                    canvas.translate(
                            -rotatedDimensions[0] / 2,
                            -rotatedDimensions[1] / 2);
                    canvas.drawBitmap(screenBitmap, 0, 0, null);
                    canvas.setBitmap(null);
                    recycleBitmap();
                    screenBitmap = rotatedBitmap;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            result = screenBitmap;
        }

        return result;
    }

    public synchronized byte[] getScreenshotPng() {

        byte[] result = null;

        BufferedOutputStream bufferedStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            Bitmap screenBitmap = captureBitmap(85);
            if (screenBitmap != null) {
                outputStream = new ByteArrayOutputStream();
                bufferedStream = new BufferedOutputStream(outputStream);
                screenBitmap.compress(Bitmap.CompressFormat.PNG, 85, bufferedStream);
                bufferedStream.flush();
                bufferedStream.close();
                result = outputStream.toByteArray();
                outputStream.flush();
                outputStream.close();
            }
        } catch (Exception exc) {
            Log.e("ZiiScreenshotService.ScreenshotService", "[getScreenshotPng] exception - " + exc);
            exc.printStackTrace();
        } finally {
            if (bufferedStream != null) {
                try {
                    bufferedStream.close();
                } catch (Exception exc) {
                    // ignore exception while closing stream
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception exc) {
                    // ignore exception while closing stream
                }
            }
            recycleBitmap();
        }

        return result;
    }

    public synchronized byte[] getScreenshotJpeg(int quality) {

        byte[] result = null;

        BufferedOutputStream bufferedStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            Bitmap screenBitmap = captureBitmap(quality);
            if (screenBitmap != null) {
                outputStream = new ByteArrayOutputStream();
                bufferedStream = new BufferedOutputStream(outputStream);
                if (quality >= 95) {
                    screenBitmap.compress(Bitmap.CompressFormat.JPEG, 95, bufferedStream);
                } else if (quality >= 80) {
                    screenBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bufferedStream);
                } else {
                    screenBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bufferedStream);
                }
                bufferedStream.flush();
                bufferedStream.close();
                result = outputStream.toByteArray();
                outputStream.flush();
                outputStream.close();
            }
        } catch (Exception exc) {
            Log.e("ZiiScreenshotService.ScreenshotService", "[getScreenshotJpeg] exception - " + exc);
            exc.printStackTrace();
        } finally {
            if (bufferedStream != null) {
                try {
                    bufferedStream.close();
                } catch (Exception exc) {
                    // ignore exception while closing stream
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception exc) {
                    // ignore exception while closing stream
                }
            }
            recycleBitmap();
        }

        return result;
    }

    private final ScreenshotServiceStub binder = new ScreenshotServiceBinder(this);

}
