/*
 * Connects to one device over USB or a serial port, sends JSON-serialized requests through a
 * CommProtocol framing layer and hands the reply text to a listener. A single instance keeps the
 * current comm link and its DeviceInfo. The connect helpers disconnect any open link before
 * installing a new one, and isCommConnected needs both fields set and the link reporting
 * CONNECTED. The protocol is built once, but its adapter reads comm on each call, so it always
 * talks to whichever link is current. Callers search with getDevices, connect, run doTransaction
 * (send, then poll for the reply through TransmitManager), may cancelTrans, and finally
 * disconnect.
 */
package com.pax.paxsemilinklibrary.api;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.IComm.EConnectStatus;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.paxsemilinklibrary.transport.TransmitManager;
import com.pax.paxsemilinklibrary.listener.ITransListener;
import com.pax.paxsemilinklibrary.listener.SearchDeviceListener;
import com.pax.paxsemilinklibrary.model.BaseSemiRequest;
import com.pax.paxsemilinklibrary.model.DeviceInfo;
import com.pax.paxsemilinklibrary.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import pax.comm.protocol.api.CommProtocol;
import pax.comm.protocol.exception.EcrProtocolException;
import pax.comm.protocol.icomm.IProtoComm;

import static com.pax.paxsemilinklibrary.api.ResponseCode.ERR_PROTO_RECV;
import static com.pax.paxsemilinklibrary.api.ResponseCode.ERR_PROTO_SEND;
import static com.pax.paxsemilinklibrary.api.ResponseCode.SM_COMM_RET_CONNECT_ERR;
import static com.pax.paxsemilinklibrary.api.ResponseCode.SM_COMM_RET_DEVICE_NOT_AVAILABLE;
import static com.pax.paxsemilinklibrary.api.ResponseCode.SM_COMM_RET_DISCONNECT_ERR;
import static com.pax.paxsemilinklibrary.api.ResponseCode.SM_COMM_RET_INVALID_PARAM;
import static com.pax.paxsemilinklibrary.api.ResponseCode.SM_COMM_RET_NOT_CONNECT;
import static com.pax.paxsemilinklibrary.api.ResponseCode.SM_RET_OK;
import static com.pax.paxsemilinklibrary.model.DeviceInfo.CommType.USB;

/**
 * Process-wide singleton holding at most one open comm link; comm and deviceInfo are replaced on
 * each connect, after the open link is disconnected, and cleared on disconnect.
 */
public class SemiLinkApi {

    /**
     * Application context, taken from whatever context first created the singleton.
     */
    private Context context;
    /**
     * Current link, or null when there is none; the connect helpers replace it and disconnect sets
     * it to null.
     */
    private IComm comm;
    /**
     * Device of the current link; isCommConnected returns false while this is null, even if comm
     * is set.
     */
    private DeviceInfo deviceInfo;
    /**
     * Framing layer created in initProtocol; it reaches the link only through the IProtoComm
     * adapter.
     */
    private CommProtocol protocol;
    /**
     * Listener from the latest getDevices call; searchUsbDevices reports discoveries and
     * completion to it.
     */
    private SearchDeviceListener searchListener;
    private static SemiLinkApi instance;

    /**
     * 构造函数
     * @param context 上下文参数
     */
    private SemiLinkApi(Context context) {
        this.context = context.getApplicationContext();
        initProtocol();
    }

    /**
     * Synchronized so that concurrent first calls build one instance; once it exists, the context
     * argument of later calls is ignored.
     */
    public static synchronized SemiLinkApi getInstance(Context context) {
        if (instance == null) {
            instance = new SemiLinkApi(context);
        }
        return instance;
    }


