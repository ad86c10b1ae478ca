package com.fendario.print.BroadcastReceiver;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * 监听 USB 设备的插入和拔出。
 */
public class UsbStatus {

    final UsbStatusListener mUsbStatusListener;
    private final Context context;
    private final UsbStatus$1 receiver = new UsbStatus$1(this);

    public UsbStatus(Context context, UsbStatusListener listener) {
        this.context = context;
        this.mUsbStatusListener = listener;
    }

    public void register() {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    public interface UsbStatusListener {
        void onAttach(UsbDevice device);

        void onDetach(UsbDevice device);
    }
}
