package app.calvenix.nativedialertest;

import android.app.Activity;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

/** The page's SlrSecureSnapshot: keeps the window out of screenshots and the recents snapshot. */
final class SecureSnapshotBridge {
    private final Activity activity;
    SecureSnapshotBridge(Activity activity){this.activity=activity;}
    @JavascriptInterface public void setSecure(final boolean secure){activity.runOnUiThread(()->{if(secure)activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);});}
}
