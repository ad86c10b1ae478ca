/*
 * Wraps a broadcast receiver that reports Wi-Fi radio state changes and Wi-Fi connection changes
 * to one listener. register subscribes it to WIFI_STATE_CHANGED_ACTION and CONNECTIVITY_ACTION on
 * the given context, and unregister removes it. onReceive maps the action to a code: 0 for a radio
 * state change, 1 for a connectivity change, 65535 for anything else. A switch on that code then
 * reads the intent and calls onWifiStatus or onWifiConnectStatus.
 */
package com.fendario.print.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

/**
 * 监听 Wi-Fi 的开关状态和连接状态。
 */
public class WifiStatus {

    final String TAG = "WifiStatus";
    /**
     * Must be non-null, because it is called without a null check.
     */
    final WifiStatusListener wifiStatusListener;
    private final Context context;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onReceive(Context context, Intent intent) {
            // Starts at 1 so that the connectivity case, which only breaks, keeps code 1; every
            // other path sets 0 or 65535.
            char c = 1;
            String action = intent.getAction();
            Log.d(TAG, "onReceive: " + action);
            if (action != null) {
                switch (action.hashCode()) {
                    case -1875733435:
                        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                            c = 0;
                            break;
                        }
                        c = 65535;
                        break;
                    case -1172645946:
                        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                            break;
                        }
                        c = 65535;
                        break;
                    default:
                        c = 65535;
                        break;
                }
                switch (c) {
                    case 0:
                        // WIFI_STATE_UNKNOWN and any value other than the four below fall to
                        // default and report nothing.
                        switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                            case WifiManager.WIFI_STATE_DISABLING:
                                Log.d(TAG, "");
                                wifiStatusListener.onWifiStatus(2);
                                return;
                            case WifiManager.WIFI_STATE_DISABLED:
                                Log.d(TAG, "onReceive: wifi关闭");
                                wifiStatusListener.onWifiStatus(1);
                                return;
                            case WifiManager.WIFI_STATE_ENABLING:
                                Log.d(TAG, "");
                                wifiStatusListener.onWifiStatus(4);
                                return;
                            case WifiManager.WIFI_STATE_ENABLED:
                                Log.d(TAG, "onReceive: wifi开启");
                                wifiStatusListener.onWifiStatus(3);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                        // Only connectivity changes on a Wi-Fi network are reported; changes on
                        // other network types are ignored.
                        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            WifiInfo connectionInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                            // When no network is joined, getSSID returns "<unknown ssid>", which
                            // is reported as 2.
                            if (connectionInfo.getSSID().equals("<unknown ssid>")) {
                                wifiStatusListener.onWifiConnectStatus(2);
                                return;
                            } else if (!connectionInfo.getBSSID().equals("")) {
                                wifiStatusListener.onWifiConnectStatus(1);
                                return;
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            }
        }
    };

    public WifiStatus(Context context, WifiStatusListener listener) {
        this.context = context;
        this.wifiStatusListener = listener;
    }

    public void register() {
        // Radio state and connectivity broadcasts share one receiver and one filter.
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
    }

    public void unregister() {
        // Must follow register: unregistering a receiver that is not registered throws
        // IllegalArgumentException.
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
