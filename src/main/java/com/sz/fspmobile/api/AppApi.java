/*
 * Dispatches named actions from the web layer to app-level screen operations and wraps each
 * outcome in an FSPResult. execute answers getDeviceInfo on any activity; every other action first
 * requires the host activity to implement FSPApiActivity, then goes to a method that casts the
 * activity to that interface. The visibility, title and remove methods post their change to the UI
 * thread and report success at once. The query methods, overrideBack and setScreenOrientation act
 * on the calling thread. Any exception on the way, including a missing or mistyped entry in args,
 * is logged and returned as an ERROR result carrying its message.
 */
package com.sz.fspmobile.api;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPApiActivity;
import com.sz.fspmobile.api.spec.FSPResult;
import com.sz.fspmobile.util.PhoneNumberUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppApi extends BaseFSPApi {
	
	@Override
	public FSPResult execute(String action, JSONArray args,String callbackName) {
		FSPResult result=null;
		try{

			// Checked before the interface guard, so device info needs only a plain Activity.
			if(action.equals("getDeviceInfo")){
				result=getDeviceInfo();
				
			}else{
				// Every branch below casts activity to FSPApiActivity; this guard turns what would
				// be a ClassCastException into an INVALID_ACCESS result with a readable message.
				if (!(this.activity instanceof FSPApiActivity)) {
					return new FSPResult(FSPResult.ErrorCode.INVALID_ACCESS,"Activity is not implement FSPApiActivity interface.");
				}
					
				if(action.equals("showMenubar")){
					// args.getBoolean(0) throws JSONException when args is empty or its first
					// element is neither a boolean nor the text "true" or "false"; the catch below
					// reports that as ERROR.
					boolean isshow=args.getBoolean(0);
					result= setVisibleMenubar(isshow);		
				
				}else if(action.equals("isShowMenubar")){
					result= isShowMenubar();
					
				}else if(action.equals("showTitlebar")){
 					boolean isshow=args.getBoolean(0);
					result= setVisibleTitlebar(isshow);		
				
				}else if(action.equals("isShowTitlebar")){
					result= isShowTitlebar();
					
				}else if(action.equals("getScreenOrientation")){
					result=getScreenOrientation();
				
				}else if(action.equals("setScreenOrientation")){
					String orientation = args.getString(0);
					result=setScreenOrientation(orientation);
				
				}else if(action.equals("showBack")){
					boolean isshow=args.getBoolean(0);
					result= setVisibleBackButton(isshow);		
				
				}else if(action.equals("isShowBack")){
					result= isShowBackButton();
					
					
				}else if(action.equals("showBack")){
					boolean isshow=args.getBoolean(0);
					result= setVisibleBackButton(isshow);	
				
				}else if(action.equals("isShowBack")){
					result= isShowBackButton();

				}else if(action.equals("showTitleIcon")){
					boolean isshow=args.getBoolean(0);
					result= setVisibleTitleIcon(isshow);		
				
				}else if(action.equals("isShowTitleIcon")){
					result= isShowTitleIcon();	
						
				}else if(action.equals("setTitleText")){
					String text=args.getString(0);
					result= setTitleText(text);		
				
				}else if(action.equals("getTitleText")){
					result= getTitleText();
				
				}else if(action.equals("remove")){
					result= remove();	

				}else if(action.equals("overrideBack")){
					String jsCallback=args.getString(0);
					result= overrideBack(jsCallback);	

				}else{
					// Matching uses equals, so it is case-sensitive: "ShowMenubar" ends up here as
					// INVALID_METHOD.
					result=new FSPResult(FSPResult.ErrorCode.INVALID_METHOD);
				}
			}
		}catch (Exception ex){
			// Exceptions thrown by the called methods land here too, so callers always get a
			// result object rather than a thrown exception.
			logger.writeException("AppApi#execute", ex);
			result = new FSPResult(FSPResult.ErrorCode.ERROR,ex.getMessage());
		}
		return result;
	}

	/**
	 * Called directly on the caller's thread, not through runOnUiThread, handing the JavaScript
	 * callback name to the activity.
	 */
	protected FSPResult overrideBack(final String jsCallback) throws Exception{
		FSPResult result = new FSPResult(FSPResult.ErrorCode.OK,String.valueOf(true));
		((FSPApiActivity)activity).overrideBack(jsCallback);
		return result;
	}

	
	protected FSPResult remove() throws Exception{
		FSPResult result = new FSPResult(FSPResult.ErrorCode.OK,String.valueOf(true));
		// The Runnable runs later on the UI thread, so the returned "true" only means the request
		// was queued, not that it completed.
		getActivity().runOnUiThread(new Runnable(){
			public void run(){
				((FSPApiActivity)activity).remove();		
			}
		});
		return result;
	}
	
	/**
	 * Same pattern as remove: the flag is captured as final for the Runnable and the result is
	 * built before the UI change happens.
	 */
	protected FSPResult setVisibleMenubar(final boolean isshow) throws Exception{
		FSPResult result = new FSPResult(FSPResult.ErrorCode.OK,String.valueOf(true));
		getActivity().runOnUiThread(new Runnable(){
			public void run(){
				((FSPApiActivity)activity).setVisibleMenubar(isshow);		
			}
		});
		return result;
	}
	
	
	protected FSPResult setVisibleTitlebar(final boolean isshow) throws Exception{
		FSPResult result = new FSPResult(FSPResult.ErrorCode.OK,String.valueOf(true));
		getActivity().runOnUiThread(new Runnable(){
			public void run(){
				((FSPApiActivity)activity).setVisibleTitlebar(isshow);		
			}
		});
		return result;
	}
	
	protected FSPResult setVisibleBackButton(final boolean isshow) throws Exception{
		FSPResult result = new FSPResult(FSPResult.ErrorCode.OK,String.valueOf(true));
		getActivity().runOnUiThread(new Runnable(){
			public void run(){
				((FSPApiActivity)activity).setVisibleBackButton(isshow);		
			}
		});
		return result;
	}
	
	protected FSPResult setVisibleTitleIcon(final boolean isshow) throws Exception{
		FSPResult result = new FSPResult(FSPResult.ErrorCode.OK,String.valueOf(true));
		getActivity().runOnUiThread(new Runnable(){
			public void run(){
				((FSPApiActivity)activity).setVisibleTitleIcon(isshow);		
			}
		});
		return result;
	}
	
	protected FSPResult setTitleText(final String titleText) throws Exception{
		FSPResult result = new FSPResult(FSPResult.ErrorCode.OK,String.valueOf(true));
		getActivity().runOnUiThread(new Runnable(){
			public void run(){
				((FSPApiActivity)activity).setTitleText(titleText);		
			}
		});
		return result;
	}
	
	/**
	 * Getters read the activity state on the caller's thread, so a value set by a setter whose
	 * Runnable has not run yet can still show the previous state.
	 */
	protected FSPResult isShowMenubar() throws Exception{
		return new FSPResult(FSPResult.ErrorCode.OK,String.valueOf(((FSPApiActivity)activity).isShowMenubar()));
	}
	
	protected FSPResult isShowTitlebar() throws Exception{
		return new FSPResult(FSPResult.ErrorCode.OK,String.valueOf(((FSPApiActivity)activity).isShowTitlebar()));
	}
	
	protected FSPResult isShowBackButton() throws Exception{
		return new FSPResult(FSPResult.ErrorCode.OK,String.valueOf(((FSPApiActivity)activity).isVisibleBackButton()));
	}
	
	protected FSPResult isShowTitleIcon() throws Exception{
		return new FSPResult(FSPResult.ErrorCode.OK,String.valueOf(((FSPApiActivity)activity).isVisibleTitleIcon()));
	}
	
	protected FSPResult getTitleText() throws Exception{
		return new FSPResult(FSPResult.ErrorCode.OK,String.valueOf(((FSPApiActivity)activity).getTitleText()));
	}
	
	protected FSPResult getScreenOrientation() throws Exception{
		return new FSPResult(FSPResult.ErrorCode.OK,String.valueOf(((FSPApiActivity)activity).getScreenOrientation()));
	}
	
	protected FSPResult setScreenOrientation(String orientation) throws Exception{
		// The orientation arrives as text and is parsed here, e.g. "1" becomes 1; text such as
		// "abc" throws NumberFormatException, which execute turns into ERROR.
		int screenOrientation=Integer.parseInt(orientation);
		// Unlike the other setters this result carries no "true" value, only the OK code.
		FSPResult result = new FSPResult(FSPResult.ErrorCode.OK);
		((FSPApiActivity)activity).setScreenOrientation(screenOrientation);
		return result;
	}
	
	/**
	 * 단말 정보(식별자, OS, 모델, 전화번호, 화면 크기 등)를 JSON 으로 반환한다.
	 */
	protected FSPResult getDeviceInfo() throws Exception{
		
		// ANDROID_ID from the secure settings serves as the device identifier in the uuid field.
		String uuid=Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID); 
        
        String phoneNo="";
        // The phone lookup is isolated so that a missing permission, an absent telephony service
        // (null tm) or a formatting failure leaves phoneNo empty instead of failing the whole
        // call.
        try{
			TelephonyManager tm=(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			phoneNo=PhoneNumberUtils.getPhoneNumber(tm.getLine1Number(), tm.getNetworkCountryIso());
        }catch(Exception ex){
        	phoneNo="";
        }
        
		WindowManager mng = (WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE);
		Display disp = mng.getDefaultDisplay();
		
		// Rotation and size come from the default display of the window manager, with width and
		// height in pixels.
		int orientation = disp.getOrientation();
		int width = disp.getWidth();
		int height = disp.getHeight();
		
		JSONObject device_info=new JSONObject();
        device_info.put("uuid", uuid );
        // sdkVersion is stored as a string, while orientation, winWidth and winHeight go in as
        // JSON numbers.
        device_info.put("osType", "A" );
        device_info.put("sdkVersion", String.valueOf(Build.VERSION.SDK_INT) );
        device_info.put("osVersion", Build.VERSION.RELEASE);
        device_info.put("productName", Build.PRODUCT );
        device_info.put("model", Build.MODEL );
        device_info.put("phoneNo", phoneNo );
        device_info.put("orientation", orientation );
        device_info.put("winWidth", width );
        device_info.put("winHeight", height );
        // Only the language code of the current locale is sent, e.g. "ko" or "en", without the
        // country part.
        device_info.put("lang", getActivity().getResources().getConfiguration().locale.getLanguage());
		return new FSPResult(FSPResult.ErrorCode.OK,device_info);
	}
}
