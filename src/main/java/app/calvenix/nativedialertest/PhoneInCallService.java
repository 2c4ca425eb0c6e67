/*
 * Acts as the system's in-call service: it keeps every call Telecom hands over in a shared static
 * list and exposes static controls for answering, rejecting, hanging up, swapping, merging, muting
 * and routing audio. Telecom events (call added, call removed, and each call's state and detail
 * changes) update that list and a map of connect times, inform CrmCallSession, and then run
 * updateAll. updateAll broadcasts a CALL_UPDATE intent and decides which incoming and ongoing
 * notifications to post or cancel, promoting the service to the foreground for the ongoing one.
 * The static field live points to the running instance; static methods that need it do nothing or
 * return defaults while it is null. A missed-call notification is posted when a removed call's
 * disconnect cause is MISSED.
 */
package app.calvenix.nativedialertest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.InCallService;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.util.Log;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.IdentityHashMap;

public class PhoneInCallService extends InCallService {

    private static final String TAG = "SLR-Call";
    /**
     * Channel IDs are fixed once a channel exists: Android keeps the first sound and importance it
     * saw for an ID, so changes in createChannels only reach existing installs under a new ID.
     */
    private static final String CHANNEL_IN = "slr_incoming_calls_v52";
    private static final String CHANNEL_ON = "slr_return_to_call_v56";
    private static final String CHANNEL_MISSED = "slr_missed_calls_v52";
    /**
     * NOTICE_ON is also the foreground-service notification ID, so cancelling it and stopping the
     * foreground both act on the same notification.
     */
    private static final int NOTICE_IN = 771;
    private static final int NOTICE_ON = 772;
    private static final int NOTICE_MISSED = 773;
    /**
     * Lifetime of a contact-name entry, compared against SystemClock.elapsedRealtime(), so
     * wall-clock changes do not affect it.
     */
    private static final long CONTACT_CACHE_MS = 45_000L;

    /**
     * Static so the static controls can read it without an instance; list order decides which call
     * a lookup returns when several share a state.
     */
    private static final ArrayList<Call> calls = new ArrayList<>();
    /**
     * Set in onCreate and again in onCallAdded, cleared in onDestroy; static helpers treat null as
     * "no service running".
     */
    private static PhoneInCallService live;
    /**
     * True only after startForeground succeeded, so stopCallForeground skips stopForeground when
     * the service was never promoted.
     */
    private boolean foregroundCall;
    /**
     * Holds at most 120 entries (each counts as size 1) keyed by the number from the call handle;
     * expired entries stay until overwritten or evicted and are only ignored by the age check.
     */
    private static final LruCache<String, NameEntry> contactCache =
            new LruCache<>(120);
    /**
     * Keys are compared by reference, so each Call object has its own entry; the value is the
     * wall-clock time in ms when the call was first seen ACTIVE.
     */
    private static final IdentityHashMap<Call, Long> connectedAtMs = new IdentityHashMap<>();

    /**
     * Only the first ACTIVE report is stored; a call that goes on hold and comes back keeps its
     * original time, so the chronometer keeps counting from the first connect.
     */
    private static synchronized void trackConnected(Call call, int state) {
        if (state == Call.STATE_ACTIVE && !connectedAtMs.containsKey(call)) {
            connectedAtMs.put(call, System.currentTimeMillis());
        }
    }

    /**
     * Prefers the connect time Telecom reports and falls back to the locally recorded one; 0 means
     * unknown, which makes showNotification leave the chronometer off.
     */
    private static synchronized long callStart(Call call) {
        try {
            if (call.getDetails() != null && call.getDetails().getConnectTimeMillis() > 0) {
                return call.getDetails().getConnectTimeMillis();
            }
        } catch (Exception ignored) {
        }
        Long cached = connectedAtMs.get(call);
        return cached != null ? cached : 0;
    }

