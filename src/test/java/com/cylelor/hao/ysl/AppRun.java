/*
 * Starts the stub server, builds the splash screen, reads and taps the consent dialog, and waits
 * for the next screen. If one opens, it builds the web-app activity from that same intent and
 * prints what its WebView loaded.
 */
package com.cylelor.hao.ysl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Not a test: runs the app from its launcher activity against stubs/server, playing only a person's part, and prints
 * what the app shows. README: mvn -B test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        StubServer.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The consent dialog is shown during setup, so it is the latest dialog here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView enter = dialog.findViewById(R.id.btn_enter);
        System.out.println("[screen] " + splash.getClass().getSimpleName() + " shows the privacy dialog:\n  "
                + ((TextView) dialog.findViewById(R.id.tv_privacy_tips)).getText());
        System.out.println("[person] taps \"" + enter.getText() + "\" and waits");
        enter.performClick();
        // Polls with the main looper idled for about ten seconds and returns null if nothing
        // starts.
        Intent next = SplashActivityTest.awaitStarted(splash);
        if (next == null) {
            System.out.println("[screen] no screen opened");
            return;
        }
        FuctionActivity main = Robolectric.buildActivity(FuctionActivity.class, next).setup().get();
        // The WebView is the first child of the content view; its shadow records the last URL it
        // loaded.
        WebView webView = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("[screen] " + main.getClass().getSimpleName() + " opens the web app\n  url: "
                + shadowOf(webView).getLastLoadedUrl() + "\n  serverIp: " + main.serverIp);
    }
}
