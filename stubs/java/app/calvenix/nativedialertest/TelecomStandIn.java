/*
 * Stand-in for Telecom's side of the in-call service, which Robolectric lacks: it binds
 * PhoneInCallService as Telecom does, hands it calls, and carries out what the app asks of a call
 * (answer, reject, hang up, hold, unhold, tones, swap, merge, conference), changing the call's state
 * and telling the app as Telecom would. What the app asked is kept in requests.
 */
package app.calvenix.nativedialertest;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.InCallAdapter;
import android.telecom.Phone;

import com.android.internal.telecom.IInCallAdapter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class TelecomStandIn {
    public final ServiceController<PhoneInCallService> controller = Robolectric.buildService(PhoneInCallService.class).create();
    public final PhoneInCallService service = controller.get();
    public final List<String> requests = new ArrayList<>();
    private final Map<String, Call> calls = new HashMap<>();
    private final Map<Call, Integer> capabilities = new IdentityHashMap<>();
    private final Map<Call, Long> connectedAt = new IdentityHashMap<>();
    private final InCallAdapter adapter = new InCallAdapter((IInCallAdapter) Proxy.newProxyInstance(
            IInCallAdapter.class.getClassLoader(), new Class<?>[]{IInCallAdapter.class},
            (proxy, method, args) -> { act(method.getName(), args); return null; }));

    public TelecomStandIn() {
        shadowOf(service).setSupportedRouteMask(CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER);
    }

    /** Hands the service a new call, as Telecom does when one is placed or rings. */
    public Call add(String number, int direction, int state) {
        String id = String.valueOf(calls.size() + 1);
        Call call = ReflectionHelpers.callConstructor(Call.class,
                ClassParameter.from(Phone.class, ReflectionHelpers.getField(service, "mPhone")),
                ClassParameter.from(String.class, id),
                ClassParameter.from(InCallAdapter.class, adapter),
                ClassParameter.from(String.class, service.getPackageName()),
                ClassParameter.from(int.class, 34));
        calls.put(id, call);
        capabilities.put(call, Call.Details.CAPABILITY_HOLD | Call.Details.CAPABILITY_SUPPORT_HOLD | Call.Details.CAPABILITY_MUTE);
        shadowOf(call).setDetails(details(call, number, direction, state, null));
        shadowOf(call).setState(state);
        shadowOf(service).addCall(call);
        service.onCallAdded(call);
        return call;
    }

    /** Moves a call to another state and tells the app, as Telecom does. */
    public void setState(Call call, int state) {
        update(call, state, call.getDetails().getDisconnectCause());
        shadowOf(call).triggerStateChanged(state);
    }

    public void setCapabilities(Call call, int value) {
        capabilities.put(call, value);
        update(call, call.getState(), call.getDetails().getDisconnectCause());
    }

    /** Ends a call for the given cause and removes it from the service, as Telecom does. */
    public void end(Call call, int cause) {
        update(call, Call.STATE_DISCONNECTED, new DisconnectCause(cause));
        shadowOf(call).triggerStateChanged(Call.STATE_DISCONNECTED);
        shadowOf(service).removeCall(call);
        service.onCallRemoved(call);
    }

    private void update(Call call, int state, DisconnectCause cause) {
        Call.Details old = call.getDetails();
        shadowOf(call).setDetails(details(call, old.getHandle().getSchemeSpecificPart(), old.getCallDirection(), state, cause));
        shadowOf(call).setState(state);
    }

    private Call.Details details(Call call, String number, int direction, int state, DisconnectCause cause) {
        if (state == Call.STATE_ACTIVE && !connectedAt.containsKey(call)) connectedAt.put(call, System.currentTimeMillis());
        CallDetailsBuilder builder = CallDetailsBuilder.newBuilder()
                .setHandle(Uri.fromParts("tel", number, null))
                .setCallDirection(direction)
                .setState(state)
                .setConnectTimeMillis(connectedAt.getOrDefault(call, 0L));
        if (cause != null) builder.setDisconnectCause(cause);
        Call.Details details = builder.build();
        ReflectionHelpers.setField(details, "mCallCapabilities", capabilities.get(call));
        return details;
    }

    private void act(String request, Object[] args) {
        requests.add(request + (args == null ? "" : " " + Arrays.toString(args)));
        Call call = args != null && args.length > 0 ? calls.get(String.valueOf(args[0])) : null;
        if (call == null) return;
        switch (request) {
            case "answerCall": case "unholdCall": setState(call, Call.STATE_ACTIVE); break;
            case "holdCall": setState(call, Call.STATE_HOLDING); break;
            case "rejectCall": end(call, DisconnectCause.REJECTED); break;
            case "disconnectCall": end(call, DisconnectCause.LOCAL); break;
            case "conference": setState(calls.get(String.valueOf(args[1])), Call.STATE_ACTIVE); break;
            default: break;
        }
    }
}
