/*
 * Shows the splash screen and asks for privacy consent, which is remembered per app version. Once
 * consent is given, a daemon Timer task fetches a JSON configuration over HTTP and hands the body
 * to a main-thread Handler. The Handler parses the body, keeps a guid in SharedPreferences, and
 * opens FuctionActivity with a url and serverIp. Without a network it shows an exit dialog
 * instead. The timer and task are shared by onCreate, the consent buttons and onDestroy, and the
 * task stops both itself and the timer after it sends its one message.
 */
package com.cylelor.hao.ysl;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"NewApi", "Override"})
public class SplashActivity extends AppCompatActivity {
    // Message code 1 is sent when a request was made. Code 2 means no network.
    private static final int REQUEST_PERMISSION = 0;
    private static final int REQUEST_CODE = 0;
    private static final String TAG = "SplashActivity";
    public static ProgressDialog progressDialog;
    public static int initialCnt;
    RelativeLayout mainLayout = null;
    int akBtnId = 0x00000000;
    int initBtnId = 0x00000000;
    int richBtnId = 0x00000000;
    int setTagBtnId = 0x00000000;
    int delTagBtnId = 0x00000000;
    int clearLogBtnId = 0x00000000;
    Button initButton = null;
    Button initWithApiKey = null;
    Button displayRichMedia = null;
    Button setTags = null;
    Button delTags = null;
    Button clearLog = null;
    TextView logText = null;
    ScrollView scrollView = null;
    private boolean isLogin = false;
    // Starts at 0 but is set to 1 just before it is used as the message code, so it selects case 1
    // in the handler.
    private int TIME_UP = 0;
    // Starts true. toUrl sets it to false, which lets the task pass its timing check whatever the
    // elapsed time.
    private boolean _touched = true;
    private TextView textView;
    private Timer timer;
    private long startTime = 0;
    JSONObject jsonObject;
    SharedPreferences preference;
    private SharedPreferences.Editor editor;
    String guid = "";
    String linkUrl = "";
    String serverIp = "";
    private long versionCode;
    private long currentVersionCode;
    // SharedPreferences keys, read by check() and written by the consent buttons.
    private String SP_PRIVACY = "sp_privacy";
    private String SP_VERSION_CODE = "sp_version_code";
    private boolean isCheckPrivacy = false;

    boolean sdCardWritePermission = false;

