package app.calvenix.nativedialertest;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.List;

/** Maps a SIM slot to Telecom's call-capable account at that index, as phoneInfoJson numbers them. */
final class SimAccountResolver {
    private SimAccountResolver(){}
    static PhoneAccountHandle forSlot(Context context,TelecomManager telecom,int slot){
        if(slot<0||telecom==null||context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED)return null;
        List<PhoneAccountHandle> handles=telecom.getCallCapablePhoneAccounts();
        return handles!=null&&slot<handles.size()?handles.get(slot):null;
    }
}
