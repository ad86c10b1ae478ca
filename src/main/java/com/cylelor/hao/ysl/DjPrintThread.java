/*
 * Prints a sales receipt for one order on a paired Bluetooth label printer. run first checks for a
 * bonded printer, then branches on the default device name. DP-130 and DL-206 models get a worker
 * thread that opens a BluetoothPipe, installs a ZPL printer on the activity, fetches the order as
 * JSON over HTTP and draws the receipt. Any other model is handed to BtService by intent, and with
 * no bonded printer MainActivity is opened instead. The activity's pipe and smartPrint fields are
 * state shared with the rest of the app, and each job overwrites them.
 */
package com.cylelor.hao.ysl;

import android.content.Intent;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONObject;
import com.fendario.print.PrintCommands.ZPL;
import com.fendario.print.Transmission.BluetoothPipe;
import com.cylelor.hao.ysl.bluetoothprint.print.PrintUtil;
import com.cylelor.utils.bean.OutDjBean;
import com.cylelor.utils.bean.OutdjMx;
import com.cylelor.ysl.utils.QRCodeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One receipt print job; a Thread can be started only once, so each job needs a new instance.
 */
class DjPrintThread extends Thread {
    /**
     * id selects the order to fetch and may be null, in which case nothing is fetched or drawn;
     * qyid is sent alongside it in the request path.
     */
    DjPrintThread(FuctionActivity.MyFuction fuction, String id, String qyid) {
        myFuction = fuction;
        this.id = id;
        this.qyid = qyid;
    }

    final FuctionActivity.MyFuction myFuction;
    final String id;
    final String qyid;

