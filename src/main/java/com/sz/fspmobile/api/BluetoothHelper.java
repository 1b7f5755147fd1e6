/*
 * Finds the Bluetooth address of a device by exact name and reports it to a Handler.
 * getDeviceAddress checks bonded devices first. If none match, it registers this object for
 * ACTION_FOUND and ACTION_DISCOVERY_FINISHED and starts discovery; onReceive remembers the address
 * of a matching unbonded device. sendAddress posts MSG_BLUETOOTH_FIND with the address, or
 * MSG_BLUETOOTH_NOT_FIND when AppDataUtility.isNotNull rejects it, then unregisters the receiver.
 * getDeviceAddress resets every state field on each call.
 */
package com.sz.fspmobile.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.sz.fspmobile.util.ActivityUtil;
import com.sz.fspmobile.util.AppDataUtility;

import java.util.Iterator;
import java.util.Set;

public class BluetoothHelper  extends BroadcastReceiver{
	
	/**
	 * Handler message codes 11 to 14, kept apart from the codes 1 and 2 that BI300Service sends to
	 * the same handler in BI300Api.
	 */
	public static final int MSG_BLUETOOTH_START = 11;
	public static final int MSG_BLUETOOTH_FIND = 12;
	public static final int MSG_BLUETOOTH_NOT_FIND = 13;
	public static final int MSG_BLUETOOTH_NOT_AVAILABLE = 14;
	
	private String	mFindDeviceName = "";
	private boolean isFind = false;
	private Handler handler = null ;
	private Context context;
	
	/**
	 * 찾은 장치 주소
	 */
	private String mDeviceAddress = null;
	
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		if ( action.equals(BluetoothDevice.ACTION_FOUND)) {
			BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// 페어링되지 않은 대상장치(이름 일치)만 관심이 있다.
			if ( device.getBondState() != BluetoothDevice.BOND_BONDED && 
				 device.getName() != null && 
				 device.getName().equals(mFindDeviceName)){
				isFind = true;
				// A later match overwrites an earlier one, so the last matching device seen during
				// discovery wins.
				mDeviceAddress = device.getAddress();
			}
		}else if( action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
			// Sends whatever address was stored, which stays the empty string set in
			// getDeviceAddress when nothing matched.
			sendAddress(mDeviceAddress);
		}
	}
	
	
	/**
	 * 전달한 이름의 장치를 찾고, 주소값을 MessageHandler 를 이용해 전달한다.
	 * @param context
	 * @param h MessageHandler
	 * @param findDeviceName 찾을 장치 이름
	 */
	public void  getDeviceAddress(Context context,Handler h , String findDeviceName ){
		this.handler = h ;
		this.isFind = false;
		this.context = context;
		this.mFindDeviceName = findDeviceName;
		// Reset so that an address from an earlier search is never reported for this one.
		this.mDeviceAddress = "";
		
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if ( mBluetoothAdapter == null ){
			if ( handler != null )
				h.sendEmptyMessage(MSG_BLUETOOTH_NOT_AVAILABLE);
			return;
		}
		//페어링한 장치를 먼저 검색
		Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
		if ( devices.size() > 0){
			Iterator<BluetoothDevice> iter = devices.iterator();
			while ( iter.hasNext()){
				BluetoothDevice device = iter.next();
				if ( device.getName() != null && device.getName().equals(mFindDeviceName)){
					isFind = true;
					String targetAddr = device.getAddress();
					// sendAddress also tries to unregister the receiver, which is not registered
					// yet on this path; the IllegalArgumentException this raises is swallowed in
					// sendAddress.
					sendAddress(targetAddr);
				}
			}
		}
		
		if ( isFind == true) return;
		
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		context.registerReceiver(this, filter);
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(this, filter);
		
		// A running discovery is cancelled first so that startDiscovery begins a fresh one.
		if ( mBluetoothAdapter.isDiscovering() )
			mBluetoothAdapter.cancelDiscovery();
		
		if ( handler != null )
			handler.sendEmptyMessage(MSG_BLUETOOTH_START);
		// Discovery that does not start (e.g. Bluetooth off) reports not found and unregisters.
		if ( !mBluetoothAdapter.startDiscovery() )
			sendAddress(null);
	}

	/**
	 * 찾은 mac address 값을 메세지 핸들러를 통해 전달하고, Broadcastreceiver 를 등록해제한다.
	 * @param deviceAddress
	 */
	private void sendAddress(String deviceAddress){
		if ( this.handler != null ){
			int find_message = MSG_BLUETOOTH_FIND;
			if(!AppDataUtility.isNotNull(deviceAddress)){
				find_message = MSG_BLUETOOTH_NOT_FIND;
			}
			
			Message msg = ActivityUtil.makeHandlerMessage(
					this.handler, 
					find_message, 
					deviceAddress);
			handler.sendMessage(msg);
		}
		
		try {
			// A single unregisterReceiver call removes both filter registrations made for this
			// receiver.
			context.unregisterReceiver(this);
		} catch(IllegalArgumentException ex){
			// 등록되지 않은 경우 무시
		}
	}
}
