/*
 * Prints a QR-code label for a given content string on a paired Bluetooth printer. With a bonded
 * DP-130 or DL-206 printer, a worker thread opens a BluetoothPipe, stores it and a new ZPL printer
 * on the activity, and prints one 600-long label: a logo, the QR code and a caption, with the
 * positions chosen per model. Other bonded printers receive the job through BtService, and with no
 * bonded printer MainActivity is opened instead.
 */
package com.cylelor.hao.ysl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fendario.print.PrintCommands.ZPL;
import com.fendario.print.Transmission.BluetoothPipe;
import com.cylelor.hao.ysl.bluetoothprint.print.PrintUtil;

import java.io.IOException;
import java.util.Locale;

import net.posprinter.utils.BitmapProcess;

class PrintCodeThread extends Thread {
    /**
     * type and username are used only when the job is handed to BtService; direct printing uses
     * content alone.
     */
    PrintCodeThread(FuctionActivity.MyFuction fuction, String content, String type, String username) {
        myFuction = fuction;
        this.content = content;
        this.type = type;
        this.username = username;
    }

    final FuctionActivity.MyFuction myFuction;
    final String content;
    final String type;
    final String username;

    @Override
    public void run() {
        if (PrintUtil.isBondPrinterIgnoreBluetooth(myFuction.activity.getApplicationContext())) {
            // Model names are upper-cased before the prefix test, so the match is
            // case-insensitive.
            if (PrintUtil.getDefaultBluetoothDeviceName(myFuction.activity.getApplicationContext()).toUpperCase(Locale.ROOT).startsWith("DP-130") || PrintUtil.getDefaultBluetoothDeviceName(myFuction.activity.getApplicationContext()).toUpperCase(Locale.ROOT).startsWith("DL-206")) {
                new Thread(() -> {
                    try {
                        BluetoothPipe pipe = new BluetoothPipe(PrintUtil.getDefaultBluethoothDeviceAddress(myFuction.activity.getApplicationContext()));
                        myFuction.activity.pipe = pipe;
                        myFuction.activity.smartPrint = new ZPL(myFuction.activity.pipe);
                        // The logo resource is scaled to a width of 250 before printing, so both
                        // layouts place the same bitmap.
                        Bitmap bitmap = BitmapProcess.compressBmpByYourWidth(BitmapFactory.decodeResource(myFuction.activity.getResources(),R.drawable.hbscjg), 250);
                        // DL-206 uses printText with positions further right; DP-130 uses
                        // printTextTTF with a smaller left offset.
                        if (PrintUtil.getDefaultBluetoothDeviceName(myFuction.activity.getApplicationContext()).toUpperCase(Locale.ROOT).startsWith("DL-206")) {
                            myFuction.activity.smartPrint.setLabelStart();
                            myFuction.activity.smartPrint.setLabelWidth(4000);
                            myFuction.activity.smartPrint.setLabelLength(600);
                            myFuction.activity.smartPrint.printBitmap(280, 80, bitmap);
                            // Size 10 with error-correction level Q; the QR code sits between the
                            // logo at y=80 and the caption at y=480.
                            myFuction.activity.smartPrint.printQRCode(304, 200, 10, 'Q', content);
                            myFuction.activity.smartPrint.printText(320, 480, 1, 1, "药安食美扫一扫");
                            myFuction.activity.smartPrint.setLabelEnd();
                        } else {
                            myFuction.activity.smartPrint.setLabelStart();
                            myFuction.activity.smartPrint.setLabelWidth(4000);
                            myFuction.activity.smartPrint.setLabelLength(600);
                            myFuction.activity.smartPrint.printBitmap(160, 80, bitmap);
                            // On DP-130 the QR code starts at y=160, and its caption follows at
                            // y=440.
                            myFuction.activity.smartPrint.printQRCode(176, 160, 10, 'Q', content);
                            myFuction.activity.smartPrint.printTextTTF(200, 440, 24, 24, "药安食美扫一扫");
                            myFuction.activity.smartPrint.setLabelEnd();
                        }
                        // The job's own connection is released once its label is sent.
                        pipe.close();
                    } catch (IOException e) {
                        // A failure to open the pipe or to print is only logged, and no label
                        // comes out.
                        e.printStackTrace();
                    }
                }).start();
            } else {
                // Other bonded printers get the job through BtService under action_print_code,
                // which also carries type, username and serverIp.
                Intent printIntent = new Intent(myFuction.activity.getApplicationContext(), BtService.class);
                printIntent.putExtra("type", type);
                printIntent.putExtra("content", content);
                printIntent.putExtra("username", username);
                printIntent.putExtra("serverIp", myFuction.activity.serverIp);
                printIntent.setAction("action_print_code");
                myFuction.activity.startService(printIntent);
            }
        } else {
            Intent mainIntent = new Intent(myFuction.activity.getApplicationContext(), MainActivity.class);
            myFuction.activity.startActivity(mainIntent);
        }
    }
}
