package app.calvenix.nativedialertest;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telecom.Call;

import java.util.IdentityHashMap;

/**
 * The calls placed for CRM leads, in memory. prepare() runs just before placeCall; the next
 * outgoing Telecom call to that number is then bound to the lead once its handle is known, which
 * may be with a later details or state change.
 */
final class CrmCallSession {
    private static String pendingId,pendingPhone;
    private static long preparedAt;
    private static final IdentityHashMap<Call,String> leads=new IdentityHashMap<>();
    private CrmCallSession(){}
    static synchronized void prepare(String crmId,String phone){pendingId=crmId;pendingPhone=phone;preparedAt=System.currentTimeMillis();}
    static synchronized void abort(){pendingId=null;pendingPhone=null;}
    /** Binds call to the prepared lead when its number matches; records the number as protected. */
    static synchronized void attach(Context context,Call call){
        if(pendingId==null||call==null||leads.containsKey(call))return;
        Call.Details d=call.getDetails();Uri handle=d==null?null:d.getHandle();
        if(handle==null||(Build.VERSION.SDK_INT>=29&&d.getCallDirection()==Call.Details.DIRECTION_INCOMING))return;
        String digits=CrmCallPrivacy.digits(handle.getSchemeSpecificPart());
        if(digits.isEmpty()||!digits.equals(CrmCallPrivacy.digits(pendingPhone)))return;
        leads.put(call,pendingId);CrmCallPrivacy.protect(context,pendingPhone,preparedAt);abort();
    }
    static void changed(Context context,Call call,int state){attach(context,call);}
    /** "CRM Lead · " and the lead's id for a bound call, null for any other. */
    static synchronized String display(Call call){String id=call==null?null:leads.get(call);return id==null?null:"CRM Lead · "+id;}
    static synchronized void removed(Context context,Call call){leads.remove(call);}
}
