/*
 * Stand-in for the terminal maker's comm-helper library, which can't be had here: written from the
 * calls that this library makes.
 */
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

/**
 * A link to a device on the USB host port.
 */
public interface ICommUsbHost extends IComm {

    interface IUsbDeviceInfo {
        UsbDevice getDevice();

        boolean isPaxDevice();
    }

    ArrayList<IUsbDeviceInfo> getPeerDevice();

    /**
     * Picks the device and its interface: the one given, else the device's interface at index.
     */
    void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int index);
}
