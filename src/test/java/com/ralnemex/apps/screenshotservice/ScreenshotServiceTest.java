/*
 * Tests ScreenshotService under Robolectric by sending raw binder transactions with interface
 * tokens and codes written by hand, then checks image format, size against the display's real
 * metrics, JPEG quality handling, sticky start and stopping once clients unbind. Before each test,
 * bind() creates the service and keeps its binder and default display. Every transaction passes
 * through call(), with png() and jpeg() choosing the code and argument.
 */
package com.ralnemex.apps.screenshotservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotServiceTest {

    private static final String DESCRIPTOR = "com.ralnemex.apps.screenshotservice.IScreenshotService";

    private ServiceController<ScreenshotService> controller;
    private IBinder binder;
    private Display display;

    @Before
    public void bind() {
        // The same intent, with notify set to false, both builds the service and is passed to
        // onBind.
        Intent intent = new Intent().putExtra("notify", false);
        controller = Robolectric.buildService(ScreenshotService.class, intent).create();
        binder = controller.get().onBind(intent);
        display = ((WindowManager) controller.get().getSystemService(Service.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * Writes the token, then the quality only when it is given. It asserts that the binder handled
     * the code and returns the byte array from the reply. Both parcels are recycled in finally,
     * even when an assertion or exception fires.
     */
    private byte[] call(int code, String token, Integer quality) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(token);
            if (quality != null) {
                data.writeInt(quality);
            }
            assertTrue(binder.transact(code, data, reply, 0));
            // The reply has to be rewound before reading, since readException and createByteArray
            // read from the current position.
            reply.setDataPosition(0);
            // Rethrows an exception that the service wrote into the reply, which is how the
            // wrong-token test sees a SecurityException.
            reply.readException();
            return reply.createByteArray();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    private byte[] png() throws RemoteException {
        // PNG uses code FIRST_CALL_TRANSACTION + 1 with no argument, while JPEG uses
        // FIRST_CALL_TRANSACTION followed by the quality int.
        return call(IBinder.FIRST_CALL_TRANSACTION + 1, DESCRIPTOR, null);
    }

    private byte[] jpeg(int quality) throws RemoteException {
        return call(IBinder.FIRST_CALL_TRANSACTION, DESCRIPTOR, quality);
    }

    /**
     * The expected size is truncated by the int cast. For example, a 1080 by 1920 display at 0.75
     * gives 810 by 1440.
     */
    private void assertSize(byte[] image, float scale) {
        DisplayMetrics real = new DisplayMetrics();
        display.getRealMetrics(real);
        Bitmap decoded = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals((int) (real.widthPixels * scale), decoded.getWidth());
        assertEquals((int) (real.heightPixels * scale), decoded.getHeight());
    }

    @Test
    public void pngIsThreeQuartersOfTheRealDisplay() throws RemoteException {
        byte[] image = png();
        // 0x89 followed by 'P' is the start of the PNG signature.
        assertEquals((byte) 0x89, image[0]);
        assertEquals('P', image[1]);
        assertSize(image, 0.75f);

        // queryLocalInterface returns the in-process object, so this calls the method directly
        // without a parcel.
        IScreenshotService local = (IScreenshotService) binder.queryLocalInterface(DESCRIPTOR);
        assertSize(local.getScreenshotPng(), 0.75f);
    }

    @Test
    public void pngOfARotatedDisplayIsTurnedUpright() throws RemoteException {
        shadowOf(display).setRotation(Surface.ROTATION_90);
        // After a 90 degree rotation, the expected size is still the real width and height scaled
        // by 0.75.
        assertSize(png(), 0.75f);
    }

    @Test
    public void jpegFollowsTheQualityRules() throws RemoteException {
        byte[] full = jpeg(100);
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, full[0]);
        assertEquals((byte) 0xD8, full[1]);
        assertSize(full, 1f);
        // Quality 95 gives bytes identical to quality 100.
        assertArrayEquals(jpeg(95), full);

        byte[] given = jpeg(90);
        assertSize(given, 0.75f);
        byte[] floor = jpeg(80);
        // Quality 90 is scaled to three quarters and differs from quality 80. Quality 50 then
        // gives the same bytes as 80.
        assertFalse(Arrays.equals(given, floor));
        byte[] low = jpeg(50);
        assertSize(low, 0.75f);
        assertArrayEquals(floor, low);
    }

    @Test
    public void startIsSticky() {
        ScreenshotService service = controller.get();
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent().putExtra("notify", true), 0, 1));
    }

    @Test
    public void stopsItselfOnceItsClientsUnbind() {
        controller.startCommand(0, 1).bind().unbind();
        // The stop only shows up after the main looper runs its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void pendingStopIsCancelledByABindAndClearedOnDestroy() {
        ScreenshotService service = controller.startCommand(0, 1).get();
        // An unbind followed by a bind must leave the service running. A second unbind followed by
        // destroy must not stop it either.
        service.onUnbind(new Intent());
        controller.bind();
        assertFalse(shadowOf(service).isStoppedBySelf());

        service.onUnbind(new Intent());
        controller.destroy();
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void wrongTokenAndUnknownCodeAreRefused() throws RemoteException {
        // A foreign token comes back as a SecurityException.
        assertThrows(SecurityException.class, () -> call(IBinder.FIRST_CALL_TRANSACTION + 1, "other.IService", null));

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        // Code FIRST_CALL_TRANSACTION + 2 is not handled, so transact returns false.
        assertFalse(binder.transact(IBinder.FIRST_CALL_TRANSACTION + 2, data, reply, 0));
    }
}
