/*
 * Wraps a Bluetooth socket as a Pipe: each constructor obtains or accepts a socket, and
 * setBluetoothSocket connects it if needed and caches its streams. send, read and available then
 * work on those streams and report failure as false or -1 rather than throwing, while close
 * releases streams and socket and nulls them so later calls fail the same way. setTimeOut reaches
 * the socket's inner LocalSocket by reflection and caches it for later calls.
 */
package com.fendario.print.Transmission;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Looper;

import androidx.annotation.RequiresApi;

import com.fendario.print.Utils.BluetoothUtils;
import com.fendario.print.Utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

public final class BluetoothPipe  extends Pipe{
    private BluetoothSocket bluetoothSocket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private BluetoothUtils bluetoothUtils;

    /**
     * Shared setup for the constructors that chain to it; it fails with a RuntimeException when
     * BluetoothUtils.getInstance returns null, before any socket work starts.
     */
    private BluetoothPipe(){
        bluetoothUtils = BluetoothUtils.getInstance();
        if(bluetoothUtils == null){
            throw new RuntimeException("该设备不支持蓝牙功能");
        }
    }

    public BluetoothPipe(String macAddress) throws IOException{
        this();
        setBluetoothSocket(bluetoothUtils.getConnectBluetoothSocket(macAddress));
    }

    public BluetoothPipe(BluetoothDevice device) throws IOException{
        setBluetoothSocket(BluetoothUtils.getConnectBluetoothSocket(device));
    }

    /**
     * Refuses to run on the main looper's thread, pairs with the password only when the device is
     * unbonded, then connects. An IOException from connecting is rethrown wrapped in a new
     * IOException.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public BluetoothPipe(Context context, String macAddress, String pairPassword) throws IOException{
        this();
        if(Looper.getMainLooper() == Looper.myLooper()){
            throw new RuntimeException("you should call this method  at sub thread");
        }
        BluetoothDevice device = bluetoothUtils.getBluetoothDevice(macAddress);
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            bluetoothUtils.pairBluetoothDevice(context,macAddress,pairPassword);
        }
        BluetoothSocket socket = BluetoothUtils.getConnectBluetoothSocket(device);
        try {
            setBluetoothSocket(socket);
        }catch (IOException e){
            throw new IOException(e);
        }finally {
            // Bond state is read again after the attempt, so pairing is cancelled when the device
            // is still unbonded, whether connecting succeeded or failed.
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                bluetoothUtils.cancelPairBluetoothDevice();
            }
        }
    }

    public BluetoothPipe(BluetoothSocket bluetoothSocket) throws IOException{
        setBluetoothSocket(bluetoothSocket);
    }

    /**
     * A null socket is reported as an IOException. connect() is called only when needed, a socket
     * that fails to connect is closed, and the streams are taken only after the socket is connected.
     */
    private void setBluetoothSocket(BluetoothSocket bluetoothSocket) throws IOException {
        if(bluetoothSocket == null){
            throw new IOException("Bluetooth is not enabled");
        }
        if(!bluetoothSocket.isConnected()){
            try {
                bluetoothSocket.connect();
            } catch (IOException e) {
                bluetoothSocket.close();
                throw e;
            }
        }
        this.bluetoothSocket = bluetoothSocket;
        this.inputStream = this.bluetoothSocket.getInputStream();
        this.outputStream = this.bluetoothSocket.getOutputStream();
    }

    /**
     * Returns true once write returns without an exception; false after close() or on an
     * IOException.
     */
    @Override
    public boolean send(byte[] data, int offset, int length) {
        if (outputStream != null) {
            try {
                this.outputStream.write(data, offset, length);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Inner socket fetched once by setTimeOut and reused on later calls.
     */
    private LocalSocket localSocket;

    /**
     * Returns the stream's count, or -1 at end of stream, on an IOException or after close().
     */
    @Override
    public int read(byte[] data, int offset, int size) {
        if (inputStream != null) {
            try {
                return inputStream.read(data, offset, size);
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Closes the input stream, output stream and socket in that order inside one try, so an
     * exception from an earlier close skips the later ones.
     */
    @Override
    public void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
                bluetoothSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception, such as the field being absent or the socket being null after close(), is
     * logged and gives false with timeout left unchanged.
     */
    @Override
    public boolean setTimeOut(int time) {
        try {
            if (localSocket == null) {
                // the timeout is set on the socket's hidden underlying LocalSocket
                Field field = bluetoothSocket.getClass().getDeclaredField("mSocket");
                field.setAccessible(true);
                localSocket = (LocalSocket) field.get(bluetoothSocket);
            }

            localSocket.setSoTimeout(time);
            timeout = time;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("BluetoothPipe Set time out is failed");
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        if (bluetoothSocket != null) {
            return bluetoothSocket.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Bytes readable without blocking, or -1 after close() or on an IOException.
     */
    public int available() {
        if (inputStream != null) {
            try {
                return inputStream.available();
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -1;
        }
    }
}
