package app.calvenix.nativedialertest;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telecom.Call;

/**
 * Numbers called for a CRM lead stay hidden on this phone from the time they were first called
 * that way. The times are kept in private preferences, keyed by the number's digits, so they
 * last across restarts and "+91 98765-43210" and "+919876543210" are one number.
 */
final class CrmCallPrivacy {
    private CrmCallPrivacy(){}
    private static SharedPreferences prefs(Context context){return context.getSharedPreferences("slr_crm_privacy",Context.MODE_PRIVATE);}
    static String digits(String number){return number==null?"":number.replaceAll("[^0-9]","");}
    /** Keeps the earliest time, so a later call for a lead does not uncover rows in between. */
    static void protect(Context context,String number,long since){String key=digits(number);if(key.isEmpty()||prefs(context).contains(key))return;prefs(context).edit().putLong(key,since).apply();}
    private static long protectedSince(Context context,String number){String key=digits(number);return key.isEmpty()?-1L:prefs(context).getLong(key,-1L);}
    /** A call bound to a lead, or any call with a protected number, such as a lead calling back. */
    static boolean isProtectedCall(Context context,Call call){if(call==null)return false;if(CrmCallSession.display(call)!=null)return true;Uri handle=call.getDetails()==null?null:call.getDetails().getHandle();return handle!=null&&protectedSince(context,handle.getSchemeSpecificPart())>=0;}
    /** Call-log rows of a protected number from its protection time on; earlier rows stay visible. */
    static boolean shouldHide(Context context,String number,long date,int type){long since=protectedSince(context,number);return since>=0&&date>=since;}
}
