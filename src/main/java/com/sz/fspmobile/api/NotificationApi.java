/*
 * Exposes device notification features to callers that pass an action name and JSON arguments.
 * execute dispatches to a beep, a vibration, a ringer-mode get or set, a styled toast, or a
 * launcher badge broadcast, and wraps each outcome in an FSPResult. Every handler reaches the
 * platform through getActivity(), so an activity must be available when an action runs.
 * changeSoundMode and getSoundMode share the integer sound-mode codes 0, 1 and 2, so a value read
 * back can be passed straight in to restore it.
 */
package com.sz.fspmobile.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationApi extends BaseFSPApi{

	/**
	 * Values accepted in the option's toastPosition; any other value leaves the toast at its
	 * default placement.
	 */
	private static final String TOAST_POSITION_TOP = "TOP";
	private static final String TOAST_POSITION_CENTER = "CENTER";
	private static final String TOAST_POSITION_BOTTOM = "BOTTOM";
	
	/**
	 * Values accepted in the option's imgPosition; NONE keeps the plain text toast, and the other
	 * four place the icon around the text.
	 */
	private static final String IMG_POSITION_TOP = "TOP";
	private static final String IMG_POSITION_BOTTOM = "BOTTOM";
	private static final String IMG_POSITION_LEFT = "LEFT";
	private static final String IMG_POSITION_RIGHT = "RIGHT";
	private static final String IMG_POSITION_NONE = "NONE";
	
	/**
	 * Codes used by callers for ringer modes, mapped to and from the AudioManager RINGER_MODE
	 * constants.
	 */
	private static final int SOUND_MODE_TYPE_SILENT = 0;
	private static final int SOUND_MODE_TYPE_VIBRATE = 1;
	private static final int SOUND_MODE_TYPE_NORMAL = 2;
	
	@Override
	public FSPResult execute(String action, JSONArray args, String callbackId) 
	{
		FSPResult result = null;
		
		try{
			if(action.equals("beep"))
			{
				// The first argument is the number of times to play the notification sound.
				result = beep(args.getInt(0));
			}
			else if(action.equals("vibrator"))
			{
				// The duration is given in seconds and may be fractional, for example 1.5.
				result = vibrator(args.getDouble(0));
			}
			else if(action.equals("changeSoundMode"))
			{			
				result = changeSoundMode(args.getInt(0));
			}
			else if(action.equals("getSoundMode"))
			{
				result = getSoundMode();
			}
			else if(action.equals("toast"))
			{
				// The toast takes the message at index 0 and the options object at index 1; a
				// missing index throws and ends in the error result below.
				JSONObject option = args.getJSONObject(1);
				String message = args.getString(0);
				result = toast(option,message);
			}
			else if(action.equals("setBadgeCount"))
			{
				result = setBadgeCount(args.getInt(0));
			}
			else
			{
				result = new FSPResult(FSPResult.ErrorCode.INVALID_METHOD);
			}
		}catch(Exception e){
			logger.writeException("NotificationApi", e);
			result = new FSPResult(FSPResult.ErrorCode.ERROR,e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Plays the default notification sound count times in a row, waiting for each play to end
	 * before starting the next; a count of zero or less plays nothing but still reports OK.
	 */
	public FSPResult beep(int count) throws Exception 
	{
		Ringtone ringtone = RingtoneManager.getRingtone(getActivity(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		// A null ringtone, meaning no default sound could be loaded, skips playback without an
		// error.
		if (ringtone != null) 
		{
			final int interval = 100; // ms
			final long timeout = 5000;
			for (int i = 0; i < count; ++i) 
			{
				ringtone.play();
				long elapsedTime = timeout;
				// Polls every 100 ms and gives up after 5000 ms, so one play blocks the calling
				// thread for at most about five seconds; three beeps can block for up to about
				// fifteen.
				while (ringtone.isPlaying() && elapsedTime > 0) 
				{
					elapsedTime -= interval;
					// An interrupt only cuts one sleep short; the loop keeps polling until the
					// sound stops or the time budget runs out.
					try {
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						//if something goes wrong, let's ignore it
					}
				}
			}
		}
		
		return new FSPResult(FSPResult.ErrorCode.OK);
	}
	
	public FSPResult vibrator(double seconds) throws Exception
	{
		// Seconds are truncated to whole milliseconds: 2.5 becomes 2500, while anything under
		// 0.001, such as 0.0004, truncates to 0 and falls back to one second.
		long mseconds = (long)(seconds*1000); 	
		if(mseconds == 0)
		   mseconds = 1000;
		Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(mseconds);
		
		return new FSPResult(FSPResult.ErrorCode.OK);
	}
	
	@Override
	public boolean isAsync(String action)
	{
		if (action.equals("beep"))
			return true;
		else if(action.equals("vibrator"))
			return true;
		else
			return false;
	}
	
	//change sound mode
	public FSPResult changeSoundMode(int type) throws Exception
	{
		AudioManager soundManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		
		// Codes outside 0 to 2 leave the ringer mode unchanged and still return OK.
		if(type == SOUND_MODE_TYPE_SILENT)
		{
			soundManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}
		else if(type == SOUND_MODE_TYPE_VIBRATE)
		{
			soundManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		}
		else if(type == SOUND_MODE_TYPE_NORMAL)
		{
			soundManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}
		
		return new FSPResult(FSPResult.ErrorCode.OK);
	}
	
	public FSPResult getSoundMode() throws Exception
	{
		AudioManager soundManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		
		JSONObject obj = new JSONObject();
		
		// Maps the current ringer mode back to the 0, 1, 2 codes under the soundMode key, reading
		// getRingerMode afresh for each comparison.
		if(soundManager.getRingerMode() ==  AudioManager.RINGER_MODE_SILENT)
		{
			obj.put("soundMode", SOUND_MODE_TYPE_SILENT);
			return new FSPResult(FSPResult.ErrorCode.OK,obj);
		}
		else if(soundManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
		{
			obj.put("soundMode", SOUND_MODE_TYPE_VIBRATE);
			return new FSPResult(FSPResult.ErrorCode.OK,obj);
		}
		else if(soundManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
		{
			obj.put("soundMode", SOUND_MODE_TYPE_NORMAL);
			return new FSPResult(FSPResult.ErrorCode.OK,obj);
		}
		
		// A ringer mode that matches none of the three returns OK with no payload, so callers must
		// allow soundMode to be absent.
		return new FSPResult(FSPResult.ErrorCode.OK);
	}
	
	//make a toast
	public FSPResult toast(JSONObject option,String message)throws Exception
	{
		final Activity activity = getActivity();
		
		String toastPosition = JsonHelper.getJsonString(option, "toastPosition");
		String imgPosition = JsonHelper.getJsonString(option, "imgPosition");
		int toastTime = JsonHelper.getJsonInt(option, "toastTime");
		// toastTime is in seconds; zero or a negative value is raised to one second.
		if(toastTime <= 0)
			toastTime = 1;
		
		String text = new String(message.getBytes("utf-8"), "utf-8");
		
		final TextView tv = new TextView(activity);
		LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.FILL_PARENT);
		tv.setLayoutParams(tvLp);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(10, 0, 0, 0);
		tv.setText(text);
		tv.setTextSize(12);
		tv.setTextColor(0xffffffff);
		
		LinearLayout ll = new LinearLayout(activity);
		LinearLayout.LayoutParams llLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(llLp);
		ll.setBackgroundColor(0xff444444);
		
		ImageView iv = new ImageView(activity);
		LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ivLp.gravity = Gravity.CENTER;
		iv.setLayoutParams(ivLp);
		// The icon is looked up by the resource name fsp_icon in the app's own package; if no such
		// drawable exists, getIdentifier yields 0.
		iv.setBackgroundResource(activity.getResources().getIdentifier("fsp_icon", "drawable", activity.getPackageName()));
		
		if(imgPosition.equals(IMG_POSITION_TOP))
		{
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(iv);
			ll.addView(tv);
			ll.setPadding(10, 10, 10, 10);
			// The text now lives in the custom view, so the toast's own text is cleared before
			// makeText.
			text = "";
		}
		else if(imgPosition.equals(IMG_POSITION_BOTTOM))
		{
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(tv);
			ll.addView(iv);
			ll.setPadding(10, 10, 10, 10);
			text = "";
		}
		else if(imgPosition.equals(IMG_POSITION_LEFT))
		{
			tv.setPadding(10, 0, 0, 0);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(iv);
			ll.addView(tv);
			ll.setPadding(10, 10, 10, 10);
			text = "";
		}
		else if(imgPosition.equals(IMG_POSITION_RIGHT))
		{
			tv.setPadding(0, 0, 10, 0);			
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(tv);
			ll.addView(iv);
			ll.setPadding(10, 10, 10, 10);
			text = "";
		}
		
		// LENGTH_SHORT is the base duration; the timing code below cancels the toast early or
		// shows it again to reach toastTime.
		final Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
		
		// Only NONE keeps the default text view; every other value swaps in the custom layout.
		if(!imgPosition.equals(IMG_POSITION_NONE))
			toast.setView(ll);
		
		if(toastPosition.equals(TOAST_POSITION_TOP))
		{
			// TOP and BOTTOM sit 20 pixels in from the edge, and CENTER has no offset.
			toast.setGravity(Gravity.TOP, 0, 20);
		}
		else if(toastPosition.equals(TOAST_POSITION_CENTER))
		{
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		else if(toastPosition.equals(TOAST_POSITION_BOTTOM))
		{
			toast.setGravity(Gravity.BOTTOM, 0, 20);
		}
		
		toast.show();
		
		// A one-second request cancels the toast after 1000 ms, cutting LENGTH_SHORT short; longer
		// requests keep it visible by showing it again every second.
		if(toastTime < 2)
		{
			// new Handler() binds to the current thread's looper, so toast must be called on a
			// thread that has one, such as the UI thread.
			final Handler mHandler = new Handler();	 
			Runnable timerTask = new Runnable(){
				@Override
				public void run()
				{
					toast.cancel();
				}
			};
			// toastTime is given in seconds
			mHandler.postDelayed(timerTask,toastTime*1000);
		}
		else
		{
			// Counts down toastTime minus two seconds in one-second ticks, calling show on each
			// tick; for a toastTime of 5 that is a 3000 ms countdown. A toastTime of exactly 2
			// gives a zero-length countdown, so only onFinish shows it again.
			CountDownTimer timer = new CountDownTimer((toastTime-2)*1000, 1000)
	        {        
	            @Override        
	            public void onTick(long millisUntilFinished) 
	            {            
	                toast.show();        
	            }        
	            @Override        
	            public void onFinish() 
	            {
	                toast.show();
	            }    
	        };    
	        timer.start();
		}
		
		return new FSPResult(FSPResult.ErrorCode.OK);
	}
	
	/**
	 * Broadcasts the badge count for this app's launcher activity, found by scanning every
	 * activity that handles MAIN with the LAUNCHER category.
	 */
	public FSPResult setBadgeCount(int count) throws Exception
	{
		PackageManager pm = getActivity().getPackageManager();
        Intent baseIntent = new Intent(Intent.ACTION_MAIN);
        baseIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launcherActivities = pm.queryIntentActivities(baseIntent, 0);
        
        String className = "";
        // Package names are compared ignoring case; if several launcher activities belong to this
        // package the last one wins, and if none does the class name stays empty.
        for (ResolveInfo resolveInfo : launcherActivities) 
        {			
			if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(getActivity()
					.getPackageName())) {
				className = resolveInfo.activityInfo.name;
			}			
		}
		
		// The extras carry the count, this package and the launcher class; only receivers
		// listening for this action act on it, and the result is OK whether or not any do.
		Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		badgeIntent.putExtra("badge_count", count);
		badgeIntent.putExtra("badge_count_package_name", getActivity().getPackageName());
		badgeIntent.putExtra("badge_count_class_name",className);
		getActivity().sendBroadcast(badgeIntent);
		
		return new FSPResult(FSPResult.ErrorCode.OK);
	}
}
