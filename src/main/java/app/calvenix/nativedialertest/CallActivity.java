package app.calvenix.nativedialertest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class CallActivity extends Activity {
    private static final int BG=0xFFF7FAFB,MINT=0xFF087F75,RED=0xFFDF4059,GREEN=0xFF078C72,INK=0xFF203746,MUTED=0xFF6F8291,WHITE=0xFFFFFFFF;
    private final Handler handler=new Handler(); private TextView who,status,header; private boolean keypad=false; private long activeSince=0,launchedAt=0; private String pendingNumber="";
    private LinearLayout main,incomingRow,controls,endRow,audioTile,holdTile,muteTile,multiCallRow;
    private int lastState=-100;
    /** Text labels retained so live mute/hold/route state can update the pressed tile in place. */
    private TextView audioLabel,holdLabel,muteLabel,audioHint,holdHint,muteHint;
    private Icon audioIcon,holdIcon,muteIcon;

    private final BroadcastReceiver updates=new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { refresh(); } };

    private int d(float v){return (int)(v*getResources().getDisplayMetrics().density+0.5f);} 
    private GradientDrawable solid(int c,int r){GradientDrawable g=new GradientDrawable();g.setColor(c);g.setCornerRadius(d(r));return g;}
    private GradientDrawable glossy(int c1,int c2,int r){GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{c1,c2});g.setCornerRadius(d(r));g.setStroke(d(1),0xFFDBE5EA);return g;}
    private LinearLayout vertical(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    private LinearLayout horizontal(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.HORIZONTAL);l.setGravity(Gravity.CENTER);return l;}
    private TextView text(String s,int sp,int color,boolean bold){TextView t=new TextView(this);t.setText(s);t.setTextColor(color);t.setTextSize(sp);t.setGravity(Gravity.CENTER);if(bold)t.setTypeface(null,android.graphics.Typeface.BOLD);return t;}
    private LinearLayout.LayoutParams lp(int w,int h){return new LinearLayout.LayoutParams(w<0?w:d(w),h<0?h:d(h));}

    @Override public void onCreate(Bundle b){super.onCreate(b);launchedAt=SystemClock.elapsedRealtime();pendingNumber=getIntent().getStringExtra("outgoing_number");keypad=getIntent().getBooleanExtra("show_dialpad",false);getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);getWindow().setStatusBarColor(BG);getWindow().setNavigationBarColor(BG);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);build();}

    private void build(){LinearLayout root=vertical();root.setBackgroundColor(BG);root.setPadding(d(19),d(9),d(19),d(15));setContentView(root);
        header=text("Acme Dialer",13,MINT,true);root.addView(header,lp(-1,43));main=vertical();main.setGravity(Gravity.CENTER_HORIZONTAL);root.addView(main,new LinearLayout.LayoutParams(-1,0,1));
        TextView icon=text("☎",42,0xFF0C8179,true);icon.setBackground(glossy(0xFFE4F6F1,0xFFC4E9E2,100));LinearLayout iconRow=horizontal();iconRow.addView(icon,lp(96,96));main.addView(iconRow,lp(-1,112));
        who=text("Phone call",26,INK,true);main.addView(who,lp(-1,52));((LinearLayout.LayoutParams)who.getLayoutParams()).topMargin=d(14);
        numberText=text("",14,MUTED,false);main.addView(numberText,lp(-1,27));
        status=text("Connecting…",14,MUTED,false);main.addView(status,lp(-1,37));((LinearLayout.LayoutParams)status.getLayoutParams()).topMargin=d(9);
        main.addView(new View(this),new LinearLayout.LayoutParams(1,0,1));
        incomingRow=horizontal();main.addView(incomingRow,lp(-1,65));
        TextView decline=text("✕  Decline",15,WHITE,true);decline.setBackground(glossy(0xFFE3546A,0xFFAD2540,40));LinearLayout.LayoutParams dl=new LinearLayout.LayoutParams(0,d(56),1);dl.setMargins(d(4),0,d(6),0);incomingRow.addView(decline,dl);decline.setOnClickListener(v->{Call call=PhoneInCallService.ringing();if(call!=null)try{call.reject(false,null);}catch(Exception ignored){}finish();});
        TextView answer=text("☎  Answer",15,WHITE,true);answer.setBackground(glossy(0xFF12AE8E,0xFF086F5C,40));LinearLayout.LayoutParams al=new LinearLayout.LayoutParams(0,d(56),1);al.setMargins(d(6),0,d(4),0);incomingRow.addView(answer,al);answer.setOnClickListener(v->{Call call=PhoneInCallService.ringing();if(call!=null)try{call.answer(VideoProfile.STATE_AUDIO_ONLY);}catch(Exception ignored){}refresh();});
        controls=vertical();main.addView(controls,lp(-1,245));
        multiCallRow=horizontal();main.addView(multiCallRow,lp(-1,52));
        TextView swap=text("Switch calls",13,MINT,true);swap.setBackground(solid(0xFFE2F2EE,9));LinearLayout.LayoutParams sl=new LinearLayout.LayoutParams(0,d(43),1);sl.setMargins(d(3),0,d(3),0);multiCallRow.addView(swap,sl);swap.setOnClickListener(v->{if(!PhoneInCallService.swapCalls())Toast.makeText(this,"Call switch unavailable",Toast.LENGTH_SHORT).show();refresh();});
        TextView merge=text("Merge calls",13,MINT,true);merge.setBackground(solid(0xFFE2F2EE,9));LinearLayout.LayoutParams mll=new LinearLayout.LayoutParams(0,d(43),1);mll.setMargins(d(3),0,d(3),0);multiCallRow.addView(merge,mll);merge.setOnClickListener(v->{if(!PhoneInCallService.mergeCalls())Toast.makeText(this,"Conference not supported",Toast.LENGTH_SHORT).show();refresh();});
        endRow=horizontal();main.addView(endRow,lp(-1,90));
        TextView end=text("☎  End Call",16,WHITE,true);end.setBackground(glossy(0xFFED546E,0xFFB31F42,40));endRow.addView(end,lp(184,56));end.setOnClickListener(v->{
            if(PhoneInCallService.hangup(this)){
                status.setText("Ending call…");
                handler.postDelayed(this::refresh,650);
            }else{
                status.setText("Call controls temporarily unavailable");
                Toast.makeText(this,"Could not end call. Check Android call controls.",Toast.LENGTH_LONG).show();
            }
        });
        buildControls();refresh();handler.postDelayed(new Runnable(){@Override public void run(){if(!isFinishing()&&!isDestroyed()){refresh();handler.postDelayed(this,700);}}},700);}

    private TextView numberText;
    private void buildControls(){controls.removeAllViews();audioTile=null;holdTile=null;muteTile=null;audioLabel=null;holdLabel=null;muteLabel=null;audioIcon=null;holdIcon=null;muteIcon=null;audioHint=null;holdHint=null;muteHint=null;if(keypad){TextView hide=text("Hide keypad  ✕",13,MINT,true);controls.addView(hide,lp(-1,32));hide.setOnClickListener(v->{keypad=false;buildControls();});String[] pad=DialerKeypad.DIGITS;for(int r=0;r<4;r++){LinearLayout row=horizontal();controls.addView(row,lp(-1,51));for(int c=0;c<3;c++){String key=pad[r*3+c];TextView t=text(key,24,0xFF172F40,true);t.setBackground(solid(WHITE,9));LinearLayout.LayoutParams l=new LinearLayout.LayoutParams(0,d(48),1);l.setMargins(d(4),d(2),d(4),d(2));row.addView(t,l);t.setOnClickListener(v->{Call a=PhoneInCallService.active();if(a!=null&&DialerKeypad.isDtmf(key))try{a.playDtmfTone(key.charAt(0));handler.postDelayed(()->{try{a.stopDtmfTone();}catch(Exception ignored){}},160);}catch(Exception ignored){Toast.makeText(this,"Keypad tone unavailable",Toast.LENGTH_SHORT).show();}});}}return;}
        String[][] labels={{"Mute","Keypad","Audio"},{"Hold","Add call","Contacts"}};for(String[] row:labels){LinearLayout r=horizontal();controls.addView(r,new LinearLayout.LayoutParams(-1,0,1));for(String label:row){LinearLayout cell=vertical();cell.setGravity(Gravity.CENTER);LinearLayout.LayoutParams g=new LinearLayout.LayoutParams(0,-1,1);g.setMargins(d(3),d(2),d(3),d(2));r.addView(cell,g);LinearLayout b=vertical();b.setGravity(Gravity.CENTER);b.setBackground(solid(WHITE,13));cell.addView(b,lp(70,64));
            Icon ic=new Icon(this,label);b.addView(ic,lp(29,29));TextView t=text(label,12,INK,true);cell.addView(t,lp(-1,20));((LinearLayout.LayoutParams)t.getLayoutParams()).topMargin=d(3);TextView hint=text("",10,MUTED,false);cell.addView(hint,lp(-1,15));
            b.setOnClickListener(v->handle(label));cell.setOnClickListener(v->handle(label));b.setContentDescription(label);cell.setContentDescription(label);
            if(label.equals("Mute")){muteTile=b;muteLabel=t;muteIcon=ic;muteHint=hint;}else if(label.equals("Hold")){holdTile=b;holdLabel=t;holdIcon=ic;holdHint=hint;}else if(label.equals("Audio")){audioTile=b;audioLabel=t;audioIcon=ic;audioHint=hint;}else hint.setText(label.equals("Keypad")?"DTMF digits":label.equals("Add call")?"Second call":"Open list");}}
        refreshControls();}

    private void setTile(LinearLayout tile,TextView label,boolean selected,String text){
        if(tile==null)return;
        tile.setBackground(solid(selected?0xFFD4EFE5:WHITE,13));
        if(label!=null)label.setText(text);
        tile.setSelected(selected);
    }
    private String audioName(int route){
        return route==CallAudioState.ROUTE_BLUETOOTH?"Bluetooth":
                route==CallAudioState.ROUTE_SPEAKER?"Speaker":
                        route==CallAudioState.ROUTE_WIRED_HEADSET?"Headset":"Earpiece";
    }
    private void refreshControls(){
        boolean muted=PhoneInCallService.isMuted();
        setTile(muteTile,muteLabel,muted,muted?"Unmute":"Mute");
        if(muteHint!=null)muteHint.setText(muted?"Mic is off":"Mic is on");
        if(muteIcon!=null)muteIcon.setMode(muted?"Unmute":"Mute");
        if(muteTile!=null)muteTile.setContentDescription(muted?"Unmute microphone":"Mute microphone");

        Call call=PhoneInCallService.active();
        boolean held=call!=null&&call.getState()==Call.STATE_HOLDING;
        setTile(holdTile,holdLabel,held,held?"Resume":"Hold");
        if(holdHint!=null)holdHint.setText(held?"Call on hold":"Call active");
        if(holdIcon!=null)holdIcon.setMode(held?"Resume":"Hold");
        if(holdTile!=null)holdTile.setContentDescription(held?"Resume held call":"Hold active call");

        int route=PhoneInCallService.audioRoute();
        String name=audioName(route);
        setTile(audioTile,audioLabel,route!=CallAudioState.ROUTE_EARPIECE,name);
        if(audioHint!=null)audioHint.setText("Change audio");
        if(audioIcon!=null)audioIcon.setMode(name);
        if(audioTile!=null)audioTile.setContentDescription(name+" audio output. Tap to change");
    }
    private void chooseAudio(){
        int supported=PhoneInCallService.supportedAudioRoutes();
        int current=PhoneInCallService.audioRoute();
        final ArrayList<String> labels=new ArrayList<>();
        final ArrayList<Integer> routes=new ArrayList<>();
        if((supported&CallAudioState.ROUTE_BLUETOOTH)!=0){labels.add("Bluetooth");routes.add(CallAudioState.ROUTE_BLUETOOTH);}
        if((supported&CallAudioState.ROUTE_WIRED_HEADSET)!=0){labels.add("Wired headset");routes.add(CallAudioState.ROUTE_WIRED_HEADSET);}
        if((supported&CallAudioState.ROUTE_EARPIECE)!=0){labels.add("Earpiece");routes.add(CallAudioState.ROUTE_EARPIECE);}
        if((supported&CallAudioState.ROUTE_SPEAKER)!=0){labels.add("Speaker");routes.add(CallAudioState.ROUTE_SPEAKER);}
        if(routes.isEmpty()){Toast.makeText(this,"Audio routing is unavailable for this call",Toast.LENGTH_SHORT).show();return;}
        new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("Audio output")
                .setSingleChoiceItems(labels.toArray(new String[0]),routes.indexOf(current),(d,which)->{
                    PhoneInCallService.setRoute(routes.get(which));
                    d.dismiss();
                    handler.postDelayed(this::refreshControls,240);
                })
                .setNegativeButton("Cancel",null)
                .show();
    }

    private void handle(String label){Call call=PhoneInCallService.active();try{switch(label){case "Mute":PhoneInCallService.toggleMute();break;case "Keypad":keypad=true;buildControls();break;case "Audio":chooseAudio();break;case "Hold":if(call!=null){if(call.getDetails()!=null&&call.getDetails().can(Call.Details.CAPABILITY_HOLD)){if(call.getState()==Call.STATE_HOLDING)call.unhold();else call.hold();}else Toast.makeText(this,"Hold unavailable on this call",Toast.LENGTH_SHORT).show();}break;case "Add call":{Intent i=new Intent(this,MainActivity.class);i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);i.putExtra("slr_open_dialer",true);startActivity(i);break;}case "Contacts":{Intent i=new Intent(this,MainActivity.class);i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);i.putExtra("slr_open_contacts",true);startActivity(i);break;}}}catch(Exception ignored){Toast.makeText(this,"Call control unavailable",Toast.LENGTH_SHORT).show();}handler.postDelayed(this::refreshControls,200);refresh();}
    private void refresh(){if(status==null)return;Call call=PhoneInCallService.ringing();if(call==null)call=PhoneInCallService.active();if(call==null){try{TelecomManager tm=(TelecomManager)getSystemService(Context.TELECOM_SERVICE);if(tm!=null&&getPackageName().equals(tm.getDefaultDialerPackage())&&tm.isInCall()){status.setText("Call active · Reconnecting controls");who.setText(getIntent().getBooleanExtra("crm_call",false)?"CRM Lead":"Phone call");numberText.setText("");incomingRow.setVisibility(View.GONE);controls.setVisibility(View.VISIBLE);endRow.setVisibility(View.VISIBLE);return;}}catch(Exception e){Log.w("Acme-Call","Call recovery lookup failed",e);}if(SystemClock.elapsedRealtime()-launchedAt<6000L){status.setText("Connecting to mobile network…");who.setText(getIntent().getBooleanExtra("crm_call",false)?"CRM Lead · Number hidden":(pendingNumber==null?"Phone call":pendingNumber));numberText.setText("");incomingRow.setVisibility(View.GONE);controls.setVisibility(View.VISIBLE);endRow.setVisibility(View.VISIBLE);return;}status.setText("Call unavailable");finish();return;}int state=call.getState();String rawNumber=call.getDetails()!=null&&call.getDetails().getHandle()!=null?call.getDetails().getHandle().getSchemeSpecificPart():"";String crm=CrmCallSession.display(call);boolean privacy=crm!=null||CrmCallPrivacy.isProtectedCall(this,call);String caller=privacy?"CRM Lead":PhoneInCallService.callerName(this,call);who.setText(crm!=null?crm:(privacy?"CRM Lead":caller));numberText.setText(privacy||rawNumber==null||rawNumber.equals(caller)?"":rawNumber);boolean ringing=state==Call.STATE_RINGING;incomingRow.setVisibility(ringing?View.VISIBLE:View.GONE);controls.setVisibility(ringing?View.GONE:View.VISIBLE);endRow.setVisibility(ringing?View.GONE:View.VISIBLE);if(lastState!=state&&ringing){keypad=false;buildControls();}lastState=state;
        if(state==Call.STATE_ACTIVE){long connect=0L;try{connect=call.getDetails()!=null?call.getDetails().getConnectTimeMillis():0L;}catch(Exception ignored){}if(connect>0L){long s=Math.max(0L,(System.currentTimeMillis()-connect)/1000L);status.setText(String.format(Locale.getDefault(),"Connected · %02d:%02d",s/60,s%60));}else{if(activeSince==0)activeSince=SystemClock.elapsedRealtime();long s=(SystemClock.elapsedRealtime()-activeSince)/1000L;status.setText(String.format(Locale.getDefault(),"Connected · %02d:%02d",s/60,s%60));}}else if(state==Call.STATE_DISCONNECTED){finish();return;}else status.setText(ringing?"Incoming call":state==Call.STATE_DIALING?"Dialing…":state==Call.STATE_HOLDING?"On hold":state==Call.STATE_CONNECTING?"Connecting…":"Call in progress");
        if(multiCallRow!=null){boolean multi=PhoneInCallService.hasMultipleCalls();multiCallRow.setVisibility(multi?View.VISIBLE:View.GONE);if(multiCallRow.getChildCount()>1)multiCallRow.getChildAt(1).setEnabled(PhoneInCallService.canMerge());if(multiCallRow.getChildCount()>1)multiCallRow.getChildAt(1).setAlpha(PhoneInCallService.canMerge()?1f:.4f);}
        refreshControls();}

    @Override public void onBackPressed(){moveTaskToBack(true);} 
    @Override protected void onNewIntent(Intent i){super.onNewIntent(i);setIntent(i);launchedAt=SystemClock.elapsedRealtime();pendingNumber=i.getStringExtra("outgoing_number");if(i.getBooleanExtra("show_dialpad",false)&&!keypad){keypad=true;buildControls();}refresh();}
    @Override protected void onStart(){super.onStart();IntentFilter f=new IntentFilter("app.calvenix.nativedialertest.CALL_UPDATE");if(Build.VERSION.SDK_INT>=33)registerReceiver(updates,f,Context.RECEIVER_NOT_EXPORTED);else registerReceiver(updates,f);refresh();}
    @Override protected void onStop(){try{unregisterReceiver(updates);}catch(Exception ignored){}super.onStop();}

    /** Programmatic line icons; no external drawable resources are required. */
    private static class Icon extends View{
        String name; Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        Icon(Context c,String n){super(c);name=n;}
        void setMode(String mode){if(!name.equals(mode)){name=mode;invalidate();}}
        @Override protected void onDraw(Canvas c){
            super.onDraw(c);int state=c.save();float s=Math.min(getWidth(),getHeight())/28f;c.translate((getWidth()-28*s)/2f,(getHeight()-28*s)/2f);c.scale(s,s);
            p.setColor(name.equals("Unmute")||name.equals("Speaker")||name.equals("Bluetooth")||name.equals("Headset")||name.equals("Resume")?MINT:INK);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2f);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);
            if(name.equals("Mute")||name.equals("Unmute")){
                c.drawRoundRect(10,2,17,16,3,3,p);c.drawArc(5,8,22,23,0,180,false,p);c.drawLine(13.5f,23,13.5f,27,p);c.drawLine(9,27,18,27,p);if(name.equals("Unmute"))c.drawLine(3,3,25,25,p);
            }else if(name.equals("Keypad")){for(int y=0;y<3;y++)for(int x=0;x<3;x++)c.drawCircle(7+x*7,7+y*7,1.2f,p);}
            else if(name.equals("Audio")||name.equals("Earpiece")){c.drawRoundRect(7,2,21,26,3,3,p);c.drawLine(12,22,16,22,p);}
            else if(name.equals("Speaker")){c.drawRect(3,10,8,18,p);c.drawLine(8,10,15,5,p);c.drawLine(8,18,15,23,p);c.drawLine(15,5,15,23,p);c.drawArc(12,7,25,21,-62,124,false,p);c.drawArc(10,3,28,25,-63,126,false,p);}
            else if(name.equals("Bluetooth")){c.drawLine(9,7,20,19,p);c.drawLine(9,21,20,9,p);c.drawLine(14,2,14,26,p);c.drawLine(14,2,20,9,p);c.drawLine(14,26,20,19,p);}
            else if(name.equals("Headset")){c.drawArc(3,2,25,24,180,180,false,p);c.drawRoundRect(2,13,8,25,2,2,p);c.drawRoundRect(20,13,26,25,2,2,p);}
            else if(name.equals("Hold")||name.equals("Resume")){if(name.equals("Resume")){Path play=new Path();play.moveTo(7,4);play.lineTo(23,14);play.lineTo(7,24);play.close();c.drawPath(play,p);}else{c.drawRoundRect(6,4,11,24,1,1,p);c.drawRoundRect(17,4,22,24,1,1,p);}}
            else if(name.equals("Add call")){c.drawCircle(10,9,4,p);c.drawArc(2,14,18,27,185,170,false,p);c.drawLine(22,11,22,23,p);c.drawLine(16,17,28,17,p);}
            else if(name.equals("Contacts")){c.drawRoundRect(3,3,24,25,3,3,p);c.drawCircle(13,10,3,p);c.drawArc(7,13,19,23,180,180,false,p);}c.restoreToCount(state);
        }}
}
