/*
 * Integer result codes used as return values and listener failure codes. Zero is success, 1001 to
 * 1009 cover argument and link errors, and negative values cover general and protocol errors.
 */
package com.pax.paxsemilinklibrary.api;

public class ResponseCode {

    private final static int SM_COMM_RET_BASE = 1000;

    public final static int SM_RET_OK = 0;
    public final static int SM_COMM_RET_INVALID_PARAM = 1001; // 参数错误
    /**
     * Each value is an offset from SM_COMM_RET_INVALID_PARAM, so 1001 + 2 = 1003 here, followed by
     * 1005, 1006, 1008 and 1009 below.
     */
    public final static int SM_COMM_RET_CONNECT_ERR = SM_COMM_RET_INVALID_PARAM + 2;            //连接错误
    public final static int SM_COMM_RET_NOT_CONNECT = SM_COMM_RET_INVALID_PARAM + 4;             //未建立连接
    public final static int SM_COMM_RET_DISCONNECT_ERR = SM_COMM_RET_INVALID_PARAM + 5;         //断开连接失败
    public final static int SM_COMM_RET_ERROR = SM_COMM_RET_INVALID_PARAM + 7;
    public final static int SM_COMM_RET_DEVICE_NOT_AVAILABLE = SM_COMM_RET_INVALID_PARAM + 8;              //设备异常

    public final static int ERR_GENERAL = -1;          // 一般错误
    public final static int ERR_ARG = -2;              // 参数错误

    /**
     * These codes reach callers unchanged from protocol exceptions; TransmitManager.receive stops
     * polling only on ERR_PROTO_CONN.
     */
    public final static int ERR_PROTO_CONN = -100;
    public final static int ERR_PROTO_SEND = -101;
    public final static int ERR_PROTO_RECV = -102;
    public final static int ERR_PROTO_PACKAGE_TOO_LONG = -103;
    public final static int ERR_PROTO_NO_ENOUGH_DATA = -104;
    public final static int ERR_PROTO_CHECKSUM = -105;
    public final static int ERR_PROTO_DATA_FORMAT = -106;
    public final static int ERR_PROTO_NAKED = -107;
    public final static int ERR_PROTO_SYNC = -108;
    public static final int ERR_PROTO_NOT_CONFIRM = -109;
    public static final int ERR_PROTO_CANCEL = -110;

}
