/*
 * The terminal: a stand-in, for the tests and the example, for the payment terminal at the far end of
 * the USB cable. It is a Robolectric shadow of UsbManager: opening a device starts the terminal on a
 * daemon thread, which speaks the framing through the stubs' CommProtocol over the connection's two
 * streams. It acknowledges each request frame and answers with a frame carrying the request's bytes
 * back unchanged (an echo), and counts each cancel pack that arrives. plug is the host's part: it
 * plugs a device into the UsbManager.
 */
package com.pax.paxsemilinklibrary;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pax.paxsemilinklibrary.api.ResponseCode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import pax.comm.protocol.api.CommProtocol;
import pax.comm.protocol.exception.EcrProtocolException;
import pax.comm.protocol.icomm.IProtoComm;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbManager.class)
public class ShadowTerminal extends ShadowUsbManager {

    /** One permit for each cancel pack that a terminal received. */
    public static final Semaphore CANCELS = new Semaphore(0);

    /** Plugs a device with one interface of a bulk IN and a bulk OUT endpoint into the UsbManager. */
    public static UsbDevice plug(Context context, String deviceName, int vendorId, boolean permission) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "terminal", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        // UsbHost.connect needs one bulk IN and one bulk OUT endpoint and fails without either.
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "terminal", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        // SemiLinkApiTest expects the product id 0x0101 and the product name "Terminal" back from
        // the search.
        UsbDevice device = new UsbDevice.Builder(deviceName, vendorId, 0x0101, 0, 0, 0, "Maker", "Terminal", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // Plugging the same name again updates the device, so a test can replug it with permission
        // false to check the connect error.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        // One terminal per open. The thread is a daemon so that a terminal still blocked in recv
        // cannot keep the JVM alive after the tests.
        Thread terminal = new Thread(() -> serve(shadowOf(connection)), "terminal");
        terminal.setDaemon(true);
        terminal.start();
        return connection;
    }

    private static void serve(ShadowUsbDeviceConnection link) {
        // Directions are from the host's side: the terminal sends by writing the connection's
        // incoming data and receives by reading the host's outgoing data.
        CommProtocol protocol = new CommProtocol(new IProtoComm() {
            private InputStream outgoing;
            private boolean open = true;

            @Override
            public void reset() {}

            @Override
            public boolean isConnected() {
                return open;
            }

            @Override
            public void send(byte[] data) {
                try {
                    link.writeIncomingData(data);
                } catch (IllegalStateException e) {
                    // A failed write marks the link closed, so the protocol sees it as down
                    // instead of the thread dying.
                    open = false;
                }
            }

            @Override
            public byte[] recv(int len) {
                byte[] data = new byte[len];
                try {
                    if (outgoing == null) {
                        // The library's claimInterface makes the pipe, after openDevice has returned.
                        while (ReflectionHelpers.getField(link, "outgoingDataPipedInputStream") == null) {
                            Thread.sleep(5);
                        }
                        outgoing = link.getOutgoingDataStream();
                    }
                    // read blocks until the host writes. A count of -1 or 0 falls through to
                    // closing the link.
                    int count = outgoing.read(data);
                    if (count > 0) {
                        return Arrays.copyOf(data, count);
                    }
                } catch (IOException | InterruptedException e) {
                    // the library released the interface
                }
                // An empty answer with isConnected false lets the protocol see the link as down.
                open = false;
                return new byte[0];
            }
        });
        while (true) {
            try {
                // The request's bytes are sent straight back, which is why the tests get their own
                // JSON as the answer.
                protocol.send(protocol.recv());
            } catch (EcrProtocolException e) {
                // A cancel pack arrives as an exception. It is counted and the loop goes on. Other
                // protocol errors are ignored, so only a lost link ends the thread.
                if (e.getExceptionCode() == ResponseCode.ERR_PROTO_CANCEL) {
                    CANCELS.release();
                } else if (e.getExceptionCode() == ResponseCode.ERR_PROTO_CONN) {
                    return;
                }
            }
        }
    }
}
