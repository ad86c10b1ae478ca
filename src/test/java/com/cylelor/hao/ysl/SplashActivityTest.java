/*
 * Checks the splash screen's start-up under Robolectric with StubServer running: the privacy
 * dialog and its two links, storing refusal or acceptance with the app version, fetching the
 * configuration that opens the web app, and the timeout and no-network paths. Consent lives in
 * SPUtil under sp_privacy and sp_version_code, so a test that writes neither starts from a first
 * launch and sees the dialog.
 */
package com.cylelor.hao.ysl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Comparator;
import java.util.TimerTask;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    /** Waits for the activity to start another one, running the main looper meanwhile. */
    static Intent awaitStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Taps enter on the latest dialog, which has to be the privacy dialog just shown.
     */
    private static void accept() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
    }

    @Test
    public void firstLaunchShowsPrivacyTextWhoseLinksOpenTheirPages() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
        TextView tips = dialog.findViewById(R.id.tv_privacy_tips);
        assertEquals(context.getString(R.string.privacy_tips), tips.getText().toString());
        Spanned text = (Spanned) tips.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Spans are sorted by where they start, so links[0] is the first link in the text, the one
        // for privacy_tips_key1.
        Arrays.sort(links, Comparator.comparingInt(text::getSpanStart));
        assertEquals(2, links.length);
        assertEquals(context.getString(R.string.privacy_tips_key1), text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

        // The link is clicked directly, and the intent it starts is then built into TermsActivity
        // to check the page text.
        links[0].onClick(tips);
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        TextView termsText = Robolectric.buildActivity(TermsActivity.class, terms).setup().get().findViewById(R.id.tv_text);
        assertEquals(context.getString(R.string.terms_text), termsText.getText().toString());

        links[1].onClick(tips);
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());
        TextView policyText = Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup().get().findViewById(R.id.tv_text);
        assertEquals(context.getString(R.string.privacy_policy_text), policyText.getText().toString());
    }

    @Test
    public void exitStoresTheRefusalAndFinishes() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
        // The default is true, so the assert fails if nothing was stored.
        assertEquals(false, SPUtil.get(context, "sp_privacy", true));
        assertEquals(AppUtil.getAppVersionCode(context), SPUtil.get(context, "sp_version_code", 0L));
        assertTrue(activity.isFinishing());
        // A refusal does not stop the next launch from asking: two dialogs have now been shown.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void enterStoresTheAcceptanceAndTheSameVersionAsksNoMore() {
        ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class).setup();
        accept();
        assertEquals(true, SPUtil.get(context, "sp_privacy", false));
        assertEquals(1L, SPUtil.get(context, "sp_version_code", 0L));
        first.destroy();
        // Same stored version, so this launch shows no dialog and the count stays at 1.
        Robolectric.buildActivity(SplashActivity.class).setup().destroy();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // a new version asks again
        SPUtil.put(context, "sp_version_code", 0L);
        Robolectric.buildActivity(SplashActivity.class).setup().destroy();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void acceptedConsentOpensTheWebAppFromTheConfigurationAndItsLoadEndsTheLoadingDialog() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        accept();
        // The tap shows the static progressDialog, which stays up until the web app's page
        // finishes.
        splash.get().findViewById(R.id.indexpage).performClick();
        Dialog loading = SplashActivity.progressDialog;
        assertTrue(loading.isShowing());

        Intent opened = awaitStarted(splash.get());
        assertEquals(FuctionActivity.class.getName(), opened.getComponent().getClassName());
        String url = opened.getStringExtra("url");
        // \Q and \E quote the base URL so its dots are literal; the guid is 36 characters of
        // lowercase hex digits and dashes.
        assertTrue(url, url.matches("\\Q" + StubServer.URL + "\\E\\?guid=[0-9a-f-]{36}"));
        assertEquals(StubServer.IP, opened.getStringExtra("serverIp"));
        assertTrue(splash.get().isFinishing());

        FuctionActivity main = Robolectric.buildActivity(FuctionActivity.class, opened).setup().get();
        WebView webView = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals(url, shadowWebView.getLastLoadedUrl());
        // The page can reach the bridge only through this interface name, android.
        assertTrue(shadowWebView.getJavascriptInterface("android") instanceof FuctionActivity.MyFuction);
        assertEquals(StubServer.IP, main.serverIp);
        // onPageFinished is called by hand because nothing really loads in the test; it must
        // dismiss the loading dialog.
        shadowWebView.getWebViewClient().onPageFinished(webView, url);
        assertFalse(loading.isShowing());

        // the server hands out a new guid each time; the app keeps its first
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(url, awaitStarted(again).getStringExtra("url"));
    }

    @Test
    public void leavingWhileTheConfigurationIsFetchedNeitherCrashesNorOpensTheWebApp() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        accept();
        // task is private, so it is read by reflection before the activity goes away.
        TimerTask task = ReflectionHelpers.getField(splash.get(), "task");
        splash.destroy();
        // the timer thread had started the task before the user left
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy, the late task's answer must not start anything.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void aFailedOrShortAnswerGivesTheTimeoutToastAndNoNavigation() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (String value : new String[]{"", "["}) {
            // what the timer task sends when the request fails ("") or the body is too short
            Message msg = Message.obtain(activity.handler, 1);
            Bundle bundle = new Bundle();
            bundle.putString("value", value);
            msg.setData(bundle);
            msg.sendToTarget();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("服务请求超时，请退出稍后重新再试！", ShadowToast.getTextOfLatestToast());
            // Cleared so that the second round's assert sees its own toast.
            ShadowToast.reset();
        }
        // Neither answer opens the web app or closes the splash screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noNetworkGivesTheExitDialog() throws Exception {
        // Consent is already stored for version 1, so the start goes past the privacy dialog to
        // the network check.
        SPUtil.put(context, "sp_version_code", 1L);
        SPUtil.put(context, "sp_privacy", true);
        // A null active network is what the activity sees as being offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Polls up to 100 × 50 ms, idling the looper, until an alert dialog appears.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(context.getString(R.string.exit_net), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
