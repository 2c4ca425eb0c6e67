package app.calvenix.nativedialertest;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeping every script the app evaluates in the page, not only the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
