/*
 * Runs a print job for one order on a background thread, picking a path from the saved Bluetooth
 * printer. With no bonded printer it only opens MainActivity. For a printer whose default device
 * name starts with either of two prefixes, it opens a Bluetooth pipe, fetches the order as JSON
 * from serverIp by id and qyid, parses it into an OutDjBean, and sends ZPL label commands. Any
 * other printer gets the job handed to BtService in an intent. The direct path stores the pipe and
 * the ZPL writer on the activity's pipe and smartPrint fields, replacing whatever they held, and
 * the layout code reads them back from there.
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
import java.util.List;
import java.util.Locale;

/**
 * Started like any Thread; the three fields are set once in the constructor and only read
 * afterwards, by run() and the lambda inside it.
 */
class PrintTask extends Thread {
      /**
       * Gives access to the activity, whose context, resources, serverIp, pipe and smartPrint are
       * all used below.
       */
      final FuctionActivity.MyFuction myFuction;
      /**
       * On the direct path it becomes a URL path segment, and a null id skips the fetch and all
       * layout; on the service path it is passed on unchanged, null included.
       */
      private final String id;
      private final String qyid;

      PrintTask(FuctionActivity.MyFuction myFuction, String id, String qyid) {
          this.qyid=qyid;
          this.id=id;
          this.myFuction = myFuction;
      }