    /**
     * One callback instance serves every call; it is registered in onCallAdded and unregistered in
     * onCallRemoved, and each event ends in updateAll to refresh screens and notifications.
     */
    private final Call.Callback cb = new Call.Callback() {
        @Override
        public void onStateChanged(Call c, int s) {
            // Recording the connect time first lets the notification built by updateAll in the
            // same pass start its chronometer.
            trackConnected(c, s);
            CrmCallSession.changed(PhoneInCallService.this, c, s);
            updateAll();
        }
        @Override
        public void onDetailsChanged(Call c, Call.Details d) {
            // Repeats the attach done in onCallAdded each time Telecom reports new details for the
            // call.
            CrmCallSession.attach(PhoneInCallService.this, c);
            updateAll();
        }
        @Override
        public void onCallDestroyed(Call c) {
            CrmCallSession.removed(PhoneInCallService.this, c);
            updateAll();
        }
    };

    /**
     * Picks one call by tier: ACTIVE, then DIALING or CONNECTING, then HOLDING, then RINGING,
     * taking the first in list order within a tier. Example: with call A active and call B ringing
     * it returns A, so hangup ends A rather than the waiting call.
     */
    public static Call active() {
        synchronized (PhoneInCallService.class) {
            for (Call c : calls) if (c.getState() == Call.STATE_ACTIVE) return c;
            for (Call c : calls) if (c.getState() == Call.STATE_DIALING || c.getState() == Call.STATE_CONNECTING) return c;
            for (Call c : calls) if (c.getState() == Call.STATE_HOLDING) return c;
            for (Call c : calls) if (c.getState() == Call.STATE_RINGING) return c;
            return null;
        }
    }

    /**
     * First RINGING call in list order, or null; the answer and reject actions act on this call.
     */
    public static Call ringing() {
        synchronized (PhoneInCallService.class) {
            for (Call c : calls) if (c.getState() == Call.STATE_RINGING) return c; return null;
        }
    }

    private static Call heldCall() {
        synchronized (PhoneInCallService.class) {
            for (Call c : calls) if (c.getState() == Call.STATE_HOLDING) return c;
            return null;
        }
    }

    private static Call connectedCall() {
        synchronized (PhoneInCallService.class) {
            for (Call c : calls) if (c.getState() == Call.STATE_ACTIVE) return c; return null;
        }
    }

    /**
     * True when two or more calls are active or held, or when the active call itself reports swap
     * or merge conference capability. Example: one active plus one held call gives a count of 2
     * and returns true. The nested class lock taken by connectedCall is reentrant, so it does not
     * block.
     */
    public static synchronized boolean hasMultipleCalls() {
        int alive = 0;
        for (Call c : calls)
            if (c.getState() == Call.STATE_ACTIVE || c.getState() == Call.STATE_HOLDING) alive++;
        Call active = connectedCall();
        boolean activeMergeable = active != null
                && active.getDetails() != null
                && (active.getDetails().can(Call.Details.CAPABILITY_SWAP_CONFERENCE)
                || active.getDetails().can(Call.Details.CAPABILITY_MERGE_CONFERENCE));
        return alive > 1 || activeMergeable;
    }

