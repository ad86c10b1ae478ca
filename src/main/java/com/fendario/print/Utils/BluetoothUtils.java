/*
 * Wraps the default Bluetooth adapter in a lazily created singleton that looks up devices by MAC,
 * creates serial-port sockets and pairs with a PIN. Pairing registers a receiver for pairing and
 * bond broadcasts, starts the bond and blocks until it settles. The device being paired is kept so
 * that a cancel call from another thread can reach it.
 */
package com.fendario.print.Utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BluetoothUtils {

    /**
     * 串口服务（SPP）的 UUID。
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static BluetoothUtils instance;

    private final BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice pairingDevice;

    private BluetoothUtils(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
    }

    /**
     * @return 单例；设备不支持蓝牙时为 null
     */
    public static synchronized BluetoothUtils getInstance() {
        // Without an adapter nothing is stored, so every call on such a device reaches
        // getDefaultAdapter again and returns null.
        if (instance == null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return null;
            }
            instance = new BluetoothUtils(adapter);
        }
        return instance;
    }

    public BluetoothDevice getBluetoothDevice(String macAddress) {
        return bluetoothAdapter.getRemoteDevice(macAddress);
    }

    public BluetoothSocket getConnectBluetoothSocket(String macAddress) throws IOException {
        return getConnectBluetoothSocket(getBluetoothDevice(macAddress));
    }

    /**
     * @return 设备的串口 Socket（尚未连接）；蓝牙未开启时为 null
     */
    public static BluetoothSocket getConnectBluetoothSocket(BluetoothDevice device) throws IOException {
        // Static, so it asks the default adapter again instead of using this instance's; a
        // disabled adapter gives null rather than a socket.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        return device.createRfcommSocketToServiceRecord(SPP_UUID);
    }

    /**
     * 用给定的 PIN 与设备配对，阻塞调用线程直到配对成功或失败。不能在主线程调用。
     */
    public void pairBluetoothDevice(Context context, String macAddress, String pin) {
        BluetoothDevice device = getBluetoothDevice(macAddress);
        CountDownLatch finished = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice target = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The receiver sees broadcasts for every device, so those for another address are
                // dropped; the MAC comparison ignores case.
                if (target == null || !macAddress.equalsIgnoreCase(target.getAddress())) {
                    return;
                }
                if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                    // Answers the pairing request with the PIN bytes in the platform default
                    // charset.
                    target.setPin(pin.getBytes());
                } else {
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    // Any state other than bonding, whether bonded or back to none, ends the wait,
                    // so success and failure end it alike.
                    if (state != BluetoothDevice.BOND_BONDING) {
                        finished.countDown();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered before createBond so that the first pairing request cannot arrive unheard.
        context.registerReceiver(receiver, filter);
        pairingDevice = device;
        try {
            // If createBond returns false there is no wait at all; the result of the 30-second
            // await is ignored, so a timeout returns the same way as a finished bond.
            if (device.createBond()) {
                finished.await(30, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        } finally {
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * 取消 pairBluetoothDevice 开始的配对。
     */
    public void cancelPairBluetoothDevice() {
        if (pairingDevice == null) {
            return;
        }
        try {
            // cancelBondProcess is hidden from the public SDK
            pairingDevice.getClass().getMethod("cancelBondProcess").invoke(pairingDevice);
        } catch (Exception e) {
            LogUtils.e("cancel pairing failed: " + e);
        }
        // Cleared even when the reflective call fails, so a second cancel does nothing.
        pairingDevice = null;
    }
}
