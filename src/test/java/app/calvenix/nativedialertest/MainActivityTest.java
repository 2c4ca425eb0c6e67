/*
 * Checks MainActivity, which hosts the CRM web page. It covers what the launcher opens, which
 * bundled files the WebViewClient serves for page addresses, and the phone script run when the
 * home page finishes. It also covers dial intents handed to the page, link routing, recovery from
 * load failures, the secure-window bridge, the return-to-call bar and the setup prompts.
 * RecordingWebView shadows every WebView and keeps each evaluated script in a static list, so that
 * list is cleared before every test. The helpers reach the WebView as the first child of the
 * content view's first child, so the tests rely on that layout.
 */
package app.calvenix.nativedialertest;

import static app.calvenix.nativedialertest.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.telecom.Call;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
    /**
     * HOME is the phone home page that the activity loads first. CRM is the CRM page with the
     * telecaller flag set.
     */
    static final String HOME = "https://crm-app.example/phone-home", CRM = "https://crm-app.example/?telecallerApp=1";

    @Before public void clearScripts() { RecordingWebView.scripts.clear(); }

    static MainActivity start(Intent intent) { return Robolectric.buildActivity(MainActivity.class, intent).setup().get(); }

    static WebView page(MainActivity a) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    static WebViewClient client(MainActivity a) { return shadowOf(page(a)).getWebViewClient(); }

    static View screen(MainActivity a) { return a.findViewById(android.R.id.content); }

    /**
     * Reads the stream to its end so served bytes can be compared whole with the asset they came
     * from.
     */
    static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static byte[] asset(String name) throws Exception { return bytes(app().getAssets().open(name)); }

    @Test public void launcherStartsMainActivityOnThePhoneHomeBehindTheLogoCover() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = start(launch);
        assertEquals(HOME, shadowOf(page(a)).getLastLoadedUrl());
        ViewGroup root = (ViewGroup) page(a).getParent();
        // The cover is the last child of the page's parent, so it is drawn over the page, and it
        // is visible at launch.
        FrameLayout cover = (FrameLayout) root.getChildAt(root.getChildCount() - 1);
        assertEquals(View.VISIBLE, cover.getVisibility());
        ImageView logo = (ImageView) cover.getChildAt(0);
        assertTrue(logo.getDrawable() instanceof BitmapDrawable);
        // The logo is checked by resource id, so it must be the slr_original_logo drawable and not
        // just any bitmap.
        assertEquals(app().getResources().getIdentifier("slr_original_logo", "drawable", app().getPackageName()),
                shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test public void bundledFilesAnswerTheirAddresses() throws Exception {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        WebViewClient c = client(a);
        // Requests are answered from assets without touching the network: HOME is phone-home.html
        // as text/html, and the logo address is the bundled JPEG.
        WebResourceResponse home = c.shouldInterceptRequest(page(a), new PageRequest(HOME, true));
        assertEquals("text/html", home.getMimeType());
        assertArrayEquals(asset("phone-home.html"), bytes(home.getData()));
        WebResourceResponse logo = c.shouldInterceptRequest(page(a), new PageRequest("https://crm-app.example/phone-home-logo", false));
        assertEquals("image/jpeg", logo.getMimeType());
        assertArrayEquals(asset("slr-original-logo.jpg"), bytes(logo.getData()));
        WebResourceResponse crm = c.shouldInterceptRequest(page(a), new PageRequest(CRM, true));
        assertArrayEquals(asset("web/index.html"), bytes(crm.getData()));
        // The CRM page is served with no-store, so the WebView keeps no cached copy of it.
        assertEquals("no-store", crm.getResponseHeaders().get("Cache-Control"));
        WebResourceResponse font = c.shouldInterceptRequest(page(a), new PageRequest("https://crm-app.example/assets/slr-inter.woff2", false));
        assertEquals("font/woff2", font.getMimeType());
        // Files under assets are cached for a year as immutable: 31536000 is 365 × 86400 seconds.
        assertEquals("public, max-age=31536000, immutable", font.getResponseHeaders().get("Cache-Control"));
        assertArrayEquals(asset("web/assets/slr-inter.woff2"), bytes(font.getData()));
        // A missing file under assets gets a 404. logo.png gets null, which lets the WebView load
        // it as usual.
        assertEquals(404, c.shouldInterceptRequest(page(a), new PageRequest("https://crm-app.example/assets/missing.js", false)).getStatusCode());
        assertNull(c.shouldInterceptRequest(page(a), new PageRequest("https://crm-app.example/assets/logo.png", false)));
    }

    @Test public void finishedPhoneHomeRunsTheBundledPhoneScriptThenRevealsThePage() throws Exception {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        ViewGroup root = (ViewGroup) page(a).getParent();
        View cover = root.getChildAt(root.getChildCount() - 1);
        client(a).onPageFinished(page(a), HOME);
        // awaitScript waits because the script asset is read off the main thread before it reaches
        // the page.
        AppLauncher.awaitScript(page(a));
        assertTrue(RecordingWebView.scripts.contains(new String(asset("native-phone-nav.js"), "UTF-8")));
        // A null result from the phone script leaves the cover up.
        shadowOf(page(a)).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        idle();
        assertEquals(View.VISIBLE, cover.getVisibility());
        // The result "true" hides the cover once the looper has advanced a second.
        shadowOf(page(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test public void dialIntentNumberReachesThePageDialerOnce() throws Exception {
        // The && guard makes the call do nothing on a page that has no __slrOpenDialer.
        String open = "window.__slrOpenDialer&&window.__slrOpenDialer(\"+919876543210\")";
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+91 98765-43210"))).setup();
        // The number from the dial intent loses its space and dash, and nothing is sent before the
        // page finishes.
        assertFalse(RecordingWebView.scripts.contains(open));
        client(c.get()).onPageFinished(page(c.get()), HOME);
        assertTrue(RecordingWebView.scripts.contains(open));
        AppLauncher.awaitScript(page(c.get()));
        RecordingWebView.scripts.clear();
        // The open call is sent again after the phone script reports back.
        shadowOf(page(c.get())).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertTrue(RecordingWebView.scripts.contains(open));
        RecordingWebView.scripts.clear();
        client(c.get()).onPageFinished(page(c.get()), HOME);
        // A later finish of the same page does not repeat it.
        assertFalse(RecordingWebView.scripts.contains(open));
        // A new dial intent on the running activity sends its number at once, and * and # pass
        // through unchanged.
        c.newIntent(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "*123#", null)));
        assertTrue(RecordingWebView.scripts.contains("window.__slrOpenDialer&&window.__slrOpenDialer(\"*123#\")"));
    }

    @Test public void linksStayInThePageOpenOutsideOrAreDropped() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        WebViewClient c = client(a);
        // An https page on the app's own host stays in the WebView, and no activity is started.
        assertFalse(c.shouldOverrideUrlLoading(page(a), new PageRequest("https://crm-app.example/leads", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
        // tel: links go to ACTION_DIAL. Other https and mailto links go to ACTION_VIEW. The
        // address passes through unchanged in each case.
        String[][] outside = {{"tel:555", Intent.ACTION_DIAL}, {"https://example.org/", Intent.ACTION_VIEW}, {"mailto:a@example.org", Intent.ACTION_VIEW}};
        for (String[] link : outside) {
            assertTrue(c.shouldOverrideUrlLoading(page(a), new PageRequest(link[0], true)));
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
        // Plain http to the same host and intent: links are both held back from the WebView, and
        // nothing is started for them.
        assertTrue(c.shouldOverrideUrlLoading(page(a), new PageRequest("http://crm-app.example/", true)));
        assertTrue(c.shouldOverrideUrlLoading(page(a), new PageRequest("intent://x", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void loadFailuresShowRetryWhichReloadsOrRebuilds() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        WebView first = page(a);
        client(a).onReceivedError(first, new PageRequest(CRM, true), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "offline"; }
        });
        // A load error replaces the page with the offline message, and RETRY reloads CRM in the
        // same WebView.
        assertNotNull(find(screen(a), "CRM is unavailable. Check internet and tap Retry."));
        tap(screen(a), "RETRY");
        assertEquals(CRM, shadowOf(first).getLastLoadedUrl());

        boolean[] cancelled = {false};
        // The SSL handler is cancelled, and a message about the date and internet is shown.
        client(a).onReceivedSslError(first, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, null);
        assertTrue(cancelled[0]);
        assertNotNull(find(screen(a), "Secure connection failed. Check date and internet."));

        // The renderer crash is reported as handled and the old WebView is destroyed. RETRY then
        // builds a new WebView that starts again from HOME, not CRM.
        assertTrue(client(a).onRenderProcessGone(first, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertTrue(shadowOf(first).wasDestroyCalled());
        tap(screen(a), "RETRY");
        assertNotSame(first, page(a));
        assertEquals(HOME, shadowOf(page(a)).getLastLoadedUrl());
    }

    @Test public void pageKeepsTheWindowOutOfScreenshotsWhileItAsks() throws Exception {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        Object bridge = shadowOf(page(a)).getJavascriptInterface("SlrSecureSnapshot");
        js(bridge, "setSecure", true);
        // With true the window gains FLAG_SECURE, which keeps it out of screenshots. With false
        // the flag is cleared again.
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        js(bridge, "setSecure", false);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test public void returnToCallBarFollowsTheLiveCallOpensItAndEndsIt() {
        readyPhone();
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        // The bar is the parent of the Return to call label, and it starts hidden.
        View bar = (View) find(screen(a), "☎  Return to call").getParent();
        assertEquals(View.GONE, bar.getVisibility());
        TelecomStandIn telecom = new TelecomStandIn();
        Call call = telecom.add("+15550100", Call.Details.DIRECTION_INCOMING, Call.STATE_ACTIVE);
        // The bar follows the live call only after the looper advances, here by one second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, bar.getVisibility());
        tap(screen(a), "☎  Return to call");
        assertEquals(CallActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(screen(a), "End call");
        // End call on the bar disconnects the live call, and the bar hides again after the looper
        // runs.
        assertEquals(Call.STATE_DISCONNECTED, call.getState());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, bar.getVisibility());
        telecom.controller.destroy();
    }

    @Test public void setupPromptsAskForNotificationsOnceThenForFullScreenAccess() {
        shadowOf(telecom()).setDefaultDialerPackage(app().getPackageName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // As default dialer, the activity shows the notifications prompt after up to two seconds
        // of looper time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AlertDialog notifications = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable call notifications", shadowOf(notifications).getTitle());
        notifications.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the prompt requests permission with code 252.
        assertEquals(252, shadowOf(c.get()).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        c.pause().resume();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AlertDialog fullScreen = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Complete phone setup", shadowOf(fullScreen).getTitle());
        // After the grant, the next resume shows the full-screen prompt. Only two dialogs were
        // ever shown, so the notifications prompt was not shown again.
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
        shadowOf(c.get()).clearNextStartedActivities();
        fullScreen.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(c.get()).getNextStartedActivity();
        // The positive button opens the full-screen intent settings for this package.
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.getAction());
        assertEquals("package:" + app().getPackageName(), settings.getDataString());
    }
}
