/*
 * Hosts the telecaller phone UI in a WebView. It serves the first page and bundled web assets from
 * the APK by intercepting requests, and exposes three JavaScript bridges through which the page
 * reads contacts, call log and blocked numbers, edits them, and places calls through Telecom. The
 * WebViewClient writes trustedMainUrl on the UI thread, and the bridge methods read it to gate
 * page requests. pendingDialNumber carries a number from a dial intent to the page. The
 * pendingConfirmed* fields hand a just-placed call to the 700 ms callUiRefresh loop, which opens
 * CallActivity and shows or hides the return-to-call bar. onCreate must run openApplication before
 * anything that touches page. onResume starts the polling loop and onPause stops it.
 */
package app.calvenix.nativedialertest;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.BlockedNumberContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.Call;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String TAG = "SLR-Native-Phone";
    /**
     * Compared case-insensitively with request hosts by the interception methods and by
     * handleExternalLink. Only https requests to this host are loaded inside the WebView.
     */
    private static final String HOST = "crm-app.example";
    /**
     * Loaded only by the Retry button when a WebView still exists. The first load uses
     * PHONE_HOME_URL instead.
     */
    private static final String CRM_URL = "https://crm-app.example/?telecallerApp=1";
    /**
     * First URL loaded by openApplication. shouldInterceptRequest answers its main-frame GET with
     * the bundled phone-home.html, so this screen does not depend on the network.
     */
    private static final String PHONE_HOME_URL = "https://crm-app.example/phone-home";
    private static final String DEV_UI_JS = "http://192.168.0.6:4173/native-phone-nav.js";
    /**
     * Base64 X.509 (SubjectPublicKeyInfo) RSA public key. serveSignedDevResource uses it to check
     * the SHA256withRSA signature header of each fetched file before serving it.
     */
    private static final String DEV_UI_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA4481+z4prCs8uUUp4ueXq7oer2+dSA5ByBNDH0tjTOux8BJXvsh7svF6OufoUZJnjw0l8rrcXIIcznfnEgnAeX4mICuqQ02BuKq3ozzlS9l74aoBjc1D6Zbjy7or83LuGVkarrvHX1YACiqHJatHQvL2d1UeRzwXTUdX9/RsUJXnjMaIEZwDPtyBj29wk3644oVt4pLVOX7JiHeLJGSzWzdDkj0+Zh/OtyfvFzJS95zD1KQ0l0zC8CU5/3eM0PVDmnGhXzRrqd/Vz+piJC2enmMo3ODHtAJiIpYkPhtfgOGgXVbcav/InKv9UeTjJivzaXrOGJ+IC3wVVxQSFP4GvDhjXanOyLbvkV8zWp9xLp7j02HvrLbZc1drcknh/Sn9a1nNSBbFkk0Cdysr7sEt6uDaGo1TGkyoX3kKnscfyGv7Pg6kWOXEOBc6gRSb+j4GXENKa/o2KOMR+vxjaI96RiaMbe3Gr+ztUoAmDyub03nubxKIWE964sr7z36Z3Q/nAgMBAAE=";
    private static final boolean ENABLE_REMOTE_DEV_UI = false;

    /**
     * Written on the UI thread by onPageStarted and onPageFinished, and read by bridge methods
     * that WebView calls on its own background thread, hence volatile. While it is empty, before
     * any page starts, every origin check on it fails.
     */
    private volatile String trustedMainUrl = "";
    private FrameLayout root;
    private WebView page;
    private ProgressBar spinner;
    /**
     * Failure overlay built by showFailure. It is null when no failure is on screen, and Retry
     * removes it before a full rebuild.
     */
    private View problem;
    /**
     * White cover with the logo that hides the page during startup. revealWhenStable fades it out
     * once the page reports it is ready, and showFailure hides it at once.
     */
    private FrameLayout startupCover;
    private LinearLayout activeCallBar;
    /**
     * Non-null exactly while registered with the call-log provider. registerRecentsUpdates uses
     * this to avoid registering twice, and onDestroy unregisters it.
     */
    private ContentObserver recentCallsObserver;
    private View topBlackSpace;
    /**
     * Taken when the activity object is constructed. onPageCommitVisible logs the elapsed time
     * from here.
     */
    private final long startupAtMs = SystemClock.elapsedRealtime();
    /**
     * Digits, plus, star and hash from the latest ACTION_DIAL intent. It is set to empty once the
     * number has been handed to the page's dialer hook.
     */
    private String pendingDialNumber = "";

    /**
     * Kept per activity instance, so the full-screen prompt can show again after the activity is
     * recreated. The notification prompt instead persists its flag in SharedPreferences.
     */
    private boolean fullScreenPromptedThisSession = false;

    /**
     * Set true only after placeCall or openCrmCallWithSim returns. callUiRefresh clears it when it
     * opens CallActivity or when 12 s pass, and onPause clears it too.
     */
    private boolean pendingConfirmedCallUi = false;
    /**
     * Forwarded to CallActivity as the crm_call extra. It is true only for calls started through
     * DialerBridge.
     */
    private boolean pendingConfirmedCrmCall = false;
    private long pendingConfirmedCallAt = 0;
    /**
     * revealWhenStable captures this value. Its pending checks and fades stop as soon as the
     * current value differs from the captured one.
     */
    private int startupNavigationSequence = 0;
    /**
     * Runs on the main looper, so the polling loop, the delayed refreshes, the setup prompts, the
     * reveal checks and the call-log observer callbacks all run on the UI thread.
     */
    private final Handler callUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 700 ms for as long as it is scheduled. onResume starts it, and onPause
     * and onDestroy remove it, so it runs only while the activity is in the foreground.
     */
    private final Runnable callUiRefresh = new Runnable() {
        @Override
        public void run() {
            // Example: a call placed at t=0 that Telecom never tracks leads to a toast on the
            // first tick after 12000 ms, roughly 12.6 s, because ticks are 700 ms apart.
            if (pendingConfirmedCallUi) {
                if (PhoneInCallService.active() != null) {
                    pendingConfirmedCallUi = false;
                    Intent callIntent = new Intent(MainActivity.this, CallActivity.class);
                    // SINGLE_TOP with CLEAR_TOP brings back an existing CallActivity instead of
                    // stacking another copy on every tick.
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    callIntent.putExtra("crm_call", pendingConfirmedCrmCall);
                    startActivity(callIntent);
                } else if (SystemClock.elapsedRealtime() - pendingConfirmedCallAt > 12000) {
                    pendingConfirmedCallUi = false;
                    Toast.makeText(MainActivity.this, "Call not confirmed by Android Telecom", Toast.LENGTH_LONG).show();
                }
            }
            if (activeCallBar != null) {
                Call live = PhoneInCallService.active();
                // A call that is ending or has ended does not count, so the bar hides as soon as
                // the call disconnects.
                boolean visible = live != null
                        && live.getState() != Call.STATE_DISCONNECTED
                        && live.getState() != Call.STATE_DISCONNECTING;
                // Without a tracked call, fall back to Telecom's in-call state while this app is the default dialer.
                if (!visible) {
                    try {
                        TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
                        visible = tm != null
                                && getPackageName().equals(tm.getDefaultDialerPackage())
                                && tm.isInCall();
                    } catch (Exception ex) {
                        Log.w(TAG, "Telecom recovery state unavailable", ex);
                    }
                }
                activeCallBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            // Rescheduling at the end keeps the loop alive even when neither branch above did
            // anything.
            callUiHandler.postDelayed(this, 700);
        }
    };

    /**
     * Calls the page's refresh hook only if the injected script has defined it. The && guard makes
     * the call a no-op before injection.
     */
    private void refreshRecentsNow() {
        if (page == null) return;
        try {
            page.evaluateJavascript("window.__slrPhoneV37Refresh&&window.__slrPhoneV37Refresh()", null);
        } catch (Exception ex) {
            Log.w(TAG, "Recents refresh not ready", ex);
        }
    }

    private void refreshRecentsAfterCall() {
        // A short bounded burst of refreshes after a call-log change.
        callUiHandler.post(this::refreshRecentsNow);
        callUiHandler.postDelayed(this::refreshRecentsNow, 350);
        callUiHandler.postDelayed(this::refreshRecentsNow, 1100);
        callUiHandler.postDelayed(this::refreshRecentsNow, 2600);
    }

    /**
     * Can be called on every onResume because it returns early when an observer is already
     * registered.
     */
    private void registerRecentsUpdates() {
        if (recentCallsObserver != null) return;
        recentCallsObserver = new ContentObserver(callUiHandler) {
            @Override public void onChange(boolean selfChange) { refreshRecentsAfterCall(); }
            @Override public void onChange(boolean selfChange, Uri uri) { refreshRecentsAfterCall(); }
        };
        try {
            // notifyForDescendants is true, so changes to single call rows under the Calls URI
            // also fire. If registration fails the field goes back to null, and the next onResume
            // tries again.
            getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, recentCallsObserver);
        } catch (Exception ex) {
            Log.w(TAG, "Call log change observer unavailable", ex);
            recentCallsObserver = null;
        }
    }

    /**
     * Builds the bar hidden. Only callUiRefresh changes its visibility afterwards. It does nothing
     * without root, so openApplication must create root first.
     */
    private void installActiveCallRecovery() {
        if (root == null) return;
        activeCallBar = new LinearLayout(this);
        activeCallBar.setOrientation(LinearLayout.HORIZONTAL);
        activeCallBar.setGravity(Gravity.CENTER_VERTICAL);
        activeCallBar.setPadding(dp(8), dp(4), dp(8), dp(4));
        activeCallBar.setBackgroundColor(Color.rgb(232, 247, 243));

        TextView label = new TextView(this);
        label.setText("☎  Return to call");
        label.setTextSize(14);
        label.setTextColor(Color.rgb(0, 110, 98));
        label.setTypeface(null, android.graphics.Typeface.BOLD);
        label.setGravity(Gravity.CENTER);
        label.setPadding(dp(8), 0, dp(8), 0);
        // A width of 0 with weight 1 makes the label fill whatever space the 86 dp hang-up pill
        // leaves.
        activeCallBar.addView(label, new LinearLayout.LayoutParams(0, dp(44), 1));
        label.setOnClickListener(v -> {
            // The visibility check ignores taps that arrive while the bar is hidden or fading.
            if (activeCallBar.getVisibility() == View.VISIBLE) {
                Intent intent = new Intent(MainActivity.this, CallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        TextView hangup = new TextView(this);
        hangup.setText("End call");
        hangup.setTextSize(12);
        hangup.setTypeface(null, android.graphics.Typeface.BOLD);
        hangup.setTextColor(Color.WHITE);
        hangup.setGravity(Gravity.CENTER);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(Color.rgb(210, 53, 69));
        pill.setCornerRadius(dp(22));
        hangup.setBackground(pill);
        activeCallBar.addView(hangup, new LinearLayout.LayoutParams(dp(86), dp(42)));
        hangup.setOnClickListener(v -> {
            // PhoneInCallService.hangup reports failure by returning false, and the toast shows
            // only then.
            if (!PhoneInCallService.hangup(this)) {
                Toast.makeText(this, "Unable to end call through SLR CRM", Toast.LENGTH_LONG).show();
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(54), Gravity.TOP);
        params.setMargins(dp(10), dp(4), dp(10), 0);
        root.addView(activeCallBar, params);
        activeCallBar.setVisibility(View.GONE);
    }

    /**
     * Prompts only on API 33 or later, only while notification permission is missing, and only
     * while this app is the default dialer.
     */
    private void ensureCallNotifications() {
        if (isFinishing() || Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        TelecomManager telecom = (TelecomManager) getSystemService(TELECOM_SERVICE);
        if (telecom == null || !getPackageName().equals(telecom.getDefaultDialerPackage())) return;
        SharedPreferences prefs = getSharedPreferences("slr_call_notifications", MODE_PRIVATE);
        if (prefs.getBoolean("prompted_v52", false)) return;
        // The flag is saved before the dialog appears, so pressing Later or dismissing it also
        // uses up the single prompt for this app's data. The permission result lands in
        // onRequestPermissionsResult, which refreshes the page.
        prefs.edit().putBoolean("prompted_v52", true).apply();
        new AlertDialog.Builder(this)
                .setTitle("Enable call notifications")
                .setMessage("Allow SLR CRM notifications so you can return to calls or hang up after leaving the app, and receive incoming and missed-call alerts.")
                .setPositiveButton("Continue", (dialog, which) -> requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 252))
                .setNegativeButton("Later", null)
                .show();
    }

    /**
     * Runs only on API 34 or later, while this app is the default dialer and full-screen intents
     * are not yet allowed.
     */
    private void ensureFullScreenCallAccess() {
        if (isFinishing() || fullScreenPromptedThisSession || Build.VERSION.SDK_INT < 34) return;
        TelecomManager telecom = (TelecomManager) getSystemService(TELECOM_SERVICE);
        NotificationManager notifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (telecom == null
                || !getPackageName().equals(telecom.getDefaultDialerPackage())
                || notifications == null
                || notifications.canUseFullScreenIntent()) {
            return;
        }
        // Waits until notification permission is granted, so this dialog never overlaps the
        // notification prompt shown 900 ms earlier by onResume.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        fullScreenPromptedThisSession = true;
        new AlertDialog.Builder(this)
                .setTitle("Complete phone setup")
                .setMessage("Full-screen incoming-call access is required for SLR CRM Dialer setup. Android must grant it in Settings so calls can appear over the lock screen and other apps.")
                .setPositiveButton("Open settings", (d, w) -> {
                    // If the dedicated full-screen-intent settings screen cannot be started, the
                    // user is sent to the app's details page instead.
                    try {
                        startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception ex) {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName())));
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }

    @Override protected void onResume() {
        super.onResume();
        // Removing before posting ensures only one polling loop exists when onResume runs twice
        // without an onPause in between.
        callUiHandler.removeCallbacks(callUiRefresh);
        callUiHandler.post(callUiRefresh);
        registerRecentsUpdates();
        // Refreshing on every resume picks up call-log changes made while the activity was in the
        // background.
        refreshRecentsAfterCall();
        // The setup prompts are staggered at 500 ms and 1400 ms after resume, so the page gets a
        // moment to appear first.
        callUiHandler.postDelayed(this::ensureCallNotifications, 500);
        callUiHandler.postDelayed(this::ensureFullScreenCallAccess, 1400);
    }

    @Override protected void onPause() {
        // Clearing the flag here means a call placed just before leaving the activity will not
        // open CallActivity on a later resume.
        pendingConfirmedCallUi = false;
        callUiHandler.removeCallbacks(callUiRefresh);
        super.onPause();
    }
    // No top space is reserved above the page.
    private int topBlackSpacePx() {
        return 0;
    }
    /**
     * Applies one height to the page's top margin, to the black strip's height and to the progress
     * bar's margin, so the three stay aligned. The casts rely on the FrameLayout params set in
     * openApplication.
     */
    private void adjustTopBlackSpace() {
        int height = topBlackSpacePx();
        if (page != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) page.getLayoutParams();
            params.topMargin = height;
            page.setLayoutParams(params);
        }
        if (topBlackSpace != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) topBlackSpace.getLayoutParams();
            params.height = height;
            topBlackSpace.setLayoutParams(params);
        }
        if (spinner != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) spinner.getLayoutParams();
            params.topMargin = height;
            spinner.setLayoutParams(params);
        }
    }
    private int dp(int v) {
        // Rounds to the nearest pixel. Example: with density 2.75, dp(8) = 8 × 2.75 + 0.5 = 22.5,
        // which truncates to 22 px.
        return (int) (v * getResources().getDisplayMetrics().density + .5f);
    }
    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        // Example: a dial URI whose scheme-specific part is "+1 (555) 010-2030" leaves
        // "+15550102030" once every character other than digits, +, * and # is removed.
        if (Intent.ACTION_DIAL.equals(getIntent().getAction())
                && getIntent().getData() != null) {
            pendingDialNumber = getIntent().getData().getSchemeSpecificPart()
                    .replaceAll("[^+0-9*#]", "");
        }
        // Throwable is caught so that a failure while building the UI or the WebView shows the
        // retry screen instead of ending the process.
        try {
            openApplication();
        } catch (Throwable crash) {
            Log.e(TAG, "Startup exception", crash);
            showFailure("Startup error: " + crash.getClass().getSimpleName() + ": " + crash.getMessage());
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent is called so later getIntent() reads, such as the contacts extra in
        // injectPhoneNav, see this intent's extras.
        setIntent(intent);
        // If a page exists, the number goes to its dialer hook at once and is cleared. Otherwise
        // it stays pending for onPageFinished and injectPhoneNav.
        if (Intent.ACTION_DIAL.equals(intent.getAction())
                && intent.getData() != null) {
            pendingDialNumber = intent.getData().getSchemeSpecificPart()
                    .replaceAll("[^+0-9*#]", "");
            if (page != null) {
                page.evaluateJavascript(
                        "window.__slrOpenDialer&&window.__slrOpenDialer("
                                + JSONObject.quote(pendingDialNumber) + ")",
                        null);
                pendingDialNumber = "";
            }
        }
        // The extra is removed after the click, so a later onPageFinished reading getIntent() does
        // not click the phone button again.
        if (intent != null && intent.getBooleanExtra("slr_open_dialer", false) && page != null) {
            page.evaluateJavascript("(function(){var b=document.querySelector('.slr-native-phone-btn');if(b)b.click()})()", null);
            intent.removeExtra("slr_open_dialer");
        }
        // The contacts extra stays on the intent here. injectPhoneNav removes it after its next
        // run.
        if (intent != null && intent.getBooleanExtra("slr_open_contacts", false) && page != null) {
            page.evaluateJavascript("window.__slrOpenContacts&&window.__slrOpenContacts()", null);
        }
    }

    /**
     * Returns null, letting WebView load normally, unless a GET to https HOST is either the
     * main-frame root document with telecallerApp=1 or a single-segment asset. Such a request is
     * fetched over HTTP from a fixed development server. It is served only if the response is 200,
     * carries a signature header, stays within 9,000,000 bytes and verifies against
     * DEV_UI_PUBLIC_KEY. Any exception also results in null.
     */
    private WebResourceResponse serveSignedDevResource(WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!"GET".equalsIgnoreCase(request.getMethod())
                || !"https".equalsIgnoreCase(uri.getScheme())
                || !HOST.equalsIgnoreCase(uri.getHost())) return null;
        String path = uri.getPath();
        boolean document = request.isForMainFrame()
                && "/".equals(path)
                && "1".equals(uri.getQueryParameter("telecallerApp"));
        // The character class has no slash, so a nested path such as /assets/js/app.js does not
        // match and is not redirected.
        boolean asset = path != null && path.matches("/assets/[A-Za-z0-9._-]+");
        if (!document && !asset) return null;
        // Example: /assets/app.js becomes /ui/assets/app.js on the development server, and the
        // root document becomes /ui/index.html.
        String devPath = document ? "/ui/index.html" : "/ui" + path;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    "http://192.168.0.6:4173" + devPath).openConnection();
            connection.setConnectTimeout(900);
            connection.setReadTimeout(1500);
            connection.setUseCaches(false);
            // getContentLength is -1 when the server gives no length, which passes this check. The
            // read loop below still enforces the same cap.
            if (connection.getResponseCode() != 200 || connection.getContentLength() > 9_000_000) {
                connection.disconnect();
                return null;
            }
            String signature = connection.getHeaderField("X-SLR-Signature");
            if (signature == null) {
                connection.disconnect();
                return null;
            }
            byte[] bytes;
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Example: with 8,990,000 bytes already read, another 16,384-byte chunk would
                    // exceed the cap, so the loop throws and the catch returns null.
                    if (out.size() + read > 9_000_000) throw new IOException("Resource too large");
                    out.write(buffer, 0, read);
                }
                bytes = out.toByteArray();
            } finally { connection.disconnect(); }
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = factory.generatePublic(
                    new X509EncodedKeySpec(Base64.decode(DEV_UI_PUBLIC_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(bytes);
            // The signature covers the exact body bytes read above. Only after it verifies are the
            // bytes wrapped into a response.
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                throw new IOException("Dev resource signature invalid");
            }
            // The document is served as HTML. Assets get a type from their suffix, and unknown
            // suffixes fall back to application/octet-stream.
            String mime = document ? "text/html"
                    : path.endsWith(".js") ? "application/javascript"
                    : path.endsWith(".css") ? "text/css"
                    : path.endsWith(".woff2") ? "font/woff2"
                    : path.endsWith(".svg") ? "image/svg+xml"
                    : path.endsWith(".png") ? "image/png" : "application/octet-stream";
            WebResourceResponse out = new WebResourceResponse(mime, "UTF-8", new ByteArrayInputStream(bytes));
            // no-store keeps WebView from caching development files, so each load fetches and
            // verifies them again.
            out.setResponseHeaders(Collections.singletonMap("Cache-Control", "no-store"));
            return out;
        } catch (Exception ex) {
            Log.i(TAG, "Signed dev asset unavailable: " + devPath);
            return null;
        }
    }

    /**
     * Maps the main-frame root document to web/index.html and /assets/<name> to web/assets/<name>
     * in the APK. Only .js, .css and .woff2 assets qualify, and any other request returns null and
     * goes to the network. A request with a port other than the default or 443 is not served from
     * the APK.
     */
    private WebResourceResponse servePreloaded(WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!"GET".equalsIgnoreCase(request.getMethod())
                || !"https".equalsIgnoreCase(uri.getScheme())
                || !HOST.equalsIgnoreCase(uri.getHost())
                || (uri.getPort() != -1 && uri.getPort() != 443)) return null;
        String path = uri.getPath();
        String asset;
        String mime;
        if (request.isForMainFrame()
                && "/".equals(path)
                && "1".equals(uri.getQueryParameter("telecallerApp"))) {
            asset = "web/index.html";
            mime = "text/html";
        } else if (path != null && path.matches("/assets/[A-Za-z0-9._-]+")) {
            // Example: /assets/app.css maps to web/assets/app.css with type text/css.
            asset = "web" + path;
            if (path.endsWith(".js")) mime = "application/javascript";
            else if (path.endsWith(".css")) mime = "text/css";
            else if (path.endsWith(".woff2")) mime = "font/woff2";
            else return null;
        } else return null;
        try {
            InputStream stream = getAssets().open(asset);
            WebResourceResponse response = new WebResourceResponse(mime, "UTF-8", stream);
            // Bundled scripts and fonts are cached as immutable; the document and CSS are never cached.
            boolean mutableAsset = "web/index.html".equals(asset) || "text/css".equals(mime);
            response.setResponseHeaders(Collections.singletonMap(
                    "Cache-Control", mutableAsset ? "no-store" : "public, max-age=31536000, immutable"));
            return response;
        } catch (IOException ex) {
            Log.e(TAG, "Missing preloaded asset: " + asset, ex);
            // An empty 404 is returned rather than null, so a bundled asset that is missing is not
            // fetched from the network instead.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
    }


    /**
     * Reads native-phone-nav.js from assets on a worker thread and evaluates it on the UI thread.
     * The target check skips the result if page has since been replaced or destroyed, for example
     * after a renderer crash or Retry. In the script's completion callback, a pending contacts
     * extra takes priority over a pending dial number. The font load and the cover reveal run only
     * on the phone-home page.
     */
    private void injectPhoneNav(WebView target) {
        new Thread(() -> {
            String script;
            try (InputStream in = getAssets().open("native-phone-nav.js");
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                script = out.toString("UTF-8");
            } catch (Exception ex) {
                Log.e(TAG, "UI inject failed", ex);
                return;
            }
            // evaluateJavascript must run on the UI thread, so the script text read on the worker
            // is handed over here.
            runOnUiThread(() -> {
                if (page != target) return;
                target.evaluateJavascript(script, value -> {
                    if (page != target) return;
                    if (getIntent() != null
                            && getIntent().getBooleanExtra("slr_open_contacts", false)) {
                        target.evaluateJavascript("window.__slrOpenContacts&&window.__slrOpenContacts()", null);
                        getIntent().removeExtra("slr_open_contacts");
                    } else if (!pendingDialNumber.isEmpty()
                            && target.getUrl() != null
                            && target.getUrl().contains("/phone-home")) {
                        target.evaluateJavascript(
                                "window.__slrOpenDialer&&window.__slrOpenDialer("
                                        + JSONObject.quote(pendingDialNumber) + ")",
                                null);
                        pendingDialNumber = "";
                    }
                    if (target.getUrl() != null && target.getUrl().contains("/phone-home")) {
                        target.evaluateJavascript("document.fonts.load('400 14px \"SLR Inter\"')", null);
                        // false selects the phone-panel readiness check in revealWhenStable, not
                        // the login-page check.
                        revealWhenStable(target, false);
                    }
                });
            });
        }, "SlrDevUiFetch").start();
    }

    /**
     * Cancels any running fade and resets alpha so the cover shows fully opaque, then raises it
     * above every other child of root.
     */
    private void showStartupCover() {
        if (startupCover == null) return;
        startupCover.animate().cancel();
        startupCover.setAlpha(1f);
        startupCover.setVisibility(View.VISIBLE);
        startupCover.bringToFront();
    }

    /**
     * Polls the page every 130 ms with a readiness script. The cover fades over 200 ms once the
     * script returns "true" or 2400 ms have passed since polling began, whichever comes first.
     * evaluateJavascript delivers results as JSON text, so a boolean true arrives as the string
     * "true". If the page never becomes ready, roughly nineteen checks run before the time limit
     * ends them.
     */
    private void revealWhenStable(final WebView target, final boolean loginPage) {
        if (startupCover == null || page != target) return;
        final int sequence = startupNavigationSequence;
        final long started = SystemClock.elapsedRealtime();
        final Runnable checker = new Runnable() {
            @Override public void run() {
                if (page != target || sequence != startupNavigationSequence) return;
                // The login check passes when either the login card or the bottom navigation is
                // present. The phone check also needs the custom font to pass document.fonts.check
                // and the phone panel to be displayed.
                String script = loginPage
                        ? "(function(){return document.readyState==='complete' && (!document.fonts || document.fonts.status==='loaded') && !!(document.querySelector('.login-page .login-card') || document.querySelector('.tc-mobile-bottom-nav'));})()"
                        : "(function(){return document.readyState==='complete' && (!document.fonts || (document.fonts.status==='loaded' && document.fonts.check('400 14px \"SLR Inter\"'))) && !!document.querySelector('#slr-phone-v37') && getComputedStyle(document.querySelector('#slr-phone-v37')).display!=='none';})()";
                target.evaluateJavascript(script, value -> {
                    if (page != target || sequence != startupNavigationSequence) return;
                    boolean ready = "true".equals(value);
                    boolean timedOut = SystemClock.elapsedRealtime() - started >= 2400;
                    if (ready || timedOut) {
                        callUiHandler.postDelayed(() -> {
                            // Skip if a newer navigation has started meanwhile.
                            if (page != target || sequence != startupNavigationSequence) return;
                            if (startupCover == null) return;
                            startupCover.animate().cancel();
                            startupCover.animate()
                                    .alpha(0f)
                                    .setDuration(200)
                                    .withEndAction(() -> {
                                        if (startupCover != null) {
                                            startupCover.setVisibility(View.GONE);
                                            // Alpha goes back to 1 after hiding, so a later
                                            // showStartupCover starts from fully opaque.
                                            startupCover.setAlpha(1f);
                                        }
                                    })
                                    .start();
                        }, 32);
                    } else {
                        callUiHandler.postDelayed(this, 130);
                    }
                });
            }
        };
        callUiHandler.post(checker);
    }

    /**
     * Builds root and its children in drawing order: page, black top strip, call bar, progress
     * bar, and the startup cover on top. It then configures the WebView and loads PHONE_HOME_URL.
     * Retry calls it again after the renderer is lost, and setContentView then replaces the whole
     * previous hierarchy.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void openApplication() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        page = new WebView(this);
        // Autofill is turned off for the WebView and everything inside it.
        page.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        page.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams pageParams = new FrameLayout.LayoutParams(-1, -1);
        pageParams.topMargin = topBlackSpacePx();
        root.addView(page, pageParams);
        topBlackSpace = new View(this);
        topBlackSpace.setBackgroundColor(Color.BLACK);
        root.addView(topBlackSpace, new FrameLayout.LayoutParams(-1, topBlackSpacePx(), Gravity.TOP));
        installActiveCallRecovery();
        spinner = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        spinner.setVisibility(View.GONE);
        spinner.setMax(100);
        spinner.setProgressTintList(ColorStateList.valueOf(Color.rgb(8, 126, 117)));
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(-1, dp(3), Gravity.TOP);
        progressParams.topMargin = topBlackSpacePx();
        root.addView(spinner, progressParams);
        startupCover = new FrameLayout(this);
        startupCover.setBackgroundColor(Color.WHITE);
        ImageView startupLogo = new ImageView(this);
        // getIdentifier returns 0 when no such drawable exists, and setImageResource(0) then
        // leaves the cover without a logo rather than failing.
        startupLogo.setImageResource(getResources().getIdentifier(
                "slr_original_logo", "drawable", getPackageName()));
        startupLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(dp(104), dp(104), Gravity.CENTER);
        startupCover.addView(startupLogo, logoParams);
        root.addView(startupCover, new FrameLayout.LayoutParams(-1, -1));
        WebSettings settings = page.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Each bridge is visible to page scripts under the given global name. Most
        // NativePhoneBridge and DialerBridge methods check the loaded URL against the CRM origin
        // before acting.
        page.addJavascriptInterface(new DialerBridge(), "SlrAndroidDialer");
        page.addJavascriptInterface(new NativePhoneBridge(), "SlrPhoneTest");
        page.addJavascriptInterface(new SecureSnapshotBridge(this), "SlrSecureSnapshot");
        // File and content URLs are blocked, http subresources are refused on https pages, and
        // third-party cookies are off, while first-party cookies remain on for the CRM login.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(page, false);
        page.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                String text = message.message();
                // Only console lines tagged as performance messages reach logcat, cut to 160
                // characters.
                if (text != null && text.startsWith("[SLR PERF]")) {
                    Log.i(TAG, text.substring(0, Math.min(text.length(), 160)));
                }
                return super.onConsoleMessage(message);
            }

            @Override
            public void onProgressChanged(WebView view, int value) {
                if (spinner != null) {
                    spinner.setProgress(value);
                    // The progress value is tracked, but the bar is kept hidden during loads.
                    spinner.setVisibility(View.GONE);
                }
            }
        });
        page.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view,String loadedUrl){trustedMainUrl=loadedUrl==null?"":loadedUrl;
                                if(loadedUrl!=null&&loadedUrl.startsWith("https://crm-app.example/")){
                                 try {
                        injectPhoneNav(view);
                        if (!pendingDialNumber.isEmpty()) view.evaluateJavascript("window.__slrOpenDialer&&window.__slrOpenDialer("+JSONObject.quote(pendingDialNumber)+")",null);
                        // The slr_open_dialer extra is removed once clicked, so a later page load does
                        // not open the dialer again.
                        if (getIntent() != null && getIntent().getBooleanExtra("slr_open_dialer", false)) {view.evaluateJavascript("(function(){var b=document.querySelector('.slr-native-phone-btn');if(b)b.click()})()",null);getIntent().removeExtra("slr_open_dialer");}
                    }catch(Exception e){Log.e(TAG,"Phone nav injection failed",e);}
                view.evaluateJavascript("(function(){var id='slr-v26-password-ux';if(document.getElementById(id))return;var s=document.createElement('style');s.id=id;s.textContent='@media(max-width:600px){#root .login-page.password-change-page .password-change-card>input:is(#currentPassword,#newPassword,#confirmPassword){font-size:16px!important;min-height:48px!important;height:48px!important}}';document.head.appendChild(s)})()",null);
                            }
                        }
            @Override public void onPageCommitVisible(WebView view, String loadedUrl) {
                // Measured from activity construction to the first visible frame of each committed
                // page.
                Log.i(TAG, "SLR-PERF native-page-visible-ms=" +
                        (SystemClock.elapsedRealtime() - startupAtMs));
            }
                        // Order of checks: the logo image from assets, then the phone-home
                        // document from assets, then servePreloaded. If either asset fails to
                        // open, the request falls through to servePreloaded, which returns null
                        // for these paths, so the network is used.
                        @Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){
                if ("GET".equalsIgnoreCase(request.getMethod())
                        && "https".equalsIgnoreCase(request.getUrl().getScheme())
                        && HOST.equalsIgnoreCase(request.getUrl().getHost())
                        && "/phone-home-logo".equals(request.getUrl().getPath())) {
                    // A null encoding is passed because the logo is binary.
                    try { return new WebResourceResponse("image/jpeg", null, getAssets().open("slr-original-logo.jpg")); }
                    catch (IOException ex) { Log.e(TAG, "Original V26 logo asset missing", ex); }
                }
                if(request.isForMainFrame()&&"GET".equalsIgnoreCase(request.getMethod())&&"https".equalsIgnoreCase(request.getUrl().getScheme())&&HOST.equalsIgnoreCase(request.getUrl().getHost())&&"/phone-home".equals(request.getUrl().getPath())){try{return new WebResourceResponse("text/html","UTF-8",getAssets().open("phone-home.html"));}catch(IOException e){Log.e(TAG,"Phone home asset missing",e);}}
                return servePreloaded(request);
            }

            // false keeps https links to HOST in this WebView. Every other URL is handled or
            // dropped by handleExternalLink and never loads here.
            @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return handleExternalLink(request.getUrl());}
            // Updating the URL as soon as a load starts means bridge checks already see the new
            // origin while the page is still loading.
            @Override public void onPageStarted(WebView view,String url,Bitmap icon){trustedMainUrl=url==null?"":url;
                                if(problem!=null) problem.setVisibility(View.GONE);
                            }
            // Only main-frame failures show the retry screen. Failed images and scripts are
            // ignored.
            @Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){if(request.isForMainFrame())showFailure("CRM is unavailable. Check internet and tap Retry.");}
            // Every certificate error cancels the request, and the failure screen is shown.
            @Override public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error){handler.cancel();showFailure("Secure connection failed. Check date and internet.");}
            // Returning true tells WebView the app handled the lost renderer, so the process keeps
            // running. page becomes null, and Retry then rebuilds everything through
            // openApplication.
            @Override public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail){Log.e(TAG,"WebView renderer stopped: "+detail.didCrash());if(page!=null){root.removeView(page);page.destroy();page=null;}showFailure("Android WebView stopped. Update Android System WebView in Play Store, then tap Retry.");return true;}
                });
        page.loadUrl(PHONE_HOME_URL);
    }

    /**
     * Any returned activity result or permission result makes the page re-read its data, for
     * example permissionsJson after a grant.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(page!=null)page.evaluateJavascript("window.__slrPhoneV37Refresh&&window.__slrPhoneV37Refresh()",null);}
    @Override public void onRequestPermissionsResult(int r,String[]p,int[]g){super.onRequestPermissionsResult(r,p,g);if(page!=null)page.evaluateJavascript("window.__slrPhoneV37Refresh&&window.__slrPhoneV37Refresh()",null);}

    /**
     * Returns false only for https to HOST, which loads in place. tel links open the system dial
     * screen, and other https or mailto links open externally. Every other scheme, including plain
     * http to HOST, returns true without opening anything.
     */
    private boolean handleExternalLink(Uri uri) {
        String scheme = uri.getScheme();
        if ("https".equalsIgnoreCase(scheme) && HOST.equalsIgnoreCase(uri.getHost())) return false;
        if ("tel".equalsIgnoreCase(scheme)) {
            try { startActivity(new Intent(Intent.ACTION_DIAL, uri)); }
            catch (ActivityNotFoundException e) { Toast.makeText(this, "Phone dialer unavailable", Toast.LENGTH_LONG).show(); }
            return true;
        }
        if ("https".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme)) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
            catch (ActivityNotFoundException e) { Toast.makeText(this, "Cannot open link", Toast.LENGTH_SHORT).show(); }
        }
        return true;
    }

    /**
     * Creates root when openApplication failed before setContentView. It replaces any earlier
     * overlay so only one exists, and adds the new one last so it draws above the cover, which it
     * also hides. A failure during Retry calls this again with the new error.
     */
    private void showFailure(String message) {
        if (root == null) { root = new FrameLayout(this); setContentView(root); }
        if (problem != null) root.removeView(problem);
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(dp(24), dp(24), dp(24), dp(24));
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.rgb(245, 248, 251));
        TextView title = new TextView(this);
        title.setText("SLR TELECALLER");
        title.setTextSize(21);
        title.setTextColor(Color.rgb(8, 126, 117));
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        view.addView(title);
        TextView detail = new TextView(this);
        detail.setText(message);
        detail.setTextSize(14);
        detail.setTextColor(Color.rgb(58, 81, 99));
        detail.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
        detailParams.topMargin = dp(20);
        view.addView(detail, detailParams);
        Button retry = new Button(this);
        retry.setText("RETRY");
        retry.setAllCaps(false);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(160), dp(50));
        buttonParams.topMargin = dp(22);
        view.addView(retry, buttonParams);
        retry.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View ignored) {
        try {
            // Without a WebView the whole hierarchy is rebuilt. With one, only the overlay is
            // hidden and a fresh load starts.
            if (page == null) {
                root.removeView(problem);
                problem = null;
                openApplication();
            } else {
                problem.setVisibility(View.GONE);
                // Retry loads CRM_URL, not PHONE_HOME_URL, so it opens the CRM document rather than
                // the bundled phone home.
                page.loadUrl(CRM_URL);
            }
        } catch (Throwable crash) {
            Log.e(TAG, "Retry failed", crash);
            showFailure("Startup error: " + crash.getClass().getSimpleName() + ": " + crash.getMessage());
        }
            }});
        problem = view;
        if (startupCover != null) startupCover.setVisibility(View.GONE);
        root.addView(problem, new FrameLayout.LayoutParams(-1, -1));
        if (spinner != null) spinner.setVisibility(View.GONE);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this only for configuration changes the activity declares it handles
        // itself. Otherwise the activity is recreated instead.
        super.onConfigurationChanged(newConfig);
        if (root != null) adjustTopBlackSpace();
    }
    /**
     * Back first walks the WebView's history and leaves the activity only when no earlier page
     * exists.
     */
    @Override public void onBackPressed(){if(page!=null&&page.canGoBack())page.goBack();else super.onBackPressed();}

    /**
     * Tears down in reverse of setup: it unregisters the call-log observer, stops the polling
     * loop, then stops, detaches and destroys the WebView so no callback touches a destroyed view.
     */
    @Override protected void onDestroy() {
        if (recentCallsObserver != null) {
            try { getContentResolver().unregisterContentObserver(recentCallsObserver); }
            catch (Exception ignored) { }
            recentCallsObserver = null;
        }
        callUiHandler.removeCallbacks(callUiRefresh);
        if (page != null) {
            page.stopLoading();
            if (root != null) root.removeView(page);
            page.destroy();
            page = null;
        }
        super.onDestroy();
    }

    /**
     * Methods called from page scripts run on WebView's background thread. Queries run there
     * directly. Actions hop to the UI thread and repeat the trusted() check there, because the
     * page may have changed by the time they run.
     */
    private final class NativePhoneBridge {
        /**
         * Reads the volatile URL into a local once, so the null check and the prefix check see the
         * same value.
         */
        private boolean trusted(){String url=trustedMainUrl;return url!=null&&url.startsWith("https://crm-app.example/");}
        /**
         * Reports each permission and setting as a boolean. notifications is true below API 33 and
         * fullScreenCalls is true below API 34, since neither restriction exists there. An
         * exception returns the keys filled in so far.
         */
        @JavascriptInterface public String permissionsJson() {
            JSONObject value = new JSONObject();
            try {
                value.put("phone", checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
                value.put("contacts", checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
                value.put("callLog", checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
                value.put("editContacts", checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED);
                value.put("editCallLog", checkSelfPermission(Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
                value.put("notifications", Build.VERSION.SDK_INT < 33
                        || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
                NotificationManager notifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                value.put("fullScreenCalls", Build.VERSION.SDK_INT < 34
                        || (notifications != null && notifications.canUseFullScreenIntent()));
                value.put("incomingChannelEnabled", notifications != null && notifications.areNotificationsEnabled());
                TelecomManager telecom = (TelecomManager) getSystemService(TELECOM_SERVICE);
                value.put("defaultPhone", telecom != null
                        && getPackageName().equals(telecom.getDefaultDialerPackage()));
            } catch (Exception ignored) { }
            return value.toString();
        }
        @JavascriptInterface public String phoneInfoJson() {
            JSONObject value = new JSONObject();
            try {
                TelecomManager telecom = (TelecomManager) getSystemService(TELECOM_SERVICE);
                value.put("defaultPhone", telecom != null
                        && getPackageName().equals(telecom.getDefaultDialerPackage()));
                JSONArray accounts = new JSONArray();
                // Accounts are listed only with READ_PHONE_STATE; otherwise the array stays empty.
                // index is the position in Telecom's list. An account without details gets a
                // 1-based label, e.g. "Calling account 2" for index 1.
                if (telecom != null && checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    List<PhoneAccountHandle> handles =
                            telecom.getCallCapablePhoneAccounts();
                    for (int i = 0; handles != null && i < handles.size(); i++) {
                        PhoneAccount account = telecom.getPhoneAccount(handles.get(i));
                        JSONObject item = new JSONObject();
                        item.put("index", i);
                        item.put("label", account == null ? "Calling account " + (i + 1)
                                : String.valueOf(account.getLabel()));
                        item.put("id", handles.get(i).getId());
                        accounts.put(item);
                    }
                }
                value.put("accounts", accounts);
            } catch (Exception ignored) { }
            return value.toString();
        }
        /**
         * Returns at most 250 blocked numbers. An untrusted page, a user who cannot block numbers,
         * or a query failure each produce an empty or partial array.
         */
        @JavascriptInterface public String blockedJson() {
            JSONArray output = new JSONArray();
            if (!trusted()) return output.toString();
            try {
                if (!BlockedNumberContract.canCurrentUserBlockNumbers(MainActivity.this)) return output.toString();
                try (Cursor cursor = getContentResolver().query(BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                        new String[]{BlockedNumberContract.BlockedNumbers.COLUMN_ID,
                                BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER}, null, null, null)) {
                    while (cursor != null && cursor.moveToNext() && output.length() < 250) {
                        JSONObject item = new JSONObject();
                        item.put("id", cursor.getLong(0)); item.put("number", cursor.getString(1));
                        output.put(item);
                    }
                }
            } catch (Exception e) { Log.w(TAG, "Blocked numbers unavailable", e); }
            return output.toString();
        }
        @JavascriptInterface public void changeBlock(final String number, final boolean block) {
            // The number is checked on the calling thread, 2 to 20 characters of + and digits,
            // before any work is queued.
            if (number == null || !number.matches("[+0-9]{2,20}")) return;
            runOnUiThread(() -> {
                if (!trusted()) return;
                try {
                    if (!BlockedNumberContract.canCurrentUserBlockNumbers(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, "Blocked numbers require Android Phone role", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Blocking inserts a row with the original number, while unblocking goes
                    // through unblock(). The page is refreshed after either.
                    if (block) {
                        ContentValues values = new ContentValues();
                        values.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number);
                        getContentResolver().insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values);
                    } else BlockedNumberContract.unblock(MainActivity.this, number);
                    Toast.makeText(MainActivity.this, block ? "Number blocked" : "Number unblocked", Toast.LENGTH_SHORT).show();
                    refreshPhoneUi();
                } catch (Exception e) { Toast.makeText(MainActivity.this, "Blocked numbers not supported on device", Toast.LENGTH_LONG).show(); }
            });
        }
        @JavascriptInterface public void setFavorite(final String id, final boolean favorite) {
            // Sixteen digits at most keeps parseLong below the long limit, so it cannot overflow.
            // Without WRITE_CONTACTS the method only requests the permission, and the page must
            // call it again.
            if (id == null || !id.matches("[0-9]{1,16}")) return;
            runOnUiThread(() -> {
                if (!trusted()) return;
                if (checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, 238); return;
                }
                try {
                    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
                    ContentValues values = new ContentValues(); values.put(ContactsContract.Contacts.STARRED, favorite ? 1 : 0);
                    getContentResolver().update(uri, values, null, null); refreshPhoneUi();
                } catch (Exception e) { Toast.makeText(MainActivity.this, "Favorite update unavailable", Toast.LENGTH_LONG).show(); }
            });
        }
        @JavascriptInterface public void deleteAllHistory() {
            runOnUiThread(() -> {
                if (!trusted()) return;
                if (checkSelfPermission(Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_CALL_LOG}, 239); return;
                }
                try {
                    // A null selection deletes every call-log row. The count from the provider is
                    // shown, and the call-log observer also starts its own refresh burst.
                    int removed = getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
                    Toast.makeText(MainActivity.this, removed + " call records deleted", Toast.LENGTH_LONG).show();
                    refreshPhoneUi();
                } catch (Exception e) { Toast.makeText(MainActivity.this, "Clear history unavailable", Toast.LENGTH_LONG).show(); }
            });
        }
        /**
         * Same refresh hook as refreshRecentsNow, reached from inside the bridge.
         */
        private void refreshPhoneUi(){ if (page != null) page.evaluateJavascript("window.__slrPhoneV37Refresh&&window.__slrPhoneV37Refresh()", null); }
        @JavascriptInterface public String contactsJson(){
            if(!trusted()||checkSelfPermission(Manifest.permission.READ_CONTACTS)!=PackageManager.PERMISSION_GRANTED)return "[]";
            JSONArray array=new JSONArray();
            // One entry per phone-number row, sorted by name, so a contact with two numbers
            // appears twice with the same id.
            try(Cursor c=getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.CommonDataKinds.Phone.STARRED},null,null,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+" ASC")){
                // count++<500 tests before incrementing, so exactly 500 rows are emitted at most.
                // Any failure returns whatever was collected.
                int count=0;while(c!=null&&c.moveToNext()&&count++<500){JSONObject o=new JSONObject();o.put("id",c.getLong(0));o.put("name",c.getString(1));o.put("number",c.getString(2));o.put("favorite",c.getInt(3)!=0);array.put(o);}
            }catch(Exception ignored){}
            return array.toString();
        }
        @JavascriptInterface public String recentJson(){
            if(!trusted()||checkSelfPermission(Manifest.permission.READ_CALL_LOG)!=PackageManager.PERMISSION_GRANTED)return "[]";
            JSONArray array=new JSONArray();
            // Newest first and capped at 500. CrmCallPrivacy.shouldHide decides per row, from the
            // number, date and type, whether name and number are masked.
            try(Cursor c=getContentResolver().query(CallLog.Calls.CONTENT_URI,new String[]{CallLog.Calls._ID,CallLog.Calls.CACHED_NAME,CallLog.Calls.NUMBER,CallLog.Calls.TYPE,CallLog.Calls.DATE,CallLog.Calls.DURATION,CallLog.Calls.PHONE_ACCOUNT_ID},null,null,CallLog.Calls.DATE+" DESC")){
                // Any type other than missed or incoming is labelled Outgoing. Minutes in the
                // duration are not wrapped: 3725 s gives "62:05". sim is always reported as 0.
                int count=0;while(c!=null&&c.moveToNext()&&count++<500){JSONObject o=new JSONObject();int type=c.getInt(3);String number=c.getString(2);boolean hide=CrmCallPrivacy.shouldHide(MainActivity.this,number,c.getLong(4),type);o.put("id",c.getLong(0));o.put("name",hide?"CRM Lead · Number hidden":c.getString(1));o.put("number",hide?"":number);o.put("crmHidden",hide);o.put("type",type==CallLog.Calls.MISSED_TYPE?"Missed":type==CallLog.Calls.INCOMING_TYPE?"Incoming":"Outgoing");o.put("time",new SimpleDateFormat("dd MMM, h:mm a",Locale.getDefault()).format(new Date(c.getLong(4))));long duration=c.getLong(5);o.put("duration",String.format(Locale.getDefault(),"%02d:%02d",duration/60,duration%60));o.put("sim",0);array.put(o);}
            }catch(Exception ignored){}return array.toString();
        }
        /**
         * Needs CALL_PHONE, READ_PHONE_STATE and the default-dialer role; when any is missing it
         * only requests it and returns. A negative slot lets Telecom choose the account. A slot
         * that resolves to no handle stops the call with a toast.
         */
        @JavascriptInterface public void placeCall(final String number,final int slot){if(number==null||!number.matches("[+0-9*#]{1,30}"))return;runOnUiThread(()->{if(!trusted())return;try{if(checkSelfPermission(Manifest.permission.CALL_PHONE)!=PackageManager.PERMISSION_GRANTED||checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.CALL_PHONE,Manifest.permission.READ_PHONE_STATE},222);return;}TelecomManager tm=(TelecomManager)getSystemService(TELECOM_SERVICE);if(tm==null)return;if(!getPackageName().equals(tm.getDefaultDialerPackage())){DialerActivity.requestDialerRole(MainActivity.this);return;}Bundle b=new Bundle();PhoneAccountHandle handle=SimAccountResolver.forSlot(MainActivity.this,tm,slot);if(handle!=null)b.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,handle);else if(slot>=0){Toast.makeText(MainActivity.this,"Selected SIM unavailable. Check SIM settings.",Toast.LENGTH_LONG).show();return;}
                        // The confirmation flags are set only after placeCall returns. crm_call is
                        // false, so callUiRefresh opens CallActivity as a regular call.
                        tm.placeCall(Uri.fromParts("tel",number,null),b);pendingConfirmedCrmCall=false;pendingConfirmedCallAt=SystemClock.elapsedRealtime();pendingConfirmedCallUi=true;
                    }catch(Exception e){Toast.makeText(MainActivity.this,"Unable to call: "+e.getClass().getSimpleName(),Toast.LENGTH_LONG).show();}});}
        /**
         * The number is URI-encoded into an smsto: address. Failures are silent.
         */
        @JavascriptInterface public void sms(final String number){if(number==null||!number.matches("[+0-9]{1,20}"))return;runOnUiThread(()->{if(trusted())try{startActivity(new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+Uri.encode(number))));}catch(Exception ignored){}});}
        /**
         * The pattern allows an empty number, which opens a blank new-contact form.
         */
        @JavascriptInterface public void newContact(final String number){if(number==null||!number.matches("[+0-9]{0,20}"))return;runOnUiThread(()->{if(trusted())try{Intent i=new Intent(Intent.ACTION_INSERT);i.setType(ContactsContract.RawContacts.CONTENT_TYPE);i.putExtra(ContactsContract.Intents.Insert.PHONE,number);startActivity(i);}catch(Exception e){Toast.makeText(MainActivity.this,"Contacts app unavailable",Toast.LENGTH_LONG).show();}});}
        /**
         * INSERT_OR_EDIT lets the contacts app ask whether to add the number to an existing
         * contact or create a new one.
         */
        @JavascriptInterface public void existingContact(final String number){if(number==null||!number.matches("[+0-9]{1,20}"))return;runOnUiThread(()->{if(trusted())try{Intent i=new Intent(Intent.ACTION_INSERT_OR_EDIT);i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);i.putExtra(ContactsContract.Intents.Insert.PHONE,number);startActivity(i);}catch(Exception e){Toast.makeText(MainActivity.this,"Contacts app unavailable",Toast.LENGTH_LONG).show();}});}
        @JavascriptInterface public void editContact(final String id){if(id==null||!id.matches("[0-9]{1,16}"))return;runOnUiThread(()->{if(trusted())try{Uri uri=ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,Long.parseLong(id));Intent i=new Intent(Intent.ACTION_EDIT,uri);startActivity(i);}catch(Exception e){Toast.makeText(MainActivity.this,"Cannot edit contact",Toast.LENGTH_SHORT).show();}});}
        /**
         * Example: "12,,34" yields ids 12 and 34, because empty segments fail the per-id pattern,
         * and the selection becomes _id IN (?,?) with bound arguments. At most 250 ids are used.
         */
        @JavascriptInterface public void deleteCallIds(final String raw){if(raw==null||!raw.matches("[0-9,]{1,3000}"))return;runOnUiThread(()->{if(!trusted())return;if(checkSelfPermission(Manifest.permission.WRITE_CALL_LOG)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.WRITE_CALL_LOG},223);return;}try{String[]parts=raw.split(",");ArrayList<String>ids=new ArrayList<>();for(String p:parts)if(p.matches("[0-9]{1,16}")&&ids.size()<250)ids.add(p);if(ids.isEmpty())return;String in=TextUtils.join(",",Collections.nCopies(ids.size(),"?"));getContentResolver().delete(CallLog.Calls.CONTENT_URI,CallLog.Calls._ID+" IN ("+in+")",ids.toArray(new String[0]));Toast.makeText(MainActivity.this,"Call history updated",Toast.LENGTH_SHORT).show();refreshPhoneUi();}catch(Exception e){Toast.makeText(MainActivity.this,"Call history deletion unavailable",Toast.LENGTH_LONG).show();}});}
        /**
         * Because of &&, count grows only for valid ids, so up to 100 valid ids are deleted one
         * contact at a time.
         */
        @JavascriptInterface public void deleteContacts(final String raw){if(raw==null||!raw.matches("[0-9,]{1,3000}"))return;runOnUiThread(()->{if(!trusted())return;if(checkSelfPermission(Manifest.permission.WRITE_CONTACTS)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS},224);return;}try{int count=0;for(String id:raw.split(","))if(id.matches("[0-9]{1,16}")&&count++<100){Uri uri=ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,Long.parseLong(id));getContentResolver().delete(uri,null,null);}Toast.makeText(MainActivity.this,"Contacts updated",Toast.LENGTH_SHORT).show();refreshPhoneUi();}catch(Exception e){Toast.makeText(MainActivity.this,"Contact deletion unavailable",Toast.LENGTH_LONG).show();}});}
        /**
         * On API 34 or later without full-screen permission it opens that settings screen;
         * otherwise it opens this app's notification settings. Any exception falls back to the app
         * details page.
         */
        @JavascriptInterface public void openIncomingCallAlertSettings(){runOnUiThread(()->{if(!trusted())return;try{NotificationManager nm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);Intent i;if(Build.VERSION.SDK_INT>=34&&nm!=null&&!nm.canUseFullScreenIntent()){i=new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,Uri.parse("package:"+getPackageName()));}else{i=new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);i.putExtra(Settings.EXTRA_APP_PACKAGE,getPackageName());}startActivity(i);}catch(Exception e){startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())));}});}

        @JavascriptInterface public void askPermissions() {
                runOnUiThread(() -> {
                    if (!trusted()) return;
                    // All the permissions are requested in one system dialog, and the result
                    // reaches onRequestPermissionsResult, which refreshes the page.
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS}, 225);
                });
            }

        @JavascriptInterface public void openPhoneSettings(final String type) {
                // ringtone, sim, call, contacts and accessibility each map to a screen, and any
                // other value opens app details. If the chosen screen does not exist, app details
                // opens instead.
                runOnUiThread(() -> { if (!trusted()) return; try { Intent i; if ("ringtone".equals(type)) i=new Intent(Settings.ACTION_SOUND_SETTINGS); else if ("sim".equals(type)) i=new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS); else if ("call".equals(type)) i=new Intent("android.settings.CALL_SETTINGS"); else if ("contacts".equals(type)) i=new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI); else if ("accessibility".equals(type)) i=new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS); else i=new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+getPackageName())); try { startActivity(i); } catch (ActivityNotFoundException e) { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+getPackageName()))); } } catch (Exception e) { Toast.makeText(MainActivity.this, "Device setting unavailable", Toast.LENGTH_LONG).show(); } });
            }

        /**
         * Checks the WebView's current URL directly instead of trustedMainUrl, then opens
         * DialerActivity.
         */
        @JavascriptInterface public void open() { runOnUiThread(() -> { if (page == null || page.getUrl() == null || !page.getUrl().startsWith("https://crm-app.example/")) return; startActivity(new Intent(MainActivity.this, DialerActivity.class)); }); }
        @JavascriptInterface public void askDefault() { runOnUiThread(() -> { if (page == null || page.getUrl() == null || !page.getUrl().startsWith("https://crm-app.example/")) return; DialerActivity.requestDialerRole(MainActivity.this); }); }
    }

    /**
     * Calls started from CRM pages. These carry a CRM id, so CallActivity is opened in CRM mode.
     */
    private final class DialerBridge {
        /**
         * Slot -1 means no explicit calling account.
         */
        @JavascriptInterface public void openCrmCall(String phone,String crmId){openCrmCallWithSim(phone,crmId,-1);}
        /**
         * Accepts slot -1 to 1, an optional + with 1 to 15 digits, and a CRM id of 1 to 100 word
         * characters or dashes. CrmCallSession.prepare runs before placeCall, and abort undoes it
         * if anything in the try throws. The confirmation flags mark the call as CRM.
         */
        @JavascriptInterface public void openCrmCallWithSim(final String phone,final String crmId,final int slot){if(slot<-1||slot>1)return;if(phone==null||!phone.matches("\\+?[0-9]{1,15}"))return;if(crmId==null||!crmId.matches("[A-Za-z0-9_-]{1,100}"))return;runOnUiThread(()->{if(!(page!=null&&trustedMainUrl.startsWith("https://crm-app.example/")))return;try{if(checkSelfPermission(Manifest.permission.CALL_PHONE)!=PackageManager.PERMISSION_GRANTED||checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.CALL_PHONE,Manifest.permission.READ_PHONE_STATE},222);Toast.makeText(MainActivity.this,"Phone permission needed; retry CALL",Toast.LENGTH_LONG).show();return;}TelecomManager tm=(TelecomManager)getSystemService(TELECOM_SERVICE);if(tm==null||!getPackageName().equals(tm.getDefaultDialerPackage())){DialerActivity.requestDialerRole(MainActivity.this);return;}Bundle b=new Bundle();if(slot>=0){PhoneAccountHandle handle=SimAccountResolver.forSlot(MainActivity.this,tm,slot);if(handle==null){Toast.makeText(MainActivity.this,"Selected SIM unavailable. Check SIM settings.",Toast.LENGTH_LONG).show();return;}b.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,handle);}CrmCallSession.prepare(crmId,phone);tm.placeCall(Uri.fromParts("tel",phone,null),b);pendingConfirmedCrmCall=true;pendingConfirmedCallAt=SystemClock.elapsedRealtime();pendingConfirmedCallUi=true;}catch(Exception e){CrmCallSession.abort();Log.e(TAG,"CRM call failure",e);Toast.makeText(MainActivity.this,"CRM call unavailable",Toast.LENGTH_LONG).show();}});}

        /**
         * Reloads whatever page is currently loaded.
         */
        @JavascriptInterface public void reloadUi(){runOnUiThread(()->{if(page!=null)page.reload();});}

        /**
         * Checks the number and the current page origin, then hands the number to the system dial
         * screen. It reports a missing dialer and any other failure with separate toasts.
         */
        @JavascriptInterface public void openDialer(final String number) { if (number == null || !number.matches("\\+?[0-9]{1,15}")) return; runOnUiThread(() -> { if (page == null) return; String currentUrl = page.getUrl(); if (currentUrl == null || !currentUrl.startsWith("https://crm-app.example/")) return; try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number))); } catch (ActivityNotFoundException e) { Toast.makeText(MainActivity.this, "Phone dialer unavailable", Toast.LENGTH_LONG).show(); } catch (Exception e) { Log.e(TAG, "Dialer open error", e); Toast.makeText(MainActivity.this, "Unable to open dialer", Toast.LENGTH_SHORT).show(); } }); }
    }
}
