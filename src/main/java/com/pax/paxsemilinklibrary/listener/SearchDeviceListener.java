/*
 * Receives device-search events: each discovered device, search completion, or an integer error
 * code.
 */
package com.pax.paxsemilinklibrary.listener;

import com.pax.paxsemilinklibrary.model.DeviceInfo;

public interface SearchDeviceListener {

    void onDiscovered(DeviceInfo deviceInfo);

    void onFinished();

    void onError(int errorCode);
}
