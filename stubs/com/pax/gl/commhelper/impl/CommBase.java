/*
 * Stand-in for the terminal maker's comm-helper library, which can't be had here: the timeouts and
 * link status that its links share.
 */
package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.IComm;

abstract class CommBase implements IComm {

    protected int connectTimeout;
    protected int sendTimeout;
    protected int recvTimeout;
    protected EConnectStatus status = EConnectStatus.DISCONNECTED;

    @Override
    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    @Override
    public void setSendTimeout(int timeout) {
        sendTimeout = timeout;
    }

    @Override
    public void setRecvTimeout(int timeout) {
        recvTimeout = timeout;
    }

    @Override
    public EConnectStatus getConnectStatus() {
        return status;
    }
}
