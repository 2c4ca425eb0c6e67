/*
 * Drives DialerActivity as a user would: the keypad and its edit keys, the SMS and add-contact
 * actions, and the SIM buttons with their role, permission and SIM checks. It also covers the
 * Recents and Contacts panes, settings and navigation back to the leads page. Each test builds the
 * activity through Robolectric's full setup and names views by the labels they show, so changing a
 * label on screen changes what these tests look for.
 */
package app.calvenix.nativedialertest;

import static app.calvenix.nativedialertest.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialerActivityTest {
    private DialerActivity dialer() { return Robolectric.buildActivity(DialerActivity.class).setup().get(); }

    private static View root(DialerActivity a) { return a.findViewById(android.R.id.content); }

    private static String shown(DialerActivity a) { return a.numberView.getText().toString(); }

    /**
     * Sends one MotionEvent at (1,1) that uses the current uptime as both down time and event
     * time. Separate DOWN and UP calls let a key be held while the looper advances between them.
     */
    private static void touch(View key, int action) {
        key.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    @Test public void keypadTypesDeletesCapsAndHoldingZeroGivesPlus() {
        // The tel: data carries brackets, spaces and a dash, but only its ten digits reach the
        // keypad.
        DialerActivity a = Robolectric.buildActivity(DialerActivity.class,
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:(555) 123-4567"))).setup().get();
        assertEquals("5551234567", shown(a));
        tap(root(a), "⌫");
        tap(root(a), "*");
        tap(root(a), "#");
        assertEquals("555123456*#", shown(a));
        View zero = find(root(a), "0", true);
        // A quick DOWN then UP on 0 types a plain 0.
        touch(zero, MotionEvent.ACTION_DOWN);
        touch(zero, MotionEvent.ACTION_UP);
        zero = find(root(a), "0", true);
        touch(zero, MotionEvent.ACTION_DOWN);
        // Holding 0 for one second of looper time appends + instead, and the release adds no extra
        // 0, which gives 555123456*#0+.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(zero, MotionEvent.ACTION_UP);
        assertEquals("555123456*#0+", shown(a));
        // After those 13 characters, twenty more 9s would make 33, but the shown number stops at
        // 30, so keys past that length are dropped.
        for (int i = 0; i < 20; i++) tap(root(a), "9");
        assertEquals(30, shown(a).length());
        // isDtmf accepts single keypad symbols only; + is refused, as are a two-digit string and
        // the empty string.
        assertTrue(DialerKeypad.isDtmf("0") && DialerKeypad.isDtmf("#"));
        assertFalse(DialerKeypad.isDtmf("+") || DialerKeypad.isDtmf("12") || DialerKeypad.isDtmf(""));
    }

    @Test public void addContactAndSmsCarryTheTypedNumber() {
        DialerActivity a = dialer();
        // The Send SMS action is absent until a digit is typed.
        assertNull(find(root(a), "✉  Send SMS"));
        tap(root(a), "7");
        tap(root(a), "✉  Send SMS");
        assertEquals("smsto:7", shadowOf(a).getNextStartedActivity().getDataString());
        tap(root(a), "＋  Add Contact");
        // Item 1 of the add-contact chooser opens insert-or-edit of a contact, with the typed
        // number as its phone.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, edit.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, edit.getType());
        assertEquals("7", edit.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test public void simButtonsCheckRolePermissionsAndSimThenOpenTheCallScreen() {
        DialerActivity a = dialer();
        // With nothing typed, the SIM button shows a toast instead of dialing.
        tap(root(a), "☎  SIM 1");
        assertEquals("Enter a phone number", ShadowToast.getTextOfLatestToast());
        for (String key : new String[]{"5", "5", "5"}) tap(root(a), key);
        // Once the dialer role exists but the app does not hold it, the tap starts an activity for
        // result with request code 101.
        shadowOf(app().getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_DIALER);
        tap(root(a), "☎  SIM 1");
        assertEquals(101, shadowOf(a).getNextStartedActivityForResult().requestCode);
        // Before readyPhone, being the default dialer is not enough: the tap asks for permissions
        // with request code 120.
        shadowOf(telecom()).setDefaultDialerPackage(app().getPackageName());
        tap(root(a), "☎  SIM 1");
        assertEquals(120, shadowOf(a).getLastRequestedPermission().requestCode);
        readyPhone();
        tap(root(a), "☎  SIM 1");
        assertEquals("Selected SIM unavailable", ShadowToast.getTextOfLatestToast());
        // With two SIM accounts, SIM 2 places the call to the tel: address with the second handle
        // in EXTRA_PHONE_ACCOUNT_HANDLE.
        PhoneAccountHandle[] sims = sims(2);
        tap(root(a), "☎  SIM 2");
        ShadowTelecomManager.OutgoingCallRecord call = shadowOf(telecom()).getOnlyOutgoingCall();
        assertEquals(Uri.fromParts("tel", "555", null), call.address);
        assertEquals(sims[1], call.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        TelecomStandIn telecom = new TelecomStandIn();
        telecom.add("555", Call.Details.DIRECTION_OUTGOING, Call.STATE_DIALING);
        // The dialer opens CallActivity for the dialing call only after its looper runs. Earlier
        // starts are cleared first so the next started activity is that one.
        shadowOf(a).clearNextStartedActivities();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(CallActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        telecom.controller.destroy();
    }

    @Test public void recentsAndContactsPanesSearchFilterLockLeadsAndFillTheKeypad() {
        readyPhone();
        PhoneProviders.register();
        long now = System.currentTimeMillis();
        BridgeTest.call("Amy", "+15550101", CallLog.Calls.MISSED_TYPE, now - 3000, 0);
        BridgeTest.call("Bob", "+15550102", CallLog.Calls.INCOMING_TYPE, now - 2000, 10);
        // The lead number is protected before its call is logged with no name, so Recents shows
        // the masked label and a lock.
        CrmCallPrivacy.protect(app(), "+919876543210", now - 5000);
        BridgeTest.call(null, "+919876543210", CallLog.Calls.OUTGOING_TYPE, now - 1000, 10);
        BridgeTest.contact(1, "Cat", "+15550103", false);
        DialerActivity a = dialer();
        tap(root(a), "Recents");
        assertNotNull(find(root(a), "Amy"));
        assertNotNull(find(root(a), "CRM Lead · Number hidden"));
        assertNull(find(root(a), "CRM Lead · Number hidden", true));
        assertNotNull(find(root(a), "🔒"));
        // The Missed filter keeps Amy's missed call and drops Bob's incoming one.
        tap(root(a), "Missed");
        assertNull(find(root(a), "Bob"));
        assertNotNull(find(root(a), "Amy"));
        tap(root(a), "All");
        // The search box is the first EditText. Typing digits of the hidden number must not reveal
        // the masked entry, so with no other match the pane shows No recents found.
        AppLauncher.first(root(a), EditText.class).setText("98765");
        assertNull(find(root(a), "CRM Lead · Number hidden"));
        assertNotNull(find(root(a), "No recents found"));
        tap(root(a), "Contacts");
        tap(root(a), "Cat");
        assertEquals("+15550103", shown(a));

        // With call-log permission denied, Recents offers a grant row, and tapping it requests
        // code 102.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_CALL_LOG);
        tap(root(a), "Recents");
        tap(root(a), "Allow recents access\nTap to grant Android permission");
        assertEquals(102, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    @Test public void settingsNavigationAndBackGoWhereTheyShould() {
        ActivityController<DialerActivity> c = Robolectric.buildActivity(DialerActivity.class).setup();
        DialerActivity a = c.get();
        tap(root(a), "⚙");
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Phone settings", shadowOf(settings).getTitle());
        shadowOf(settings).clickOnItem(1);
        assertEquals(110, shadowOf(a).getLastRequestedPermission().requestCode);
        tap(root(a), "Recents");
        // Back from Recents returns to the keypad instead of finishing the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertNotNull(find(root(a), "☎  SIM 1"));
        tap(root(a), "Leads");
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The intent carries exactly CLEAR_TOP and SINGLE_TOP, so an existing MainActivity is
        // reused, and the dialer finishes.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
        assertTrue(a.isFinishing());
    }
}
