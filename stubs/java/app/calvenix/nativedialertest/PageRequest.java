/*
 * Stand-in for the WebView's own request object: a main-frame or sub-resource GET of a URL, as
 * the WebView hands it to the app's WebViewClient. Robolectric's WebView makes none.
 */
package app.calvenix.nativedialertest;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

public final class PageRequest implements WebResourceRequest {
    private final Uri url;
    private final boolean mainFrame;

    public PageRequest(String url, boolean mainFrame) { this.url = Uri.parse(url); this.mainFrame = mainFrame; }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return mainFrame; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return mainFrame; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
