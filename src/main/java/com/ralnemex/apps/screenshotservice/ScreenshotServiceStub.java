package com.ralnemex.apps.screenshotservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ScreenshotServiceStub extends Binder implements IScreenshotService {

    public ScreenshotServiceStub() {
        this.attachInterface(this, "com.ralnemex.apps.screenshotservice.IScreenshotService");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel dataIn, Parcel dataOut, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION: {
                dataOut.writeString("com.ralnemex.apps.screenshotservice.IScreenshotService");
                return true;
            }
            case TRANSACTION_getScreenshotJpeg: {
                dataIn.enforceInterface("com.ralnemex.apps.screenshotservice.IScreenshotService");
                byte[] _result = this.getScreenshotJpeg(dataIn.readInt());
                dataOut.writeNoException();
                dataOut.writeByteArray(_result);
                return true;
            }
            case TRANSACTION_getScreenshotPng: {
                dataIn.enforceInterface("com.ralnemex.apps.screenshotservice.IScreenshotService");
                byte[] _result = this.getScreenshotPng();
                dataOut.writeNoException();
                dataOut.writeByteArray(_result);
                return true;
            }
        }
        return super.onTransact(code, dataIn, dataOut, flags);
    }

    static final int TRANSACTION_getScreenshotJpeg = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_getScreenshotPng = (IBinder.FIRST_CALL_TRANSACTION + 1);

}
