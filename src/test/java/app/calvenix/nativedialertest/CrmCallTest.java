/*
 * Checks that a lead call started from the CRM page is bound to its lead and masked.
 * CrmCallSession binds a prepared lead to the next call to that number. CrmCallPrivacy keeps a
 * number hidden from its first protected time on. The call screen, the notification and the caller
 * name then show the lead label. Teardown aborts any session so that none carries into the next
 * test.
 */
package app.calvenix.nativedialertest;

import static app.calvenix.nativedialertest.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.telecom.Call;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrmCallTest {
    private TelecomStandIn telecom;

    @Before public void bind() { readyPhone(); telecom = new TelecomStandIn(); }

    @After public void unbind() { CrmCallSession.abort(); telecom.controller.destroy(); }

    @Test public void leadCallFromThePageIsShownAsTheLeadWithNoNumber() throws Exception {
        MainActivity main = MainActivityTest.start(new Intent(Intent.ACTION_MAIN));
        WebView page = MainActivityTest.page(main);
        // Robolectric's WebView loads nothing, so the finish of the CRM page is reported by hand
        // before the page bridge is used.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://crm-app.example/?telecallerApp=1");
        js(shadowOf(page).getJavascriptInterface("SlrAndroidDialer"), "openCrmCallWithSim", "+919876543210", "L42", -1);
        assertEquals(Uri.fromParts("tel", "+919876543210", null), shadowOf(telecom()).getOnlyOutgoingCall().address);

        // Telecom reports the number with a space and a dash, yet the call is still taken as the
        // prepared lead call, so matching does not depend on that formatting.
        Call call = telecom.add("+91 98765-43210", Call.Details.DIRECTION_OUTGOING, Call.STATE_DIALING);
        Intent opened = shadowOf(telecom.service).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("crm_call", false));
        // The lead call's number comes back empty, and the ongoing-call notification under 772
        // shows the lead with the number hidden.
        assertEquals("", PhoneInCallService.callerNumber(call));
        Notification ongoing = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(772);
        assertEquals("CRM Lead · Number hidden", ongoing.extras.getString(Notification.EXTRA_TEXT));

        View screen = Robolectric.buildActivity(CallActivity.class, opened).setup().get().findViewById(android.R.id.content);
        assertNotNull(find(screen, "CRM Lead · L42"));
        assertNull(find(screen, "+91 98765-43210"));
    }

    @Test public void onlyTheNextCallToThePreparedNumberIsBound() {
        CrmCallSession.prepare("L7", "+919876543210");
        Call other = telecom.add("+15550100", Call.Details.DIRECTION_OUTGOING, Call.STATE_DIALING);
        // While L7 is prepared, a dialing call to a different number gets no lead display and no
        // protection.
        assertNull(CrmCallSession.display(other));
        assertFalse(CrmCallPrivacy.isProtectedCall(app(), other));
        CrmCallSession.abort();
        Call afterAbort = telecom.add("+919876543210", Call.Details.DIRECTION_OUTGOING, Call.STATE_DIALING);
        assertNull(CrmCallSession.display(afterAbort));
        assertFalse(CrmCallPrivacy.isProtectedCall(app(), afterAbort));
    }

    @Test public void numbersStayHiddenFromTheirFirstLeadCallWhateverTheirFormatting() {
        // The same number is protected twice, in two formats, and the earlier time counts. At 999
        // it is visible and at 1000 it is hidden. At 3000 it is still hidden, though the second
        // protect is at 5000.
        CrmCallPrivacy.protect(app(), "+91 98765-43210", 1000);
        CrmCallPrivacy.protect(app(), "+919876543210", 5000);
        assertFalse(CrmCallPrivacy.shouldHide(app(), "+919876543210", 999, CallLog.Calls.OUTGOING_TYPE));
        assertTrue(CrmCallPrivacy.shouldHide(app(), "+91-98765-43210", 1000, CallLog.Calls.INCOMING_TYPE));
        assertTrue(CrmCallPrivacy.shouldHide(app(), "+919876543210", 3000, CallLog.Calls.MISSED_TYPE));
        assertFalse(CrmCallPrivacy.shouldHide(app(), "+15550100", 3000, CallLog.Calls.MISSED_TYPE));
        // A call back from a protected number counts as protected with no prepared session, so
        // display is null while callerName still gives the masked label.
        Call callingBack = telecom.add("+919876543210", Call.Details.DIRECTION_INCOMING, Call.STATE_RINGING);
        assertTrue(CrmCallPrivacy.isProtectedCall(app(), callingBack));
        assertNull(CrmCallSession.display(callingBack));
        assertEquals("CRM Lead · Number hidden", PhoneInCallService.callerName(app(), callingBack));
    }
}
