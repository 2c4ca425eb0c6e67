/*
 * Drives the SlrPhoneTest bridge object the way page script would, through AppHarness.js, after
 * the activity has loaded its home page, and checks what comes back against Robolectric's shadows:
 * JSON strings from the query methods, toasts, started intents, permission and role requests,
 * outgoing Telecom calls, and the scripts RecordingWebView saw evaluated. Contact and call-log
 * rows are inserted through the content resolver, and the bridge reads them back from the same
 * providers. One test runs the bundled phone panel script in Rhino over a minimal fake document,
 * so that a button press travels through real JavaScript into the bridge. Each test starts from
 * openPage, which leaves the script record empty.
 */
package app.calvenix.nativedialertest;

import static app.calvenix.nativedialertest.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The SlrPhoneTest bridge as the phone panel calls it from a crm-app.example page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BridgeTest {
    /**
     * The script the bridge evaluates in the page to make it redraw its lists. Tests look for it
     * in RecordingWebView.scripts after a change to blocks or to the call log.
     */
    static final String REFRESH = "window.__slrPhoneV37Refresh&&window.__slrPhoneV37Refresh()";
    /**
     * These are the activity under test, its WebView and the bridge object registered on that view
     * as SlrPhoneTest. All three are rebuilt for every test.
     */
    private MainActivity main;
    private WebView page;
    private Object phone;

    /**
     * Order matters here. Permissions, the dialer role and PhoneProviders.register are all in
     * place before the activity starts. onPageFinished is fired with the home address before the
     * bridge is fetched, so the bridge sees the page as loaded from that address.
     */
    @Before public void openPage() {
        readyPhone();
        PhoneProviders.register();
        main = MainActivityTest.start(new Intent(Intent.ACTION_MAIN));
        page = MainActivityTest.page(main);
        shadowOf(page).getWebViewClient().onPageFinished(page, MainActivityTest.HOME);
        phone = shadowOf(page).getJavascriptInterface("SlrPhoneTest");
        // Cleared so that assertions on scripts only see what the test's own calls caused, not
        // what page loading evaluated.
        RecordingWebView.scripts.clear();
    }

    /**
     * Inserts one phone-number row. starred becomes the favorite flag that contactsJson reports,
     * and id is the contact id it reports back, which setFavorite and deleteContacts take as text.
     */
    static void contact(long id, String name, String number, boolean starred) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
        v.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        v.put(ContactsContract.CommonDataKinds.Phone.STARRED, starred ? 1 : 0);
        app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    /**
     * Inserts one call-log row. date is in epoch milliseconds, and seconds is the duration that
     * recentJson formats as minutes:seconds.
     */
    static void call(String name, String number, int type, long date, long seconds) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.CACHED_NAME, name);
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.DURATION, seconds);
        app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    /**
     * Runs a no-argument bridge query and parses its returned string as a JSON array.
     */
    private JSONArray array(String method) throws Exception { return new JSONArray((String) js(phone, method)); }

    /**
     * Two registered SIMs give two accounts whose index, label and id follow AppHarness.sims, so
     * slot 1 is labelled SIM 2 with id sim1. With READ_PHONE_STATE and CALL_PHONE denied, the
     * phone flag turns false and the account list comes back empty.
     */
    @Test public void phoneStatusReportsPermissionsRoleAndCallingAccounts() throws Exception {
        sims(2);
        JSONObject granted = new JSONObject((String) js(phone, "permissionsJson"));
        for (String key : new String[]{"phone", "contacts", "callLog", "editContacts", "editCallLog", "notifications", "defaultPhone"}) assertTrue(key, granted.getBoolean(key));
        JSONObject info = new JSONObject((String) js(phone, "phoneInfoJson"));
        assertTrue(info.getBoolean("defaultPhone"));
        JSONArray accounts = info.getJSONArray("accounts");
        assertEquals(2, accounts.length());
        assertEquals(1, accounts.getJSONObject(1).getInt("index"));
        assertEquals("SIM 2", accounts.getJSONObject(1).getString("label"));
        assertEquals("sim1", accounts.getJSONObject(1).getString("id"));
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        assertFalse(new JSONObject((String) js(phone, "permissionsJson")).getBoolean("phone"));
        assertEquals(0, new JSONObject((String) js(phone, "phoneInfoJson")).getJSONArray("accounts").length());
    }

    /**
     * Contacts come back sorted by name with the starred one flagged. Recents come newest first
     * with their call type and duration. A number protected by CrmCallPrivacy has its rows hidden
     * only from its protection time on.
     */
    @Test public void contactsAndRecentsComeSortedWithTypesDurationsAndHiddenLeads() throws Exception {
        contact(2, "Zed", "+15550102", false);
        contact(1, "Amy", "+15550101", true);
        JSONArray contacts = array("contactsJson");
        assertEquals("Amy", contacts.getJSONObject(0).getString("name"));
        assertTrue(contacts.getJSONObject(0).getBoolean("favorite"));
        assertEquals(2, contacts.getJSONObject(1).getLong("id"));

        // Protecting "+91 98765-43210" stores its digits 919876543210, the same digits as
        // "+919876543210", so both rows below belong to the protected number. Protection starts at
        // now-60s: the row at now-120s predates it and stays visible, while the row at now-30s is
        // hidden.
        long now = System.currentTimeMillis();
        CrmCallPrivacy.protect(app(), "+91 98765-43210", now - 60_000);
        call(null, "+919876543210", CallLog.Calls.OUTGOING_TYPE, now - 120_000, 5);
        call("Lead", "+919876543210", CallLog.Calls.OUTGOING_TYPE, now - 30_000, 3725);
        call("Amy", "+15550101", CallLog.Calls.MISSED_TYPE, now - 20_000, 0);
        call("Zed", "+15550102", CallLog.Calls.INCOMING_TYPE, now - 10_000, 125);
        // The order is newest first: Zed (now-10s), Amy (now-20s), the hidden lead row (now-30s),
        // then the earlier row (now-120s). For durations, 125 s is 02:05 and 3725 s is 62:05,
        // because minutes are not rolled into hours.
        JSONArray recents = array("recentJson");
        assertEquals(4, recents.length());
        JSONObject zed = recents.getJSONObject(0), amy = recents.getJSONObject(1), lead = recents.getJSONObject(2), before = recents.getJSONObject(3);
        assertEquals("Incoming", zed.getString("type"));
        assertEquals("02:05", zed.getString("duration"));
        assertEquals("Missed", amy.getString("type"));
        // A hidden row keeps its type and duration but loses its number, and its name is replaced
        // by the lead label.
        assertTrue(lead.getBoolean("crmHidden"));
        assertEquals("", lead.getString("number"));
        assertEquals("CRM Lead · Number hidden", lead.getString("name"));
        assertEquals("62:05", lead.getString("duration"));
        assertEquals("Outgoing", lead.getString("type"));
        assertFalse(before.getBoolean("crmHidden"));
        assertEquals("+919876543210", before.getString("number"));

        // Once the WebView starts loading a different site, the same bridge returns empty arrays
        // for both queries.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://evil.example/", null);
        assertEquals("[]", js(phone, "recentJson"));
        assertEquals("[]", js(phone, "contactsJson"));
    }

    /**
     * Walks placeCall through each gate in turn. Without the dialer role it starts the role
     * request with code 101. Without CALL_PHONE it asks for the permission with code 222. For a
     * slot with no matching SIM it toasts and places nothing.
     */
    @Test public void placeCallNeedsTheRolePermissionsAndAKnownSimThenOpensTheCallScreen() throws Exception {
        shadowOf(telecom()).setDefaultDialerPackage("com.android.dialer");
        shadowOf(app().getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_DIALER);
        js(phone, "placeCall", "555", 0);
        ShadowActivity.IntentForResult role = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, role.requestCode);
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, role.intent.getAction());
        readyPhone();
        shadowOf(app()).denyPermissions(Manifest.permission.CALL_PHONE);
        js(phone, "placeCall", "555", 0);
        assertEquals(222, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // With one SIM registered, slot 1 is past the end of the call-capable account list, so no
        // account resolves and no outgoing call is placed at all.
        PhoneAccountHandle[] sims = sims(1);
        js(phone, "placeCall", "555", 1);
        assertEquals("Selected SIM unavailable. Check SIM settings.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(telecom()).getAllOutgoingCalls().isEmpty());

        // Slot 0 resolves to the single SIM, which is passed as the phone account extra. Advancing
        // the clock 13 seconds with no call reported by Telecom then brings the unconfirmed-call
        // toast.
        js(phone, "placeCall", "555", 0);
        assertEquals(sims[0], shadowOf(telecom()).getLastOutgoingCall().extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        ShadowLooper.idleMainLooper(13, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Call not confirmed by Android Telecom", ShadowToast.getTextOfLatestToast());

        js(phone, "placeCall", "+15550100", -1);
        assertNull(shadowOf(telecom()).getLastOutgoingCall().extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        TelecomStandIn telecom = new TelecomStandIn();
        telecom.add("+15550100", android.telecom.Call.Details.DIRECTION_OUTGOING, android.telecom.Call.STATE_DIALING);
        shadowOf(main).getNextStartedActivity();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Within a second of Telecom reporting the call, the call screen opens. The default of
        // true in getBooleanExtra means the assertion passes only when crm_call is present and
        // false, since no lead was prepared for this number.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(opened.getBooleanExtra("crm_call", true));
        telecom.controller.destroy();
    }

    /** A bare document: just what the phone panel script builds and what a test presses. */
    private static final String DOCUMENT = """
            function Element(tag) { this.tagName = tag; this.children = []; this.style = {}; this.text = ''; }
            Object.defineProperty(Element.prototype, 'textContent', { set: function (t) { this.text = String(t); this.children = []; } });
            Element.prototype.appendChild = function (c) { this.children.push(c); return c; };
            Element.prototype.focus = Element.prototype.scrollIntoView = function () {};
            var window = this, location = { pathname: '/phone-home' };
            var document = { head: new Element('head'), body: new Element('body'), createElement: function (t) { return new Element(t); } };
            function find(e, test) {
              if (test(e)) return e;
              for (var i = 0; i < e.children.length; i++) { var f = find(e.children[i], test); if (f) return f; }
            }
            function choose(label) { var s = find(document.body, function (e) { return e.tagName == 'select'; });
              s.value = find(s, function (e) { return e.text == label; }).value; }
            function press(rowText, label) {
              var row = find(document.body, function (e) { return e.className == 'row' && e.children[0].text.indexOf(rowText) == 0; });
              find(row, function (e) { return e.tagName == 'button' && e.text == label; }).onclick();
            }
            """;

    /** Runs the bundled phone panel script over a bare document with the page's bridge, then the steps. */
    private void panel(String steps) throws Exception {
        // Context.enter binds a Rhino context to this thread, and the try block exits it again.
        // Interpreted mode runs the scripts without generating Java classes for them.
        try (Context cx = Context.enter()) {
            cx.setInterpretedMode(true);
            Scriptable scope = cx.initStandardObjects(), bridge = cx.newObject(scope);
            // Each declared method of the bridge becomes a JavaScript function of the same name.
            // Its arguments are converted to that method's parameter types, so a JavaScript number
            // reaches an int parameter as an int. The call goes through AppHarness.js, which also
            // runs the main looper. A failure is rethrown unchecked, so it stops the script and
            // fails the test.
            for (Method m : phone.getClass().getDeclaredMethods()) {
                ScriptableObject.putProperty(bridge, m.getName(), new BaseFunction() {
                    @Override public Object call(Context c, Scriptable s, Scriptable self, Object[] args) {
                        Object[] values = new Object[args.length];
                        for (int i = 0; i < args.length; i++) values[i] = Context.jsToJava(args[i], m.getParameterTypes()[i]);
                        try { return js(phone, m.getName(), values); } catch (Exception e) { throw new IllegalStateException(e); }
                    }
                });
            }
            // The fake bridge is published under the name the panel script looks up. The fake
            // document runs first, so the panel script finds window and document when it loads,
            // and the test steps run last against the panel it built.
            ScriptableObject.putProperty(scope, "SlrPhoneTest", bridge);
            cx.evaluateString(scope, DOCUMENT, "document", 1, null);
            cx.evaluateString(scope, new String(MainActivityTest.asset("native-phone-nav.js"), "UTF-8"), "native-phone-nav.js", 1, null);
            cx.evaluateString(scope, steps, "steps", 1, null);
        }
    }

    /**
     * Picking SIM 2 in the panel's select and pressing Call on the contact's row places a tel:
     * call with the spaces removed, so +91 90000 22222 becomes +919000022222, on the second
     * registered account.
     */
    @Test public void phonePanelCallsAFormattedContactOnTheChosenSim() throws Exception {
        PhoneAccountHandle[] sims = sims(2);
        contact(1, "Arjun Rao", "+91 90000 22222", false);
        panel("choose('SIM 2'); press('Arjun Rao', 'Call');");
        Uri placed = shadowOf(telecom()).getLastOutgoingCall().address;
        assertEquals("tel", placed.getScheme());
        assertEquals("+919000022222", placed.getSchemeSpecificPart());
        assertEquals(sims[1], shadowOf(telecom()).getLastOutgoingCall().extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }

    /**
     * As default dialer, blocking shows a toast, lists the number and asks the page to refresh,
     * and unblocking empties the list again. When another package holds the dialer role, blocking
     * is refused with a toast and the list reads as an empty array.
     */
    @Test public void blockingNeedsThePhoneRoleAndListsBlockedNumbers() throws Exception {
        js(phone, "changeBlock", "+15550100", true);
        assertEquals("Number blocked", ShadowToast.getTextOfLatestToast());
        assertEquals("+15550100", array("blockedJson").getJSONObject(0).getString("number"));
        assertTrue(RecordingWebView.scripts.contains(REFRESH));
        js(phone, "changeBlock", "+15550100", false);
        assertEquals("Number unblocked", ShadowToast.getTextOfLatestToast());
        assertEquals(0, array("blockedJson").length());
        shadowOf(telecom()).setDefaultDialerPackage("com.android.dialer");
        js(phone, "changeBlock", "+15550100", true);
        assertEquals("Blocked numbers require Android Phone role", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", js(phone, "blockedJson"));
    }

    /**
     * setFavorite flags Bob (id 2), who sorts second by name. deleteContacts skips the empty entry
     * in 1,,3 and removes Amy and Cy, leaving one contact.
     */
    @Test public void favouritesAndDeletionsChangeTheProviders() throws Exception {
        contact(1, "Amy", "+15550101", false);
        contact(2, "Bob", "+15550102", false);
        contact(3, "Cy", "+15550103", false);
        js(phone, "setFavorite", "2", true);
        assertTrue(array("contactsJson").getJSONObject(1).getBoolean("favorite"));
        js(phone, "deleteContacts", "1,,3");
        assertEquals(1, array("contactsJson").length());
        assertEquals("Contacts updated", ShadowToast.getTextOfLatestToast());

        // Four rows get ids 1 to 4 in insertion order, with dates from 1 s to 4 s. The id list
        // holds an empty entry and an id with no row, so only rows 1 and 4 go, leaving row 3 and
        // then row 2, newest first.
        for (int i = 1; i <= 4; i++) call(null, "+1555010" + i, CallLog.Calls.INCOMING_TYPE, i * 1000L, 1);
        js(phone, "deleteCallIds", "1,,4,99999999999999999");
        JSONArray left = array("recentJson");
        assertEquals(2, left.length());
        assertEquals(3, left.getJSONObject(0).getLong("id"));
        // Deleting all history reports the count of the two rows left. Without WRITE_CALL_LOG, the
        // same call asks for that permission with request code 239 instead of deleting.
        js(phone, "deleteAllHistory");
        assertEquals("2 call records deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, array("recentJson").length());
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_CALL_LOG);
        js(phone, "deleteAllHistory");
        assertEquals(239, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    /**
     * The number is URI-encoded in the smsto: address, so + becomes %2B. editContact builds a
     * contacts URI from the id, and a value that is not a phone number starts no activity.
     */
    @Test public void contactAndSmsScreensOpenWithTheNumber() throws Exception {
        js(phone, "sms", "+15550100");
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:%2B15550100", sms.getDataString());
        js(phone, "newContact", "");
        Intent created = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, created.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, created.getType());
        js(phone, "existingContact", "+15550100");
        Intent existing = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, existing.getAction());
        assertEquals("+15550100", existing.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        js(phone, "editContact", "7");
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("content://com.android.contacts/contacts/7", edit.getDataString());
        js(phone, "sms", "not-a-number");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * askPermissions requests with code 225. Each openPhoneSettings key maps to its own settings
     * action, and the key is the assertion message so that a failure names it. The
     * SlrAndroidDialer bridge on the same WebView opens the system dialer with a tel: URI, and
     * reloadUi reloads the page once.
     */
    @Test public void settingsRoleAndDialersOpenTheirScreens() throws Exception {
        js(phone, "askPermissions");
        assertEquals(225, shadowOf(main).getLastRequestedPermission().requestCode);
        String[][] screens = {{"ringtone", Settings.ACTION_SOUND_SETTINGS}, {"sim", TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS},
                {"call", "android.settings.CALL_SETTINGS"}, {"contacts", Intent.ACTION_VIEW},
                {"accessibility", Settings.ACTION_ACCESSIBILITY_SETTINGS}, {"other", Settings.ACTION_APPLICATION_DETAILS_SETTINGS}};
        for (String[] screen : screens) {
            js(phone, "openPhoneSettings", screen[0]);
            assertEquals(screen[0], screen[1], shadowOf(main).getNextStartedActivity().getAction());
        }
        js(phone, "openIncomingCallAlertSettings");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(main).getNextStartedActivity().getAction());
        js(phone, "open");
        assertEquals(DialerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Object dialer = shadowOf(page).getJavascriptInterface("SlrAndroidDialer");
        js(dialer, "openDialer", "+15550100");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        js(dialer, "reloadUi");
        assertEquals(1, shadowOf(page).getReloadInvocations());
        // With the dialer role available, askDefault starts the role request with the same code
        // 101 that placeCall used.
        shadowOf(app().getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_DIALER);
        js(phone, "askDefault");
        assertEquals(101, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    /**
     * Inserting a call-log row and running the looper is enough for the page refresh script to be
     * evaluated, with no bridge call in between.
     */
    @Test public void callLogChangeRefreshesThePageRecents() {
        call(null, "+15550100", CallLog.Calls.MISSED_TYPE, 1000L, 0);
        idle();
        assertTrue(RecordingWebView.scripts.contains(REFRESH));
    }
}
