package app.calvenix.nativedialertest;

import static app.calvenix.nativedialertest.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The in-call screen driving the calls Telecom handed PhoneInCallService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class CallActivityTest {
    private TelecomStandIn telecom;

    @Before public void bind() { readyPhone(); telecom = new TelecomStandIn(); }

    @After public void unbind() { CrmCallSession.abort(); telecom.controller.destroy(); }

    /**
     * Builds the screen through create, start and resume with the given intent.
     */
    private static CallActivity screen(Intent intent) { return Robolectric.buildActivity(CallActivity.class, intent).setup().get(); }

    private static View root(CallActivity a) { return a.findViewById(android.R.id.content); }

    @Test public void showsTheContactNumberStatusAndTimerThenFinishesOnDisconnect() throws Exception {
        PhoneProviders.register();
        BridgeTest.contact(1, "Amy", "+15550101", false);
        Call call = telecom.add("+15550101", Call.Details.DIRECTION_INCOMING, Call.STATE_RINGING);
        CallActivity a = screen(new Intent());
        assertNotNull(find(root(a), "Amy"));
        assertNotNull(find(root(a), "+15550101"));
        assertNotNull(find(root(a), "Incoming call"));
        telecom.setState(call, Call.STATE_ACTIVE);
        idle();
        assertNotNull(find(root(a), "Connected · 00:00"));
        // The timer needs both a real 1.1 s wait and a looper advance before it reads 00:01.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(find(root(a), "Connected · 00:01"));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // A remote disconnect closes the screen.
        telecom.end(call, DisconnectCause.REMOTE);
        idle();
        assertTrue(a.isFinishing());
    }

    /**
     * The dialed number's digits match the prepared lead's, so CrmCallSession binds the call to
     * L9. The screen then shows the lead label and never shows the raw number.
     */
    @Test public void leadCallShowsTheLeadAndNoNumber() {
        CrmCallSession.prepare("L9", "+919876543210");
        telecom.add("+919876543210", Call.Details.DIRECTION_OUTGOING, Call.STATE_DIALING);
        CallActivity a = screen(new Intent().putExtra("crm_call", true));
        assertNotNull(find(root(a), "CRM Lead · L9"));
        assertNotNull(find(root(a), "Dialing…"));
        assertNull(find(root(a), "+919876543210"));
    }

    /**
     * Each ringing call gets its own screen instance. Decline disconnects the call and also
     * finishes that screen.
     */
    @Test public void answerAndDeclineActOnTheRingingCall() {
        Call first = telecom.add("+15550101", Call.Details.DIRECTION_INCOMING, Call.STATE_RINGING);
        CallActivity a = screen(new Intent());
        tap(root(a), "☎  Answer");
        assertEquals(Call.STATE_ACTIVE, first.getState());
        Call second = telecom.add("+15550102", Call.Details.DIRECTION_INCOMING, Call.STATE_RINGING);
        CallActivity b = screen(new Intent());
        tap(root(b), "✕  Decline");
        assertEquals(Call.STATE_DISCONNECTED, second.getState());
        assertTrue(b.isFinishing());
    }

    /**
     * Labels flip with state, so Mute becomes Unmute and Hold becomes Resume. Item 1 in the route
     * dialog selects the speaker, and a second later the route button reads Speaker. A keypad tap
     * sends a start-tone request and then a stop-tone request.
     */
    @Test public void controlsMuteHoldRouteTonesAddCallContactsAndEnd() {
        Call call = telecom.add("+15550101", Call.Details.DIRECTION_INCOMING, Call.STATE_ACTIVE);
        CallActivity a = screen(new Intent());
        tap(root(a), "Mute");
        assertTrue(PhoneInCallService.isMuted());
        tap(root(a), "Unmute");
        assertFalse(PhoneInCallService.isMuted());
        tap(root(a), "Hold");
        assertEquals(Call.STATE_HOLDING, call.getState());
        tap(root(a), "Resume");
        assertEquals(Call.STATE_ACTIVE, call.getState());
        tap(root(a), "Earpiece");
        AlertDialog routes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Audio output", shadowOf(routes).getTitle());
        shadowOf(routes).clickOnItem(1);
        assertEquals(CallAudioState.ROUTE_SPEAKER, PhoneInCallService.audioRoute());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(find(root(a), "Speaker"));
        tap(root(a), "Keypad");
        tap(root(a), "5");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(telecom.requests.contains("playDtmfTone [1, 5]"));
        assertTrue(telecom.requests.contains("stopDtmfTone [1]"));
        tap(root(a), "Hide keypad  ✕");

        // A running MainActivity receives the intents that Add call and Contacts start. On
        // delivery it evaluates a script that either presses the page's phone button or opens its
        // contacts view.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        tap(root(a), "Add call");
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), add.getComponent().getClassName());
        main.newIntent(add);
        assertTrue(RecordingWebView.scripts.contains("(function(){var b=document.querySelector('.slr-native-phone-btn');if(b)b.click()})()"));
        tap(root(a), "Contacts");
        main.newIntent(shadowOf(a).getNextStartedActivity());
        assertTrue(RecordingWebView.scripts.contains("window.__slrOpenContacts&&window.__slrOpenContacts()"));

        tap(root(a), "☎  End Call");
        assertEquals(Call.STATE_DISCONNECTED, call.getState());
    }

    /**
     * With one call held and one active, the switch row is visible and Switch swaps the two
     * states. Merge stays disabled until the first call reports CAPABILITY_MERGE_CONFERENCE; after
     * the looper runs, it sends a merge request.
     */
    @Test public void twoCallsCanBeSwitchedAndMerged() {
        Call first = telecom.add("+15550101", Call.Details.DIRECTION_INCOMING, Call.STATE_HOLDING);
        Call second = telecom.add("+15550102", Call.Details.DIRECTION_INCOMING, Call.STATE_ACTIVE);
        CallActivity a = screen(new Intent());
        // find without tappable returns the label itself, so its parent is the row whose
        // visibility is checked.
        View row = (View) find(root(a), "Switch calls").getParent();
        assertEquals(View.VISIBLE, row.getVisibility());
        tap(root(a), "Switch calls");
        assertEquals(Call.STATE_ACTIVE, first.getState());
        assertEquals(Call.STATE_HOLDING, second.getState());
        assertFalse(find(root(a), "Merge calls").isEnabled());
        telecom.setCapabilities(first, Call.Details.CAPABILITY_HOLD | Call.Details.CAPABILITY_MERGE_CONFERENCE);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tap(root(a), "Merge calls");
        assertTrue(telecom.requests.contains("mergeConference [1]"));
    }
}
