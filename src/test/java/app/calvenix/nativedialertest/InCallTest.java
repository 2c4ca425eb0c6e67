/*
 * Drives PhoneInCallService through a TelecomStandIn that binds it and hands it calls. The tests
 * check which call the service treats as active and when it opens CallActivity. They also check
 * its notifications: 771 while a call rings, 772 during a call and 773 for a missed one. The last
 * test sends the notification actions and checks that answer, decline and end reach the calls,
 * through their states and the request log. Each test binds a fresh service after readyPhone and
 * destroys it afterwards.
 */
package app.calvenix.nativedialertest;

import static app.calvenix.nativedialertest.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.telecom.Call;
import android.telecom.DisconnectCause;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PhoneInCallService as Telecom binds it and hands it calls. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {
    private TelecomStandIn telecom;

    @Before public void bind() { readyPhone(); telecom = new TelecomStandIn(); }

    @After public void unbind() { telecom.controller.destroy(); }

    private static Notification posted(int id) { return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id); }

    /**
     * Fails the test when no action has this title, so calling it alone proves the action exists.
     */
    private static PendingIntent action(Notification n, String title) {
        for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a.actionIntent;
        throw new AssertionError("no action " + title);
    }

    private Intent opened() { return shadowOf(telecom.service).getNextStartedActivity(); }

    @Test public void activeCallFollowsPriorityAndOutgoingCallsOpenTheCallScreen() {
        Call ringing = telecom.add("+15550101", Call.Details.DIRECTION_INCOMING, Call.STATE_RINGING);
        // Each added call here outranks the ones before it: held over ringing, dialing over held,
        // active over all. ringing() still returns the first ringing call.
        assertSame(ringing, PhoneInCallService.active());
        // A ringing incoming call opens no screen. An outgoing dialing call does, with no crm_call
        // extra.
        assertNull(opened());
        Call held = telecom.add("+15550102", Call.Details.DIRECTION_INCOMING, Call.STATE_HOLDING);
        assertSame(held, PhoneInCallService.active());
        Call dialing = telecom.add("+15550103", Call.Details.DIRECTION_OUTGOING, Call.STATE_DIALING);
        assertSame(dialing, PhoneInCallService.active());
        Intent screen = opened();
        assertEquals(CallActivity.class.getName(), screen.getComponent().getClassName());
        assertFalse(screen.hasExtra("crm_call"));
        Call active = telecom.add("+15550104", Call.Details.DIRECTION_INCOMING, Call.STATE_ACTIVE);
        assertSame(active, PhoneInCallService.active());
        assertSame(ringing, PhoneInCallService.ringing());

        CrmCallPrivacy.protect(app(), "+919876543210", 0);
        // A protected number opens the call screen with crm_call set, even with no session
        // prepared.
        telecom.add("+919876543210", Call.Details.DIRECTION_OUTGOING, Call.STATE_CONNECTING);
        assertTrue(opened().getBooleanExtra("crm_call", false));
        // Bringing the service to the foreground with true opens the call screen asking for the
        // dialpad.
        telecom.service.onBringToForeground(true);
        assertTrue(opened().getBooleanExtra("show_dialpad", false));
    }

    @Test public void notificationsFollowTheCallsAndEndWithTheService() throws Exception {
        Call call = telecom.add("+15550101", Call.Details.DIRECTION_INCOMING, Call.STATE_RINGING);
        Notification incoming = posted(771);
        assertNotNull(incoming.fullScreenIntent);
        action(incoming, "Answer");
        action(incoming, "Decline");
        telecom.setState(call, Call.STATE_ACTIVE);
        // Going active cancels 771 and posts 772, whose chronometer starts at the call's connect
        // time.
        assertNull(posted(771));
        Notification ongoing = posted(772);
        assertEquals("Call in progress", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ongoing.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals(call.getDetails().getConnectTimeMillis(), ongoing.when);
        assertNotNull(action(ongoing, "Return to call"));
        telecom.end(call, DisconnectCause.LOCAL);
        assertNull(posted(772));

        Call missed = telecom.add("+15550102", Call.Details.DIRECTION_INCOMING, Call.STATE_RINGING);
        // A ringing call that ends with cause MISSED leaves 773, which opens MainActivity.
        telecom.end(missed, DisconnectCause.MISSED);
        Notification notice = posted(773);
        assertEquals("Missed call", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        telecom.add("+15550103", Call.Details.DIRECTION_INCOMING, Call.STATE_ACTIVE);
        telecom.add("+15550104", Call.Details.DIRECTION_INCOMING, Call.STATE_RINGING);
        // Destroying the service while calls remain clears both 771 and 772.
        telecom.controller.destroy();
        assertNull(posted(771));
        assertNull(posted(772));
    }

    @Test public void notificationActionsReachTheCallsThroughTheManifestReceiver() throws Exception {
        Call ringing = telecom.add("+15550100", Call.Details.DIRECTION_INCOMING, Call.STATE_RINGING);
        action(posted(771), "Answer").send();
        // The broadcast is only delivered once the looper idles, so each send is followed by idle
        // before the check.
        idle();
        assertEquals(Call.STATE_ACTIVE, ringing.getState());
        assertTrue(telecom.requests.contains("answerCall [1, 0]"));
        Call second = telecom.add("+15550101", Call.Details.DIRECTION_INCOMING, Call.STATE_RINGING);
        action(posted(771), "Decline").send();
        idle();
        assertTrue(telecom.requests.contains("rejectCall [2, false, null]"));
        assertEquals(Call.STATE_DISCONNECTED, second.getState());
        // End call on 772 disconnects the call that was answered first.
        action(posted(772), "End call").send();
        idle();
        assertEquals(Call.STATE_DISCONNECTED, ringing.getState());
    }
}
