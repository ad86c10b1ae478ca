/*
 * Runs each print job from the bridge object the page calls as android down to the bytes on a
 * shadow Bluetooth socket. printer binds a named default device and pipes its socket's output into
 * sink, a bridge call starts the job, and printed drains sink until it goes quiet. The device name
 * chooses the format: DL-206 gets one ZPL label, DP-130 a chain of short ZPL labels, and
 * Printer-58 a BtService start that writes ESC/POS.
 */
package com.cylelor.hao.ysl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.cylelor.hao.ysl.bluetoothprint.print.PrintUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import stubserver.StubServer;

/** Each job starts at the bridge that the web app calls; Robolectric's Bluetooth shadows are the printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    /**
     * Voucher page that order QR codes point to, with the order id appended; order 1002 encodes
     * DZPZ followed by 1002.
     */
    private static final String DZPZ = StubServer.IP + "/static/ncpsc/index.html#/pages/sh/qrcode/dzpz?id=";
    private final Application app = RuntimeEnvironment.getApplication();
    private FuctionActivity activity;
    private FuctionActivity.MyFuction bridge;
    private PipedInputStream sink;
    private BluetoothSocket socket;

    /**
     * The adapter must be enabled and the connect permission granted before the activity is built;
     * the bridge is the object registered under the name android, the same one the page would
     * call.
     */
    @Before
    public void setUp() throws Exception {
        StubServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = new Intent(app, FuctionActivity.class).putExtra("url", StubServer.URL).putExtra("serverIp", StubServer.IP);
        activity = Robolectric.buildActivity(FuctionActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (FuctionActivity.MyFuction) shadowOf(webView).getJavascriptInterface("android");
    }

    /**
     * Devices come from the shadow adapter by MAC; only the name is set, and the name is what
     * tells the printers apart.
     */
    private static BluetoothDevice bonded(String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Binds a printer as the default and catches what is written to its socket. */
    private void printer(String name) throws Exception {
        // Every printer uses the same MAC, so each call rebinds that one device under a new name.
        BluetoothDevice device = bonded(name, "00:11:22:33:44:55");
        PrintUtil.setDefaultBluetoothDevice(app, name, device.getAddress());
        ShadowBluetoothDevice.reset();
        // The tests read this socket's output and check its isConnected afterwards, so the print
        // code has to receive this same socket.
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // 1 << 22 is 4,194,304 bytes, room for a whole job, so the writer need not wait for
        // printed to start reading.
        sink = new PipedInputStream(1 << 22);
        shadowOf(socket).setOutputStream(new PipedOutputStream(sink));
    }

    /** What the printer got, once it has been quiet for a while. */
    private String printed() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long quietSince = System.currentTimeMillis();
        // Waits up to 10 s for the first byte, then stops after 3 s of silence: bytes at 0.5 s and
        // 1.2 s end the loop at about 4.2 s.
        while (System.currentTimeMillis() - quietSince < (out.size() == 0 ? 10000 : 3000)) {
            int available = sink.available();
            if (available > 0) {
                byte[] buffer = new byte[available];
                out.write(buffer, 0, sink.read(buffer));
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
        // GBK matches the encoding the ZPL commands are built with, so Chinese text compares as
        // written.
        return new String(out.toByteArray(), Charset.forName("GBK"));
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty pieces, so a match at the very end counts: two ^XZ ending
        // a string yield 3 pieces and a count of 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void orderOnDl206IsOneLabelWithLinesTotalAndQrCodes() throws Exception {
        printer("DL-206 0001");
        bridge.print("1002", "Q02");
        String label = printed();
        // One ^XA means the whole order, its lines and codes included, is a single label.
        assertEquals(1, count(label, "^XA"));
        assertTrue(label.contains("^A0N,48,48^FD冀农冷链^FS"));
        assertTrue(label.contains("^FO240,192^A0N,24,24^FD订单编号：CK20261201002^FS"));
        assertTrue(label.contains("^FD  商品：牛肉^FS") && label.contains("^FD  商品：羊肉^FS"));
        assertTrue(label.contains("^FD  产地：^FS"));
        // 800 + deposit 2 + 500 + no deposit
        assertTrue(label.contains("^FD总计：1302.0元^FS"));
        assertTrue(label.contains("^BQN,2,5^FDQA," + DZPZ + "1002^FS"));
        // ACode 1302...: a trace code for each line
        assertTrue(label.contains("spzsNew?mxid=M3^FS") && label.contains("^FD羊肉的追溯码^FS"));
        // 38 bytes per row and 11400 bytes in all mean a 300-row bitmap between 297 and 304 pixels
        // wide.
        assertTrue(label.contains("^GFA,11400,11400,38,"));
        // The label ends with two ^XZ, the label end and one more; the unknown-order test shows
        // that extra close is sent even when nothing is printed.
        assertTrue(label.endsWith("^FD谢谢惠顾，欢迎再次光临！^FS\r\n^XZ\r\n^XZ\r\n"));
        // The socket is closed once the job is done.
        assertFalse(socket.isConnected());
    }

    @Test
    public void longOrdersOnDl206PutTheTotalBelowTheLastLine() throws Exception {
        printer("DL-206 0001");
        bridge.print("1003", "Q03");
        String label = printed();
        // five lines, 24 units each: the fifth subtotal at 76+4*24, the total two rows lower
        assertTrue(label.contains("^FO280,1376^A0N,24,24^FD  小计：150.0元^FS"));
        assertTrue(label.contains("^FO240,1440^A0N,24,24^FD总计：530.0元^FS"));
        // Called again for a fresh socket and sink, since the first job's socket has been closed.
        printer("DL-206 0001");
        bridge.printDj("1003", "Q03");
        label = printed();
        // cold chain: 12 units a line, the fifth quantity at 60+4*12
        assertTrue(label.contains("^FO280,864^A0N,24,24^FD  数量：50.0斤^FS"));
        assertTrue(label.contains("^FO240,992^A0N,24,24^FD总计：530.0元^FS"));
    }

    @Test
    public void orderOnDp130IsAChainOfLabels() throws Exception {
        printer("DP-130 0002");
        bridge.print("1001", "Q01");
        String labels = printed();
        // header, details, one line, total, QR, logo; no trace codes
        assertEquals(6, count(labels, "^XA"));
        // Seven ends for six starts: one extra ^XZ, as on DL-206.
        assertEquals(7, count(labels, "^XZ"));
        // Each short label sets its own length of 120 dots and prints with the TrueType font.
        assertTrue(labels.contains("^LL120\r\n^FO160,0^A@N,36,36,E:SIMSUN.TTF^FD绿源果蔬批发^FS"));
        // The deposit of this order is printed as the literal text null.
        assertTrue(labels.contains("^FD  件数：50.0箱    总押金：null元^FS"));
        assertTrue(labels.contains("^FD总计：175.0元^FS"));
        assertTrue(labels.contains("^FDQA," + DZPZ + "1001^FS"));
        assertTrue(!labels.contains("spzsNew"));
    }

    @Test
    public void coldChainOrderOnBothPrinters() throws Exception {
        printer("DL-206 0001");
        bridge.printDj("1002", "Q02");
        String label = printed();
        assertEquals(1, count(label, "^XA"));
        // printDj puts the company code passed in, Q02, on the label as the enterprise number.
        assertTrue(label.contains("^FO240,224^A0N,24,24^FD企业编号：Q02^FS"));
        assertTrue(label.contains("^FO280,512^A0N,24,24^FD  商品：羊肉^FS"));
        assertTrue(label.contains("^FD  数量：20.0公斤^FS") && label.contains("^FD总计：1302.0元^FS"));

        printer("DP-130 0002");
        bridge.printDj("1001", "Q01");
        String labels = printed();
        // header, details, one line, logo
        assertEquals(4, count(labels, "^XA"));
        assertTrue(labels.contains("^LL120\r\n^FO120,0^A@N,24,24,E:SIMSUN.TTF^FD  商品：苹果^FS"));
        assertTrue(labels.contains("^FD  数量：50.0斤^FS"));
        assertFalse(socket.isConnected());
    }

    @Test
    public void qrCodeOnBothPrinters() throws Exception {
        printer("DL-206 0001");
        bridge.printCode("https://trace.example/q/42", "1", "admin");
        String label = printed();
        // A printCode label opens with the GBK charset command, width 4000 and length 600, and
        // draws a bitmap at 280,80 before the code.
        assertTrue(label.startsWith("^XA^CI26\r\n^PW4000\r\n^LL600\r\n^FO280,80^GFA,"));
        // QR codes here use magnification 10 and error level Q, and the URL is encoded exactly as
        // given.
        assertTrue(label.contains("^FO304,200^BQN,2,10^FDQA,https://trace.example/q/42^FS"));
        assertTrue(label.endsWith("^FO320,480^A0N,24,24^FD药安食美扫一扫^FS\r\n^XZ\r\n"));
        assertFalse(socket.isConnected());

        printer("DP-130 0002");
        bridge.printCode("https://trace.example/q/42", "1", "admin");
        label = printed();
        assertTrue(label.contains("^FO176,160^BQN,2,10^FDQA,https://trace.example/q/42^FS"));
        assertTrue(label.endsWith("^FO200,440^A@N,24,24,E:SIMSUN.TTF^FD药安食美扫一扫^FS\r\n^XZ\r\n"));
    }

    @Test
    public void unknownOrderPrintsNothingButClosesTheLabel() throws Exception {
        printer("DL-206 0001");
        bridge.print("9999", "Q01");
        // An unknown order id sends only the label end, with no ^XA.
        assertEquals("^XZ\r\n", printed());
        printer("DL-206 0001");
        // A company code that does not match the order does the same.
        bridge.printDj("1001", "WRONG");
        assertEquals("^XZ\r\n", printed());
    }

    @Test
    public void anotherPrinterGoesToBtServiceWhichPrintsEscPos() throws Exception {
        printer("Printer-58");
        Runnable[] calls = {() -> bridge.print("1002", "Q02"), () -> bridge.printDj("1001", "Q01"),
                () -> bridge.printCode("https://trace.example/q/42", "1", "admin")};
        // Each row holds the expected service action, then two lines the receipt must contain;
        // ESC/POS lines end in a newline, not ^FS.
        String[][] expected = {
                {"action_print_blue", "  件数：20.0袋    总押金：2.0元\n", "总计：1302.0元\n"},
                {"action_print_bluell", "  数量：50.0斤\n", "总计：175.0元\n"},
                {"action_print_code", "https://trace.example/q/42", "药安食美扫一扫\n"}};
        for (int k = 0; k < calls.length; k++) {
            String[] job = expected[k];
            calls[k].run();
            Intent intent = null;
            // Polls up to 100 × 50 ms, about 5 s, for the service the bridge starts.
            for (int i = 0; i < 100 && intent == null; i++) {
                Thread.sleep(50);
                intent = shadowOf(app).getNextStartedService();
            }
            assertEquals(job[0], intent.getAction());
            assertEquals(StubServer.IP, intent.getStringExtra("serverIp"));
            // Robolectric records the start but does not run the service, so it is created and
            // started here by hand with the recorded intent.
            Robolectric.buildService(BtService.class, intent).create().startCommand(0, 1);
            String receipt = printed();
            // Every receipt begins with ESC @, the ESC/POS initialize command.
            assertTrue(receipt.startsWith("\u001b@"));
            assertTrue(receipt, receipt.contains(job[1]) && receipt.contains(job[2]));
            printer("Printer-58");
        }
    }

    @Test
    public void withoutAPrinterMainActivityOpensAndTheTappedDeviceBecomesTheDefault() throws Exception {
        // No printer is bound in this test, so the bridge opens MainActivity to choose one instead
        // of printing.
        bridge.printCode("https://trace.example/q/42", "1", "admin");
        Intent intent = null;
        for (int i = 0; i < 100 && intent == null; i++) {
            Thread.sleep(50);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        devices.add(bonded("DL-206 0001", "00:11:22:33:44:55"));
        devices.add(bonded("DP-130 0002", "00:11:22:33:44:66"));
        // A LinkedHashSet keeps insertion order, so list item 1 is the DP-130.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getCount());
        assertEquals("DP-130 0002\n00:11:22:33:44:66", list.getAdapter().getItem(1));
        // Tapping an item stores it as the default printer and finishes the list screen.
        shadowOf(list).performItemClick(1);
        assertTrue(PrintUtil.isBondPrinterIgnoreBluetooth(app));
        assertEquals("DP-130 0002", PrintUtil.getDefaultBluetoothDeviceName(app));
        assertEquals("00:11:22:33:44:66", PrintUtil.getDefaultBluethoothDeviceAddress(app));
        assertTrue(main.isFinishing());
    }
}
