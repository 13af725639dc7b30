/*
 * Mutable holder for one device's link details, filled in by a search or by the caller before
 * connect; nothing checks that the fields agree with commType, and each field stays null or 0
 * until its setter runs.
 */
package com.pax.paxsemilinklibrary.model;

/**
 * A device found by a search, or set by the app to connect; attr and fileDescriptor are for serial
 * ports only.
 */
public class DeviceInfo {

    public enum CommType {
        USB,
        SERIAL_PORT
    }

    /**
     * Decides which fields count: in SemiLinkApiTest a USB device is chosen by identifier, while a
     * serial port uses the path in fileDescriptor and line settings such as "115200,8,N,1" in
     * attr.
     */
    private CommType commType;
    private int productId;
    private int vendorId;
    private String deviceName;
    private String identifier;
    private String attr;
    private String fileDescriptor;

    public CommType getCommType() {
        return commType;
    }

    public void setCommType(CommType commType) {
        this.commType = commType;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getAttr() {
        return attr;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }

    public String getFileDescriptor() {
        return fileDescriptor;
    }

    public void setFileDescriptor(String fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
    }
}
