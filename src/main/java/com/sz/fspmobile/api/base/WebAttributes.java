package com.sz.fspmobile.api.base;

import android.webkit.WebSettings;

import com.sz.fspmobile.util.AppDataUtility;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * 웹 페이지의 속성 파싱 클래스 
 * http://www.sample.example::menubar=n;cache=y;viewport=n
 * 위와 같은 string 을 파싱하여 key/value 구조로 저장
 */
public class WebAttributes {

	private HashMap<String, String> mAttrMap = null;

	private static final String ATTR_CACHE = "cache";
	private static final String ATTR_VIEWPORT = "viewport";
	private static final String ATTR_ZOOM = "zoom";
	private static final String ATTR_MENUBAR = "menubar";
	private static final String ATTR_TITLEBAR = "titlebar";
	private static final String ATTR_BACK = "back";
	private static final String ATTR_CLEAR_CACHE = "clearCache";
	private static final String ATTR_CHARSET = "charset";
	private static final String ATTR_FONT_SIZE = "fontsize";
	private static final String ATTR_GEO = "geo";
	private static final String ATTR_TITLE = "title";
	
	public WebAttributes(String urlString) {
		this.mAttrMap = new HashMap<String, String>();

		// A null string leaves the map empty, so every getter returns its default.
		if (urlString == null) return;
		// URL 부분(:: 앞)은 제외하고 속성만 파싱
		if (urlString.indexOf("::") != -1) urlString = urlString.substring(urlString.indexOf("::") + 2);

		// Without "::" the whole string is read as attributes; tokens lacking '=' are skipped and
		// a repeated key keeps its last value.
		StringTokenizer argsTokenizer = new StringTokenizer(urlString, ";");
		String argsValue = null;

		while (argsTokenizer.hasMoreTokens()) {
			argsValue = argsTokenizer.nextToken();
			if (!AppDataUtility.isNotNull(argsValue)) continue;

			String argsValueLowercase = argsValue.toLowerCase();
			int pos = argsValueLowercase.indexOf("=");
			if (pos != -1) {
				try {
					String key = argsValueLowercase.substring(0, pos);
					// Values are lower-cased too, except the title, whose value keeps its case:
					// "Title=Home" is stored as title -> "Home", while "Cache=N" becomes cache ->
					// "n".
					String value = (key.equals(ATTR_TITLE) ? argsValue : argsValueLowercase).substring(pos+1);
					this.mAttrMap.put(key, value);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * key 로 바로 조회
	 * 
	 * @param key
	 * @return
	 */
	public String getAttribute(String key) {
		if (this.mAttrMap == null) return null;
		return this.mAttrMap.get(key);
	}
	
	/**
	 * Maps y to LOAD_DEFAULT, n to LOAD_NO_CACHE and o to LOAD_CACHE_ELSE_NETWORK; a missing,
	 * empty or other value falls back to LOAD_DEFAULT.
	 */
	public int getCacheMode() {
		String val = getAttribute(ATTR_CACHE);
		
		int result = WebSettings.LOAD_DEFAULT;
		if (val == null || val.equals("")) {
			return result;
		}
		
		if (val.equals("y")) {
			result = WebSettings.LOAD_DEFAULT;
		}
		else if (val.equals("n")) {
			result = WebSettings.LOAD_NO_CACHE;
		}
		else if (val.equals("o")) {
			result = WebSettings.LOAD_CACHE_ELSE_NETWORK;
		}
		return result;
	}
	
	/**
	 * Only "y" is true; any other non-empty value, such as "no" or "1", is false, and a missing or
	 * empty value returns defaultVal. Keys are stored in lower case, so key must be passed in
	 * lower case.
	 */
	public boolean getBoolen(String key, boolean defaultVal) {
		boolean result = defaultVal;
		String val = getAttribute(key);
		if (val == null || val.equals("")) {
			return result;
		}
		result = val.equalsIgnoreCase("y") ? true : false;
		return result;
	}
	
	public boolean isUseViewPort() {
		return getBoolen(ATTR_VIEWPORT, false);
	}
	
	public boolean isUseGeolocation() {
		return getBoolen(ATTR_GEO, true);
	}
	
	public boolean isUseZoom() {
		return getBoolen(ATTR_ZOOM, true);
	}

	public boolean isMenubar() {
		return getBoolen(ATTR_MENUBAR, true);
	}
	
	public String getMenubar() {
		return getAttribute(ATTR_MENUBAR);
	}

	public boolean isTitlebar() {
		return getBoolen(ATTR_TITLEBAR, true);
	}
	
	public String getTitlebar() {
		return getAttribute(ATTR_TITLEBAR);
	}
	
	public boolean isBack() {
		return getBoolen(ATTR_BACK, true);
	}

	public String getBack() {
		return getAttribute(ATTR_BACK);
	}

	public boolean isClearCache() {
		// 파싱 시 key 가 소문자로 저장되므로 소문자로 조회
		return getBoolen(ATTR_CLEAR_CACHE.toLowerCase(), true);
	}
	
	public String getDefaultCharset() {
		String val = getAttribute(ATTR_CHARSET);
		String charset = "utf-8";
		
		if (val == null || val.equals("")) {
			return charset;
		}
		
		charset = val;
		
		return charset;
	}
	
	/**
	 * Returns 0 when the value is missing or not an integer; setWebSettings treats 0 as unset and
	 * keeps the WebView's own size.
	 */
	public int getDefaultFontSize() {
		String val = getAttribute(ATTR_FONT_SIZE);
		int fontSize = 0;
		
		if (val == null || val.equals("")) {
			return fontSize;
		}
		
		try {
			fontSize = Integer.parseInt(val);
		}
		catch (NumberFormatException e) {
			fontSize = 0;
		}
		
		return fontSize;
	}
	
	/**
	 * Never returns null: a missing title becomes the empty string.
	 */
	public String getTitle() {
		String val = getAttribute(ATTR_TITLE);
		
		if (val == null) {
			return "";
		}
		return val;
	}
}
