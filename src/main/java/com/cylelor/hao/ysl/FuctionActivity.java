/*
 * Shows the web app from the intent's "url" in a full-screen WebView and exposes MyFuction to page
 * scripts as window.android. Each print call from the page passes its arguments, together with the
 * MyFuction instance, to a new PrintTask, DjPrintThread or PrintCodeThread and calls start on it.
 */
package com.cylelor.hao.ysl;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendario.print.PrintCommands.ZPL;
import com.fendario.print.Transmission.Pipe;

/**
 * 主界面：在 WebView 中显示 web 应用，并通过 MyFuction 让它调用打印。
 */
public class FuctionActivity extends AppCompatActivity {
    /**
     * Server base address passed in by the launching intent.
     */
    String serverIp;
    Pipe pipe;
    ZPL smartPrint;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverIp = getIntent().getStringExtra("serverIp");
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Script can only call methods marked @JavascriptInterface, and only because JavaScript
        // was enabled on the line above.
        webView.addJavascriptInterface(new MyFuction(this), "android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The loading dialog shown by SplashActivity.toUrl ends once the page is there.
                if (SplashActivity.progressDialog != null) {
                    SplashActivity.progressDialog.dismiss();
                    // Cleared so that later page loads in the same WebView skip the dismiss.
                    SplashActivity.progressDialog = null;
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    /**
     * web 应用调用的打印接口（window.android）。
     */
    public class MyFuction {
        final FuctionActivity activity;

        MyFuction(FuctionActivity activity) {
            this.activity = activity;
        }

        /** 打印出库单 */
        @JavascriptInterface
        public void print(String id, String qyid) {
            // WebView invokes interface methods on its own background thread, not the main thread.
            new PrintTask(this, id, qyid).start();
        }

        /** 打印冷链出库单 */
        @JavascriptInterface
        public void printDj(String id, String qyid) {
            new DjPrintThread(this, id, qyid).start();
        }

        /** 打印二维码 */
        @JavascriptInterface
        public void printCode(String content, String type, String username) {
            new PrintCodeThread(this, content, type, username).start();
        }
    }
}
