/*
 * Static helpers that move one message through a CommProtocol over an IComm link, turning protocol
 * exceptions into integer codes. send sets the link timeouts and sends once. receive polls
 * protocol.recv until one packet arrives, the connection error appears or a deadline passes, and
 * appends the packet to the caller's buffer. SemiLinkApi calls send and then receive with the same
 * link and protocol.
 */
package com.pax.paxsemilinklibrary.transport;

import com.pax.gl.commhelper.IComm;
import com.pax.paxsemilinklibrary.api.ResponseCode;
import com.pax.paxsemilinklibrary.util.ConvertUtils;
import com.pax.paxsemilinklibrary.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import pax.comm.protocol.api.CommProtocol;
import pax.comm.protocol.exception.EcrProtocolException;

/**
 * 收发管理器
 */
public class TransmitManager {

    // 发送消息
    public static int send(IComm comm, CommProtocol protocol, byte[] sendValue, int transTimeout) {

        if (sendValue!=null) {
            LogUtils.i("SemiTransmitManager", "processSend, sendValue:" + new String(sendValue) + ", timeout:" + transTimeout);
        }

        // Both link timeouts are set before sending; a failure returns the exception's code, e.g.
        // ERR_PROTO_SEND (-101) from the SemiLinkApi adapter.
        comm.setSendTimeout(transTimeout);
        comm.setRecvTimeout(500);
        try {
            protocol.send(sendValue);
        } catch (EcrProtocolException e) {
            LogUtils.e( "code:" + e.getExceptionCode() + "\n message:" + e.getMessage());
            return e.getExceptionCode();
        }
        return ResponseCode.SM_RET_OK;
    }

    // 接收消息
    public static int receive(IComm comm, CommProtocol protocol, int transTimeout, ByteArrayOutputStream buffer) {

        if (buffer == null) {
            return ResponseCode.SM_COMM_RET_INVALID_PARAM;
        }

        byte[] recvValue;

        // Each link read waits at most 500 ms, so the loop below, not the link, enforces
        // transTimeout.
        comm.setRecvTimeout(500);

        // The deadline is absolute; for example 65000 ms ends polling 65 seconds from now.
        long deadline = System.currentTimeMillis() + transTimeout;
        // Returned if the deadline passes before any attempt completes or fails.
        int ret = ResponseCode.ERR_PROTO_RECV;
        LogUtils.i("recv Timeout:" + deadline);
        while (System.currentTimeMillis() <= deadline) {
            try {
                recvValue = protocol.recv();
                // A null packet still counts as success, with nothing written to the buffer.
                if (recvValue != null) {
                    LogUtils.i("SemiTransmitManager", "recvValue:" + ConvertUtils.bcd2Str(recvValue));
                    LogUtils.i("SemiTransmitManager", "recvValue,len:" + recvValue.length);
                    try {
                        // ByteArrayOutputStream does not throw here; the catch only satisfies the
                        // checked exception declared by write(byte[]).
                        buffer.write(recvValue);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // 已经接收了一个完整的数据包
                return ResponseCode.SM_RET_OK;
            } catch (EcrProtocolException e) {
                LogUtils.e("code:" + e.getExceptionCode() + "\n message:" + e.getMessage());
                // ERR_PROTO_CONN stops polling at once; other protocol errors are remembered and
                // retried until the deadline.
                if (e.getExceptionCode() == ResponseCode.ERR_PROTO_CONN) {
                    return ResponseCode.ERR_PROTO_CONN;
                }
                ret = e.getExceptionCode();
            }
        }

        return ret;
    }
}
