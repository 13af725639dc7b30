package com.pax.paxsemilinklibrary;

import android.content.Context;

import com.pax.gl.commhelper.impl.UsbHost;
import com.pax.paxsemilinklibrary.api.SemiLinkApi;
import com.pax.paxsemilinklibrary.listener.ITransListener;
import com.pax.paxsemilinklibrary.listener.SearchDeviceListener;
import com.pax.paxsemilinklibrary.model.BaseSemiRequest;
import com.pax.paxsemilinklibrary.model.DeviceInfo;
import com.pax.paxsemilinklibrary.model.TaskType;
import com.pax.paxsemilinklibrary.util.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The library used as an app would, with a terminal plugged into the USB host port:
 * mvn -q test -Dtest=SemiLinkExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTerminal.class)
public class SemiLinkExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // Granting permission here lets UsbHost.connect pass its hasPermission check later.
        ShadowTerminal.plug(context, "/dev/bus/usb/001/002", UsbHost.TERMINAL_VENDOR_ID, true);

        LogUtils.setDebugLevel(LogUtils.EDebugLevel.DEBUG_LEVEL_ALL);
        SemiLinkApi api = SemiLinkApi.getInstance(context);

        final List<DeviceInfo> devices = new ArrayList<>();
        api.getDevices(DeviceInfo.CommType.USB, new SearchDeviceListener() {
            @Override
            public void onDiscovered(DeviceInfo deviceInfo) {
                devices.add(deviceInfo);
                System.out.println("found: " + deviceInfo.getDeviceName() + ", vendor " + deviceInfo.getVendorId()
                        + ", product " + deviceInfo.getProductId() + ", id " + deviceInfo.getIdentifier());
            }

            @Override
            public void onFinished() {
                System.out.println("search finished");
            }

            @Override
            public void onError(int errorCode) {
                System.out.println("search error: " + errorCode);
            }
        });
        // With no terminal found, stop here rather than call get(0) on an empty list.
        if (devices.isEmpty()) {
            return;
        }

        System.out.println("connect: " + api.connect(devices.get(0)));

        // A LinkedHashMap keeps amount before currency whenever the map is iterated.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("amount", 1000);
        data.put("currency", "USD");
        api.doTransaction(new BaseSemiRequest<>(TaskType.SALE, data), 60, new ITransListener() {
            @Override
            public void onResponseSuccess(String response) {
                System.out.println("answer: " + response);
            }

            @Override
            public void onResponseFailure(int errorCode) {
                System.out.println("transaction failed: " + errorCode);
            }
        });

        api.cancelTrans();
        System.out.println("cancel sent");
        System.out.println("disconnect: " + api.disconnect());
    }
}
