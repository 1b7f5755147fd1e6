/*
 * Configures WebSettings in two layers: initWebSettings applies a fixed baseline, and
 * setWebSettings then overrides cache, zoom, viewport, font size and encoding from a WebAttributes
 * parsed out of the page string. loadJavaScript injects script files into the loaded page. It
 * builds a javascript: URL that adds script tags and calls a named page function once they have
 * all finished.
 */
package com.sz.fspmobile.api.base;

import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Method;

/**
 * 사용자 웹 정보에 따른 Web 환경 설정 유틸
 */
public class WebViewUtility {
	
	/**
	 * 현재 설정된 URL string 으로 부터 webAttribute 를 반환
	 * 
	 * @param urlString 사용자가 입력한 URL
	 * @return
	 */
	public static WebAttributes parseAttributes(String urlString) {
		return new WebAttributes(urlString);
	}
	
	@SuppressWarnings("deprecation")
	public static void initWebSettings(WebSettings settings) throws Throwable {
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setCacheMode(WebSettings.LOAD_NORMAL);	/* 캐시모드 설정 */

		settings.setUseWideViewPort(false);	/* 웹로딩시 뷰포트 기능을 활용할것인지에 대한 여부 */
		settings.setSupportZoom(true);		/* 핀치 줌기능을 활용할것인지 */
		settings.setBuiltInZoomControls(true);	/* 핀치 줌과 관련된 버튼을 활용할것인지 (zoom in/out 일경우 해당 버튼을 활용할것인지) */
		/*
		 * 줌 컨트롤 버튼 표시 여부는 reflection 으로 호출
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// getDeclaredMethods lists only methods declared on the runtime settings class itself,
			// not inherited ones; when no match is found the call is skipped.
			Method[] methods = settings.getClass().getDeclaredMethods();
			Method method = null;

			for (Method m : methods) {
				if (m.getName().equals("setDisplayZoomControls")) {
					method = m;
					break;
				}
			}
			if (method != null) method.invoke(settings, false);
		}

		// Android Lollipop 이상에서 mixed content 모드 설정
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Method[] methods = settings.getClass().getDeclaredMethods();
			Method method = null;

			for (Method m : methods) {
				if (m.getName().equals("setMixedContentMode")) {
					method = m;
					break;
				}
			}
			if(method != null){
				// MIXED_CONTENT_NEVER_ALLOW keeps an https page from loading http subresources.
				method.invoke(settings, WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			}
		}
	}

	public static void setWebSettings(WebSettings settings, WebAttributes attrib) {
		settings.setCacheMode(attrib.getCacheMode());
		settings.setSupportZoom(attrib.isUseZoom());
		settings.setBuiltInZoomControls(attrib.isUseZoom());
		settings.setUseWideViewPort(attrib.isUseViewPort());
		// A size of 0 means none was given, so the WebView default stays in place.
		if (attrib.getDefaultFontSize() > 0) {
			settings.setDefaultFontSize(attrib.getDefaultFontSize());
		}
		settings.setDefaultTextEncodingName(attrib.getDefaultCharset());
	}
	
	/**
	 * 지정된 자바스크립트 파일들을 로딩하고, 모두 로딩(또는 실패)되면 callback 함수를 호출
	 * 
	 * @param view
	 * @param jsPaths
	 * @param callbackName
	 */
	public static void loadJavaScript(WebView view, String[] jsPaths, String callbackName) {
		StringBuffer sb = new StringBuffer();
		
		if (jsPaths != null && jsPaths.length > 0) {
			// Counts the same non-empty entries the add loop below injects, so the finish check in
			// the script matches the number of script tags.
			int totalCount = 0;
			for (int i = 0; i < jsPaths.length; i++) {
				if (jsPaths[i] != null && !jsPaths[i].equals("")) totalCount++;
			}
			sb.append("javascript:").append("(function() {")
				.append("var _jsLoader = {};")
				.append("_jsLoader.totalCount = ").append(totalCount).append(";")
				.append("_jsLoader.loadCount = 0;")
				.append("_jsLoader.failedCount = 0;")
				.append("_jsLoader.callback = function() {")
				.append("\t_jsLoader.loadCount++;");
			// callbackName is written into the script as code followed by "()", so it must name a
			// function reachable from the page's global scope.
			if (callbackName != null && !callbackName.equals("")) {
				// Both onload and onerror call _jsLoader.callback, so a file that fails to load
				// still counts; with two paths where one errors, loadCount reaches 2 on the second
				// callback and the function runs once. failedCount grows only when creating the
				// tag throws.
				sb.append("\tif( (_jsLoader.loadCount + _jsLoader.failedCount) >= _jsLoader.totalCount ) {")
					.append("\t\ttry {").append(callbackName).append("();").append("\t} catch( e ) {")
					.append("\t\tconsole.log('It failted to load function :' + e);").append("\t} ")
				.append("}");
			}
			sb.append("};");

			sb.append("_jsLoader.addJavascript = function(jsFile) {").append(" \t\ttry { ")
				.append("\t \t\tvar headEl = document.getElementsByTagName('head')[0];")
				.append("\t \t\tvar scriptEl = document.createElement('script');")
				.append("\t \t\tscriptEl.type = 'text/javascript';")
				.append("\t \t\tscriptEl.onload = _jsLoader.callback;")
				.append("\t \t\tscriptEl.onerror = _jsLoader.callback;")
				.append("\t \t\tscriptEl.src = jsFile;")
				.append("\t \t\theadEl.appendChild( scriptEl );")
				.append(" \t\t} catch( e ) {")
				.append("\t\t\tconsole.log('it failed to include javascript file:' + e);")
				.append(" \t\t\t_jsLoader.failedCount++;")
				.append(" \t\t}\t")
				.append("\t};");

			for (int i = 0; i < jsPaths.length; i++) {
				if (jsPaths[i] != null && !jsPaths[i].equals("")) {
					// 경로가 문자열 리터럴을 벗어나지 않도록 escape
					String escapedPath = jsPaths[i].replace("\\", "\\\\").replace("'", "\\'");
					sb.append("_jsLoader.addJavascript('").append(escapedPath).append("');");
				}
			}
			sb.append("})();");
			view.loadUrl(sb.toString());
		}
		else if (callbackName != null && !callbackName.equals("")) {
			sb.append("javascript:").append("(function() {")
				.append("\t\ttry {").append(callbackName).append("();").append("\t} catch( e ) {")
				.append("\t\tconsole.log('It failted to load function :' + e);").append("\t} ")
			.append("})();");
			view.loadUrl(sb.toString());
		}
	}
}
