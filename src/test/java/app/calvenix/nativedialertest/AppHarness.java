package app.calvenix.nativedialertest;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the phone's setup, finding views by their text, and calling a bridge as the page does. */
final class AppHarness {
    static final String[] PERMISSIONS = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG, Manifest.permission.POST_NOTIFICATIONS};

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static TelecomManager telecom() { return app().getSystemService(TelecomManager.class); }

    /** The app as the default dialer with every permission granted. */
    static void readyPhone() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        shadowOf(telecom()).setDefaultDialerPackage(app().getPackageName());
    }

    /** Registers count SIM accounts with Telecom, in slot order. */
    static PhoneAccountHandle[] sims(int count) {
        PhoneAccountHandle[] handles = new PhoneAccountHandle[count];
        for (int i = 0; i < count; i++) {
            handles[i] = new PhoneAccountHandle(new ComponentName("com.android.phone", "Telephony"), "sim" + i);
            telecom().registerPhoneAccount(PhoneAccount.builder(handles[i], "SIM " + (i + 1))
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
                    .setIsEnabled(true).build());
        }
        return handles;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The first view showing text, or with tappable set the nearest container around it that takes taps. */
    static View find(View view, String text, boolean tappable) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View target = view;
            while (tappable && !target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
            if (!tappable || target.hasOnClickListeners()) return target;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, tappable);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View find(View root, String text) { return find(root, text, false); }

    /** Taps what shows text, as a finger would. */
    static void tap(View root, String text) {
        find(root, text, true).performClick();
        idle();
    }

    /** Calls a bridge method as the page's JavaScript does. */
    static Object js(Object bridge, String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
