/*
 * Exposes a USB device as a Pipe through bulk transfers. setUsbConnect picks an interface with
 * getUsbInterface, claims it and finds a bulk OUT and a bulk IN endpoint with usbEndpoint, and
 * marks the pipe connected only when all of that succeeds. send and read go through write, read
 * and bulkTransfer, which adapt to the running API level, and every transfer uses the timeout
 * field set by setTimeOut. close releases the interface and connection and clears the endpoints.
 */
package com.fendario.print.Transmission;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.ByteArrayInputStream;

public final class UsbPipe extends Pipe {

    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;
    /**
     * Set true only by a fully successful setUsbConnect and cleared by close(); isConnected
     * returns it.
     */
    private boolean connected = false;

    public UsbPipe(Context context, UsbDevice device) throws Exception{
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Permission is checked first; a null connection from openDevice is then rejected by
        // setUsbConnect.
        if(!usbManager.hasPermission(device)){
            throw new Exception("User has not given permission to device");
        }
        setUsbConnect(usbManager.openDevice(device), device);
    }

    public UsbPipe(UsbDeviceConnection usbDeviceConnection, UsbDevice device) throws Exception {
        setUsbConnect(usbDeviceConnection, device);
    }

    /**
     * Any open connection is closed first. The pipe counts as connected only if an interface is
     * claimed and both a bulk OUT and a bulk IN endpoint are found; otherwise the interface is
     * released, the connection closed, and this throws.
     */
    private void setUsbConnect(UsbDeviceConnection usbDeviceConnection, UsbDevice device) throws  Exception{
        if(usbDeviceConnection != null){
            // Reusing a connected pipe closes the old connection and interface before taking the
            // new one.
            if(this.connected){
                this.close();
            }

            connection = usbDeviceConnection;
            usbInterface = getUsbInterface(device);

            if (usbInterface != null) {
                UsbEndpoint[] usbEndpoints = usbEndpoint(connection, usbInterface);
                if(usbEndpoints != null){
                    // Slot 0 holds the OUT endpoint and slot 1 the IN endpoint, as usbEndpoint
                    // fills them; either may be null.
                    outEndpoint = usbEndpoints[0];
                    inEndpoint = usbEndpoints[1];
                    if(inEndpoint != null && outEndpoint != null){
                        connected = true;
                        return;
                    }
                }
                connection.releaseInterface(usbInterface);
            }
            connection.close();
        }
        throw new Exception("Usb connection failed");
    }

    /**
     * 通过判断获取设备类型 获取打印机所使用的接口
     *
     * @param usbDevice
     *            打印设备
     * @return UsbInterface 打印机所使用的接口
     */
    private UsbInterface getUsbInterface(UsbDevice usbDevice) {
        // Returns the first printer-class interface; if none matches, the loop ends on the last
        // interface, so a device with interfaces [HID, vendor] yields the vendor one, and null
        // comes only from a device with no interfaces.
        UsbInterface usbInterface = null;
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            usbInterface = usbDevice.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                break;
            }
        }
        return usbInterface;
    }

    /**
     * 通过打印机所使用的接口 打开打印机USB连接口
     *
     * @param usbDeviceConnection
     *            设备连接
     * @param usbInterface
     *            设备所使用的接口 获取设备Endpoint(断点)
     * @return UsbEndpoint
     */
    private UsbEndpoint[] usbEndpoint(UsbDeviceConnection usbDeviceConnection, UsbInterface usbInterface) {
        // Returns null when the interface cannot be claimed (it is claimed with force, detaching
        // any kernel driver); otherwise a two-slot array in which a missing direction stays null
        // and, among several bulk endpoints of one direction, the last one wins.
        UsbEndpoint[] usbEndpoint = null;
        if (usbDeviceConnection.claimInterface(usbInterface, true)) {
            usbEndpoint = new UsbEndpoint[2];
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint ep = usbInterface.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        usbEndpoint[0] = ep;
                    }
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        usbEndpoint[1] = ep;
                    }
                }
            }
        }
        return usbEndpoint;
    }

    private int write(UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint, byte[] buffer,
                      int byteOffset, int length, int timeOut) {
        // before API 28 large bulk transfers are sent in 16 KB chunks
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && length > 16384) {
            // offset stays 0, so each chunk is read into the start of writeBytes; 40000 bytes are
            // sent as 16384, 16384 and 7232, and the sum of the transfer results is returned.
            int offset = 0;
            int writeLength = 0;
            int totalWriteLength = 0;
            byte[] writeBytes = new byte[16384];
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer, byteOffset, length);
            while ((length = byteArrayInputStream.read(writeBytes, offset, writeBytes.length)) != -1) {
                writeLength = bulkTransfer(usbDeviceConnection, usbEndpoint, writeBytes, offset, length, timeOut);
                // a failed chunk fails the whole write
                if (writeLength < 0) {
                    return writeLength;
                }
                totalWriteLength += writeLength;
            }
            return totalWriteLength;
        } else {
            return bulkTransfer(usbDeviceConnection, usbEndpoint, buffer, byteOffset, length, timeOut);
        }
    }

    private int read(UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint, byte[] buffer, int byteOffset, int length, int timeOut) {
        return bulkTransfer(usbDeviceConnection,usbEndpoint,buffer,byteOffset,length,timeOut);
    }

    private int bulkTransfer(UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint, byte[] buffer, int byteOffset, int length, int timeOut) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return usbDeviceConnection.bulkTransfer(usbEndpoint, buffer, byteOffset, length, timeOut);
        } else {
            // older APIs have no offset parameter, so transfer through a copy
            byte[] bytes = new byte[buffer.length - byteOffset];
            System.arraycopy(buffer, byteOffset, bytes, 0, bytes.length);
            // The copy holds everything from byteOffset to the end of buffer, and the length is
            // capped to it: buffer 100, offset 10, length 50 copies 90 bytes and transfers 50.
            int result = usbDeviceConnection.bulkTransfer(usbEndpoint, bytes, Math.min(length, bytes.length), timeOut);
            if (result > 0) {
                // Received bytes are copied back at byteOffset so reads land where the caller
                // expects; for writes this rewrites the same data.
                System.arraycopy(bytes, 0, buffer, byteOffset, result);
            }
            return result;
        }
    }

    /**
     * Uses the shared timeout; returns -1 when no connection is open.
     */
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (connection != null) {
            return connection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        } else {
            return -1;
        }
    }

    @Override
    public boolean send(byte[] data, int start, int length) {
        if(connection == null || outEndpoint == null){
            return false;
        }

        // Any non-negative total, including 0 or a short write, counts as success.
        return write(connection, outEndpoint, data,start, length, timeout) < 0 ? false : true;
    }

    @Override
    public int read(byte[] data, int start, int length) {
        if(connection == null || inEndpoint == null){
            return -1;
        }

        // Returns the bulkTransfer result, which is negative on failure or timeout.
        return read(connection, inEndpoint, data, start, length, timeout);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean setTimeOut(int time) {
        // Only stored; it takes effect on the next transfer and always succeeds.
        timeout = time;
        return true;
    }

    @Override
    public void close() {
        // The flag drops first, and the interface is released before its connection is closed.
        connected = false;
        if(connection != null){
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
            usbInterface = null;
        }
        if (outEndpoint != null) {
            outEndpoint = null;
        }
        if (inEndpoint != null) {
            inEndpoint = null;

        }
    }
}
