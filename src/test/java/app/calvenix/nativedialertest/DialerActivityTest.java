package app.calvenix.nativedialertest;

import static app.calvenix.nativedialertest.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
public class DialerActivityTest {
    private DialerActivity dialer() { return Robolectric.buildActivity(DialerActivity.class).setup().get(); }

    private static View root(DialerActivity a) { return a.findViewById(android.R.id.content); }

    @Test public void keypadKeysAppendTheirDigitsAndOnlyTonesAreDtmf() {
        DialerActivity a = dialer();
        tap(root(a), "9");
        tap(root(a), "*");
        tap(root(a), "#");
        assertEquals("9*#", a.numberView.getText().toString());
        assertTrue(DialerKeypad.isDtmf("0") && DialerKeypad.isDtmf("#"));
        assertFalse(DialerKeypad.isDtmf("+") || DialerKeypad.isDtmf("12") || DialerKeypad.isDtmf(""));
    }

    @Test public void simTwoCallsThroughTheSecondTelecomAccount() {
        readyPhone();
        PhoneAccountHandle[] sims = sims(2);
        DialerActivity a = dialer();
        for (String key : new String[]{"5", "5", "5"}) tap(root(a), key);
        tap(root(a), "☎  SIM 2");
        ShadowTelecomManager.OutgoingCallRecord call = shadowOf(telecom()).getOnlyOutgoingCall();
        assertEquals(Uri.fromParts("tel", "555", null), call.address);
        assertEquals(sims[1], call.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }
}
