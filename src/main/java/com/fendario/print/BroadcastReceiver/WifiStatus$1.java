package com.fendario.print.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.annotation.RequiresApi;

/**
 * 方法：
 * - onReceive
 *
 */
class WifiStatus$1 extends BroadcastReceiver {
    final /* synthetic */ WifiStatus this$0;

    WifiStatus$1(WifiStatus wifiStatus) {
        this.this$0 = wifiStatus;
    }

    @RequiresApi(api = 21)
    public void onReceive(Context context, Intent intent) {
        char c = 1;
        String action = intent.getAction();
        Log.d(this.this$0.TAG, "onReceive: " + action);
        if (action != null) {
            switch (action.hashCode()) {
                case -1875733435:
                    if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
                        c = 0;
                        break;
                    }
                    c = 65535;
                    break;
                case -1172645946:
                    if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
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
                    switch (intent.getIntExtra("wifi_state", 4)) {
                        case 0:
                            Log.d(this.this$0.TAG, "");
                            this.this$0.wifiStatusListener.onWifiStatus(2);
                            return;
                        case 1:
                            Log.d(this.this$0.TAG, "onReceive: wifi关闭");
                            this.this$0.wifiStatusListener.onWifiStatus(1);
                            return;
                        case 2:
                            Log.d(this.this$0.TAG, "");
                            this.this$0.wifiStatusListener.onWifiStatus(4);
                            return;
                        case 3:
                            Log.d(this.this$0.TAG, "onReceive: wifi开启");
                            this.this$0.wifiStatusListener.onWifiStatus(3);
                            return;
                        default:
                            return;
                    }
                case 1:
                    NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                    if (networkInfo != null && networkInfo.getType() == 1) {
                        WifiInfo connectionInfo = ((WifiManager) context.getSystemService("wifi")).getConnectionInfo();
                        if (connectionInfo.getSSID().equals("<unknown ssid>")) {
                            this.this$0.wifiStatusListener.onWifiConnectStatus(2);
                            return;
                        } else if (!connectionInfo.getBSSID().equals("")) {
                            this.this$0.wifiStatusListener.onWifiConnectStatus(1);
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
}
