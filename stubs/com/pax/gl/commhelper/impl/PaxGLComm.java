/*
 * Stand-in for the terminal maker's comm-helper library, which can't be had here: written from the
 * calls that this library makes.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;

/**
 * Makes links: a USB host link over Android's UsbManager, or a serial link over a device file.
 */
public class PaxGLComm {

    private final Context context;

    private PaxGLComm(Context context) {
        this.context = context;
    }

    public static PaxGLComm getInstance(Context context) {
        return new PaxGLComm(context.getApplicationContext());
    }

    public ICommUsbHost createUsbHost() {
        return new UsbHost((UsbManager) context.getSystemService(Context.USB_SERVICE));
    }

    public IComm createSerialPort(String path, String attr) {
        return new SerialPort(path, attr);
    }
}