    /**
     * Makes the same decision as mergeCalls without acting on it; any exception from the call
     * objects yields false.
     */
    public static synchronized boolean canMerge() {
        Call active = connectedCall();
        Call held = heldCall();
        if (active == null) return false;
        try {
            if (active.getDetails() != null && active.getDetails().can(Call.Details.CAPABILITY_MERGE_CONFERENCE))
                return true;
            return held != null && active.getConferenceableCalls().contains(held);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A conference that supports swapping is swapped in place; otherwise the active call is held
     * and the held one unheld, but only when the active call can hold. True means the requests
     * were sent, and the new states arrive later through the callback.
     */
    public static boolean swapCalls() {
        Call active = connectedCall();
        Call held = heldCall();
        try {
            if (active != null && active.getDetails() != null
                    && active.getDetails().can(Call.Details.CAPABILITY_SWAP_CONFERENCE)) {
                active.swapConference();
                return true;
            }
            if (active == null || held == null) return false;
            if (active.getDetails() != null && active.getDetails().can(Call.Details.CAPABILITY_HOLD)) {
                active.hold();
                held.unhold();
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "Switching calls failed", e);
        }
        return false;
    }

    /**
     * Uses the active call's own merge capability first; otherwise it conferences the held call
     * only when Telecom lists it among the active call's conferenceable calls.
     */
    public static boolean mergeCalls() {
        Call active = connectedCall();
        Call held = heldCall();
        if (active == null) return false;
        try {
            if (active.getDetails() != null && active.getDetails().can(Call.Details.CAPABILITY_MERGE_CONFERENCE)) {
                active.mergeConference();
                return true;
            }
            if (held != null && active.getConferenceableCalls().contains(held)) {
                active.conference(held);
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "Conference merge failed", e);
        }
        return false;
    }

    /**
     * Reports unmuted when the service is not running or no audio state is known yet.
     */
    public static boolean isMuted() {
        CallAudioState s = live == null ? null : live.getCallAudioState();
        return s != null && s.isMuted();
    }

    /**
     * Falls back to the earpiece route when no audio state is available.
     */
    public static int audioRoute() {
        CallAudioState s = live == null ? null : live.getCallAudioState();
        return s == null ? CallAudioState.ROUTE_EARPIECE : s.getRoute();
    }

    /**
     * Returns a bitmask of ROUTE_* flags; without an audio state it assumes earpiece and speaker
     * only.
     */
    public static int supportedAudioRoutes() {
        CallAudioState s = live == null ? null : live.getCallAudioState();
        return s == null ? CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER
                : s.getSupportedRouteMask();
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState audioState) {
        super.onCallAudioStateChanged(audioState);
        updateUI();
    }

    /**
     * With no audio state known, the toggle mutes.
     */
    public static void toggleMute() {
        if (live == null) return;
        CallAudioState s = live.getCallAudioState();
        live.setMuted(s == null || !s.isMuted());
    }

    /**
     * Speaker switches to earpiece; any other route, such as a headset or Bluetooth, switches to
     * speaker. Nothing happens while the audio state is unknown.
     */
    public static void toggleSpeaker() {
        if (live == null) return;
        CallAudioState s = live.getCallAudioState();
        if (s != null) live.setAudioRoute(s.getRoute() == CallAudioState.ROUTE_SPEAKER
                ? CallAudioState.ROUTE_EARPIECE
                : CallAudioState.ROUTE_SPEAKER);
    }

    /**
     * The value goes to Telecom unchanged, so callers must pass a CallAudioState ROUTE_* constant.
     */
    public static void setRoute(int route) {
        if (live != null) live.setAudioRoute(route);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        live = this;
        createChannels();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "App task removed while Telecom owns call: " + (active()!=null));
        if (active() != null) updateAll();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * STOP_FOREGROUND_REMOVE also removes the notification; the flag is reset even if
     * stopForeground throws.
     */
    private void stopCallForeground() {
        if (!foregroundCall) return;
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception e) {
            Log.w(TAG, "Stopping foreground call notification failed", e);
        }
        foregroundCall = false;
    }

    /**
     * On API 29 and later the service is promoted with the phone-call foreground type; if
     * promotion throws on any level, the same notification is posted with the same ID as an
     * ordinary one, leaving foregroundCall unchanged.
     */
    private void postOngoingNotification(NotificationManager manager, Notification notification) {
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                startForeground(NOTICE_ON, notification,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
                foregroundCall = true;
                return;
            } catch (Exception e) {
                Log.w(TAG, "Phone-call foreground promotion denied; posting normal ongoing notification", e);
            }
        } else {
            try {
                startForeground(NOTICE_ON, notification);
                foregroundCall = true;
                return;
            } catch (Exception e) {
                Log.w(TAG, "Foreground call notification unavailable; using ordinary notification", e);
            }
        }
        manager.notify(NOTICE_ON, notification);
    }