    /**
     * 初始化收发协议
     */
    private void initProtocol() {
        // Adapter from the protocol to the comm field, read at call time, so reconnecting never
        // requires a new CommProtocol; reset and send do nothing while comm is null.
        IProtoComm protoComm = new IProtoComm() {
            @Override
            public void reset() {
                if (comm != null) {
                    comm.reset();
                }
            }

            @Override
            public boolean isConnected() {
                // Goes through isCommConnected, so the protocol sees a link as connected only when
                // deviceInfo is also recorded.
                return isCommConnected();
            }

            @Override
            public void send(byte[] data) throws EcrProtocolException {
                if (comm != null) {
                    try {
                        // A CommException here is printed and handed on as ERR_PROTO_SEND, so the
                        // protocol sees the send fail.
                        comm.send(data);
                    } catch (CommException e) {
                        e.printStackTrace();
                        throw new EcrProtocolException(ERR_PROTO_SEND, e.getErrMsg());
                    }
                }
            }

            @Override
            public byte[] recv(int timeout) throws EcrProtocolException {
                if (comm != null) {
                    try {
                        // A CommException is handed on as ERR_PROTO_RECV; with no comm, an empty
                        // array is returned.
                        return comm.recv(timeout);
                    } catch (CommException e) {
                        e.printStackTrace();
                        throw new EcrProtocolException(ERR_PROTO_RECV, e.getErrMsg());
                    }
                }
                return new byte[0];
            }
        };
        protocol = new CommProtocol(protoComm);
    }

    /**
     * 搜索设备
     * @param type 通信类型
     * @param listener 搜索结果回调
     */
    public void getDevices(DeviceInfo.CommType type, @NonNull SearchDeviceListener listener) {
        // With no listener there is nowhere to report, so the call does nothing.
        if (listener == null) {
            return;
        }

        // Stored before the type check so that an invalid-type error also goes to this listener.
        this.searchListener = listener;
        if (type == null) {
            searchListener.onError(SM_COMM_RET_INVALID_PARAM);
            return;
        }

        // Only USB search is implemented; SERIAL_PORT and any other type report
        // SM_COMM_RET_INVALID_PARAM.
        switch (type) {
            case USB:
                searchUsbDevices();
                break;
            default:
                searchListener.onError(SM_COMM_RET_INVALID_PARAM);
        }
    }

