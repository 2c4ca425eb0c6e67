package app.calvenix.nativedialertest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the call notifications' Answer, Reject and End call actions. */
public class CallActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context,Intent intent){PhoneInCallService.actionNow(intent.getAction());}
}