    @Override
    public void run() {
        // Without a bonded printer nothing is printed and the user is sent to MainActivity.
        if (PrintUtil.isBondPrinterIgnoreBluetooth(myFuction.activity.getApplicationContext())) {
            // Only these two model prefixes are printed directly with ZPL; the comparison is
            // case-insensitive because the name is upper-cased first.
            if (PrintUtil.getDefaultBluetoothDeviceName(myFuction.activity.getApplicationContext()).toUpperCase(Locale.ROOT).startsWith("DP-130") || PrintUtil.getDefaultBluetoothDeviceName(myFuction.activity.getApplicationContext()).toUpperCase(Locale.ROOT).startsWith("DL-206")) {
                // The network request and printing run on a further thread, so this run() returns
                // as soon as that thread is started.
                new Thread(() -> {
                    try {
                        BluetoothPipe pipe = new BluetoothPipe(PrintUtil.getDefaultBluethoothDeviceAddress(myFuction.activity.getApplicationContext()));
                        // Both fields live on the activity, so every smartPrint call below reaches
                        // the printer through this pipe; a later job replaces them.
                        myFuction.activity.pipe = pipe;
                        myFuction.activity.smartPrint = new ZPL(myFuction.activity.pipe);
                        if (id != null) {
                            {
                                HttpURLConnection con = null;
                                BufferedReader reader = null;
                                try {
                                    // The order endpoint is built from serverIp with "ncpscmobile"
                                    // swapped for "coldchain", and id and qyid are appended as
                                    // path segments.
                                    URL url = new URL(myFuction.activity.serverIp.replace("ncpscmobile", "coldchain") + "/LlOutdj/getDjxx/" + id + "/" + qyid);
                                    con = (HttpURLConnection) url.openConnection();
                                    con.setDoInput(true);
                                    // The request is a POST, but no body is written; all
                                    // parameters travel in the URL.
                                    con.setDoOutput(true);
                                    con.setRequestMethod("POST");
                                    con.setUseCaches(false);
                                    con.setRequestProperty("Charset", "utf-8");
                                    // A 10-second limit on connecting and on reading; hitting
                                    // either throws, which the outer catch logs, so no receipt is
                                    // drawn.
                                    con.setConnectTimeout(10000);
                                    con.setReadTimeout(10000);
                                    con.connect();
                                    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                                    String line = "";
                                    String response = "";
                                    // Lines are joined with no separator, so the JSON must not
                                    // depend on newlines; fastjson then maps the whole response
                                    // onto OutDjBean.
                                    while ((line = reader.readLine()) != null) {
                                        response += line;
                                    }
                                    System.out.println(response);
                                    OutDjBean outDjBean = JSONObject.parseObject(response, OutDjBean.class);
                                    try {
                                        // The model is checked again to choose the layout: DL-206
                                        // gets one long label with absolute positions, and DP-130
                                        // gets a sequence of short labels.
                                        if (PrintUtil.getDefaultBluetoothDeviceName(myFuction.activity.getApplicationContext()).toUpperCase(Locale.ROOT).startsWith("DL-206")) {
                                            myFuction.activity.smartPrint.setLabelStart();
                                            myFuction.activity.smartPrint.setLabelWidth(4000);
                                            myFuction.activity.smartPrint.printText(280, 40, 2, 2, outDjBean.getQymc());
                                            // The time of printing, not the order time, is shown
                                            // under the company name.
                                            myFuction.activity.smartPrint.printText(320, 120, 1, 1, new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis())));
                                            myFuction.activity.smartPrint.printText(240, 192, 1, 1, "订单编号：" + outDjBean.getFph());
                                            myFuction.activity.smartPrint.printText(240, 224, 1, 1, "企业编号：" + outDjBean.getQyid());
                                            myFuction.activity.smartPrint.printText(240, 256, 1, 1, "客户名称：" + outDjBean.getMerName());
                                            // Only the order's edate is formatted here, with the
                                            // date pattern and no time.
                                            myFuction.activity.smartPrint.printText(240, 288, 1, 1, "销售日期：" + new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(outDjBean.getEdate()));
                                            myFuction.activity.smartPrint.printText(240, 320, 1, 1, "联 系 人：" + outDjBean.getShlxr());
                                            myFuction.activity.smartPrint.printText(240, 352, 1, 1, "联系电话：" + (outDjBean.getShdh() == null ? "" : outDjBean.getShdh()));
                                            myFuction.activity.smartPrint.printText(240, 384, 1, 1, "商品概况:");
                                            // Running total of the order, summed while the items
                                            // are drawn.
                                            Double jine = 0.0;
                                            int i = 0;
                                            for (OutdjMx mx : outDjBean.getOutMxList()) {
                                                myFuction.activity.smartPrint.printText(280, (52 + 12 * i) * 8, 1, 1, "  商品：" + mx.getCpmc());
                                                myFuction.activity.smartPrint.printText(280, (56 + i * 12) * 8, 1, 1, "  产地：" + (mx.getSccd() == null ? "" : mx.getSccd()));
                                                // Quantity and unit are joined with no space between
                                                // them.
                                                myFuction.activity.smartPrint.printText(280, (60 + 12 * i) * 8, 1, 1, "  数量：" + mx.getNum() + mx.getUnit());
                                                i += 1;
                                                // Each item adds its zje plus bzyjnum, with a null
                                                // bzyjnum counting as 0; zje 12.5 and bzyjnum 3 add
                                                // 15.5. Double concatenation prints whole sums as
                                                // e.g. "15.0".
                                                jine = jine + (mx.getZje() + (mx.getBzyjnum() == null ? 0.00 : mx.getBzyjnum().doubleValue()));
                                            }
                                            // The footer shifts 12 units per item after the first,
                                            // as the items do. With one item the total is at y=608;
                                            // with two it is at y=704.
                                            myFuction.activity.smartPrint.printText(240, (76 + 12 * (outDjBean.getOutMxList().size() - 1)) * 8, 1, 1, "总计：" + jine + "元");

                                            // With one item the caption lands at y=640, just above
                                            // the voucher QR code at 672.
                                            myFuction.activity.smartPrint.printText(280, (80 + 12 * (outDjBean.getOutMxList().size() - 1)) * 8, 1, 1, "---扫码查看电子凭证---");

                                            // This QR code uses serverIp unchanged, not the
                                            // coldchain address used for the request, and links
                                            // the voucher page for the order id.
                                            myFuction.activity.smartPrint.printQRCode(280, (84 + 12 * (outDjBean.getOutMxList().size() - 1)) * 8, 5, 'Q', myFuction.activity.serverIp + "/static/ncpsc/index.html#/pages/sh/qrcode/dzpz?id=" + outDjBean.getId());

                                            // When ACode starts with "1302", an extra trace QR
                                            // code and caption are printed for every item before
                                            // the footer.
                                            if (outDjBean.getACode().startsWith("1302")) {
                                                int j = 0;
                                                for (OutdjMx mx : outDjBean.getOutMxList()) {
                                                    // Trace codes are 45 units apart, with captions 35
                                                    // units below each; with two items they print at
                                                    // y=1048 and 1408, captions at 1328 and 1688.
                                                    myFuction.activity.smartPrint.printQRCode(280, (119 + 45 * j + 12 * (outDjBean.getOutMxList().size() - 1)) * 8, 5, 'Q', myFuction.activity.serverIp + "/static/ncpsc/index.html#/pages/sh/qrcode/spzsNew?mxid=" + mx.getId());
                                                    myFuction.activity.smartPrint.printText(320, (119 + 35 + 45 * j + 12 * (outDjBean.getOutMxList().size() - 1)) * 8, 1, 1, mx.getCpmc() + "的追溯码");
                                                    j += 1;
                                                }
                                                // After the loop j equals the item count, so j-1
                                                // places the footer below the last trace caption;
                                                // with two items the logo QR code starts at y=1720.
                                                myFuction.activity.smartPrint.printBitmap(256, (119 + 35 + 45 * (j - 1) + 4 + 12 * (outDjBean.getOutMxList().size() - 1)) * 8,
                                                        QRCodeUtil
                                                                .createQRCodeWithLogo(outDjBean.getFph(), 300,
                                                                        BitmapFactory.decodeResource(myFuction.activity.getResources(), R.drawable.piao)));
                                                // The market name and thank-you line follow the logo
                                                // QR code, 40 and 44 units below the last caption:
                                                // 2008 and 2040 for two items.
                                                myFuction.activity.smartPrint.printText(320, (119 + 35 + 45 * (j - 1) + 40 + 12 * (outDjBean.getOutMxList().size() - 1)) * 8, 1, 1, "--" + outDjBean.getShichangName() + "--");
                                                myFuction.activity.smartPrint.printText(280, (119 + 35 + 45 * (j - 1) + 44 + 12 * (outDjBean.getOutMxList().size() - 1)) * 8, 1, 1, "谢谢惠顾，欢迎再次光临！");
                                                myFuction.activity.smartPrint.setLabelEnd();
                                            } else {
                                                // Without trace codes, the logo QR code of fph
                                                // starts at 119 units; with one item that is y=952,
                                                // and the two footer lines follow at 1256 and 1288.
                                                myFuction.activity.smartPrint.printBitmap(256, (119 + 12 * (outDjBean.getOutMxList().size() - 1)) * 8,
                                                        QRCodeUtil
                                                                .createQRCodeWithLogo(outDjBean.getFph(), 300,
                                                                        BitmapFactory.decodeResource(myFuction.activity.getResources(), R.drawable.piao)));
                                                myFuction.activity.smartPrint.printText(320, (157 + 12 * (outDjBean.getOutMxList().size() - 1)) * 8, 1, 1, "--" + outDjBean.getShichangName() + "--");
                                                myFuction.activity.smartPrint.printText(280, (161 + 12 * (outDjBean.getOutMxList().size() - 1)) * 8, 1, 1, "谢谢惠顾，欢迎再次光临！");
                                                myFuction.activity.smartPrint.setLabelEnd();
                                            }
                                        } else {
                                            // The DP-130 layout prints the header as its own
                                            // 120-long label, so each label's y positions restart
                                            // at 0.
                                            myFuction.activity.smartPrint.setLabelStart();
                                            myFuction.activity.smartPrint.setLabelWidth(4000);
                                            myFuction.activity.smartPrint.setLabelLength(120);
                                            //商户基本信息
                                            myFuction.activity.smartPrint.printTextTTF(160, 0, 36, 36, outDjBean.getQymc());
                                            myFuction.activity.smartPrint.printTextTTF(80, 160, 24, 24, new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis())));
                                            myFuction.activity.smartPrint.setLabelEnd();
                                            myFuction.activity.smartPrint.setLabelStart();
                                            myFuction.activity.smartPrint.setLabelWidth(4000);
                                            // The order details fit in one 240-long label: eight
                                            // rows 32 apart, from 0 to 192 after the title row.
                                            myFuction.activity.smartPrint.setLabelLength(240);
                                            myFuction.activity.smartPrint.printTextTTF(80, 0, 24, 24, "订单编号：" + outDjBean.getFph());
                                            myFuction.activity.smartPrint.printTextTTF(80, 32, 24, 24, "企业编号：" + outDjBean.getQyid());
                                            myFuction.activity.smartPrint.printTextTTF(80, 64, 24, 24, "客户名称：" + outDjBean.getMerName());
                                            myFuction.activity.smartPrint.printTextTTF(80, 96, 24, 24, "销售日期：" + new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(outDjBean.getEdate()));
                                            myFuction.activity.smartPrint.printTextTTF(80, 128, 24, 24, "联 系 人：" + outDjBean.getShlxr());
                                            myFuction.activity.smartPrint.printTextTTF(80, 160, 24, 24, "联系电话：" + (outDjBean.getShdh() == null ? "" : outDjBean.getShdh()));
                                            myFuction.activity.smartPrint.printTextTTF(80, 192, 24, 24, "商品概况:");
                                            myFuction.activity.smartPrint.setLabelEnd();
                                            Double jine = 0.0;
                                            // Each item becomes its own 120-long label, so the
                                            // item count sets how many labels are fed and no
                                            // offsets are computed.
                                            for (OutdjMx mx : outDjBean.getOutMxList()) {
                                                myFuction.activity.smartPrint.setLabelStart();
                                                myFuction.activity.smartPrint.setLabelWidth(4000);
                                                myFuction.activity.smartPrint.setLabelLength(120);
                                                myFuction.activity.smartPrint.printTextTTF(120, 0, 24, 24, "  商品：" + mx.getCpmc());
                                                myFuction.activity.smartPrint.printTextTTF(120, 32, 24, 24, "  产地：" + (mx.getSccd() == null ? "" : mx.getSccd()));
                                                myFuction.activity.smartPrint.printTextTTF(120, 64, 24, 24, "  数量：" + mx.getNum() + mx.getUnit());
                                                myFuction.activity.smartPrint.setLabelEnd();
                                                jine = jine + (mx.getZje() + (mx.getBzyjnum() == null ? 0.00 : mx.getBzyjnum().doubleValue()));
                                            }
                                            myFuction.activity.smartPrint.setLabelStart();
                                            myFuction.activity.smartPrint.setLabelWidth(4000);
                                            // The footer label is 400 long: the 300-size logo QR
                                            // code at y=0, and the two text lines just below it at
                                            // 304 and 336.
                                            myFuction.activity.smartPrint.setLabelLength(400);
                                            myFuction.activity.smartPrint.printBitmap(160, 0, QRCodeUtil
                                                    .createQRCodeWithLogo(outDjBean.getFph(), 300,
                                                            BitmapFactory.decodeResource(myFuction.activity.getResources(), R.drawable.piao)));
                                            myFuction.activity.smartPrint.printTextTTF(200, 304, 24, 24, "--" + outDjBean.getShichangName() + "--");
                                            myFuction.activity.smartPrint.printTextTTF(160, 336, 24, 24, "谢谢惠顾，欢迎再次光临！");
                                            myFuction.activity.smartPrint.setLabelEnd();
                                        }
                                    } catch (Exception e) {
                                        // A drawing error is only logged; the connection is still
                                        // released in the finally block.
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // The connection and reader are released whether the fetch and
                                    // print succeeded or not; an error while closing is only
                                    // logged.
                                    if (con != null) {
                                        con.disconnect();
                                    }
                                    if (reader != null) {
                                        try {
                                            reader.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        myFuction.activity.smartPrint.setLabelEnd();
                        // The job's own connection is released once its labels are sent.
                        pipe.close();
                    } catch (IOException e) {
                        // A failure to open or close the Bluetooth pipe is only logged, and the
                        // user gets no feedback.
                        e.printStackTrace();
                    }
                }).start();
            } else {
                // Other bonded printers get no direct printing here; id, qyid and serverIp are
                // passed to BtService under the action_print_bluell action.
                Intent printIntent = new Intent(myFuction.activity.getApplicationContext(), BtService.class);
                printIntent.putExtra("id", id);
                printIntent.putExtra("qyid", qyid);
                printIntent.putExtra("serverIp", myFuction.activity.serverIp);
                printIntent.setAction("action_print_bluell");
                myFuction.activity.startService(printIntent);
            }
        } else {
            Intent mainIntent = new Intent(myFuction.activity.getApplicationContext(), MainActivity.class);
            myFuction.activity.startActivity(mainIntent);
        }
    }
}
