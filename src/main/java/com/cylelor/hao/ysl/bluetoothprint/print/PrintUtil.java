/*
 * Keeps the default Bluetooth printer's name and address in the "bluetoothPrinter" preferences
 * file. An empty string means no printer has been saved.
 */
package com.cylelor.hao.ysl.bluetoothprint.print;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 默认打印机（名称和地址）保存在 SharedPreferences 中。
 */
public class PrintUtil {
    private static final String FILE_NAME = "bluetoothPrinter";
    private static final String KEY_NAME = "defaultName";
    private static final String KEY_ADDRESS = "defaultAddress";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setDefaultBluetoothDevice(Context context, String name, String address) {
        // Both keys are written in one edit, so name and address always change together.
        preferences(context).edit().putString(KEY_NAME, name).putString(KEY_ADDRESS, address).apply();
    }

    /**
     * @return 是否已绑定默认打印机，不管蓝牙是否开启
     */
    public static boolean isBondPrinterIgnoreBluetooth(Context context) {
        // Depends only on the saved address, not on whether Bluetooth is on or the device is still
        // bonded.
        return !getDefaultBluethoothDeviceAddress(context).isEmpty();
    }

    public static String getDefaultBluetoothDeviceName(Context context) {
        return preferences(context).getString(KEY_NAME, "");
    }

    public static String getDefaultBluethoothDeviceAddress(Context context) {
        return preferences(context).getString(KEY_ADDRESS, "");
    }
}
