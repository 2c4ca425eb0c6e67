/*
 * Stand-in for Android's launcher, run under Robolectric: resolves the app's launch intent from
 * its manifest, creates and resumes that activity, plays the WebView's part once (asks the page's
 * WebViewClient for the URL the activity loaded, reports the page finished) and prints what the
 * screen holds. Run it with: mvn test -Dtest=AppLauncher
 */
package app.calvenix.nativedialertest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PhoneProviders.register();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A real launcher starts the activity through the system; here the class named in the
        // launch intent is built directly.
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();
        View screen = activity.findViewById(android.R.id.content);
        WebView page = first(screen, WebView.class);
        String url = shadowOf(page).getLastLoadedUrl();
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Unlike a real WebView, nothing fetches the loaded address here. The client is asked for
        // it once as a main-frame request, and onPageFinished is reported next whether or not
        // anything was served.
        WebResourceResponse served = client.shouldInterceptRequest(page, new PageRequest(url, true));
        client.onPageFinished(page, url);
        String injected = awaitScript(page);

        System.out.println("Launched " + start.getName() + " for " + launch);
        print(screen, "");
        System.out.println("URL: " + url);
        System.out.println("Served " + (served == null ? "nothing" : served.getMimeType() + ":\n" + head(served.getData(), 400)));
        System.out.println("Last script evaluated in the page: " + (injected == null ? "none" : injected.substring(0, Math.min(120, injected.length()))));
    }

    /** The page script is read off the main thread; waits for it to reach the page, at most 5 s. */
    static String awaitScript(WebView page) throws InterruptedException {
        String before = shadowOf(page).getLastEvaluatedJavascript();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = shadowOf(page).getLastEvaluatedJavascript();
            if (now != null && !now.equals(before)) return now;
            Thread.sleep(50);
        }
        return before;
    }

    /** The first view of a type in a view tree. */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        String what = view.getClass().getSimpleName()
                + (view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        if (view instanceof TextView) what += " \"" + ((TextView) view).getText() + "\"";
        if (view instanceof ImageView) what += ((ImageView) view).getDrawable() == null ? " (no image)" : " showing " + ((ImageView) view).getDrawable().getClass().getSimpleName();
        System.out.println(indent + what);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    private static String head(InputStream in, int limit) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        String text = out.toString("UTF-8");
        return text.substring(0, Math.min(limit, text.length()));
    }
}
