package app.calvenix.nativedialertest;

import static app.calvenix.nativedialertest.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static MainActivity start(Intent intent) { return Robolectric.buildActivity(MainActivity.class, intent).setup().get(); }

    static WebView page(MainActivity a) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    @Test public void launcherStartsMainActivityOnThePhoneHomeBehindTheLogoCover() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = start(launch);
        assertEquals("https://crm-app.example/phone-home", shadowOf(page(a)).getLastLoadedUrl());
        ViewGroup root = (ViewGroup) page(a).getParent();
        FrameLayout cover = (FrameLayout) root.getChildAt(root.getChildCount() - 1);
        assertEquals(View.VISIBLE, cover.getVisibility());
        ImageView logo = (ImageView) cover.getChildAt(0);
        assertTrue(logo.getDrawable() instanceof BitmapDrawable);
        assertEquals(app().getResources().getIdentifier("slr_original_logo", "drawable", app().getPackageName()),
                shadowOf(logo.getDrawable()).getCreatedFromResId());
    }
}
