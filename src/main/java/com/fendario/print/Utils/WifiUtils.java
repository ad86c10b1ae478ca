/*
 * Hands out a new socket on each call, with no address or timeout set.
 */
package com.fendario.print.Utils;

import java.net.Socket;

public class WifiUtils {

    /**
     * @return 一个未连接的 Socket，由 WifiPipe 连接到打印机。
     */
    public static Socket getConnectWifiSocket() {
        return new Socket();
    }
}
