/*
 * Bridges a Bluetooth barcode reader to the web layer through two asynchronous actions.
 * getDeviceID has BluetoothHelper look up the address of the device named by defaultBI300Name,
 * first asking the user to enable Bluetooth when it is off. getValue connects a BI300Service to a
 * given address. Both return NO_RESULT with keepCallback set, and later answers arrive through
 * FSPHandler, which turns helper and reader messages into sendAsyncResult calls on the latest
 * callbackName. The handler, helper and service are created lazily and reused, so one handler
 * instance receives messages from both sources.
 */
package com.sz.fspmobile.api;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mypidion.BI300SDK.BI300Service;
import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;

import org.json.JSONArray;

public class BI300Api extends BaseFSPApi{
	/**
	 * Overwritten on every execute call, so any later asynchronous answer goes to the callback of
	 * the most recent request.
	 */
	private String callbackName = null;
	/**
	 * Compared with equals against each device's Bluetooth name, so it must match exactly.
	 */
	private String defaultBI300Name="BI-300_37";
	
	private Handler handler = null;
	private BluetoothHelper bluetoothHelper = null ;
	private BI300Service bI300Service=null;
	
	@Override
	public FSPResult execute(String action, JSONArray args, String callbackName) {
		FSPResult result=null;
		try{
			this.callbackName = callbackName;
			
			if(action.equals("getDeviceID")){
				result=getDeviceID();
			}else if(action.equals("getValue")){
				String deviceAddress=args.getString(0);
				result=getValue(deviceAddress);				
			}else{
				result = new FSPResult(FSPResult.ErrorCode.INVALID_METHOD);
			}
		}catch(Exception ex){
			logger.writeException("BI300Api", ex);
			result = new FSPResult(FSPResult.ErrorCode.ERROR,ex.getMessage());
		}
		
		return result;

	}
	
	protected FSPResult getDeviceID() throws Exception{
		if ( this.handler == null )
			this.handler = new FSPHandler();
		
		if ( bluetoothHelper == null ){			
			bluetoothHelper = new BluetoothHelper();
		}
		
		FSPResult result = new FSPResult(FSPResult.ErrorCode.NO_RESULT);
		// Keeps the web callback open so FSPHandler can answer it later through sendAsyncResult.
		result.setKeepCallback(true);
		// When Bluetooth is off, canUseBluetooth launches the enable request instead, and the
		// search resumes in onActivityResult; the caller still gets NO_RESULT now.
		if ( this.canUseBluetooth() ) {
			bluetoothHelper.getDeviceAddress(getActivity(), handler, defaultBI300Name);
		}
		return result;
	}
	
