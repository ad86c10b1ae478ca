/*
 * Wraps a Bluetooth or Wi-Fi pipe and turns the first byte returned by StatusQuery.queryStatus
 * into a status code.
 */
package com.fendario.print.PrinterInformation;

import com.fendario.print.Transmission.BluetoothPipe;
import com.fendario.print.Transmission.Pipe;
import com.fendario.print.Transmission.WifiPipe;

public class DP230{

    private Pipe pipe;

    public DP230(BluetoothPipe pipe) {
        this.pipe = pipe;
    }

    public DP230(WifiPipe pipe) {
        this.pipe = pipe;
    }

    public int getPrinterStatus() {
        byte[] status = StatusQuery.queryStatus(pipe);
        if (status != null) {
            // Byte 0, 1, 2 and 4 give 1, 2, 3 and 4; a null reply, byte 3 or any other value gives
            // -1.
            switch (status[0]) {
                case 0:

                    return 1;
                case 1:

                    return 2;
                case 2:

                    return 3;
                case 4:

                    return 4;
                default:
                    break;
            }
        }
        return -1;
    }
}
