/*
 * Holds the fixed texts for the logging and NFC code. The developer log messages are grouped by
 * level, and "@0" and "@1" mark the slots that getMessage fills. The last three are user prompts,
 * which getMessageForApi returns for the GPS, Wi-Fi and NFC message types.
 */
package com.sz.fspmobile.api.log;

public class FSPLogMessage {
	
	// info
	public static final String I_LOADING_CLASS 			= "loading class.";
	public static final String I_DESTORY_CLASS 			= "destory class.";

	// debug
	public static final String D_ADD_FSPAPI 			= "add fsp_api name as ['@0'] from class['@1']";
	
	// error
	public static final String E_FAILED_READ_FSPAPI_FILE = "fsp_apis.xml is missing. Add res/xml/fsp_apis.xml.";
	/**
	 * Like the entry above, this message has no placeholder, so it suits the write overloads that
	 * take no arguments.
	 */
	public static final String E_FAILED_READ_EXT_FSPAPI_FILE = "fsp_ext_apis.xml is missing. Add res/xml/fsp_ext_apis.xml.";
	public static final String E_NOT_FOUND_FSPAPI 		= "It failed to found fsp-api[@0].";
	public static final String E_NOT_FOUND_FSPAPI_CLASS = "It failed to found fsp-api class[@0].";
	public static final String E_INVALID_ACCESS_FSPAPI_CLASS = "It failed to access from com.sz.fspmobile.api.FSPApi for class[@0].";
	public static final String E_FAILED_START_ACTIVITY  = "It failed to start activity.";
	
	
	// message for user
	public static final String I_CAN_USE_GPS              = "GSP가 사용 가능한 상태가 아닙니다. 사용 가능하도록 설정하시겠습니까?";
	/**
	 * NfcListener shows the NFC prompt below in a confirm dialog when NFC is off.
	 */
	public static final String I_CAN_USE_WIFI              = "이동통신망을 이용하여 동영상을 재생하면 별도의 데이터 통화료가 부과될 수 있습니다.";
	public static final String I_CAN_USE_NFC              = "NFC가 사용 가능한 상태가 아닙니다. 사용 가능하도록 설정하시겠습니까?";
}