	protected FSPResult getValue(String deviceAddress) throws Exception{
		if ( this.handler == null )
			this.handler = new FSPHandler();
		if ( bluetoothHelper == null ){			
			bluetoothHelper = new BluetoothHelper();
		}
		if(bI300Service==null){
			// Built once with the current activity and the shared handler; later getValue calls
			// reuse this instance.
			bI300Service = new BI300Service(getActivity(), handler) ;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// getRemoteDevice throws IllegalArgumentException for a malformed address, and a null
		// adapter causes a NullPointerException here; execute reports either one as ERROR.
		BluetoothDevice remoteDevice = adapter.getRemoteDevice( deviceAddress) ;
		
		bI300Service.connect(remoteDevice);
		FSPResult result = new FSPResult(FSPResult.ErrorCode.NO_RESULT);
		result.setKeepCallback(true);
		return result;
		
	}
	

    /**
     * A device without a Bluetooth adapter returns true, so the helper is still called and reports
     * MSG_BLUETOOTH_NOT_AVAILABLE itself.
     */
    private boolean canUseBluetooth() {
    	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if ( mBluetoothAdapter != null){
	        if (!mBluetoothAdapter.isEnabled()) {
	        	moveBluetoothSettingActivity();
	        	return false;
	        }
        }
        return true;
    }
    
    
    /*
     * bluetooth 활성화 요청 화면으로 이동
     */
    private void moveBluetoothSettingActivity(){
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        
        // The request code FSP_API_BLUETOOTH_SETTING is what onActivityResult matches to resume
        // the search.
        this.startActivityForResult(this, enableBtIntent, FSP_API_BLUETOOTH_SETTING);
    	
    }
    
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == FSP_API_BLUETOOTH_SETTING) {
			// RESULT_OK resumes the search. Any other result answers the callback with an error.
			switch (resultCode) {
			  case Activity.RESULT_OK:
					
					try {
						// bluetoothHelper is set at this point because the enable request is only
						// launched from getDeviceID after the helper is created.
						bluetoothHelper.getDeviceAddress(getActivity(), handler, defaultBI300Name);
					} catch (Exception e) {
						sendErrorToWeb("occurs error : " + e.getMessage());
					}
					
					break;
				  default:
					sendErrorToWeb("Bluetooth is not enabled");
					break;
			}
		}

	}
	
	/**
	 * 오류 메세지를 브라우저에 전달한다.
	 * @param msg 오류 메세지
	 */
	private void sendErrorToWeb(String msg){
		FSPResult result = new FSPResult(FSPResult.ErrorCode.ERROR, msg);
		this.sendAsyncResult(callbackName, result);
	}
	
	/**
	 * Handles the helper's message codes 11 to 14 and the codes 1 and 2 that BI300Service sends. A
	 * single waitingDialog is created once and reused for both searching and scanning.
	 */
	private class FSPHandler extends Handler{
		private Dialog waitingDialog = null;
		 public void handleMessage(Message msg) {
			 Activity activity = getActivity();
			 switch (msg.what) {
			 	case BluetoothHelper.MSG_BLUETOOTH_START:
			 		// Dialog work is posted through runOnUiThread so it runs on the UI thread
			 		// whatever looper this handler was created on.
			 		activity.runOnUiThread(new Runnable(){
			 			public void run(){
			 				if ( waitingDialog == null ){
			 					waitingDialog = BaseFSPApi.getWaitingDialog(activity, true, "searching bluetooth devices.");
			 				}
			 				waitingDialog.show();
			 			}
			 		});
			 		break;
			 	case BluetoothHelper.MSG_BLUETOOTH_FIND:
			 		activity.runOnUiThread(new Runnable(){
			 			public void run(){
			 				if ( waitingDialog != null ){
			 					waitingDialog.dismiss();
			 				}
			 			}
			 		});
			 		
			 		Bundle params = msg.getData(); 
			 		// The found address is read from the "MSG" entry of the message data and
			 		// returned as the OK value.
			 		FSPResult result = new FSPResult(FSPResult.ErrorCode.OK,params.getString("MSG"));
			 		sendAsyncResult(callbackName, result);
			 		break;
			 		
			 	case BluetoothHelper.MSG_BLUETOOTH_NOT_FIND:
			 		activity.runOnUiThread(new Runnable(){
			 			public void run(){
			 				if ( waitingDialog != null ){
			 					waitingDialog.dismiss();
			 				}
			 			}
			 		});
			 		
			 		// A search that finds nothing is reported as OK with an empty string, not as
			 		// an error, so the web side must treat "" as no device.
			 		FSPResult notFoundResult = new FSPResult(FSPResult.ErrorCode.OK,"");
			 		sendAsyncResult(callbackName, notFoundResult);
			 		break;
			 		
			 	case BluetoothHelper.MSG_BLUETOOTH_NOT_AVAILABLE:
			 		
			 		// No dialog is dismissed here because the helper sends this code before
			 		// MSG_BLUETOOTH_START, so no search dialog was shown.
			 		FSPResult NonBluetoothResult = new FSPResult(FSPResult.ErrorCode.ERROR,"Bluetooth is not available");
			 		sendAsyncResult(callbackName, NonBluetoothResult);
			 		break;
			 		
			 	// 리더 상태 변경: arg1 == 3 이면 스캔 시작
			 	case 1:
			 		switch(msg.arg1){
			 		   case 3:
			 			  // Only reader state 3 shows the dialog; other arg1 values fall through
			 			  // without effect.
			 			  if ( waitingDialog == null ){
				 					waitingDialog = BaseFSPApi.getWaitingDialog(activity, true, "scaning barcode...");
				 				}
			 				if ( !waitingDialog.isShowing() )
				 				waitingDialog.show();
			 			  break;
			 		}
			 		break;
			 		
			 	// 리더 데이터 수신: obj 에 arg1 길이의 바이트 데이터
			 	case 2:
			 		
			 		if ( waitingDialog != null )
			 			waitingDialog.dismiss();
			 		
			 		byte[] buff=(byte[]) msg.obj;
			 		// Only the first arg1 bytes of the buffer are decoded, using the platform
			 		// default charset.
			 		String szStr = new String(buff, 0, msg.arg1);
			 		
			 		if(szStr!=null&&!szStr.equals("")){
			 			// The last character is dropped before sending, e.g. a 5-character "ABCDE"
			 			// is returned as "ABCD"; empty text sends nothing.
			 			FSPResult BIResult = new FSPResult(FSPResult.ErrorCode.OK,szStr.substring(0, szStr.length()-1));
			 			sendAsyncResult(callbackName, BIResult);
			 		}
			 		// The service is stopped after each read, so the next scan needs another
			 		// getValue call to reconnect.
			 		bI300Service.stop();
			 		break;

			 }
		}
	}
}