    boolean phoneSatePermission = false;
    boolean cameraPermission = false;
    boolean alocationPermission = false;
    boolean blocationPermission = false;
    boolean clocationPermission = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the task and timer and clears both fields, so a request still in flight sends
        // nothing afterwards.
        cleanSendTimerTask();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be called before setContentView, since window features cannot be requested once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.splash_screen_view);

        // The timer and startTime are set up before check(), because check() may schedule the task
        // on this timer straight away.
        timer = new Timer(true);
        startTime = System.currentTimeMillis();

        check();
        // This is read by the handler, which can only run after the task's first run at least 2000
        // ms later, so it is assigned by then.
        preference = getSharedPreferences("myguid", Context.MODE_PRIVATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {              // 通知栏颜色
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.index));
            // On API 23 and above, the light-status-bar flag is OR-ed into the existing flags so
            // the ones set above are kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = getWindow().getDecorView();
                if (decorView != null) {
                    int vis = decorView.getSystemUiVisibility();
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    decorView.setSystemUiVisibility(vis);
                }
            }
        }

    }

    /**
     * 查询隐私协议
     */
    private void check() {
        // Consent holds only if the stored flag is true and the stored version equals the
        // installed one. A new version, or a refusal, shows the dialog again.
        currentVersionCode = AppUtil.getAppVersionCode(this);
        versionCode = (long) SPUtil.get(this, SP_VERSION_CODE, 0L);
        isCheckPrivacy = (boolean) SPUtil.get(this, SP_PRIVACY, false);
        if (isCheckPrivacy && versionCode == currentVersionCode) {
            // The task waits 2000 ms and then repeats every 2 ms. It cancels itself after its
            // first full run.
            timer.schedule(task, 2000, 2);
        } else {
            showPrivacy();
        }
    }

    /**
     * 显示隐私协议
     */
    private void showPrivacy() {
        PrivacyDialog dialog = new PrivacyDialog(this);
        TextView tv_tip = dialog.findViewById(R.id.tv_privacy_tips);
        TextView exitBtn = dialog.findViewById(R.id.btn_exit);
        TextView enterBtn = dialog.findViewById(R.id.btn_enter);
        dialog.show();
        String mString = getResources().getString(R.string.privacy_tips);
        String mKey1 = getResources().getString(R.string.privacy_tips_key1);
        String mKey2 = getResources().getString(R.string.privacy_tips_key2);
        // Both key strings must appear in the tip text, because their indexOf positions become the
        // start and end of the spans.
        int index1 = mString.indexOf(mKey1);
        int index2 = mString.indexOf(mKey2);
        SpannableString spannable = new SpannableString(mString);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlue)), index1, index1 + mKey1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);//设置指定位置文字的颜色
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlue)), index2, index2 + mKey2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);//设置指定位置文字的颜色
        spannable.setSpan(new AbsoluteSizeSpan(18, true), index1, index1 + mKey1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan(18, true), index2, index2 + mKey2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // The first key opens TermsActivity and the second opens PrivacyPolicyActivity. Both links
        // are drawn without an underline.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                //去掉下划线
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(SplashActivity.this, TermsActivity.class);
                startActivity(intent);
            }
        }, index1, index1 + mKey1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                //去掉下划线
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(SplashActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        }, index2, index2 + mKey2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // The transparent highlight hides the press colour. LinkMovementMethod is needed for a
        // ClickableSpan to receive taps.
        tv_tip.setHighlightColor(Color.TRANSPARENT);
        tv_tip.setMovementMethod(LinkMovementMethod.getInstance());
        tv_tip.setText(spannable);
        Display d = getWindowManager().getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        // Sets the dialog width to 80% of the display width. For example, a 1080 px wide display
        // gives 864 px.
        p.width = (int) (d.getWidth() * 0.8);    //宽度设置为屏幕的0.8
        dialog.getWindow().setAttributes(p);     //设置生效

        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // On refusal, the current version is stored with a false flag and the activity
                // closes, so the next launch shows the dialog again.
                SPUtil.put(SplashActivity.this, SP_VERSION_CODE, currentVersionCode);
                SPUtil.put(SplashActivity.this, SP_PRIVACY, false);
                SplashActivity.this.finish();
            }
        });
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                SPUtil.put(SplashActivity.this, SP_VERSION_CODE, currentVersionCode);
                SPUtil.put(SplashActivity.this, SP_PRIVACY, true);
                // Consent starts the same delayed request that check() starts when consent is
                // already stored.
                timer.schedule(task, 2000, 2);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // The handler is created on the main thread, so it is bound to that looper. The timer thread
    // posts its result here so the UI and activity work runs on the main thread.
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String hit = msg.getData().getString("value");
                    // An empty string comes from a failed request and falls to the toast below.
                    if (hit.length() > 1) {
                        try {
                            // The first and last characters are dropped before parsing. For
                            // example, a body of [{"guid":"a"}] becomes {"guid":"a"}.
                            jsonObject = new JSONObject(hit.substring(1, hit.length() - 1));
                            guid = jsonObject.getString("guid");
                            serverIp = jsonObject.getString("ip");
                            // The first guid the server sends is saved and then reused. Later runs
                            // build the link from the stored guid, while the guid field still
                            // holds the server's value.
                            if (preference.getString("guid", "").equals("")) {
                                guid = jsonObject.getString("guid");

                                // This replaces the preference field with the same-named file,
                                // opened through the application context.
                                preference = getApplicationContext().getSharedPreferences("myguid", Context.MODE_PRIVATE);
                                editor = preference.edit();

                                editor.putString("guid", guid);
                                editor.commit();

                                linkUrl = jsonObject.getString("url") + "?guid=" + guid;
                            } else {
                                linkUrl = jsonObject.getString("url") + "?guid=" + preference.getString("guid", "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body without the configuration counts as a failed request.
                            Toast.makeText(SplashActivity.this,"服务请求超时，请退出稍后重新再试！",Toast.LENGTH_LONG).show();
                            break;
                        }
                        // Runs only once the configuration has been parsed.
                        Intent intent_1 = new Intent();
                        intent_1.setClass(SplashActivity.this, FuctionActivity.class);
                        intent_1.putExtra("url", linkUrl);
                        intent_1.putExtra("serverIp", serverIp);
                        startActivity(intent_1);
                        SplashActivity.this.overridePendingTransition(R.anim.main_enter,
                                R.anim.main_exit);
                        // The splash activity closes after the transition so it is not left on the
                        // back stack.
                        SplashActivity.this.finish();
                    } else {
                            Toast.makeText(SplashActivity.this,"服务请求超时，请退出稍后重新再试！",Toast.LENGTH_LONG).show();
                    }
                    break;
                case 2:
                    noNetExit();
                    break;

            }
            super.handleMessage(msg);
        }
    };

    // Runs on the Timer's daemon thread, so the blocking HTTP request stays off the main thread.
    private TimerTask task = new TimerTask() {
        public void run() {
            // The task is first scheduled 2000 ms after startTime was taken, so the 1000 ms test
            // already passes on its first run.
            if (scheduledExecutionTime() - startTime >= 1000 || !_touched) {
                Message msg = new Message();
                Log.i(TAG, "" + (scheduledExecutionTime() - startTime));            //确保启动画面展示时长起码1000多毫秒
                if (isConnectInternet()){
                    TIME_UP = 1;
                    msg.what = TIME_UP;
                    Bundle bundle = new Bundle();

                    HttpURLConnection urlConnection = null;
                    BufferedReader bufferedReader = null;
                    try {
                        // A GET request with 5000 ms connect and read timeouts. Either timeout
                        // raises an exception and leads to the empty value.
                        URL url = new URL("https://www.app-server.example/mobile_json.ashx");
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setConnectTimeout(5000);                            // 连接超时时间
                        urlConnection.setReadTimeout(5000);                              // 读取超时时间
                        InputStream is = urlConnection.getInputStream();
                        bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        String line;
                        StringBuilder result = new StringBuilder();
                        // readLine drops line breaks, so the body is joined into a single line.
                        while ((line = bufferedReader.readLine()) != null) {
                            result.append(line);
                        }
                        System.out.println(result.toString());
                        bundle.putString("value", result.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure, such as a timeout, a bad status or an I/O error, stores an
                        // empty value. The handler shows that as a timeout toast.
                        bundle.putString("value", "");
                    } finally {
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // The reader is closed before the connection is released, whether or not
                        // the request succeeded.
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                    msg.setData(bundle);
                }else {
                    // The no-network message carries no bundle. Case 2 reads nothing from it.
                    msg.what = 2;
                }
                // onDestroy releases the timer and the task fields while a request may still be
                // running here; once this activity is gone nothing is sent.
                Timer sendTimer = timer;
                if (sendTimer == null) {
                    return;
                }
                // After one message is sent, the timer and this task are both cancelled, so the 2
                // ms repeat never sends a second one.
                handler.sendMessage(msg);
                sendTimer.cancel();
                cancel();
            }
        }
    };

    // Clearing the timer field is what the task checks before sending. Calling this a second time
    // does nothing, because both fields are null by then.
    private void cleanSendTimerTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void exit() {

        // OK closes the activity, kills the process and exits the VM, so the dialog offers no
        // other way to continue.
        new AlertDialog.Builder(SplashActivity.this)
                .setMessage(R.string.exit_net)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SplashActivity.this.finish();
                                android.os.Process.killProcess(android.os.Process.myPid());                 //获取PID
                                System.exit(0);
                            }
                        })
                .setTitle(R.string.exit).create().show();
    };

    /**
     * 网络是否联通
     */
    public boolean isConnectInternet() {
        // Returns false when there is no connectivity service or no active network. Otherwise it
        // reports whether the active network is available.
        ConnectivityManager conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (conManager != null) {
            NetworkInfo networkinfo = conManager.getActiveNetworkInfo();
            if (networkinfo != null) {
                return networkinfo.isAvailable();
            }
        }
        return false;
    }

    private void noNetExit() {
            // Used by the handler's case 2 and by toUrl. Dismissing it with OK ends the whole
            // process.
            new AlertDialog.Builder(SplashActivity.this)
                .setMessage(R.string.exit_net)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SplashActivity.this.finish();
                                android.os.Process.killProcess(android.os.Process.myPid());                 //获取PID
                                System.exit(0);
                            }
                        })
                .setTitle(R.string.exit).create().show();
    }

    public void toUrl(View v) {
        // Acts only for the view with id indexpage. Any other view id is ignored.
        if (v.getId() == R.id.indexpage) {
            if (isConnectInternet()){
                // The progress dialog is stored in a static field and is not dismissed in this
                // activity.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("正在努力加载，请稍候...");
                progressDialog.show();
            }else{
                noNetExit();
            }
            // Set in both branches. It lets the task skip its elapsed-time test on its next run.
            _touched = false;
        }
    }

    private void requestPermission() {

    }
}
