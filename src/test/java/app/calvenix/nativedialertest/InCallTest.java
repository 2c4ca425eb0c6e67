package app.calvenix.nativedialertest;

import static app.calvenix.nativedialertest.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.telecom.Call;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InCallTest {
    private TelecomStandIn telecom;

    @Before public void bind() { readyPhone(); telecom = new TelecomStandIn(); }

    @After public void unbind() { telecom.controller.destroy(); }

    private static Notification posted(int id) { return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id); }

    private static PendingIntent action(Notification n, String title) {
        for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a.actionIntent;
        throw new AssertionError("no action " + title);
    }

    @Test public void notificationAnswerReachesTheRingingCallThroughTheManifestReceiver() throws Exception {
        Call ringing = telecom.add("+15550100", Call.Details.DIRECTION_INCOMING, Call.STATE_RINGING);
        action(posted(771), "Answer").send();
        idle();
        assertEquals(Call.STATE_ACTIVE, ringing.getState());
        assertTrue(telecom.requests.contains("answerCall [1, 0]"));
    }
}
