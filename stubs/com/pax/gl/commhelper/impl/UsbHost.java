/*
 * Stand-in for the terminal maker's comm-helper library, which can't be had here: a USB host link
 * over Android's UsbManager, bulk OUT for sending and a UsbRequest on bulk IN for receiving.
 * A device is taken for a terminal when its vendor id is TERMINAL_VENDOR_ID, this stand-in's own.
 */
package com.pax.gl.commhelper.impl;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

public class UsbHost extends CommBase implements ICommUsbHost {

    /** The vendor id that marks a payment terminal. */
    public static final int TERMINAL_VENDOR_ID = 0x1234;

    private final UsbManager manager;
    private UsbDevice device;
    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;
    private UsbRequest request;

    UsbHost(UsbManager manager) {
        this.manager = manager;
    }

    @Override
    public ArrayList<IUsbDeviceInfo> getPeerDevice() {
        ArrayList<IUsbDeviceInfo> list = new ArrayList<>();
        for (final UsbDevice peer : manager.getDeviceList().values()) {
            list.add(new IUsbDeviceInfo() {
                @Override
                public UsbDevice getDevice() {
                    return peer;
                }

                @Override
                public boolean isPaxDevice() {
                    return peer.getVendorId() == TERMINAL_VENDOR_ID;
                }
            });
        }
        return list;
    }

    @Override
    public void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int index) {
        this.device = device;
        this.usbInterface = usbInterface != null ? usbInterface : device.getInterface(index);
    }

    @Override
    public void connect() throws CommException {
        if (device == null || !manager.hasPermission(device)) {
            throw new CommException(CommException.ERR_CONNECT, "no permission for the USB device");
        }
        connection = manager.openDevice(device);
        if (connection == null) {
            throw new CommException(CommException.ERR_CONNECT, "cannot open the USB device");
        }
        connection.claimInterface(usbInterface, true);
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    endpointIn = endpoint;
                } else {
                    endpointOut = endpoint;
                }
            }
        }
        request = new UsbRequest();
        if (endpointIn == null || endpointOut == null || !request.initialize(connection, endpointIn)) {
            disconnect();
            throw new CommException(CommException.ERR_CONNECT, "no bulk endpoints on the USB interface");
        }
        status = EConnectStatus.CONNECTED;
    }

    @Override
    public void disconnect() {
        request.close();
        connection.releaseInterface(usbInterface);
        connection.close();
        status = EConnectStatus.DISCONNECTED;
    }

    @Override
    public void send(byte[] data) throws CommException {
        if (connection == null || connection.bulkTransfer(endpointOut, data, data.length, sendTimeout) < 0) {
            throw new CommException(CommException.ERR_SEND, "USB send failed");
        }
    }

    @Override
    public byte[] recv(int len) throws CommException {
        if (status != EConnectStatus.CONNECTED) {
            throw new CommException(CommException.ERR_RECV, "not connected");
        }
        ByteBuffer buffer = ByteBuffer.allocate(len);
        if (!request.queue(buffer)) {
            throw new CommException(CommException.ERR_RECV, "USB receive failed");
        }
        try {
            connection.requestWait(recvTimeout);
        } catch (TimeoutException e) {
            cancelRecv();
            return new byte[0];
        }
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    @Override
    public void cancelRecv() {
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public void reset() {
        cancelRecv();
    }
}
