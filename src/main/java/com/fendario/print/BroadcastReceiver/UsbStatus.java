/*
 * Wraps a broadcast receiver that forwards USB attach and detach events to one listener. register
 * subscribes it on the given context to exactly those two actions, and unregister removes it
 * again. onReceive maps the action to a code: 0 for attached, 1 for detached, 65535 for anything
 * else. A switch on that code then calls onAttach or onDetach with the UsbDevice carried in the
 * intent.
 */
package com.fendario.print.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * 监听 USB 设备的插入和拔出。
 */
public class UsbStatus {

    /**
     * May be null; events are then received but dropped.
     */
    final UsbStatusListener mUsbStatusListener;
    private final Context context;
    /**
     * One fixed instance is kept, because unregisterReceiver must be given the same object that
     * was registered.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                char c;
                // The action's hash is tested first and equals then confirms it, so an unrelated
                // action with a matching hash never triggers a callback.
                int hashCode = action.hashCode();
                if (hashCode != -2114103349) {
                    if (hashCode == -1608292967 && action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                        // Code 1: a device was detached.
                        c = 1;
                        switch (c) {
                            case 0:
                                UsbDevice attachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                                if (mUsbStatusListener != null) {
                                    mUsbStatusListener.onAttach(attachedDevice);
                                    return;
                                }
                                return;
                            case 1:
                                UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                                if (mUsbStatusListener != null) {
                                    mUsbStatusListener.onDetach(detachedDevice);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    // Any action that is neither attach nor a confirmed detach gets 65535, which
                    // falls to default and calls nothing.
                    c = 65535;
                    switch (c) {
                        case 0:
                            UsbDevice attachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            if (mUsbStatusListener != null) {
                                mUsbStatusListener.onAttach(attachedDevice);
                                return;
                            }
                            return;
                        case 1:
                            UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            if (mUsbStatusListener != null) {
                                mUsbStatusListener.onDetach(detachedDevice);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    // Code 0: a device was attached.
                    c = 0;
                    switch (c) {
                        case 0:
                            // EXTRA_DEVICE holds the device that was plugged in.
                            UsbDevice attachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            if (mUsbStatusListener != null) {
                                mUsbStatusListener.onAttach(attachedDevice);
                                return;
                            }
                            return;
                        case 1:
                            UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            if (mUsbStatusListener != null) {
                                mUsbStatusListener.onDetach(detachedDevice);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                } else {
                    // The hash matched but the action string did not, so the event is ignored.
                    c = 65535;
                    switch (c) {
                        case 0:
                            UsbDevice attachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            if (mUsbStatusListener != null) {
                                mUsbStatusListener.onAttach(attachedDevice);
                                return;
                            }
                            return;
                        case 1:
                            UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            if (mUsbStatusListener != null) {
                                mUsbStatusListener.onDetach(detachedDevice);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    };

    public UsbStatus(Context context, UsbStatusListener listener) {
        this.context = context;
        this.mUsbStatusListener = listener;
    }

    /**
     * Both actions go into one filter, so a single receiver handles attach and detach.
     */
    public void register() {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);
    }

    public void unregister() {
        // Must follow register: unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        context.unregisterReceiver(receiver);
    }

    public interface UsbStatusListener {
        /**
         * Called on the main thread with the device taken from the broadcast.
         */
        void onAttach(UsbDevice device);

        void onDetach(UsbDevice device);
    }
}
