/*
 * Lists the bonded Bluetooth devices. Tapping one saves its name and address through PrintUtil as
 * the default printer, shows the name and closes the screen.
 */
package com.cylelor.hao.ysl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.cylelor.hao.ysl.bluetoothprint.print.PrintUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择打印机：列出已配对的蓝牙设备，点击的设备成为默认打印机。
 */
public class MainActivity extends AppCompatActivity {

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.choose_printer);
        // devices and names are filled together, so a list position indexes the same device in
        // both.
        List<BluetoothDevice> devices = new ArrayList<>();
        List<String> names = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter the list stays empty.
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device);
                // Each row shows the device name, with its address on the next line.
                names.add(device.getName() + "\n" + device.getAddress());
            }
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            BluetoothDevice device = devices.get(position);
            // BtService later reads this saved address to connect.
            PrintUtil.setDefaultBluetoothDevice(this, device.getName(), device.getAddress());
            Toast.makeText(this, device.getName(), Toast.LENGTH_SHORT).show();
            finish();
        });
        setContentView(listView);
    }
}
