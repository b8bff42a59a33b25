/*
 * Casts the given Context to an Activity, then starts push setup or one of several ad displays
 * through external managers. Each feature has up to four variants: a direct one, a 1 variant that
 * skips the first call, a 2 variant that skips the first two, and a 3 variant that acts only once
 * the clock passes a hard-coded start time. Skip counts persist in SharedPreferences, so they
 * survive restarts. Every path ends in one of the private set helpers at the bottom.
 */
package com.calsanix.myinterface;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.velrodex.mcinterfacekeycode;
import com.velrodex.mcinterfacelayout;
import com.elm.ExitListener;
import com.elm.LMA;
import com.kgbanner.BManager;
import com.kgmedia.MediaManager;
import com.kvh1.kg.p.PAManager;
import com.example.strings.JM;
import com.dradara.vg.p.VManager;
import com.vmedia.VgCpManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class mcinterface {
/**
 * Push setup with no gating. The cast throws ClassCastException if the Context is not an Activity,
 * as in every public method here.
 */
public void setmyinterfaceP(final Context context,int pmoder) {
	final Activity activity = (Activity) context;
	setp(activity,pmoder);
}
public void setmyinterfaceP1(final Context context,int pmoder) {
	final Activity activity = (Activity) context;
   // Mode 0 is MODE_PRIVATE. The counter sits in a file of its own, apart from the other features'
   // counters.
   SharedPreferences settings = activity.getSharedPreferences("myfilelogincountp", 0);
	int logincount = settings.getInt("pushcount", 0);
	// On the first call ever, this stores 1 and skips setup. Any later call reads 1 and goes to
	// setp without writing again, so the counter never grows past 1.
	if (logincount == 0) {
		// 次数加1
		logincount++;
		// 将登录次数保存到sharedPreferences中
		Editor editor = settings.edit();
		editor.putInt("pushcount", logincount);
		editor.commit();} 
else {
				setp(activity,pmoder);}}
public void setmyinterfaceP2(final Context context,int pmoder) {
	final Activity activity = (Activity) context;
	SharedPreferences settings = activity.getSharedPreferences("myfilelogincountp", 0);
		int logincount = settings.getInt("pushcount", 0);
		// Skips the first two calls: stored 0 becomes 1 (skip), then 1 becomes 2 (skip). From the
		// third call on, 2 fails the test and setp runs while the counter stays at 2. It shares
		// its file and key with setmyinterfaceP1, so calls to both variants count together.
		if (logincount < 2) {
			logincount++;
			Editor editor = settings.edit();
			editor.putInt("pushcount", logincount);
			editor.commit();} 
	else { 
				setp(activity,pmoder);}}

public void setmyinterfaceP3(final Context context,int pmoder) {
	final Activity activity = (Activity) context;
	// SimpleDateFormat parses in the device's default time zone, so the switch-on moment moves
	// with that zone.
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	 try { 
		 Date start = format.parse("2013-07-09 19:00:00"); // 设定时间
     Date now = new Date(); // 当前时间
 		 // Date.after is strict, so at exactly the start time, or before it, nothing happens. A
 		 // ParseException is swallowed, which also means no setup.
 		 if (now.after(start)) { 						// 超过设定时间
 			setp(activity,pmoder);}
 		 } 
catch (ParseException e) {}}

/**
 * Initializes the SDK and shows its first ad format, with no gating.
 */
public void setmyinterfaceeS(final Context context) {
	final Activity activity = (Activity) context;
 		setes(activity);}
public void setmyinterfaceeS1(final Context context) {
	final Activity activity = (Activity) context;
		  SharedPreferences settings = activity.getSharedPreferences("myfilelogincountes", 0);
int logincount = settings.getInt("logincount", 0);
// This is the same skip-once rule as setmyinterfaceP1, counted under the logincount key of a
// separate file.
if (logincount == 0) {
	// 次数加1
	logincount++;
	// 将登录次数保存到sharedPreferences中
	Editor editor = settings.edit();
	editor.putInt("logincount", logincount);
	editor.commit();
}else {
setes(activity);}}
public void setmyinterfaceeS2(final Context context) {
	final Activity activity = (Activity) context;
	SharedPreferences settings = activity.getSharedPreferences("myfilelogincountes", 0);
	int logincount = settings.getInt("logincount", 0);
	// Two-call skip as in setmyinterfaceP2, sharing its counter with setmyinterfaceeS1.
	if (logincount < 2) {
		logincount++;
		Editor editor = settings.edit();
		editor.putInt("logincount", logincount);
		editor.commit();}else {	setes(activity);}}
public void setmyinterfaceeS3(final Context context) {
	final Activity activity = (Activity) context;
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	 try { 
		 Date start = format.parse("2013-07-09 19:00:00"); // 设定时间
     Date now = new Date(); // 当前时间
 		 // Shows nothing before the start time or when the literal fails to parse.
 		 if (now.after(start)) { 						// 超过设定时间
 		setes(activity);}}catch (ParseException e) {}}

/**
 * Here the activity is finished only by the listener inside setesexit.
 */
public void setmyinterfaceeSexit(final Context context) {
	final Activity activity = (Activity) context;
 		setesexit(activity);}
public void setmyinterfaceeSexit1(final Context context) {
	final Activity activity = (Activity) context;
	SharedPreferences settings = activity.getSharedPreferences("myfilelogincountesexit", 0);
int logincount = settings.getInt("logincount", 0);
		// While skipping, the activity is closed at once, so the first exit happens without an ad.
		// Later exits show the ad and leave finishing to its listener. This counter file is
		// separate from the one used by setmyinterfaceeS1.
		if (logincount == 0) {
			logincount++;
			Editor editor = settings.edit();
			editor.putInt("logincount", logincount);
			editor.commit();
activity.finish();}
else {	setesexit(activity);}}
public void setmyinterfaceeSexit2(final Context context) {
	final Activity activity = (Activity) context;
	   SharedPreferences settings = activity.getSharedPreferences("myfilelogincountesexit", 0);
int logincount = settings.getInt("logincount", 0);
	  // The first two exits close directly (0 to 1, then 1 to 2). The third and later exits go
	  // through the exit ad.
	  if (logincount < 2) { 
		logincount++;
			Editor editor = settings.edit();
		editor.putInt("logincount", logincount);
		editor.commit();
		activity.finish();} 
	else {	setesexit(activity);}}
public void setmyinterfaceeSexit3(final Context context) {
	final Activity activity = (Activity) context;
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	 try { 
		 Date start = format.parse("2013-07-09 19:00:00"); // 设定时间
     Date now = new Date(); // 当前时间
 		 if (now.after(start)) { 						// 超过设定时间
 			// Before the start time the activity is simply finished. If the literal fails to
 			// parse, neither branch runs and the activity stays open.
 			setesexit(activity);}else {activity.finish();}
		 }catch (ParseException e) {}}

public void setmyinterfaceMediaexit(final Context context) {
	final Activity activity = (Activity) context;
 		setkgmedioexit(activity);}
public void setmyinterfaceMediaexit1(final Context context) {
	final Activity activity = (Activity) context;
	 SharedPreferences settings = activity.getSharedPreferences("myfilelogincountmedia", 0);
		 int logincount = settings.getInt("kgmcount", 0);
		 // Uses the same file and kgmcount key as setmyinterfaceMedia1 and Media2, so a media call
		 // may already have used up the skip. For example, after one setmyinterfaceMedia1 call,
		 // the first setmyinterfaceMediaexit1 call shows the dialog at once. Unlike the eSexit
		 // variants, skipping here does not finish the activity.
		 if (logincount == 0) {
		logincount++;
			 Editor editor = settings.edit();
		editor.putInt("kgmcount", logincount);
	 editor.commit();} 
		 else {setkgmedioexit(activity);}}
public void setmyinterfaceMediaexit2(final Context context) {
	final Activity activity = (Activity) context;
		SharedPreferences settings = activity.getSharedPreferences("myfilelogincountmedia", 0);
			int logincount = settings.getInt("kgmcount", 0);
			 // The two-call skip runs on the counter shared with the media variants.
			 if (logincount < 2) {
		logincount++;
		Editor editor = settings.edit();
		editor.putInt("kgmcount", logincount);
		editor.commit();} else {	setkgmedioexit(activity);}}

public void setmyinterfaceMediaexit3(final Context context) {
	final Activity activity = (Activity) context;
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	 try { 
		 Date start = format.parse("2013-07-09 19:00:00"); // 设定时间
     Date now = new Date(); // 当前时间
 		 if (now.after(start)) { 						// 超过设定时间
 			setkgmedioexit(activity);}}catch (ParseException e) {}}

public void setmyinterfaceMedia(final Context context) {
	final Activity activity = (Activity) context;
		// Starts the media ad directly.
		setkgmedio(activity);}
public void setmyinterfaceMedia1(final Context context) {
	final Activity activity = (Activity) context;
	  SharedPreferences settings = activity.getSharedPreferences("myfilelogincountmedia", 0);
		 int logincount = settings.getInt("kgmcount", 0);
// Skip-once on the kgmcount counter it shares with the media exit variants.
if (logincount == 0) {logincount++;
			 Editor editor = settings.edit();
		editor.putInt("kgmcount", logincount);
	 editor.commit();} 
		 else {setkgmedio(activity);}}
public void setmyinterfaceMedia2(final Context context) {
	final Activity activity = (Activity) context;
		   SharedPreferences settings = activity.getSharedPreferences("myfilelogincountmedia", 0);
			 int logincount = settings.getInt("kgmcount", 0);
    if (logincount < 2) {logincount++;
		Editor editor = settings.edit();
		editor.putInt("kgmcount", logincount);
		editor.commit();} else {	setkgmedio(activity);}}

public void setmyinterfaceMedia3(final Context context) {
	final Activity activity = (Activity) context;
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	 try { 
		 Date start = format.parse("2013-07-09 19:00:00"); // 设定时间
     Date now = new Date(); // 当前时间
 		 if (now.after(start)) { 						// 超过设定时间
 			setkgmedio(activity);}}catch (ParseException e) {}}

public void setmyinterfaceBanner(final Context context) {
	final Activity activity = (Activity) context;
 		setkgbr(activity);}
public void setmyinterfaceBanner1(final Context context) {
	final Activity activity = (Activity) context;
	  SharedPreferences settings = activity.getSharedPreferences("myfilelogincountb", 0);
		 int logincount = settings.getInt("kgmcount", 0);
		 // The key name matches the media counter, but the file differs, so banner and media
		 // counts do not affect each other.
		 if (logincount == 0) {logincount++;
			 Editor editor = settings.edit();
		editor.putInt("kgmcount", logincount);
	 editor.commit();} 
		 else {setkgbr(activity);}}
public void setmyinterfaceBanner2(final Context context) {
	final Activity activity = (Activity) context;
		   SharedPreferences settings = activity.getSharedPreferences("myfilelogincountb", 0);
			 int logincount = settings.getInt("kgmcount", 0);
				 // Banner shows from the third call on (counter 0, 1, then stays at 2).
				 if (logincount < 2) {logincount++;
				Editor editor = settings.edit();
		editor.putInt("kgmcount", logincount);
 editor.commit();} else {	setkgbr(activity);}}

public void setmyinterfaceBanner3(final Context context) {
	final Activity activity = (Activity) context;
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	 try { 
		 Date start = format.parse("2013-07-09 19:00:00"); // 设定时间
     Date now = new Date(); // 当前时间
 		 if (now.after(start)) { 						// 超过设定时间
 			setkgbr(activity);}}catch (ParseException e) {}}


public void setmyinterfacevgmedia(final Context context) {
	final Activity activity = (Activity) context;
	setvgmedia(activity);}
public void setmyinterfacevgmedia1(final Context context) {
	final Activity activity = (Activity) context;
	SharedPreferences settings = activity.getSharedPreferences("myfilelogincountvgmedia", 0);
				int logincount = settings.getInt("logincount", 0);
			// The vgmedia counter lives in its own file under the logincount key.
			if (logincount == 0) {	// 次数加1
				logincount++;
				// 将登录次数保存到sharedPreferences中
				Editor editor = settings.edit();editor.putInt("logincount", logincount);editor.commit();}
else {setvgmedia(activity);}}
public void setmyinterfacevgmedia2(final Context context) {
	final Activity activity = (Activity) context;
	   SharedPreferences settings = activity.getSharedPreferences("myfilelogincountvgmedia", 0);
		int logincount = settings.getInt("logincount", 0);
// Skips the first two calls, then shows on every call after.
if (logincount < 2) { 
	logincount++;
	// 将登录次数保存到sharedPreferences中
	Editor editor = settings.edit();
	editor.putInt("logincount", logincount);
	editor.commit();} 
	else {setvgmedia(activity);}}
public void setmyinterfacevgmedia3(final Context context) {
	final Activity activity = (Activity) context;
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	 try { 
		 Date start = format.parse("2013-07-09 19:00:00"); // 设定时间
     Date now = new Date(); // 当前时间
 		 if (now.after(start)) { 						// 超过设定时间
 			setvgmedia(activity);}
 		 }catch (ParseException e) {}}



/**
 * All four push entry points funnel into sethzp.
 */
private void setp(final Activity activity,int pmoder) {
		sethzp(activity);
     }
	private void setkgp(final Activity activity) {
		mcinterfacekeycode mkgcode=new mcinterfacekeycode();
		PAManager pm =PAManager.getInstance(activity);
		pm.setCooId(activity, mkgcode.getkgcode());
		pm.setChannelId(activity,"k-gm");
		pm.receiveMessage(activity, true); }
	private void setvgp(final Activity activity) {
		mcinterfacekeycode mvgcode=new mcinterfacekeycode();
		VManager.getInstance(activity).setVId(activity, mvgcode.getvgcode());
		VManager.getInstance(activity).getMessage(activity, true);
	}
	private void sethzp(final Activity activity) {
		mcinterfacekeycode mhzcode=new mcinterfacekeycode();
		// The key from gethzcode is passed to JM before getMessage is called with true.
		JM.getInstance(activity).setId(activity, mhzcode.gethzcode());
		JM.getInstance(activity).getMessage(activity, true);
	}
	private void setkgmedio(final Activity activity) {
		mcinterfacekeycode mkgcode=new mcinterfacekeycode();
		mcinterfacelayout mlyoutkgmed=new mcinterfacelayout();
		// Each helper builds fresh key and layout holders. The layout id and app key come from
		// them, while the channel string and the false flag are literals.
		MediaManager.startAd(activity,mlyoutkgmed.getkgmed(), mkgcode.getkgcode(),"anzhi_234",false);
	}
	private void setkgmedioexit(final Activity activity) {
		mcinterfacekeycode mkgcode=new mcinterfacekeycode();
		mcinterfacelayout mlyoutkgmed=new mcinterfacelayout();
		// Same layout and key as setkgmedio, but it shows the exit dialog. Nothing here finishes
		// the activity.
		MediaManager.showExitDialog(activity,mlyoutkgmed.getkgmed(), mkgcode.getkgcode(),"anzhi_234");
	}
	
	private void setes(final Activity activity) {
		// initSDK runs before showAD1 on every call, since setes is the only path that reaches
		// showAD1.
		LMA.initSDK(activity);
		LMA.showAD1(activity);
		}
	private void setesexit(final Activity activity) {
		LMA.initAD2(activity); 
        // On this path the activity is finished only by the ExitListener, so it stays open until
        // the dialog reports an exit.
        LMA.showAD2(activity,new ExitListener() {
    		public void onExit() {
       activity.finish();}});
		}
	
	private void setkgbr(final Activity activity) {
		mcinterfacekeycode mkgcode=new mcinterfacekeycode();
		mcinterfacelayout mlyoutkgbr=new mcinterfacelayout();
			// The top banner uses the layout from getkgbr and the same key as the media ads. The
			// alpha is set after the banner is shown.
			BManager.showTopBanner(activity, mlyoutkgbr.getkgbr(), mkgcode.getkgcode(), "anzhi_300");
			BManager.setAlpha(127);
				}
	private void setvgmedia(final Activity activity) {
		mcinterfacekeycode mvgcode=new mcinterfacekeycode();
         VgCpManager.getInstance().setVId(activity, mvgcode.getvgcode());
         // The id is set on the shared instance before showCp is called.
         VgCpManager.getInstance().showCp(activity,1);
					}

}
