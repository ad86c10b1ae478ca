/*
 * Builds the whole print job as ESC/POS bytes in memory, then sends it to the saved default
 * Bluetooth printer. onStartCommand moves the work to a new thread. print chooses the layout from
 * the intent action; for orders it first fetches the order as JSON over HTTP and parses it into
 * OutDjBean. center, line, qrCode and bitmap all append to the same ByteArrayOutputStream, so the
 * order of their calls is the order on paper. A BluetoothPipe is opened only after the job is
 * fully built, then written once and closed.
 */
package com.cylelor.hao.ysl;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import com.alibaba.fastjson.JSONObject;
import com.cylelor.hao.ysl.bluetoothprint.print.PrintUtil;
import com.cylelor.utils.bean.OutDjBean;
import com.cylelor.utils.bean.OutdjMx;
import com.cylelor.ysl.utils.QRCodeUtil;
import com.fendario.print.Transmission.BluetoothPipe;

import net.posprinter.utils.BitmapProcess;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Prints on any printer other than DP-130 and DL-206: a Bluetooth receipt printer spoken to in ESC/POS.
 * Actions: "action_print_blue" (an order), "action_print_bluell" (a cold-chain order) and
 * "action_print_code" (a QR code with the logo and its caption).
 */
public class BtService extends Service {
    /**
     * All printed text is encoded with this charset, while QR code contents are encoded as UTF-8.
     */
    private static final Charset GBK = Charset.forName("GBK");

    @Override
    public IBinder onBind(Intent intent) {
        // A started-only service: clients cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so the blocking HTTP fetch and the Bluetooth
        // write go to a fresh thread, one for each start request.
        new Thread(() -> {
            try {
                print(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after success or after any exception. stopSelf(startId) stops the service
            // only if no later start request has arrived, so overlapping jobs are not cut short.
            stopSelf(startId);
        }).start();
        // If the process is killed, the intent is not redelivered and that job is lost.
        return START_NOT_STICKY;
    }

    private void print(Intent intent) throws IOException {
        String serverIp = intent.getStringExtra("serverIp");
        String id = intent.getStringExtra("id");
        String qyid = intent.getStringExtra("qyid");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ESC @ resets the printer's mode settings at the start of every job.
        out.write(new byte[]{0x1B, 0x40});
        if ("action_print_code".equals(intent.getAction())) {
            center(out);
            bitmap(out, BitmapProcess.compressBmpByYourWidth(BitmapFactory.decodeResource(getResources(), R.drawable.hbscjg), 250));
            qrCode(out, intent.getStringExtra("content"));
            line(out, "药安食美扫一扫");
        } else if ("action_print_blue".equals(intent.getAction()) || "action_print_bluell".equals(intent.getAction())) {
            // the cold-chain order comes from the coldchain service and carries fewer fields
            boolean coldChain = "action_print_bluell".equals(intent.getAction());
            // For cold-chain orders, the "ncpscmobile" part of serverIp is replaced by
            // "coldchain". Both addresses end with a slash, so id and qyid follow as path
            // segments.
            String address = coldChain ? serverIp.replace("ncpscmobile", "coldchain") + "/LlOutdj/getDjxx/" : serverIp + "/admin/ncpsc/outdj/getDjxx/";
            OutDjBean bean = JSONObject.parseObject(fetch(address + id + "/" + qyid), OutDjBean.class);
            SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            center(out);
            line(out, bean.getQymc());
            line(out, new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis())));
            // ESC a 0 switches to left alignment for the detail lines under the centred header.
            out.write(new byte[]{0x1B, 0x61, 0});
            line(out, "订单编号：" + bean.getFph());
            line(out, (coldChain ? "企业编号：" : "商户编号：") + bean.getQyid());
            line(out, "客户名称：" + bean.getMerName());
            if (!coldChain) {
                line(out, "采购日期：" + day.format(bean.getIndate()));
            }
            line(out, "销售日期：" + day.format(bean.getEdate()));
            line(out, "联 系 人：" + bean.getShlxr());
            line(out, "联系电话：" + (bean.getShdh() == null ? "" : bean.getShdh()));
            line(out, "商品概况:");
            // Sums each item's subtotal plus its deposit, counting a null deposit as 0. Items with
            // zje 12.5 and deposit 3, and with zje 8 and a null deposit, give 23.5.
            Double total = 0d;
            for (OutdjMx mx : bean.getOutMxList()) {
                line(out, "  商品：" + mx.getCpmc());
                line(out, "  产地：" + (mx.getSccd() == null ? "" : mx.getSccd()));
                if (coldChain) {
                    line(out, "  数量：" + mx.getNum() + mx.getUnit());
                } else {
                    line(out, "  重量：" + mx.getNum() + "斤");
                    // A null num prints just "0". Otherwise the unit falls back to 件 when bzdw is
                    // null.
                    line(out, "  件数：" + (mx.getNum() == null ? "0" : mx.getNum() + (mx.getBzdw() == null ? "件" : mx.getBzdw()) + "    总押金：" + mx.getBzyjnum() + "元"));
                    line(out, "  单价：" + mx.getPrice() + "元");
                    line(out, "  小计：" + mx.getZje() + "元");
                }
                // zje is unboxed here, so every item needs a subtotal, including cold-chain items
                // whose subtotal is not printed.
                total += mx.getZje() + (mx.getBzyjnum() == null ? 0 : mx.getBzyjnum());
            }
            line(out, "总计：" + total + "元");
            center(out);
            line(out, "---扫码查看电子凭证---");
            qrCode(out, serverIp + "/static/ncpsc/index.html#/pages/sh/qrcode/dzpz?id=" + bean.getId());
            // Only when aCode starts with "1302" is an extra QR code printed for each item,
            // captioned with the product name.
            if (bean.getACode().startsWith("1302")) {
                for (OutdjMx mx : bean.getOutMxList()) {
                    qrCode(out, serverIp + "/static/ncpsc/index.html#/pages/sh/qrcode/spzsNew?mxid=" + mx.getId());
                    line(out, mx.getCpmc() + "的追溯码");
                }
            }
            // The order number is printed as a raster image rather than a printer QR command, so
            // that the logo can sit in its centre.
            bitmap(out, QRCodeUtil.createQRCodeWithLogo(bean.getFph(), 300, BitmapFactory.decodeResource(getResources(), R.drawable.piao)));
            line(out, "--" + bean.getShichangName() + "--");
            line(out, "谢谢惠顾，欢迎再次光临！");
        } else {
            // Any other action builds nothing and opens no Bluetooth connection.
            return;
        }
        // ESC d 4 feeds four lines after the content.
        out.write(new byte[]{0x1B, 0x64, 4});
        // The connection is made only after the job is complete, so a failed fetch or parse never
        // reaches the printer.
        BluetoothPipe pipe = new BluetoothPipe(PrintUtil.getDefaultBluethoothDeviceAddress(getApplicationContext()));
        byte[] data = out.toByteArray();
        pipe.send(data, 0, data.length);
        pipe.close();
    }

