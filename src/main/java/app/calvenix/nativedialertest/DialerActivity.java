/*
 * Builds a phone dialer screen in code, with a header, a Recents/Contacts/Keypad switch, the
 * chosen pane and a bottom navigation bar. A few fields (number, pane, search, filterMissed) hold
 * all screen state, and most handlers change them and then call render(), which rebuilds the whole
 * view tree. Dial intents and tapped list rows both put a number into the keypad. Placing a call
 * needs the default-dialer role plus CALL_PHONE and READ_PHONE_STATE. After Telecom accepts the
 * call, a polling runnable waits for PhoneInCallService to report it before opening CallActivity.
 */
package app.calvenix.nativedialertest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DialerActivity extends Activity {
    /**
     * Packed ARGB colours; the leading ff byte makes each one fully opaque.
     */
    static final int WHITE = 0xffffffff, INK = 0xff172f40, GRAY = 0xff718390, PALE = 0xfff0f4f6, BG = 0xfffafbfd, BORDER = 0xffe5ebee, TEAL = 0xff008579, RED = 0xffd94450;
    /**
     * pane must equal one of the three segment labels exactly, because render and populate compare
     * strings. search survives rebuilds so the list filter is not lost when the view tree is
     * replaced.
     */
    String number = "", pane = "Keypad", search = "";
    /**
     * Read only for the Recents pane; Contacts ignores it.
     */
    boolean filterMissed = false;
    /**
     * All three are replaced on every render, so a reference taken before a render points at views
     * that are no longer shown.
     */
    LinearLayout root, main, listArea;
    TextView numberView;

    /**
     * Converts dp to pixels, rounded half up: at density 2.75, 46 dp gives 126.5 + 0.5, truncated
     * to 127 px.
     */
    int dp(float v){return (int)(v*getResources().getDisplayMetrics().density+.5f);}
    GradientDrawable shape(int c,float r){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(dp(r));return d;}
    LinearLayout vertical(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    LinearLayout horizontal(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.HORIZONTAL);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
    TextView text(String s,int sp,int c,boolean bold){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(c);t.setGravity(Gravity.CENTER);if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
    TextView click(String s,int sp,int c,Runnable r){TextView t=text(s,sp,c,false);t.setOnClickListener(v->r.run());return t;}
    LinearLayout.LayoutParams rowHeight(int h){return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(h));}
    void margin(LinearLayout.LayoutParams p,int l,int t,int r,int b){p.setMargins(dp(l),dp(t),dp(r),dp(b));}

    boolean hasPermission(String p){return checkSelfPermission(p)==PackageManager.PERMISSION_GRANTED;}
    void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}

    /**
     * A dial intent keeps only digits, +, * and #, so "tel:+91 98-765" becomes "+9198765". Any
     * other launch starts with an empty number.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);getWindow().setStatusBarColor(0xff142c3a);getWindow().setNavigationBarColor(WHITE);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);Intent i=getIntent();if(Intent.ACTION_DIAL.equals(i.getAction())&&i.getData()!=null)number=i.getData().getSchemeSpecificPart().replaceAll("[^0-9+*#]","");render();}
    /**
     * Unlike onCreate, this forces the Keypad pane. A non-dial intent leaves state unchanged and
     * does not re-render.
     */
    @Override public void onNewIntent(Intent i){super.onNewIntent(i);if(Intent.ACTION_DIAL.equals(i.getAction())&&i.getData()!=null){number=i.getData().getSchemeSpecificPart().replaceAll("[^0-9+*#]","");pane="Keypad";render();}}

    /**
     * The order of addView calls sets the stacking: header, then main, which takes all the
     * leftover height through zero height and weight 1, then the navigation bar.
     */
    void render(){root=vertical();root.setBackgroundColor(BG);setContentView(root);header();main=vertical();main.setPadding(dp(13),dp(9),dp(13),dp(4));root.addView(main,new LinearLayout.LayoutParams(-1,0,1));segments();if(pane.equals("Keypad"))keypad();else list();navigation();}

    /**
     * -1 is MATCH_PARENT; the weighted title column pushes the gear button to the right edge.
     */
    void header(){LinearLayout h=horizontal();h.setBackgroundColor(WHITE);h.setPadding(dp(18),dp(9),dp(13),dp(7));root.addView(h,rowHeight(66));LinearLayout t=vertical();t.setGravity(Gravity.CENTER_VERTICAL);h.addView(t,new LinearLayout.LayoutParams(0,-1,1));TextView brand=text("SLR CRM  ·  TELECALLER",10,GRAY,true);brand.setGravity(Gravity.LEFT);t.addView(brand);TextView title=text("Phone",25,INK,true);title.setGravity(Gravity.LEFT);t.addView(title);TextView tune=click("⚙",27,INK,this::settings);tune.setContentDescription("Phone settings");h.addView(tune,new LinearLayout.LayoutParams(dp(46),-1));View line=new View(this);line.setBackgroundColor(BORDER);root.addView(line,new LinearLayout.LayoutParams(-1,dp(1)));}

    /**
     * Tapping a segment also clears search, so a filter typed in Recents does not carry over to
     * Contacts. The selected label is drawn teal, bold and on a white chip.
     */
    void segments(){LinearLayout s=horizontal();s.setBackground(shape(PALE,13));s.setPadding(dp(3),dp(3),dp(3),dp(3));main.addView(s,rowHeight(46));for(String l:new String[]{"Recents","Contacts","Keypad"}){TextView b=click(l,14,pane.equals(l)?TEAL:GRAY,()->{pane=l;search="";render();});b.setTypeface(null,pane.equals(l)?Typeface.BOLD:Typeface.NORMAL);if(pane.equals(l))b.setBackground(shape(WHITE,11));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-1,1);margin(lp,1,0,1,0);s.addView(b,lp);}}

    void keypad(){
        // A weighted empty spacer takes the free space above, so the keypad sits at the bottom of
        // main.
        main.addView(new View(this),new LinearLayout.LayoutParams(1,0,1));
        LinearLayout d=horizontal();d.setBackground(shape(PALE,12));LinearLayout.LayoutParams displayParams=rowHeight(55);margin(displayParams,2,0,2,5);main.addView(d,displayParams);
        // Truncating at the start keeps the most recently typed digits visible when a long number
        // overflows.
        numberView=text(number.isEmpty()?"Enter number":number,23,number.isEmpty()?GRAY:INK,true);numberView.setSingleLine(true);numberView.setEllipsize(TextUtils.TruncateAt.START);d.addView(numberView,new LinearLayout.LayoutParams(0,-1,1));
        // Removes only the last character, and re-renders even when the number is already empty.
        TextView back=click("⌫",27,INK,()->{if(!number.isEmpty())number=number.substring(0,number.length()-1);render();});back.setContentDescription("Delete one digit");back.setBackground(shape(WHITE,10));LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(dp(46),dp(44));margin(bp,0,0,5,0);d.addView(back,bp);
        // The Add Contact and Send SMS row appears only once at least one character has been
        // entered.
        if(!number.isEmpty()){LinearLayout q=horizontal();LinearLayout.LayoutParams qp=rowHeight(40);margin(qp,0,0,0,2);main.addView(q,qp);quick(q,"＋  Add Contact",this::addContact);quick(q,"✉  Send SMS",this::sendSms);}
        // The "0" key enters "+" when held for one second
        String[][] letters=DialerKeypad.LETTERS;for(int r=0;r<4;r++){LinearLayout row=horizontal();LinearLayout.LayoutParams lp=rowHeight(49);margin(lp,0,2,0,0);main.addView(row,lp);for(int c=0;c<3;c++){String digit=DialerKeypad.DIGITS[r*3+c];LinearLayout k=vertical();k.setGravity(Gravity.CENTER);k.setBackground(shape(WHITE,9));LinearLayout.LayoutParams kp=new LinearLayout.LayoutParams(0,-1,1);margin(kp,3,0,3,0);row.addView(k,kp);k.addView(text(digit,23,INK,false));k.addView(text(letters[r][c],9,GRAY,false));
        // On ACTION_DOWN the flag is reset and "+" is scheduled for 1000 ms later. An UP before
        // then cancels it and appends "0". An UP after it finds longPress set and appends nothing,
        // and CANCEL drops both. A one-element array lets the lambdas change the flag. Every key
        // stops at 30 characters. Other keys take DIGITS[r*3+c], so row 2, column 1 is index 7.
        if("0".equals(digit)){k.setContentDescription("0. Hold for one second to enter plus");Handler h=new Handler(Looper.getMainLooper());boolean[] longPress={false};Runnable plus=()->{longPress[0]=true;if(number.length()<30){number+="+";render();}};k.setOnTouchListener((v,e)->{switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:longPress[0]=false;h.removeCallbacks(plus);h.postDelayed(plus,1_000);return true;case MotionEvent.ACTION_UP:h.removeCallbacks(plus);if(!longPress[0] && number.length()<30){number+="0";render();}return true;case MotionEvent.ACTION_CANCEL:h.removeCallbacks(plus);return true;default:return true;}});k.setOnClickListener(v->{if(number.length()<30){number+="0";render();}});}else k.setOnClickListener(v->{if(number.length()<30){number+=digit;render();}});}}
        // The slot is zero-based, so "SIM 1" calls call(0). The thin divider goes only after the
        // first button.
        LinearLayout call=horizontal();call.setGravity(Gravity.CENTER);LinearLayout.LayoutParams cp=rowHeight(56);margin(cp,0,2,0,0);main.addView(call,cp);LinearLayout pair=horizontal();pair.setBackground(shape(TEAL,24));call.addView(pair,new LinearLayout.LayoutParams(dp(160),dp(44)));for(int s=0;s<2;s++){final int slot=s;TextView b=text("☎  SIM "+(s+1),12,WHITE,true);pair.addView(b,new LinearLayout.LayoutParams(0,-1,1));b.setOnClickListener(v->call(slot));if(s==0){View div=new View(this);div.setBackgroundColor(0xffbde0dc);pair.addView(div,new LinearLayout.LayoutParams(dp(1),dp(25)));}}
    }

    /**
     * Each quick button gets equal weight, so two buttons split the row in half.
     */
    void quick(LinearLayout p,String s,Runnable r){TextView b=click(s,12,INK,r);b.setBackground(shape(PALE,9));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-1,1);margin(lp,3,0,3,0);p.addView(b,lp);}

    /**
     * In Recents the side button toggles the missed-only filter, saving the typed text first
     * because render rebuilds the EditText. Elsewhere it clears the number and opens addContact.
     * The watcher is attached after setText(search), so setting the initial text does not fire it.
     * Later keystrokes call populate without render, so the field keeps its focus.
     */
    void list(){LinearLayout searchRow=horizontal();LinearLayout.LayoutParams sp=rowHeight(49);margin(sp,0,9,0,2);main.addView(searchRow,sp);EditText input=new EditText(this);input.setSingleLine(true);input.setTextSize(14);input.setTextColor(INK);input.setHintTextColor(GRAY);input.setBackground(shape(PALE,12));input.setPadding(dp(15),0,dp(10),0);input.setHint(pane.equals("Contacts")?"Search contacts or numbers":"Search recent calls");input.setText(search);input.setSelectAllOnFocus(false);searchRow.addView(input,new LinearLayout.LayoutParams(0,-1,1));TextView action=click(pane.equals("Recents")?(filterMissed?"All":"Missed"):"＋",13,TEAL,()->{if(pane.equals("Recents")){filterMissed=!filterMissed;search=input.getText().toString();render();}else{number="";addContact();}});action.setTypeface(null,Typeface.BOLD);searchRow.addView(action,new LinearLayout.LayoutParams(dp(65),-1));ScrollView sc=new ScrollView(this);sc.setFillViewport(true);sc.setVerticalScrollBarEnabled(false);main.addView(sc,new LinearLayout.LayoutParams(-1,0,1));listArea=vertical();sc.addView(listArea);populate(search);input.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){search=s.toString();populate(search);}public void afterTextChanged(Editable s){}});}

    /**
     * Without read permission, a tappable prompt requests it with code 102, and the re-render in
     * onRequestPermissionsResult replaces the prompt. Contacts are sorted by name and the call log
     * newest first. Only rows actually added count toward the 100 limit. Inside the loop, number
     * is the row's number and hides the dialed-number field. Contacts are deduplicated on name
     * plus number ("Asha" + "98765" gives "Asha98765"); call-log rows are not. A hidden lead's row
     * matches the search only by its label, never by its digits. Call types other than missed and
     * incoming are labelled Outgoing. After a query error, the empty message is added as well.
     */
    void populate(String q){listArea.removeAllViews();boolean contacts=pane.equals("Contacts");String perm=contacts?Manifest.permission.READ_CONTACTS:Manifest.permission.READ_CALL_LOG;if(!hasPermission(perm)){TextView p=click("Allow "+pane.toLowerCase()+" access\nTap to grant Android permission",15,TEAL,()->requestPermissions(new String[]{perm},102));listArea.addView(p,rowHeight(120));return;}Set<String> seen=new HashSet<>();int shown=0;try{Uri uri=contacts?ContactsContract.CommonDataKinds.Phone.CONTENT_URI:CallLog.Calls.CONTENT_URI;String[] fields=contacts?new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,ContactsContract.CommonDataKinds.Phone.NUMBER}:new String[]{CallLog.Calls.CACHED_NAME,CallLog.Calls.NUMBER,CallLog.Calls.TYPE,CallLog.Calls.DATE};String order=contacts?ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+" ASC":CallLog.Calls.DATE+" DESC";try(Cursor c=getContentResolver().query(uri,fields,null,null,order)){while(c!=null&&c.moveToNext()&&shown<100){String name=c.getString(0),number=c.getString(1);if(number==null||number.isEmpty())continue;String key=contacts?(name==null?"":name)+number:number;if(contacts&&!seen.add(key))continue;String display=name==null||name.trim().isEmpty()?number:name;int type=contacts?0:c.getInt(2);boolean hiddenLead=!contacts && CrmCallPrivacy.shouldHide(this,number,c.getLong(3),type);if(hiddenLead) display="CRM Lead · Number hidden";if(!contacts&&filterMissed&&type!=CallLog.Calls.MISSED_TYPE)continue;if(!q.isEmpty()&&!display.toLowerCase().contains(q.toLowerCase())&&!(!hiddenLead&&number.contains(q)))continue;String sub=number;if(!contacts){String kind=type==CallLog.Calls.MISSED_TYPE?"Missed":type==CallLog.Calls.INCOMING_TYPE?"Incoming":"Outgoing";sub=kind+" · "+new SimpleDateFormat("dd MMM, h:mm a",Locale.getDefault()).format(new Date(c.getLong(3)));}addRow(display,sub,hiddenLead?"":number,type);shown++;}}}catch(Exception e){listArea.addView(text("Unable to load "+pane.toLowerCase()+" on this device",14,GRAY,false),rowHeight(100));}if(shown==0){TextView empty=text("No "+(!contacts&&filterMissed?"missed calls":pane.toLowerCase())+" found",14,GRAY,false);listArea.addView(empty,rowHeight(110));}}

    /**
     * The avatar shows the uppercased first letter, or "?" for an empty name. Missed calls get a
     * red subtitle. An empty number, which populate passes for hidden leads, gives a lock icon and
     * no click handler, so the row cannot be dialed. The divider starts 58 dp in, past the avatar.
     */
    void addRow(String name,String sub,String number,int type){LinearLayout row=horizontal();LinearLayout.LayoutParams rp=rowHeight(66);margin(rp,2,1,2,0);listArea.addView(row,rp);TextView avatar=text(name.isEmpty()?"?":name.substring(0,1).toUpperCase(),17,TEAL,true);avatar.setBackground(shape(0xffe9f6f4,28));row.addView(avatar,new LinearLayout.LayoutParams(dp(44),dp(44)));LinearLayout text=vertical();text.setGravity(Gravity.CENTER_VERTICAL);text.setPadding(dp(12),0,dp(6),0);row.addView(text,new LinearLayout.LayoutParams(0,-1,1));TextView title=text(name,15,INK,true);title.setGravity(Gravity.LEFT);title.setSingleLine(true);title.setEllipsize(TextUtils.TruncateAt.END);text.addView(title);TextView subtitle=text(sub,12,type==CallLog.Calls.MISSED_TYPE?RED:GRAY,false);subtitle.setGravity(Gravity.LEFT);subtitle.setSingleLine(true);text.addView(subtitle);if(number!=null && !number.isEmpty()){TextView call=click("☎",22,TEAL,()->selectNumber(number));call.setContentDescription("Dial "+name);row.addView(call,new LinearLayout.LayoutParams(dp(44),dp(50)));row.setOnClickListener(v->selectNumber(number));}else{TextView locked=text("🔒",18,GRAY,false);locked.setContentDescription("CRM lead number hidden");row.addView(locked,new LinearLayout.LayoutParams(dp(44),dp(50)));}View line=new View(this);line.setBackgroundColor(BORDER);LinearLayout.LayoutParams lp=rowHeight(1);margin(lp,58,0,8,0);listArea.addView(line,lp);}

    /**
     * Sanitises the number the same way as dial intents. It returns to the keypad instead of
     * calling directly, so the user still chooses a SIM.
     */
    void selectNumber(String n){number=n.replaceAll("[^0-9+*#]","");pane="Keypad";render();}

    /**
     * Only the first item, Dialer, is highlighted and stays here. The other three start
     * MainActivity with CLEAR_TOP and SINGLE_TOP, and finish this activity.
     */
    void navigation(){View line=new View(this);line.setBackgroundColor(BORDER);root.addView(line,new LinearLayout.LayoutParams(-1,dp(1)));LinearLayout n=horizontal();n.setBackgroundColor(WHITE);root.addView(n,rowHeight(64));String[] labels={"Dialer","Leads","Performance","Add Lead"},icons={"☎","⌂","▥","＋"};for(int i=0;i<4;i++){final String label=labels[i];LinearLayout item=vertical();item.setGravity(Gravity.CENTER);if(i==0)item.setBackground(shape(0xffe9f6f4,10));n.addView(item,new LinearLayout.LayoutParams(0,-1,1));item.addView(text(icons[i],23,i==0?TEAL:GRAY,i==0));item.addView(text(label,11,i==0?TEAL:GRAY,i==0));item.setOnClickListener(v->{if(label.equals("Dialer")){pane="Keypad";render();}else{Intent x=new Intent(this,MainActivity.class);x.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);startActivity(x);finish();}});}}

    /**
     * Choice 0 inserts a new raw contact; choice 1 uses INSERT_OR_EDIT so the user can pick an
     * existing contact. The current number is passed as the phone extra, and it is empty when
     * reached from the Contacts "＋" button. Any exception, such as no app handling the intent,
     * becomes a toast.
     */
    void addContact(){new AlertDialog.Builder(this).setTitle("Add contact").setItems(new String[]{"Create new contact","Add to existing contact"},(d,w)->{try{Intent i=new Intent(w==0?Intent.ACTION_INSERT:Intent.ACTION_INSERT_OR_EDIT);i.setType(w==0?ContactsContract.RawContacts.CONTENT_TYPE:ContactsContract.Contacts.CONTENT_ITEM_TYPE);i.putExtra(ContactsContract.Intents.Insert.PHONE,number);startActivity(i);}catch(Exception e){toast("Contacts app unavailable");}}).show();}

    /**
     * Uri.encode percent-escapes characters such as +, * and # so they stay part of the smsto
     * address.
     */
    void sendSms(){if(number.isEmpty())return;try{startActivity(new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+Uri.encode(number))));}catch(Exception e){toast("SMS application unavailable");}}

    /**
     * True only when Telecom names this package as the default dialer; a missing service counts as
     * false.
     */
    boolean isDefault(){TelecomManager t=(TelecomManager)getSystemService(TELECOM_SERVICE);return t!=null&&getPackageName().equals(t.getDefaultDialerPackage());}

    /**
     * Asks the user to make this app the default dialer, with request code 101. It only launches
     * the request, so call() returns after asking and the user must tap again.
     */
    public static void requestDialerRole(Activity activity) {
        // API 29 and later uses RoleManager.
        if (Build.VERSION.SDK_INT >= 29) {
            RoleManager roleManager = (RoleManager) activity.getSystemService(Context.ROLE_SERVICE);
            // The request is skipped when the role is unavailable or already held.
            if (roleManager != null
                    && roleManager.isRoleAvailable(RoleManager.ROLE_DIALER)
                    && !roleManager.isRoleHeld(RoleManager.ROLE_DIALER)) {
                activity.startActivityForResult(
                        roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER),
                        101);
            }
        } else {
            // Before API 29, the Telecom change-default-dialer screen is used, naming this
            // package.
            Intent intent =
                    new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
            intent.putExtra(
                    TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                    activity.getPackageName());
            activity.startActivityForResult(intent, 101);
        }
    }

    /**
     * The switch index w follows the order of array x, so both must be changed together.
     * Permission requests use codes 110 and 111. Any exception from the chosen action becomes one
     * generic toast.
     */
    void settings(){ String[] x={"Default Phone app — "+(isDefault()?"Enabled":"Not enabled"),"Call and phone permissions","Contacts and call history permissions","SIM calling accounts","Android app settings","About SLR Phone Test"}; new AlertDialog.Builder(this).setTitle("Phone settings").setItems(x,(d,w)-> { try { switch(w){case 0:requestDialerRole(this);break; case 1:requestPermissions(new String[]{Manifest.permission.CALL_PHONE,Manifest.permission.READ_PHONE_STATE},110);break; case 2:requestPermissions(new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.READ_CALL_LOG},111);break; case 3:startActivity(new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS));break; case 4:startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())));break; case 5:new AlertDialog.Builder(this).setTitle("SLR Phone Test").setMessage("Separate test dialer. Original V26 and CRM production are unchanged. Default Phone selection and permissions remain under Android control.").setPositiveButton("OK",null).show();}} catch(Exception e){toast("Setting unavailable on this device");}}).setNegativeButton("Close",null).show(); }

    /**
     * Checks run in order: a number is present, the app is the default dialer, then call
     * permissions (code 120). Each failed check returns, so the user retaps after fixing it. A
     * null account handle for the chosen slot stops the call. After placeCall, any pending poll is
     * removed before posting, so a double tap cannot start two polling loops.
     */
    void call(int slot){if(number.isEmpty()){toast("Enter a phone number");return;}if(!isDefault()){requestDialerRole(this);return;}if(!hasPermission(Manifest.permission.CALL_PHONE)||!hasPermission(Manifest.permission.READ_PHONE_STATE)){requestPermissions(new String[]{Manifest.permission.CALL_PHONE,Manifest.permission.READ_PHONE_STATE},120);return;}try{TelecomManager t=(TelecomManager)getSystemService(TELECOM_SERVICE);Bundle extras=new Bundle();PhoneAccountHandle h=SimAccountResolver.forSlot(this,t,slot);if(h==null){toast("Selected SIM unavailable");return;}extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,h);t.placeCall(Uri.fromParts("tel",number,null),extras);pendingConfirmedCall=true;callRequestedAt=SystemClock.elapsedRealtime();confirmedCallHandler.removeCallbacks(waitForCall);confirmedCallHandler.post(waitForCall);}catch(Exception e){toast("Call failed: "+e.getClass().getSimpleName());}}

    /**
     * Re-renders after every permission result, so a list waiting on a permission reloads.
     */
    @Override public void onRequestPermissionsResult(int c,String[]p,int[]g){super.onRequestPermissionsResult(c,p,g);render();}
    /**
     * Back from Recents or Contacts first returns to the keypad. Only from the keypad does it
     * leave the activity.
     */
    @Override public void onBackPressed(){if(!pane.equals("Keypad")){pane="Keypad";render();}else super.onBackPressed();}

    /**
     * Main-looper handler, so the polling runs on the UI thread together with call() and onPause.
     */
    private final Handler confirmedCallHandler=new Handler(Looper.getMainLooper());
    /**
     * Set by call() and cleared by waitForCall or onPause; once cleared, a stale queued run exits
     * at once.
     */
    private boolean pendingConfirmedCall=false;
    /**
     * elapsedRealtime milliseconds, unaffected by wall-clock changes. With a first run at 0 ms and
     * a check every 250 ms, the poll gives up at the run near 12 250 ms, the first past 12 000.
     */
    private long callRequestedAt=0L;
    // Polls until Telecom reports the placed call, then opens the call screen; gives up after 12 seconds
    private final Runnable waitForCall=new Runnable(){@Override public void run(){if(!pendingConfirmedCall)return;if(PhoneInCallService.active()!=null){pendingConfirmedCall=false;Intent intent=new Intent(DialerActivity.this,CallActivity.class);intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);startActivity(intent);}else if(SystemClock.elapsedRealtime()-callRequestedAt>12_000L){pendingConfirmedCall=false;toast("Call not confirmed by Android Telecom");}else confirmedCallHandler.postDelayed(this,250L);}};
    /**
     * Leaving the activity cancels the wait, so CallActivity is never started later from a paused
     * screen.
     */
    @Override protected void onPause(){pendingConfirmedCall=false;confirmedCallHandler.removeCallbacks(waitForCall);super.onPause();}
}