      @Override
      public void run() {
          // Checks only that a printer was saved as bonded; the device name and address it holds
          // are read again below.
          if(!PrintUtil.isBondPrinterIgnoreBluetooth(myFuction.activity.getApplicationContext())){
              // Nothing is printed on this path, and id and qyid are not passed to the new screen.
              Intent intent = new Intent(myFuction.activity.getApplicationContext(), MainActivity.class); //跳转界页面
              myFuction.activity.startActivity(intent);

          }else{
              // Upper-casing with Locale.ROOT makes the prefix test ignore letter case the same
              // way on any device locale.
              if(PrintUtil.getDefaultBluetoothDeviceName(myFuction.activity.getApplicationContext()).toUpperCase(Locale.ROOT).startsWith("DP-130") || PrintUtil.getDefaultBluetoothDeviceName(myFuction.activity.getApplicationContext()).toUpperCase(Locale.ROOT).startsWith("DL-206")){
                  // The network fetch and the Bluetooth writes run on this nested thread, so run()
                  // returns as soon as it is started.
                  new Thread(() -> {
                      try {
                          // An IOException thrown while opening the pipe goes to the catch at 220,
                          // which skips the fetch and printing.
                          BluetoothPipe pipe = new BluetoothPipe(PrintUtil.getDefaultBluethoothDeviceAddress(myFuction.activity.getApplicationContext()));
                          myFuction.activity.pipe = pipe;
                          // Every label command below goes through this ZPL writer, which wraps
                          // the pipe just opened.
                          myFuction.activity.smartPrint = new ZPL(myFuction.activity.pipe);
                          // Declared outside the inner try so that the finally block can release
                          // whichever of them was actually created.
                          HttpURLConnection httpUrlConnection = null;
                          BufferedReader reader = null;
                          try {
                              if(id!=null){
                                  String result = "",line;
                                  // The server path is built by string concatenation, so with id
                                  // 12 and qyid 7 the URL ends in /getDjxx/12/7.
                                  URL url = new URL(myFuction.activity.serverIp+"/admin/ncpsc/outdj/getDjxx/"+id+"/"+qyid);
                                  System.out.println(myFuction.activity.serverIp+"/admin/ncpsc/outdj/getDjxx/"+id+"/"+qyid);
                                  //POST请求
                                  httpUrlConnection = (HttpURLConnection) url.openConnection();
                                  httpUrlConnection.setDoInput(true);
                                  // No request body is ever written, so the POST carries only the
                                  // path segments.
                                  httpUrlConnection.setDoOutput(true);
                                  httpUrlConnection.setRequestMethod("POST");
                                  httpUrlConnection.setUseCaches(false);
                                  httpUrlConnection.setRequestProperty("Charset", "utf-8");
                                  // Connect and read each get 10 seconds; a timeout throws and
                                  // lands in the catch at 202 without printing anything.
                                  httpUrlConnection.setConnectTimeout(10000);
                                  httpUrlConnection.setReadTimeout(10000);
                                  httpUrlConnection.connect();
                                  // InputStreamReader is built without a charset, so it decodes
                                  // with the platform default; the Charset request property above
                                  // does not change that.
                                  reader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
                                  // readLine drops line breaks, so the body is rebuilt as a single
                                  // string, which fastjson parses the same way.
                                  while ((line = reader.readLine()) != null) {
                                      result += line;
                                  }
                                  System.out.println(result);
                                  // fastjson maps JSON keys onto OutDjBean properties; a body that
                                  // is not valid JSON throws here and is handled at 202.
                                  OutDjBean bean = JSONObject.parseObject(result, OutDjBean.class);
                                  // Any exception during layout, such as a null field that gets
                                  // dereferenced, stops the remaining commands; those already sent
                                  // stay sent.
                                  try {
                                      if(PrintUtil.getDefaultBluetoothDeviceName(myFuction.activity.getApplicationContext()).toUpperCase(Locale.ROOT).startsWith("DL-206")){
                                          myFuction.activity.smartPrint.setLabelStart();
                                          // Each layout value in this branch is multiplied by 8
                                          // before it reaches the printer, so this width is 4000.
                                          myFuction.activity.smartPrint.setLabelWidth(500*8);
                                          myFuction.activity.smartPrint.printText(35*8,5*8,2,2,bean.getQymc());
                                          myFuction.activity.smartPrint.printText(40*8,15*8,1,1,new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis())) );
                                          // After the title at 5 and the print time at 15, the
                                          // detail rows start at 24 and step by 4, which gives 24,
                                          // 28, 32 and so on up to 52.
                                          myFuction.activity.smartPrint.printText(30*8,24*8,1,1,"订单编号："+bean.getFph());
                                          myFuction.activity.smartPrint.printText(30*8,(24+4)*8,1,1,"商户编号："+bean.getQyid());
                                          myFuction.activity.smartPrint.printText(30*8,(24+4*2)*8,1,1,"客户名称："+bean.getMerName());
                                          // A null date throws here, which ends the label early
                                          // through the catch at 197.
                                          myFuction.activity.smartPrint.printText(30*8,(24+4*3)*8,1,1,"采购日期："+new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(bean.getIndate()));
                                          myFuction.activity.smartPrint.printText(30*8,(24+4*4)*8,1,1,"销售日期："+new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(bean.getEdate()));
                                          myFuction.activity.smartPrint.printText(30*8,(24+4*5)*8,1,1,"联 系 人："+bean.getShlxr());
                                          // A null phone prints as empty, while the other fields
                                          // print the word null when absent, because Java string
                                          // concatenation renders null that way.
                                          myFuction.activity.smartPrint.printText(30*8,(24+4*6)*8,1,1,"联系电话："+(bean.getShdh()==null?"":bean.getShdh()));
                                          myFuction.activity.smartPrint.printText(30*8,(24+4*7)*8,1,1,"商品概况:");
                                          List<OutdjMx> mxs = bean.getOutMxList();
                                          // Collects each item's subtotal plus its deposit, so an
                                          // item with zje 30.5 and a deposit of 10 adds 40.5.
                                          Double total = 0d;
                                          // Each item takes a 24-unit band, with rows from 56+24i
                                          // to 76+24i; the second item (i=1) fills rows 80 to 100.
                                          for (int i = 0; i < mxs.size(); i++) {
                                              OutdjMx mx = mxs.get(i);
                                              myFuction.activity.smartPrint.printText(35*8,(56+i*24)*8,1,1,"  商品："+mx.getCpmc()+"");
                                              myFuction.activity.smartPrint.printText(35*8,(60+i*24)*8,1,1,"  产地："+(mx.getSccd()==null?"":mx.getSccd())+"");
                                              myFuction.activity.smartPrint.printText(35*8,(64+i*24)*8,1,1,"  重量："+mx.getNum()+""+"斤");
                                              // With a null num the line shows only 0, and
                                              // otherwise it shows num, the unit (件 when bzdw is
                                              // null), and the deposit.
                                              myFuction.activity.smartPrint.printText(35*8,(68+i*24)*8,1,1,"  件数："+(mx.getNum()==null?"0":mx.getNum()+(mx.getBzdw()==null?"件":mx.getBzdw())+"    总押金："+mx.getBzyjnum()+"元")+"");
                                              myFuction.activity.smartPrint.printText(35*8,(72+i*24)*8,1,1,"  单价："+mx.getPrice()+""+"元");
                                              myFuction.activity.smartPrint.printText(35*8,(76+i*24)*8,1,1,"  小计："+mx.getZje()+""+"元");
                                              // getZje() is unboxed here, so a null subtotal
                                              // throws, while a null deposit counts as 0.
                                              total += (mx.getZje()+(mx.getBzyjnum()==null?0:mx.getBzyjnum()));
                                          }
                                          // The tail steps 24 units per extra item, as the items
                                          // do: one item puts the total at 84, two at 108, and an
                                          // empty list at 60.
                                          myFuction.activity.smartPrint.printText(30*8,(84+(mxs.size()-1)*24)*8,1,1,"总计："+total+""+"元");
                                          myFuction.activity.smartPrint.printText(35*8,(88+(mxs.size()-1)*24)*8,1,1,"---扫码查看电子凭证---");
                                          // Links to the electronic voucher page for this order by
                                          // its id; with one item it sits at 92.
                                          myFuction.activity.smartPrint.printQRCode(35*8,(92+(mxs.size()-1)*24)*8,5,'Q',myFuction.activity.serverIp+"/static/ncpsc/index.html#/pages/sh/qrcode/dzpz?id="+bean.getId());
                                          // Calling startsWith on a null aCode throws; in this
                                          // layout that leaves the label without its end command.
                                          if(bean.getACode().startsWith("1302")){
                                              // Each trace code takes a 45-unit band below the
                                              // voucher code; with one item its code sits at 127
                                              // and its caption at 162.
                                              for (int i = 0; i <mxs.size(); i++) {
                                                  OutdjMx mx = mxs.get(i);
                                                  myFuction.activity.smartPrint.printQRCode(35*8,(127+(mxs.size()-1)*24+i*45)*8,5,'Q',myFuction.activity.serverIp+"/static/ncpsc/index.html#/pages/sh/qrcode/spzsNew?mxid="+mx.getId());
                                                  myFuction.activity.smartPrint.printText(40*8,(162+(mxs.size()-1)*24+i*45)*8,1,1,mx.getCpmc()+"的追溯码");
                                              }

                                              // With trace codes the tail moves down 69 units per
                                              // extra item: one item puts this bitmap at 166, two
                                              // at 235. It encodes the order number at size 300
                                              // with the piao logo.
                                              myFuction.activity.smartPrint.printBitmap(32*8,(162+4+(mxs.size()-1)*24+(mxs.size()-1)*45)*8,QRCodeUtil.createQRCodeWithLogo(bean.getFph(),300,BitmapFactory.decodeResource(myFuction.activity.getResources(),R.drawable.piao)));
                                              myFuction.activity.smartPrint.printText(40*8,(162+40+(mxs.size()-1)*24+(mxs.size()-1)*45)*8,1,1,"--"+bean.getShichangName()+"--");
                                              myFuction.activity.smartPrint.printText(35*8,(162+44+(mxs.size()-1)*24+(mxs.size()-1)*45)*8,1,1,"谢谢惠顾，欢迎再次光临！");
                                              // Each branch closes the tall label itself once the
                                              // closing lines are written.
                                              myFuction.activity.smartPrint.setLabelEnd();
                                          }else{
                                              // Without trace codes, the bitmap takes the place of
                                              // the first trace code, at 127 for one item, and the
                                              // two lines after it sit at 165 and 169.
                                              myFuction.activity.smartPrint.printBitmap(32*8,(127+(mxs.size()-1)*24)*8,QRCodeUtil.createQRCodeWithLogo(bean.getFph(),300,BitmapFactory.decodeResource(myFuction.activity.getResources(),R.drawable.piao)));
                                              myFuction.activity.smartPrint.printText(40*8,(165+(mxs.size()-1)*24)*8,1,1,"--"+bean.getShichangName()+"--");
                                              myFuction.activity.smartPrint.printText(35*8,(169+(mxs.size()-1)*24)*8,1,1,"谢谢惠顾，欢迎再次光临！");
                                              myFuction.activity.smartPrint.setLabelEnd();
                                          }

                                      }else{
                                          // This printer gets each section as a separate label
                                          // with its own length, and positions restart at 0 in
                                          // every label.
                                          myFuction.activity.smartPrint.setLabelStart();
                                          myFuction.activity.smartPrint.setLabelWidth(500*8);
                                          myFuction.activity.smartPrint.setLabelLength(15*8);
                                          myFuction.activity.smartPrint.printTextTTF(20*8,0*8,36,36,bean.getQymc());
                                          myFuction.activity.smartPrint.printTextTTF(10*8,20*8,24,24,new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis())) );

                                          myFuction.activity.smartPrint.setLabelEnd();
                                          // The second label is 32 units long so that it fits
                                          // eight detail rows, placed at 0, 4, up to 28.
                                          myFuction.activity.smartPrint.setLabelStart();
                                          myFuction.activity.smartPrint.setLabelWidth(500*8);
                                          myFuction.activity.smartPrint.setLabelLength(32*8);
                                          myFuction.activity.smartPrint.printTextTTF(10*8,0*8,24,24,"订单编号："+bean.getFph());
                                          myFuction.activity.smartPrint.printTextTTF(10*8,(0+4)*8,24,24,"商户编号："+bean.getQyid());
                                          myFuction.activity.smartPrint.printTextTTF(10*8,(0+4*2)*8,24,24,"客户名称："+bean.getMerName());
                                          myFuction.activity.smartPrint.printTextTTF(10*8,(0+4*3)*8,24,24,"采购日期："+new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(bean.getIndate()));
                                          myFuction.activity.smartPrint.printTextTTF(10*8,(0+4*4)*8,24,24,"销售日期："+new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(bean.getEdate()));
                                          myFuction.activity.smartPrint.printTextTTF(10*8,(0+4*5)*8,24,24,"联 系 人："+bean.getShlxr());
                                          myFuction.activity.smartPrint.printTextTTF(10*8,(0+4*6)*8,24,24,"联系电话："+(bean.getShdh()==null?"":bean.getShdh()));
                                          myFuction.activity.smartPrint.printTextTTF(10*8,(0+4*7)*8,24,24,"商品概况:");
                                          myFuction.activity.smartPrint.setLabelEnd();

                                          List<OutdjMx> mxs = bean.getOutMxList();
                                          Double total = 0d;
                                          for (int i = 0; i < mxs.size(); i++) {
                                              OutdjMx mx = mxs.get(i);
                                              // One 25-unit label per item, so an item's rows run
                                              // from 0 to 20 no matter how many items come before
                                              // it.
                                              myFuction.activity.smartPrint.setLabelStart();
                                              myFuction.activity.smartPrint.setLabelWidth(500*8);
                                              myFuction.activity.smartPrint.setLabelLength(25*8);
                                              myFuction.activity.smartPrint.printTextTTF(15*8,0*8,24,24,"  商品："+mx.getCpmc()+"");
                                              myFuction.activity.smartPrint.printTextTTF(15*8,4*8,24,24,"  产地："+(mx.getSccd()==null?"":mx.getSccd())+"");
                                              myFuction.activity.smartPrint.printTextTTF(15*8,8*8,24,24,"  重量："+mx.getNum()+""+"斤");
                                              myFuction.activity.smartPrint.printTextTTF(15*8,12*8,24,24,"  件数："+(mx.getNum()==null?"0":mx.getNum()+(mx.getBzdw()==null?"件":mx.getBzdw())+"    总押金："+mx.getBzyjnum()+"元")+"");
                                              myFuction.activity.smartPrint.printTextTTF(15*8,16*8,24,24,"  单价："+mx.getPrice()+""+"元");
                                              myFuction.activity.smartPrint.printTextTTF(15*8,20*8,24,24,"  小计："+mx.getZje()+""+"元");
                                              myFuction.activity.smartPrint.setLabelEnd();
                                              // Same total rule as the tall layout: the subtotal
                                              // is required, and a missing deposit counts as 0.
                                              total += (mx.getZje()+(mx.getBzyjnum()==null?0:mx.getBzyjnum()));
                                          }

                                          // A short 5-unit label that holds the total and the
                                          // prompt to scan.
                                          myFuction.activity.smartPrint.setLabelStart();
                                          myFuction.activity.smartPrint.setLabelWidth(500*8);
                                          myFuction.activity.smartPrint.setLabelLength(5*8);
                                          myFuction.activity.smartPrint.printTextTTF(10*8,0*8,24,24,"总计："+total+""+"元");
                                          myFuction.activity.smartPrint.printTextTTF(20*8,4*8,24,24,"---扫码查看电子凭证---");
                                          myFuction.activity.smartPrint.setLabelEnd();

                                          // The voucher code gets its own 35-unit label.
                                          myFuction.activity.smartPrint.setLabelStart();
                                          myFuction.activity.smartPrint.setLabelWidth(500*8);
                                          myFuction.activity.smartPrint.setLabelLength(35*8);
                                          myFuction.activity.smartPrint.printQRCode(20*8,1*8,5,'Q',myFuction.activity.serverIp+"/static/ncpsc/index.html#/pages/sh/qrcode/dzpz?id="+bean.getId());
                                          myFuction.activity.smartPrint.setLabelEnd();
                                          // Same aCode prefix test as at 104; when it matches,
                                          // each item gets a 50-unit label with its trace code and
                                          // caption.
                                          if(bean.getACode().startsWith("1302")){
                                              for (int i = 0; i <mxs.size(); i++) {
                                                  OutdjMx mx = mxs.get(i);
                                                  myFuction.activity.smartPrint.setLabelStart();
                                                  myFuction.activity.smartPrint.setLabelWidth(500*8);
                                                  myFuction.activity.smartPrint.setLabelLength(50*8);
                                                  myFuction.activity.smartPrint.printQRCode(20*8,5*8,5,'Q',myFuction.activity.serverIp+"/static/ncpsc/index.html#/pages/sh/qrcode/spzsNew?mxid="+mx.getId());
                                                  myFuction.activity.smartPrint.printTextTTF(25*8,45*8,24,24,mx.getCpmc()+"的追溯码");

                                                  myFuction.activity.smartPrint.setLabelEnd();
                                              }
                                          }

                                          // The closing label is 50 units long, with the
                                          // order-number bitmap at the top and the two text lines
                                          // at 38 and 42.
                                          myFuction.activity.smartPrint.setLabelStart();
                                          myFuction.activity.smartPrint.setLabelWidth(500*8);
                                          myFuction.activity.smartPrint.setLabelLength(50*8);
                                          myFuction.activity.smartPrint.printBitmap(20*8,0*8,QRCodeUtil.createQRCodeWithLogo(bean.getFph(),300,BitmapFactory.decodeResource(myFuction.activity.getResources(),R.drawable.piao)));
                                          myFuction.activity.smartPrint.printTextTTF(25*8,38*8,24,24,"--"+bean.getShichangName()+"--");
                                          myFuction.activity.smartPrint.printTextTTF(20*8,42*8,24,24,"谢谢惠顾，欢迎再次光临！");
                                          myFuction.activity.smartPrint.setLabelEnd();
                                      }
                                  } catch (Exception e) {
                                      e.printStackTrace();
                                  }

                              }
                          } catch (Exception e) {
                              e.printStackTrace();
                          }finally {
                              // Disconnecting releases the HTTP connection whether the request
                              // succeeded or not.
                              if (httpUrlConnection != null) {
                                  httpUrlConnection.disconnect();
                              }
                              if (reader != null) {
                                  try {
                                      reader.close();
                                  } catch (IOException e) {
                                      e.printStackTrace();
                                  }
                              }
                          }

                          // Reached after a null id, a failed fetch or a finished layout alike, so
                          // this end-of-label command is sent on every one of those paths.
                          myFuction.activity.smartPrint.setLabelEnd();
                          // The job's own connection is released once its labels are sent.
                          pipe.close();
                      } catch (IOException e) {
                          e.printStackTrace();
                      }
                  }).start();


              }else {
                  // For any other printer the work goes to BtService, so this thread sends nothing
                  // over Bluetooth itself.
                  Intent intent = new Intent(myFuction.activity.getApplicationContext(), BtService.class);
                  // id and qyid go into the intent as they are, null included, under the literal
                  // extra keys shown, next to the server address.
                  intent.putExtra("id",id);
                  intent.putExtra("qyid",qyid);
                  intent.putExtra("serverIp",myFuction.activity.serverIp);
                  // The service is started with this literal action string, which it can use to
                  // pick out a print request.
                  intent.setAction("action_print_blue");
                  myFuction.activity.startService(intent);
              }
          }

      }
  }
