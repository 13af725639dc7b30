/*
 * Checks each public job of SemiLinkApi end to end, with Robolectric's UsbManager replaced by
 * ShadowTerminal, so a connect really opens a link to an echoing terminal thread. Each test plugs
 * the terminal, calls the api, and asserts either a returned ResponseCode or the callbacks
 * gathered by a Recorder. Because the api is one shared instance, each successful connect is
 * followed by a disconnect in the same test.
 */
package com.pax.paxsemilinklibrary.api;

import android.content.Context;

import com.pax.gl.commhelper.impl.UsbHost;
import com.pax.paxsemilinklibrary.ShadowTerminal;
import com.pax.paxsemilinklibrary.listener.ITransListener;
import com.pax.paxsemilinklibrary.listener.SearchDeviceListener;
import com.pax.paxsemilinklibrary.model.BaseSemiRequest;
import com.pax.paxsemilinklibrary.model.DeviceInfo;
import com.pax.paxsemilinklibrary.model.TaskType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each job through SemiLinkApi as an app calls it, against the terminal stand-in. The singleton keeps
 * the first test's context; the plugged devices are shared by every UsbManager, so plugging through
 * this test's context reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTerminal.class)
public class SemiLinkApiTest {

    /**
     * Plugging this name again replaces the earlier entry through addOrUpdateUsbDevice, which is
     * how a test withdraws the permission.
     */
    private static final String TERMINAL = "/dev/bus/usb/001/002";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SemiLinkApi api = SemiLinkApi.getInstance(context);
    private final BaseSemiRequest<Object> sale =
            new BaseSemiRequest<Object>(TaskType.SALE, Collections.singletonMap("amount", 100));

    /** Records every callback as one line, and the devices found. */
    private static class Recorder implements SearchDeviceListener, ITransListener {
        final List<String> events = new ArrayList<>();
        final List<DeviceInfo> devices = new ArrayList<>();

        @Override
        public void onDiscovered(DeviceInfo deviceInfo) {
            devices.add(deviceInfo);
            events.add("discovered " + deviceInfo.getDeviceName());
        }

        @Override
        public void onFinished() {
            events.add("finished");
        }

        @Override
        public void onError(int errorCode) {
            events.add("error " + errorCode);
        }

        @Override
        public void onResponseSuccess(String response) {
            events.add("success " + response);
        }

        @Override
        public void onResponseFailure(int errorCode) {
            events.add("failure " + errorCode);
        }
    }

    /**
     * Plugs the terminal with permission, searches, and returns the first device reported; an
     * empty search throws IndexOutOfBoundsException.
     */
    private DeviceInfo findTerminal() {
        ShadowTerminal.plug(context, TERMINAL, UsbHost.TERMINAL_VENDOR_ID, true);
        Recorder recorder = new Recorder();
        api.getDevices(DeviceInfo.CommType.USB, recorder);
        return recorder.devices.get(0);
    }

    @Test
    public void getDevicesReportsTerminalsOnlyThenFinishes() {
        Recorder none = new Recorder();
        api.getDevices(DeviceInfo.CommType.USB, none);
        assertEquals(Collections.singletonList("finished"), none.events);

        // A vendor id one above the terminal's makes isPaxDevice false, so this device must be
        // left out; the name reported is the product name "Terminal" given in plug, not the path.
        ShadowTerminal.plug(context, "/dev/bus/usb/001/003", UsbHost.TERMINAL_VENDOR_ID + 1, true);
        ShadowTerminal.plug(context, TERMINAL, UsbHost.TERMINAL_VENDOR_ID, true);
        Recorder recorder = new Recorder();
        api.getDevices(DeviceInfo.CommType.USB, recorder);
        assertEquals(Arrays.asList("discovered Terminal", "finished"), recorder.events);
        DeviceInfo found = recorder.devices.get(0);
        assertEquals(DeviceInfo.CommType.USB, found.getCommType());
        assertEquals(UsbHost.TERMINAL_VENDOR_ID, found.getVendorId());
        assertEquals(0x0101, found.getProductId());
        assertEquals("0", found.getIdentifier());

        Recorder invalid = new Recorder();
        api.getDevices(null, invalid);
        api.getDevices(DeviceInfo.CommType.SERIAL_PORT, invalid);
        // A missing type and a serial-port type are both expected to give error 1001 and no
        // finished callback.
        assertEquals(Arrays.asList("error 1001", "error 1001"), invalid.events);
    }