    /**
     * ESC a 1 centres everything that follows until the next alignment command.
     */
    private static void center(ByteArrayOutputStream out) {
        out.write(0x1B);
        out.write(0x61);
        out.write(1);
    }

    /**
     * The line feed prints the buffered text and starts a new line.
     */
    private static void line(ByteArrayOutputStream out, String text) throws IOException {
        out.write((text + "\n").getBytes(GBK));
    }

    /**
     * ESC/POS QR code (GS ( k): model 2, module size 6, error level Q, store, print.
     */
    private static void qrCode(ByteArrayOutputStream out, String content) throws IOException {
        byte[] data = content.getBytes("UTF-8");
        // The GS ( k length also counts the three bytes 0x31 0x50 0x30 before the data, and is
        // written low byte first. Content of 300 bytes gives 303, written as 47 and 1.
        int length = data.length + 3;
        out.write(new byte[]{0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0});
        out.write(new byte[]{0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 6});
        out.write(new byte[]{0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x32});
        out.write(new byte[]{0x1D, 0x28, 0x6B, (byte) length, (byte) (length >> 8), 0x31, 0x50, 0x30});
        out.write(data);
        // The store function above only loads the data; nothing prints until this print function
        // runs.
        out.write(new byte[]{0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30});
    }

    /**
     * ESC/POS raster image (GS v 0), 1 bit a dot, dark pixels printed.
     */
    private static void bitmap(ByteArrayOutputStream out, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rows are padded to whole bytes. A width of 250 gives 32 bytes per row, with the last 6
        // bits as padding.
        int bytesPerRow = (width + 7) / 8;
        // GS v 0 with m 0 (normal size), followed by bytes per row and height, each written low
        // byte first. A height of 300 is written as 44 and 1.
        out.write(new byte[]{0x1D, 0x76, 0x30, 0, (byte) bytesPerRow, (byte) (bytesPerRow >> 8), (byte) height, (byte) (height >> 8)}, 0, 8);
        for (int y = 0; y < height; y++) {
            for (int i = 0; i < bytesPerRow; i++) {
                int value = 0;
                for (int b = 0; b < 8; b++) {
                    int x = i * 8 + b;
                    // Padding bits past the right edge are treated as white, so they never print.
                    int pixel = x < width ? bitmap.getPixel(x, y) : 0xFFFFFFFF;
                    // Gray uses 30/59/11 percent weights for red, green and blue. A dot prints
                    // only if the pixel is not fully transparent and its gray is below 128. Bits
                    // are packed most significant first.
                    int gray = (((pixel >> 16) & 0xff) * 30 + ((pixel >> 8) & 0xff) * 59 + (pixel & 0xff) * 11) / 100;
                    value = (value << 1) | ((pixel >>> 24) != 0 && gray < 128 ? 1 : 0);
                }
                out.write(value);
            }
        }
        // Line feed after the image data.
        out.write('\n');
    }

    private static String fetch(String address) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
        // POST with an empty body, since id and qyid are in the path. An HTTP error status makes
        // getInputStream throw IOException, which ends the job.
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without their line breaks, which leaves a JSON body intact.
                response.append(line);
            }
        } finally {
            // Releases the connection whether or not reading succeeded.
            con.disconnect();
        }
        return response.toString();
    }
}