    /**
     * 搜索USB通信方式的设备
     */
    private void searchUsbDevices() {
        // A fresh USB host is created just to list peers; it is not kept as the link.
        ICommUsbHost usbHost = PaxGLComm.getInstance(context).createUsbHost();
        ArrayList<ICommUsbHost.IUsbDeviceInfo> usbDeviceInfoList = usbHost.getPeerDevice();
        LogUtils.d("SemiLinkApi", "processSearchUsbDevice, usbDeviceInfoList=" + usbDeviceInfoList);

        // A null or empty peer list still ends with onFinished, so the caller always learns the
        // search is over.
        if (usbDeviceInfoList == null || usbDeviceInfoList.isEmpty()) {
            if (searchListener != null) {
                searchListener.onFinished();
            }
            return;
        }

        LogUtils.d("SemiLinkApi", "processSearchUsbDevice, size=" + usbDeviceInfoList.size());
        for (int i = 0; i < usbDeviceInfoList.size(); i++) {
            ICommUsbHost.IUsbDeviceInfo usbDeviceInfo = usbDeviceInfoList.get(i);
            // Null entries and entries whose isPaxDevice() is false are skipped without an event.
            if (usbDeviceInfo != null && usbDeviceInfo.isPaxDevice()) {
                UsbDevice device = usbDeviceInfo.getDevice();
                if (device != null) {
                    DeviceInfo deviceBean = new DeviceInfo();
                    deviceBean.setCommType(USB);
                    deviceBean.setProductId(device.getProductId());
                    deviceBean.setVendorId(device.getVendorId());
                    // UsbDevice.getProductName exists from API 21; on older systems, or when the
                    // product name is empty, the system device name is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                            !TextUtils.isEmpty(device.getProductName())) {
                        deviceBean.setDeviceName(device.getProductName());
                        LogUtils.d("SemiLinkApi", "productName:" + device.getProductName());
                    } else {
                        deviceBean.setDeviceName(device.getDeviceName());
                    }
                    // The device id, as a string, is the key connectUsb matches on later.
                    deviceBean.setIdentifier(String.valueOf(device.getDeviceId()));
                    if (searchListener != null) {
                        searchListener.onDiscovered(deviceBean);
                    }
                }
            }

            // Tested after every entry, reported or skipped, so a non-empty list produces exactly
            // one onFinished after the last entry.
            if (i == usbDeviceInfoList.size() - 1) {
                if (searchListener != null) {
                    searchListener.onFinished();
                }
            }
        }
    }

    /**
     * USB通信方式连接设备
     * @param deviceInfo USB设备
     * @return
     *      返回码值：
     *      SM_RET_OK = 0;
     *      SM_COMM_RET_INVALID_PARAM = 1001;            // 参数错误
     *      SM_COMM_RET_CONNECT_ERR = 1003;              //连接错误
     *      SM_COMM_RET_DEVICE_NOT_AVAILABLE = 1009;    //设备异常
     */
    private int connectUsb(final DeviceInfo deviceInfo) {
        // The identifier is required because it is the only key used to find the device again.
        if (deviceInfo == null || deviceInfo.getIdentifier() == null || TextUtils.isEmpty(deviceInfo.getIdentifier())) {
            return SM_COMM_RET_INVALID_PARAM;
        }

        LogUtils.d("target device:" + deviceInfo.getDeviceName() + ",id:" + deviceInfo.getIdentifier());
        ICommUsbHost usbHost = PaxGLComm.getInstance(context.getApplicationContext()).createUsbHost();
        // Peers are listed again, so the target must still be attached now, not merely at search
        // time.
        ArrayList<ICommUsbHost.IUsbDeviceInfo> usbDeviceInfoList = usbHost.getPeerDevice();
        if (usbDeviceInfoList == null || usbDeviceInfoList.isEmpty()) {
            return SM_COMM_RET_DEVICE_NOT_AVAILABLE;
        }

        UsbDevice paxDevice = null;
        for (ICommUsbHost.IUsbDeviceInfo usbDeviceInfo : usbDeviceInfoList) {
            UsbDevice device = usbDeviceInfo.getDevice();
            // Matches by the same rule the search used; for example identifier "1003" matches a
            // device whose getDeviceId() is 1003.
            if (device != null && usbDeviceInfo.isPaxDevice() && TextUtils.equals(deviceInfo.getIdentifier(), String.valueOf(device.getDeviceId()))) {
                paxDevice = device;
                break;
            }
        }

        // No attached device passed the filter with this id.
        if (paxDevice == null) {
            return SM_COMM_RET_DEVICE_NOT_AVAILABLE;
        }

        usbHost.setUsbDevice(paxDevice, null, 0);
        LogUtils.d("connectUSB: start paxDevice = " + paxDevice);
        // Any open link is closed before comm is replaced; when none is open, disconnect returns
        // SM_COMM_RET_NOT_CONNECT, which is ignored here.
        disconnect();
        comm = usbHost;
        // 20 seconds in milliseconds.
        comm.setConnectTimeout(20 * 1000);
        try {
            // deviceInfo is recorded before connect() runs; after a failure comm and deviceInfo
            // stay set, but isCommConnected still reports false because the status is not
            // CONNECTED.
            this.deviceInfo = deviceInfo;
            LogUtils.d("SemiLinkApi", "connectUSB: connect start, " + paxDevice.getDeviceId());
            comm.connect();
            LogUtils.d("SemiLinkApi", "connectUSB: connect success!");
            return SM_RET_OK;
        } catch (CommException e) {
            LogUtils.e("SemiLinkApi", e);
            // Connect failure is logged and mapped to a code; comm is not cleared.
            return SM_COMM_RET_CONNECT_ERR;
        }
    }


    /**
     * 串口通信方式连接设备
     * @param deviceInfo 串口设备
     * @return
     *      返回码值：
     *      SM_RET_OK = 0;
     *      SM_COMM_RET_INVALID_PARAM = 1001;            // 参数错误
     *      SM_COMM_RET_CONNECT_ERR = 1003;              //连接错误
     *      SM_COMM_RET_DEVICE_NOT_AVAILABLE = 1009;    //设备异常
     */
    private int connectSerialPort(final DeviceInfo deviceInfo) {
        // The file descriptor string is used as a filesystem path, and it and the attribute string
        // must both be non-empty.
        if (deviceInfo == null || TextUtils.isEmpty(deviceInfo.getAttr())
                || TextUtils.isEmpty(deviceInfo.getFileDescriptor())) {
            return SM_COMM_RET_INVALID_PARAM;
        }
        String fileDescriptor = deviceInfo.getFileDescriptor();
        String attr = deviceInfo.getAttr();
        LogUtils.d("connectSerialPort, fileDescriptor:" + fileDescriptor + ",attr:" + attr);

        // The path check runs before disconnect, so a missing path leaves the current link
        // untouched.
        if (new File(fileDescriptor).exists()) {//for connect check
            disconnect();
            comm = PaxGLComm.getInstance(context.getApplicationContext()).createSerialPort(fileDescriptor, attr);
        } else {//for connect check
            // Path absent: the current link stays as it was.
            return SM_COMM_RET_DEVICE_NOT_AVAILABLE;
        }

        comm.setConnectTimeout(20 * 1000);//set connect timeout
        try {
            LogUtils.d("connect serial port: connect = ");
            comm.connect();
            // Unlike USB, the device is recorded only after connect succeeds, so a failed serial
            // connect does not record it.
            this.deviceInfo = deviceInfo;
            return SM_RET_OK;
        } catch (CommException e) {
            LogUtils.e("connect serial port error:" + e.getErrMsg());
            // Only the error message is logged; comm keeps the unconnected serial port.
            return SM_COMM_RET_CONNECT_ERR;
        }
    }

    /**
     * 连接设备
     * @param deviceInfo 设备
     */
    public int connect(DeviceInfo deviceInfo) {
        // Dispatches on the comm type; the helpers do their own argument checks.
        switch (deviceInfo.getCommType()) {
            case USB:
                return connectUsb(deviceInfo);
            case SERIAL_PORT:
                return connectSerialPort(deviceInfo);
        }
        // Reached for any comm type other than USB or SERIAL_PORT.
        return SM_COMM_RET_CONNECT_ERR;
    }

    /**
     * 判断通信是否连接
     */
    private boolean isCommConnected() {
        if (deviceInfo == null) {
            return false;
        }
        return checkConnected(deviceInfo.getCommType());
    }


    private boolean checkConnected(DeviceInfo.CommType commType) {
        if (commType == null) {
            return false;
        }

        // Also rejects a type that differs from the recorded device's type, so the check only
        // applies to the current link.
        if (deviceInfo == null || deviceInfo.getCommType() != commType) {
            return false;
        }

        switch (commType) {
            case USB:
            case SERIAL_PORT:
                // Both link types are judged the same way, by the comm's own reported status.
                return (comm != null && comm.getConnectStatus() == EConnectStatus.CONNECTED);
        }
        return false;
    }

    /**
     * 收发数据
     * @param transData 交易数据
     * @param transTimeout 收发超时
     * @param transListener 收发监听
     */
    public synchronized <T> void doTransaction(BaseSemiRequest<T> transData, int transTimeout, ITransListener transListener) {
        // Every failure is reported through transListener, so it must not be null. Synchronized,
        // so transactions on the singleton run one at a time.
        if (transData == null || transTimeout == 0) {
            transListener.onResponseFailure(SM_COMM_RET_INVALID_PARAM);
            return;
        }

        if (!isCommConnected()) {
            // Nothing is sent unless isCommConnected is true.
            transListener.onResponseFailure(SM_COMM_RET_NOT_CONNECT);
            return;
        }
        String sendMsg;
        try {
            // Enums are written using toString(); a serialization failure becomes a null message,
            // which is rejected below as SM_COMM_RET_INVALID_PARAM.
            sendMsg = JSON.toJSONString(transData, SerializerFeature.WriteEnumUsingToString);
        } catch (Exception e) {
            e.printStackTrace();
            sendMsg = null;
        }
        LogUtils.d("SemiLinkApi", "processSendTransData,javeBeanToJSONString = " + sendMsg);
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        byte[] sendValue = (sendMsg==null) ? null : sendMsg.getBytes();

        if (sendValue == null || sendValue.length == 0) {
            transListener.onResponseFailure(SM_COMM_RET_INVALID_PARAM);
            return;
        }

        // The caller gives seconds; the receive window gets five extra seconds and is converted to
        // milliseconds, e.g. 60 becomes (60 + 5) * 1000 = 65000 ms.
        transTimeout = (transTimeout + 5) * 1000;
        sendAndReceive(sendValue, transTimeout, transListener);
    }

    /**
     * 发送数据并接收响应
     * @param value 发送交易数据的字节数组
     * @param transTimeout 交易超时时间
     * @param transListener 交易监听
     */
    private void sendAndReceive(byte[] value, int transTimeout, ITransListener transListener) {
        // Sending uses a fixed 30-second send timeout, separate from the receive window. The reply
        // is read only after a successful send, and the failing stage's code goes to the listener.
        int ret = TransmitManager.send(comm, protocol, value, 30 * 1000);
        LogUtils.d("SemiLinkApi", "processSendTransData,ret = " + ret);
        if (ret == SM_RET_OK) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int receiveRet = TransmitManager.receive(comm, protocol, transTimeout, buffer);
            if (receiveRet == SM_RET_OK) {
                // The bytes TransmitManager.receive collected are decoded with the default
                // charset, matching the encoding of the request.
                transListener.onResponseSuccess(new String(buffer.toByteArray()));
            } else {
                transListener.onResponseFailure(receiveRet);
            }
        } else {
            transListener.onResponseFailure(ret);
        }
    }

    /**
     * 断开设备连接
     * @return 返回码值
     */
    public int disconnect() {
        // Only a link reporting CONNECTED is closed; otherwise comm and deviceInfo are left as
        // they are and SM_COMM_RET_NOT_CONNECT is returned.
        if (!isCommConnected()) {
            LogUtils.d("disconnect, not connect");
            return SM_COMM_RET_NOT_CONNECT;
        } else if (comm != null) {
            try {
                // cancelRecv comes first so a receive in progress is stopped before the link is
                // closed.
                comm.cancelRecv();
                comm.disconnect();
                comm = null;
                deviceInfo = null;
            } catch (CommException e) {
                LogUtils.d("SemiLinkApi", "reset failed:" + e.getErrCode());
                // Even when closing fails, both fields are cleared so the next connect starts from
                // no link; the caller still gets SM_COMM_RET_DISCONNECT_ERR.
                comm = null;
                deviceInfo = null;
                return SM_COMM_RET_DISCONNECT_ERR;
            }
        }
        return SM_RET_OK;
    }


    /**
     * 中断交易
     */
    public void cancelTrans() {
        // Not synchronized, unlike doTransaction, so another thread can call it while a
        // transaction is waiting for its reply. It does nothing without a connected link.
        if (!isCommConnected()) {
            return;
        }
        if (protocol != null) {
            try {
                LogUtils.d("cancelTrans start");
                // A failure to send the cancel packet is only logged; the caller gets no result.
                protocol.sendCancelPack();
            } catch (EcrProtocolException e) {
                LogUtils.e("SemiLinkApi", "cancelTrans,error:" + e);
            }
        }
    }
}