    @Test
    public void connectUsbOpensTheFoundTerminal() {
        DeviceInfo terminal = findTerminal();
        String identifier = terminal.getIdentifier();
        // An identifier that no device has and an empty one are expected to fail with different
        // codes; the real identifier is restored before the connect that should work.
        terminal.setIdentifier("7");
        assertEquals(ResponseCode.SM_COMM_RET_DEVICE_NOT_AVAILABLE, api.connect(terminal));
        terminal.setIdentifier("");
        assertEquals(ResponseCode.SM_COMM_RET_INVALID_PARAM, api.connect(terminal));
        terminal.setIdentifier(identifier);

        assertEquals(ResponseCode.SM_RET_OK, api.connect(terminal));
        assertEquals(ResponseCode.SM_RET_OK, api.disconnect());

        // Re-plugging with permission false makes UsbHost.connect fail its hasPermission check,
        // and with no link open, the following disconnect reports NOT_CONNECT.
        ShadowTerminal.plug(context, TERMINAL, UsbHost.TERMINAL_VENDOR_ID, false);
        assertEquals(ResponseCode.SM_COMM_RET_CONNECT_ERR, api.connect(terminal));
        assertEquals(ResponseCode.SM_COMM_RET_NOT_CONNECT, api.disconnect());
    }

    @Test
    public void connectSerialPortOpensThePath() throws Exception {
        File port = File.createTempFile("ttyS", null);
        port.deleteOnExit();
        DeviceInfo serial = new DeviceInfo();
        serial.setCommType(DeviceInfo.CommType.SERIAL_PORT);
        serial.setFileDescriptor(port.getPath());
        serial.setAttr("115200,8,N,1");
        assertEquals(ResponseCode.SM_RET_OK, api.connect(serial));
        assertEquals(ResponseCode.SM_RET_OK, api.disconnect());

        // A path with no file is expected to give DEVICE_NOT_AVAILABLE, and an empty attr on a
        // good path is expected to give INVALID_PARAM.
        serial.setFileDescriptor(port.getPath() + ".missing");
        assertEquals(ResponseCode.SM_COMM_RET_DEVICE_NOT_AVAILABLE, api.connect(serial));
        serial.setFileDescriptor(port.getPath());
        serial.setAttr("");
        assertEquals(ResponseCode.SM_COMM_RET_INVALID_PARAM, api.connect(serial));
    }

    @Test
    public void doTransactionSendsJsonAndHandsOnTheAnswer() {
        Recorder recorder = new Recorder();
        // The order matters: this first call runs before any connect and is expected to fail with
        // 1005, the null request and the zero timeout with 1001, and only the last call, on a live
        // link, succeeds.
        api.doTransaction(sale, 60, recorder);
        api.connect(findTerminal());
        api.doTransaction(null, 60, recorder);
        api.doTransaction(sale, 0, recorder);
        api.doTransaction(sale, 60, recorder);
        api.disconnect();
        assertEquals(Arrays.asList("failure 1005", "failure 1001", "failure 1001",
                "success {\"data\":{\"amount\":100},\"taskType\":\"sale\"}"), recorder.events);
    }

    @Test
    public void cancelTransSendsTheCancelPackOverALiveLink() throws Exception {
        // CANCELS is static, so permits left by earlier tests are cleared first.
        ShadowTerminal.CANCELS.drainPermits();
        api.connect(findTerminal());
        api.cancelTrans();
        // The terminal counts the cancel on its own thread, so the test waits up to five seconds
        // for the permit.
        assertTrue(ShadowTerminal.CANCELS.tryAcquire(5, TimeUnit.SECONDS));
        api.disconnect();
        // After disconnect, no cancel pack should reach the terminal; 200 ms without a permit is
        // taken as proof.
        api.cancelTrans();
        assertFalse(ShadowTerminal.CANCELS.tryAcquire(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void disconnectDropsTheLink() {
        api.connect(findTerminal());
        assertEquals(ResponseCode.SM_RET_OK, api.disconnect());
        // A second disconnect finds no link, and a transaction then fails with 1005, as it does
        // before any connect.
        assertEquals(ResponseCode.SM_COMM_RET_NOT_CONNECT, api.disconnect());
        Recorder recorder = new Recorder();
        api.doTransaction(sale, 60, recorder);
        assertEquals(Collections.singletonList("failure 1005"), recorder.events);
    }
}
