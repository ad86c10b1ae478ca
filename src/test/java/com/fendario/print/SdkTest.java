/*
 * Tests the printing SDK's transports, status receivers and command builders under Robolectric,
 * without a real printer. WifiPipe talks to a local ServerSocket that plays the printer.
 * BluetoothPipe and UsbPipe run over Robolectric's shadow adapter, sockets and USB connections, or
 * over the hand-made Connection below. UsbStatus and WifiStatus get intents that only reach them
 * when the main looper is idled. CPCL and EPL write into Capture, so the asserts can compare the
 * exact command text.
 */
package com.fendario.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import com.fendario.print.BroadcastReceiver.UsbStatus;
import com.fendario.print.BroadcastReceiver.WifiStatus;
import com.fendario.print.PrintCommands.CPCL;
import com.fendario.print.PrintCommands.EPL;
import com.fendario.print.PrinterInformation.DP230;
import com.fendario.print.Transmission.BluetoothPipe;
import com.fendario.print.Transmission.Pipe;
import com.fendario.print.Transmission.UsbPipe;
import com.fendario.print.Transmission.WifiPipe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Permissions, system services and broadcasts in every test go through this one Robolectric
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * DataInputStream.readFully blocks until exactly length bytes arrive, or throws EOFException
     * if the stream ends first, so an assert never sees half a command.
     */
    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        new DataInputStream(in).readFully(data);
        return data;
    }

    @Test
    public void wifiPipeSendsAndReadsAndReportsRefusedOrUnconnectedSockets() throws Exception {
        // Port 0 lets the system pick a free port. The pipe connects in its constructor through
        // the listen backlog, so accept() can come after it.
        try (ServerSocket server = new ServerSocket(0)) {
            WifiPipe pipe = new WifiPipe("127.0.0.1", server.getLocalPort());
            try (Socket printer = server.accept()) {
                // Offset 1 and length 3 skip the leading 9, so only 1, 2, 3 may reach the printer
                // side.
                assertTrue(pipe.send(new byte[]{9, 1, 2, 3}, 1, 3));
                assertArrayEquals(new byte[]{1, 2, 3}, readFully(printer.getInputStream(), 3));
                printer.getOutputStream().write(7);
                byte[] reply = new byte[4];
                // read returns the count it got: 1, although the buffer has room for 4.
                assertEquals(1, pipe.read(reply, 0, 4));
                assertEquals(7, reply[0]);
                assertTrue(pipe.isConnected());
            }
            // After close, send reports false instead of throwing.
            pipe.close();
            assertFalse(pipe.isConnected());
            assertFalse(pipe.send(new byte[1], 0, 1));
        }
        int closedPort;
        // The port is taken and then released when the server closes, so connecting to it
        // afterwards is refused and the constructor throws ConnectException.
        try (ServerSocket gone = new ServerSocket(0)) {
            closedPort = gone.getLocalPort();
        }
        try {
            new WifiPipe("127.0.0.1", closedPort);
            fail();
        } catch (ConnectException expected) {
        }
        try {
            // An unconnected Socket is refused with the message java.net.Socket gives when streams
            // are asked of an unconnected socket.
            new WifiPipe(new Socket());
            fail();
        } catch (SocketException expected) {
            assertEquals("Socket is not connected", expected.getMessage());
        }
    }

    @Test
    public void dp230MapsTheStatusReplyAndNoReply() throws Exception {
        // status byte -> getPrinterStatus(); null: the printer does not answer
        Integer[][] cases = {{0, 1}, {1, 2}, {2, 3}, {4, 4}, {3, -1}, {null, -1}};
        // One pipe and accepted socket per case. Traced: the printer answers the query with 2, and
        // getPrinterStatus returns 3. The undefined byte 3 and silence both give -1.
        try (ServerSocket server = new ServerSocket(0)) {
            for (Integer[] c : cases) {
                WifiPipe pipe = new WifiPipe("127.0.0.1", server.getLocalPort());
                // In the silent case the 300 ms timeout ends the wait, so the test does not hang.
                pipe.setTimeOut(300);
                try (Socket printer = server.accept()) {
                    // getPrinterStatus writes the query and then blocks reading. The printer side
                    // must therefore read the query and answer on its own thread.
                    Thread answer = new Thread(() -> {
                        try {
                            assertArrayEquals(new byte[]{0x1B, '!', '?'}, readFully(printer.getInputStream(), 3));
                            if (c[0] != null) {
                                printer.getOutputStream().write(c[0]);
                            }
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    });
                    answer.start();
                    assertEquals("status byte " + c[0], (int) c[1], new DP230(pipe).getPrinterStatus());
                    // Joined before the try closes the printer socket, so the thread never reads
                    // from a closed socket.
                    answer.join();
                }
                pipe.close();
            }
        }
    }

    @Test
    public void bluetoothPipeByMacSendsAndReadsAndBluetoothOffIsReported() throws Exception {
        // Granted before any adapter call, since on API 31 and above these calls need
        // BLUETOOTH_CONNECT.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The asserts below read the pipe's bytes from this socket's shadow streams, so they rely
        // on the pipe reaching the same socket for MAC.
        BluetoothSocket socket = adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
        BluetoothPipe pipe = new BluetoothPipe(MAC);
        assertTrue(pipe.isConnected());
        assertTrue(pipe.send(new byte[]{1, 2, 3}, 0, 3));
        assertArrayEquals(new byte[]{1, 2, 3}, readFully(shadowOf(socket).getOutputStreamSink(), 3));
        // Bytes fed here are what the pipe's read returns.
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{5, 6});
        byte[] reply = new byte[2];
        assertEquals(2, pipe.read(reply, 0, 2));
        assertArrayEquals(new byte[]{5, 6}, reply);
        pipe.close();
        assertFalse(pipe.isConnected());

        // With the adapter off, the constructor fails with IOException and this message.
        shadowOf(adapter).setEnabled(false);
        try {
            new BluetoothPipe(MAC);
            fail();
        } catch (IOException expected) {
            assertEquals("Bluetooth is not enabled", expected.getMessage());
        }
    }

    @Test
    public void bluetoothPipePairsWithThePinBeforeItConnects() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // Makes the shadow's createBond report success, so the pipe goes on to wait for the
        // pairing broadcasts.
        shadowOf(device).setCreatedBond(true);
        BluetoothPipe[] pipe = new BluetoothPipe[1];
        // The PIN constructor blocks until bonding is done. It runs on a worker so this thread can
        // deliver the broadcasts it waits for.
        Thread worker = new Thread(() -> {
            try {
                pipe[0] = new BluetoothPipe(app, MAC, "1234");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // the system asks for the PIN, then tells the bond is made
        for (int i = 0; i < 200 && shadowOf(device).getPin() == null; i++) {
            // Broadcasts reach receivers only when the main looper is idled on the next line.
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());
        // BOND_BONDED lets the constructor finish bonding and connect.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        // The join is bounded, and isAlive then shows whether the constructor returned or is still
        // stuck.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertTrue(pipe[0].isConnected());
    }

    /**
     * The printer interface is not first. The pipe has to skip the HID interface with its
     * interrupt endpoint 0x83, then tell bulk IN 0x81 from bulk OUT 0x02 by the direction bit
     * 0x80.
     */
    private static UsbDevice usbPrinter() {
        // a keyboard-like interface first, then the printer interface with its bulk endpoints
        UsbInterface hid = new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        return usbPrinter(hid, new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0));
    }

    /**
     * Lets a test pick the HID interface and the printer's endpoints. The device name set here is
     * the one UsbStatus reports below.
     */
    private static UsbDevice usbPrinter(UsbInterface hid, UsbEndpoint... endpoints) {
        UsbInterface printer = new UsbInterface(1, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{hid, printer});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void usbPipeSendsOnThePrinterBulkEndpointAndNeedsPermission() throws Exception {
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice device = usbPrinter();
        // Added without permission (false), so opening the device fails first.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        try {
            // The message comes from opening the device without the user's permission.
            new UsbPipe(app, device);
            fail();
        } catch (Exception expected) {
            assertEquals("User has not given permission to device", expected.getMessage());
        }
        usbManager.grantPermission(device);
        UsbPipe pipe = new UsbPipe(app, device);
        assertTrue(pipe.isConnected());
        // Reflection reads UsbPipe's private fields, so these names must match them. The addresses
        // show that both endpoints came from the printer interface and not from the HID's 0x83.
        assertEquals(0x02, ((UsbEndpoint) ReflectionHelpers.getField(pipe, "outEndpoint")).getAddress());
        assertEquals(0x81, ((UsbEndpoint) ReflectionHelpers.getField(pipe, "inEndpoint")).getAddress());
        UsbDeviceConnection connection = ReflectionHelpers.getField(pipe, "connection");
        assertTrue(pipe.send(new byte[]{1, 2, 3}, 0, 3));
        // The shadow connection collects what bulk transfers write on its outgoing stream.
        assertArrayEquals(new byte[]{1, 2, 3}, readFully(shadowOf(connection).getOutgoingDataStream(), 3));
        pipe.close();
        assertFalse(pipe.isConnected());
        // A closed pipe refuses to send and returns false.
        assertFalse(pipe.send(new byte[1], 0, 1));
    }

    /** A USB connection that tells what it gave back; its bulk transfers fail after the first. */
    private static class Connection extends UsbDeviceConnection {
        boolean released;
        boolean closed;
        int transfers;

        Connection(UsbDevice device) {
            super(device);
        }

        @Override
        public boolean releaseInterface(UsbInterface usbInterface) {
            released = true;
            return true;
        }

        @Override
        public void close() {
            closed = true;
        }

        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // The first call returns length as a full success; every later call returns -1. A
            // two-chunk send thus gets success, then failure.
            return transfers++ == 0 ? length : -1;
        }
    }

    @Test
    public void usbPipeGivesBackADeviceWithoutBulkInAndFailsASendWhoseChunkFails() throws Exception {
        // The printer interface has only bulk OUT 0x02, and the HID interface has no endpoints at
        // all.
        UsbDevice outOnly = usbPrinter(new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0));
        Connection connection = new Connection(outOnly);
        try {
            // This constructor takes a connection that is already open. Without a bulk IN it
            // throws, and the next assert checks that it first released the interface and closed
            // the connection.
            new UsbPipe(connection, outOnly);
            fail();
        } catch (Exception expected) {
            assertEquals("Usb connection failed", expected.getMessage());
        }
        assertTrue(connection.released && connection.closed);

        // usbPrinter() is called twice. The connection wraps one equal device and the pipe gets
        // the other.
        UsbPipe pipe = new UsbPipe(new Connection(usbPrinter()), usbPrinter());
        // SDK_INT is a static shared by all tests in the JVM, so it is saved and restored in
        // finally.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            // before API 28 the 20000 bytes go in two chunks, and the second fails
            assertFalse(pipe.send(new byte[20000], 0, 20000));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void usbStatusTellsAttachAndDetach() {
        List<String> events = new ArrayList<>();
        UsbStatus status = new UsbStatus(app, new UsbStatus.UsbStatusListener() {
            public void onAttach(UsbDevice device) {
                events.add("attach " + device.getDeviceName());
            }

            public void onDetach(UsbDevice device) {
                events.add("detach " + device.getDeviceName());
            }
        });
        status.register();
        UsbDevice device = usbPrinter();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Both intents are queued and then delivered in order on this idle.
        shadowOf(Looper.getMainLooper()).idle();
        status.unregister();
        // Sent after unregister, this attach must not reach the listener, so the expected list
        // holds only two events.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("attach /dev/bus/usb/001/002", "detach /dev/bus/usb/001/002"), events);
    }

    @Test
    public void wifiStatusTellsStateAndConnection() {
        List<String> events = new ArrayList<>();
        WifiStatus status = new WifiStatus(app, new WifiStatus.WifiStatusListener() {
            public void onWifiStatus(int state) {
                events.add("state " + state);
            }

            public void onWifiConnectStatus(int state) {
                events.add("connect " + state);
            }
        });
        status.register();
        // The platform values are WIFI_STATE_ENABLED = 3 and WIFI_STATE_DISABLED = 1, hence "state
        // 3" and "state 1".
        for (int state : new int[]{WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_DISABLED}) {
            app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        }
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi);
        // The first connectivity broadcast comes while WifiManager has no connection info and
        // yields "connect 2". The same intent after setConnectionInfo yields "connect 1", so the
        // outcome follows the WifiManager's connection info, not the NetworkInfo alone.
        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        WifiInfo info = new WifiInfo.Builder().setSsid("shop".getBytes()).setBssid("02:00:00:00:00:01").build();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        status.unregister();
        // The two states come first because the connect intent is only delivered after they are
        // queued and the looper is idled.
        assertEquals(List.of("state 3", "state 1", "connect 2", "connect 1"), events);
    }

    /** A pipe that keeps what is sent. */
    private static class Capture extends Pipe {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        public boolean send(byte[] data, int offset, int length) {
            sent.write(data, offset, length);
            return true;
        }

        public int read(byte[] data, int offset, int length) {
            return -1;
        }

        public void close() {
        }

        public boolean setTimeOut(int time) {
            return true;
        }

        public boolean isConnected() {
            return true;
        }

        String text() {
            // Decoded as GBK because the Chinese text is sent in GBK, as the byte assert below
            // checks.
            return new String(sent.toByteArray(), Charset.forName("GBK"));
        }
    }

    @Test
    public void cpclBuildsBitmapAndTextCommands() {
        Capture pipe = new Capture();
        CPCL cpcl = new CPCL(pipe);
        // 10 by 2 pixels: row 0 is black at x=0 and x=9, row 1 is dark grey at x=1 and light grey
        // at x=2.
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 0, Color.BLACK);
        bitmap.setPixel(1, 1, Color.DKGRAY);
        bitmap.setPixel(2, 1, Color.LTGRAY);
        // Worked through: 10 pixels pad to 2 bytes a row. Row 0 sets bit 7 of byte 0 (0x80) and
        // bit 6 of byte 1 (0x40). Row 1 sets 0x40 for dark grey and leaves light grey out, giving
        // 0x40 0x00. The two rows print at x=5, y=6.
        assertTrue(cpcl.printBitmap(5, 6, bitmap));
        // 2 bytes a row, the leftmost pixel in the highest bit; grey prints below the threshold only
        assertEquals("2 2 5 6 80404000\r\n", pipe.text());
        pipe.sent.reset();
        cpcl.printText(10, 20, 90, 4, 0, "中文");
        // Angle 45 gives plain TEXT with no rotation suffix, unlike 90, which gives TEXT90.
        cpcl.printText(10, 20, 45, 4, 0, "A");
        assertEquals("TEXT90 4 0 10 20 中文\r\nTEXT 4 0 10 20 A\r\n", pipe.text());
        // 23 bytes: 17 for "TEXT90 4 0 10 20 ", 4 for the two GBK characters at 2 bytes each, and
        // 2 for CR LF.
        assertArrayEquals("TEXT90 4 0 10 20 中文\r\n".getBytes(Charset.forName("GBK")), java.util.Arrays.copyOf(pipe.sent.toByteArray(), 23));
    }

    @Test
    public void eplRefusesValuesOutOfRangeAndSendsNothingForThem() {
        Capture pipe = new Capture();
        EPL epl = new EPL(pipe);
        // The bounds are 65535 for the first value and 240 for the second. Just past them, or -1,
        // the call is refused.
        assertFalse(epl.setLabelLength(65536, 24));
        assertFalse(epl.setLabelLength(100, 241));
        assertFalse(epl.setLabelLength(-1, 24));
        assertFalse(epl.setLabelWidth(-1));
        assertFalse(epl.boxDraw(0, 0, 10, -10, 2));
        assertFalse(epl.lineDrawBlack(-1, 0, 10, 10));
        // Nothing was written, so each range check runs before anything is sent.
        assertEquals(0, pipe.sent.size());
        assertTrue(epl.setLabelLength(65535, 240));
        assertTrue(epl.setLabelWidth(0));
        // Each accepted call writes one line ended by CR LF, holding only its values.
        assertEquals("65535240\r\n0\r\n", pipe.text());
    }
}
