package com.fendario.print.BroadcastReceiver;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

/**
 * 监听 Wi-Fi 的开关状态和连接状态。
 */
public class WifiStatus {

    final String TAG = "WifiStatus";
    final WifiStatusListener wifiStatusListener;
    private final Context context;
    private final WifiStatus$1 receiver = new WifiStatus$1(this);

    public WifiStatus(Context context, WifiStatusListener listener) {
        this.context = context;
        this.wifiStatusListener = listener;
    }

    public void register() {
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    public interface WifiStatusListener {
        /**
         * @param status 1 关闭，2 正在关闭，3 开启，4 正在开启
         */
        void onWifiStatus(int status);

        /**
         * @param status 1 已连接，2 未连接
         */
        void onWifiConnectStatus(int status);
    }
}