    @Override
    public void onBringToForeground(boolean showDialpad) {
        super.onBringToForeground(showDialpad);
        if (active() == null) return;
        try {
            Intent i = new Intent(this, CallActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("show_dialpad", showDialpad);
            startActivity(i);
        } catch (Exception e) {
            Log.w(TAG, "Telecom requested call UI; notification fallback remains available", e);
        }
    }

    @Override
    public synchronized void onCallAdded(Call c) {
        super.onCallAdded(c);
        live = this;
        if (!calls.contains(c)) {
            synchronized (PhoneInCallService.class) { calls.add(c); }
            trackConnected(c, c.getState());
            CrmCallSession.attach(this, c);
            c.registerCallback(cb);
            CrmCallSession.changed(this, c, c.getState());
        }
        Log.i(TAG, "Incoming/outgoing call registered: state=" + c.getState());
        updateAll();
        boolean outgoingCall;
        // Direction comes from the call details on API 29 and later; older levels infer an
        // outgoing call from the DIALING or CONNECTING state.
        if (Build.VERSION.SDK_INT >= 29 && c.getDetails() != null) {
            outgoingCall = c.getDetails().getCallDirection() == Call.Details.DIRECTION_OUTGOING;
        } else {
            outgoingCall = c.getState() == Call.STATE_DIALING
                    || c.getState() == Call.STATE_CONNECTING;
        }
        // A call already disconnected by the time it is added does not open the call screen.
        if (outgoingCall
                && c.getState() != Call.STATE_DISCONNECTED) {
            try {
                Intent i = new Intent(this, CallActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The crm_call extra is set only for calls CrmCallPrivacy reports as protected.
                if (CrmCallPrivacy.isProtectedCall(this, c)) i.putExtra("crm_call", true);
                startActivity(i);
            } catch (Exception e) {
                Log.w(TAG, "Could not bring confirmed call to foreground; notification available", e);
            }
        }
    }

    @Override
    public synchronized void onCallRemoved(Call c) {
        boolean missed = false;
        try {
            Call.Details d = c.getDetails();
            missed = d != null && d.getDisconnectCause() != null
                    && d.getDisconnectCause().getCode() == DisconnectCause.MISSED;
        } catch (Exception ignored) {
        }
        if (missed) showMissedCall(c);
        CrmCallSession.removed(this, c);
        c.unregisterCallback(cb);
        synchronized (PhoneInCallService.class) {
            calls.remove(c);
            connectedAtMs.remove(c);
        }
        updateAll();
        super.onCallRemoved(c);
    }

    private void createChannels() {
        NotificationManager m = getSystemService(NotificationManager.class);
        if (m == null) return;
        // The incoming channel is high importance, plays the default ringtone with ringtone usage,
        // vibrates and shows fully on the lock screen.
        NotificationChannel incoming = new NotificationChannel(
                CHANNEL_IN,
                "Incoming phone calls",
                NotificationManager.IMPORTANCE_HIGH
        );
        incoming.setDescription("Incoming call ringtone and full-screen call alerts");
        Uri r = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        incoming.setSound(r, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        incoming.enableVibration(true);
        incoming.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        m.createNotificationChannel(incoming);

        NotificationChannel active = new NotificationChannel(
                CHANNEL_ON,
                "Active call — return to call",
                NotificationManager.IMPORTANCE_HIGH
        );
        active.setDescription("Persistent active phone call status and shortcut to return to call");
        // A silent, non-vibrating channel lets the ongoing notification be re-posted on every
        // state change without sounding again.
        active.setSound(null, null);
        active.enableVibration(false);
        active.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        m.createNotificationChannel(active);
        NotificationChannel missed = new NotificationChannel(
                CHANNEL_MISSED, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT);
        missed.setDescription("Calls that you did not answer");
        missed.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        m.createNotificationChannel(missed);
    }

    /**
     * Request code 100 with FLAG_UPDATE_CURRENT gives every call notification the same immutable
     * PendingIntent to CallActivity.
     */
    private PendingIntent activityIntent() {
        Intent i = new Intent(this, CallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 100, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Each action uses its own request code (102 ANSWER, 103 REJECT, 104 HANGUP), and its action
     * string matches the names actionNow checks.
     */
    private PendingIntent action(String a, int code) {
        Intent i = new Intent(this, CallActionReceiver.class).setAction(a);
        return PendingIntent.getBroadcast(this, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Resolves the caller's name from the system contacts.
    static String callerName(Context context, Call c) {
        // A protected call returns the masked label before any lookup, so its number is never
        // looked up or cached. Otherwise a cached name younger than 45 s is reused. Example:
        // cached at elapsed 10000 ms, a request at 50000 ms is 40000 ms old and is served from the
        // cache; a request at 56000 ms is 46000 ms old and queries again.
        if (c == null) return "Unknown caller";
        if (CrmCallPrivacy.isProtectedCall(context, c)) {
            return "CRM Lead · Number hidden";
        }
        if (c.getDetails() == null || c.getDetails().getHandle() == null)
            return "Unknown caller";
        // For a tel: handle the scheme-specific part is the dialed number.
        String phone = c.getDetails().getHandle().getSchemeSpecificPart();
        if (phone == null || phone.isEmpty()) return "Unknown caller";

        NameEntry cached = contactCache.get(phone);
        long now = SystemClock.elapsedRealtime();
        if (cached != null && now - cached.cachedAt < CONTACT_CACHE_MS) return cached.name;

        if (context.checkSelfPermission(
                android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            try {
                Uri u = Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phone));
                try (Cursor cur = context.getContentResolver()
                        .query(u, new String[] {
                                ContactsContract.PhoneLookup.DISPLAY_NAME
                        }, null, null, null)) {
                    // Only the first matching contact row is used; a blank display name counts as
                    // no match.
                    if (cur != null && cur.moveToFirst()) {
                        String name = cur.getString(0);
                        if (name != null && !name.trim().isEmpty()) {
                            contactCache.put(phone, new NameEntry(name));
                            return name;
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Contact name lookup unavailable", e);
            }
        }
        // The bare number is also cached when the permission is missing, nothing matched or the
        // query failed, so repeated misses skip the query for 45 s.
        contactCache.put(phone, new NameEntry(phone));
        return phone;
    }

    /**
     * The timestamp is taken when the entry is constructed, i.e. when the lookup finished.
     */
    private static final class NameEntry {
        final String name;
        final long cachedAt;
        NameEntry(String name) {
            this.name = name;
            this.cachedAt = SystemClock.elapsedRealtime();
        }
    }

    private String displayName(Call c) {
        return callerName(this, c);
    }

    /**
     * Returns an empty string when there is no call or handle, or when CrmCallSession.display
     * returns a value for the call.
     */
    static String callerNumber(Call c) {
        if (c == null) return "";
        if (CrmCallSession.display(c) != null) return "";
        if (c.getDetails() == null || c.getDetails().getHandle() == null) return "";
        String n = c.getDetails().getHandle().getSchemeSpecificPart();
        return n == null ? "" : n;
    }

    /**
     * Every missed call reuses one notification ID, so a newer one replaces the older; tapping
     * opens MainActivity and dismisses the notification.
     */
    private void showMissedCall(Call c) {
        NotificationManager m = getSystemService(NotificationManager.class);
        if (m == null || !canNotify(m, CHANNEL_MISSED)) return;
        try {
            PendingIntent open = PendingIntent.getActivity(this, 105,
                    new Intent(this, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = new Notification.Builder(this, CHANNEL_MISSED)
                    .setSmallIcon(Icon.createWithResource(this,
                            getResources().getIdentifier("slr_call_status", "drawable", getPackageName())))
                    .setContentTitle("Missed call")
                    .setContentText(displayName(c))
                    .setCategory(Notification.CATEGORY_MISSED_CALL)
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE);
            m.notify(NOTICE_MISSED, b.build());
        } catch (Exception e) {
            Log.w(TAG, "Missed call notification unavailable", e);
        }
    }

    /**
     * A channel that does not exist yet passes; only a channel set to IMPORTANCE_NONE blocks.
     */
    private boolean canNotify(NotificationManager m, String channel) {
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Notifications permission missing"); return false; }
        if (!m.areNotificationsEnabled()) { Log.w(TAG, "App notifications disabled"); return false; }
        NotificationChannel ch = m.getNotificationChannel(channel);
        if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            Log.w(TAG, "Channel disabled: " + channel); return false; }
        return true;
    }

    /**
     * Cases: no call at all stops the foreground and cancels both notifications. A ringing call
     * alongside an active or held one (call waiting) keeps the ongoing notification for the other
     * call and adds the incoming one. A ringing call alone drops the ongoing notification.
     * Otherwise only the ongoing notification for the chosen call is shown. Example: A active and
     * B ringing gives an ongoing notification for A plus an incoming one for B.
     */
    private synchronized void updateAll() {
        updateUI();
        NotificationManager m = getSystemService(NotificationManager.class);
        if(m==null)return;
        Call ring = ringing();
        // The call chosen by active(), which is the ringing call when that is the only call.
        Call current = active();
        if (ring == null) m.cancel(NOTICE_IN);
        if (current == null) {
            stopCallForeground();
            m.cancel(NOTICE_ON);
            return;
        }
        if (ring != null) {
            Call held = null;
            // Finds the first other call that is ACTIVE or HOLDING, the one that keeps the ongoing
            // notification while a second call rings.
            for(Call c : calls) {
                if(c != ring && (c.getState()==Call.STATE_ACTIVE || c.getState()==Call.STATE_HOLDING)) { held = c; break; }
            }
            if (held != null) showNotification(m, held, false);
            else { stopCallForeground(); m.cancel(NOTICE_ON); }
            showNotification(m, ring, true);
        } else {
            m.cancel(NOTICE_IN);
            showNotification(m, current, false);
        }
    }

    /**
     * The shared builder settings are applied first; the ongoing branch then overrides the title,
     * text and visibility. Both notifications are ongoing and only the incoming one alerts each
     * time it is posted.
     */
    private void showNotification(NotificationManager m, Call c, boolean incoming) {
        try {
            String ch = incoming ? CHANNEL_IN : CHANNEL_ON;
            if (!canNotify(m, ch)) return;
            PendingIntent open = activityIntent();

            Notification.Builder b = new Notification.Builder(this, ch)
                    .setSmallIcon(Icon.createWithResource(this,
                            getResources().getIdentifier("slr_call_status", "drawable", getPackageName())))
                    .setContentTitle(incoming ? "Incoming call"
                            : c.getState() == Call.STATE_HOLDING ? "Call on hold"
                            : c.getState() == Call.STATE_DIALING ? "Dialing"
                            : c.getState() == Call.STATE_CONNECTING ? "Connecting" : "Ongoing call")
                    .setContentText(displayName(c))
                    .setContentIntent(open)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setOngoing(true)
                    .setOnlyAlertOnce(!incoming)
                    .setShowWhen(true)
                    .setWhen(System.currentTimeMillis())
                    .setColor(0xFF008579);

            if (incoming) {
                // A CallStyle notification must be either a foreground-service notification or
                // carry a full-screen intent, so the full-screen intent is set before the style.
                b.setFullScreenIntent(open, true);
                // On API 31 and later the call-style template supplies the answer and reject
                // buttons; earlier levels add them as plain actions.
                if (Build.VERSION.SDK_INT >= 31) {
                    Person caller = new Person.Builder()
                            .setName(displayName(c)).setImportant(true).build();
                    b.setStyle(Notification.CallStyle.forIncomingCall(caller,
                            action("REJECT", 103),
                            action("ANSWER", 102)));
                } else {
                    b.addAction(android.R.drawable.sym_action_call, "Answer",
                            action("ANSWER", 102));
                    b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Reject",
                            action("REJECT", 103));
                }
            } else {
                b.setVisibility(Notification.VISIBILITY_PRIVATE);
                b.setContentTitle(c.getState() == Call.STATE_HOLDING ? "Call on hold" : "Call in progress");
                b.setContentText(displayName(c));
                b.setSubText("Tap to return to call");
                b.setOnlyAlertOnce(true);
                // Only an ACTIVE call with a known start shows a chronometer counting from its
                // connect time. Example: a call that connected 65000 ms ago shows 1:05; a held
                // call shows the posting time instead.
                long start = callStart(c);
                if(c.getState()==Call.STATE_ACTIVE && start>0) {
                    b.setWhen(start);
                    b.setUsesChronometer(true);
                }
                b.addAction(android.R.drawable.sym_action_call, "Return to call", open);
                b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "End call",
                        action("HANGUP", 104));
                b.setStyle(new Notification.BigTextStyle()
                        .bigText("Call is still running. Tap Return to call to reopen the calling screen."));
            }
            Notification n = b.build();
            // The incoming notification is posted directly; the ongoing one may promote the
            // service to the foreground.
            if (incoming) m.notify(NOTICE_IN, n); else postOngoingNotification(m, n);
            Log.i(TAG, "Call notification posted: incoming="+incoming+" channel="+ch
                    +" callState="+c.getState()
                    +" style="+n.extras.getString(Notification.EXTRA_TEMPLATE,"none")
                    +" chronometer="+n.extras.getBoolean("android.showChronometer",false));
        } catch(Exception e) {
            Log.e(TAG, "Phone notification unavailable", e);
        }
    }

    /**
     * Ends the call chosen by active() when there is one. If that fails or there is no tracked
     * call, TelecomManager.endCall is tried only while this app is the default dialer and a call
     * is in progress. The result reports whether an end request was accepted.
     */
    public static boolean hangup(Context context) {
        Call c = active();
        if (c != null) {
            try {
                c.disconnect();
                return true;
            } catch (Exception e) {
                Log.w(TAG, "Call.disconnect failed; trying guarded Telecom hangup", e);
            }
        }

        try {
            TelecomManager tm = (TelecomManager) context.getSystemService(TELECOM_SERVICE);
            if (tm != null && context.getPackageName().equals(tm.getDefaultDialerPackage())
                    && tm.isInCall()) {
                // Deprecated endCall, used only while this app is the default dialer.
                boolean ended = tm.endCall();
                Log.i(TAG, "Guarded Telecom fallback hangup=" + ended);
                return ended;
            }
        } catch (Exception e) {
            Log.w(TAG, "Telecom hangup fallback unavailable", e);
        }
        return false;
    }

    /**
     * HANGUP is handled first through hangup with the running service as context; ANSWER answers
     * the ringing call audio-only and REJECT declines it without a text reply.
     */
    public static void actionNow(String action) {
        if("HANGUP".equals(action)) {
            if(live != null) hangup(live);
            return;
        }
        Call c = ringing();
        if (c == null) return;
        try {
            if ("ANSWER".equals(action)) c.answer(VideoProfile.STATE_AUDIO_ONLY);
            else if ("REJECT".equals(action)) c.reject(false, null);
            else if ("HANGUP".equals(action)) c.disconnect();
        } catch (Exception e) { Log.w(TAG, "Call action rejected", e); }
    }

    /**
     * The broadcast has no extras and is limited to this app's package; receivers re-read state
     * through the static getters.
     */
    public static void updateUI() {
        if(live!=null) {
            Intent i = new Intent("app.calvenix.nativedialertest.CALL_UPDATE");
            i.setPackage(live.getPackageName());
            live.sendBroadcast(i);
        }
    }
    @Override
    public void onDestroy() {
        Log.w(TAG, "InCallService destroyed: trackedCalls=" + calls.size()
                + " foreground=" + foregroundCall
                + "; Android Telecom may activate fallback phone UI");
        stopCallForeground();
        // Cancel the call notifications so none outlive the service.
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) { nm.cancel(NOTICE_IN); nm.cancel(NOTICE_ON); }
        live = null;
        synchronized (PhoneInCallService.class) {
            calls.clear();
            connectedAtMs.clear();
        }
        contactCache.evictAll();
        super.onDestroy();
    }
}
