package com.fendario.print.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

/**
 * 方法：
 * - onReceive
 *
 */
class UsbStatus$1 extends BroadcastReceiver {
    final /* synthetic */ UsbStatus this$0;

    UsbStatus$1(UsbStatus usbStatus) {
        this.this$0 = usbStatus;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            char c;
            int hashCode = action.hashCode();
            if (hashCode != -2114103349) {
                if (hashCode == -1608292967 && action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                    c = 1;
                    switch (c) {
                        case 0:
                            UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra("device");
                            if (this.this$0.mUsbStatusListener != null) {
                                this.this$0.mUsbStatusListener.onAttach(usbDevice);
                                return;
                            }
                            return;
                        case 1:
                            UsbDevice usbDevice2 = (UsbDevice) intent.getParcelableExtra("device");
                            if (this.this$0.mUsbStatusListener != null) {
                                this.this$0.mUsbStatusListener.onDetach(usbDevice2);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
                c = 65535;
                switch (c) {
                    case 0:
                        UsbDevice usbDevice3 = (UsbDevice) intent.getParcelableExtra("device");
                        if (this.this$0.mUsbStatusListener != null) {
                            this.this$0.mUsbStatusListener.onAttach(usbDevice3);
                            return;
                        }
                        return;
                    case 1:
                        UsbDevice usbDevice22 = (UsbDevice) intent.getParcelableExtra("device");
                        if (this.this$0.mUsbStatusListener != null) {
                            this.this$0.mUsbStatusListener.onDetach(usbDevice22);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                c = 0;
                switch (c) {
                    case 0:
                        UsbDevice usbDevice32 = (UsbDevice) intent.getParcelableExtra("device");
                        if (this.this$0.mUsbStatusListener != null) {
                            this.this$0.mUsbStatusListener.onAttach(usbDevice32);
                            return;
                        }
                        return;
                    case 1:
                        UsbDevice usbDevice222 = (UsbDevice) intent.getParcelableExtra("device");
                        if (this.this$0.mUsbStatusListener != null) {
                            this.this$0.mUsbStatusListener.onDetach(usbDevice222);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            } else {
                c = 65535;
                switch (c) {
                    case 0:
                        UsbDevice usbDevice322 = (UsbDevice) intent.getParcelableExtra("device");
                        if (this.this$0.mUsbStatusListener != null) {
                            this.this$0.mUsbStatusListener.onAttach(usbDevice322);
                            return;
                        }
                        return;
                    case 1:
                        UsbDevice usbDevice2222 = (UsbDevice) intent.getParcelableExtra("device");
                        if (this.this$0.mUsbStatusListener != null) {
                            this.this$0.mUsbStatusListener.onDetach(usbDevice2222);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    }
}
