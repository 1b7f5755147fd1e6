/*
 * Routes a hybrid WebView's navigation and load failures through the Activity given to the
 * constructor, which starts intents, posts work to the UI thread and builds dialogs. tel, mailto,
 * sms and rtsp links go to outside apps and every other URL loads in the same view. A load error
 * shows the subclass's error page, or blanks the view and shows a closing dialog. Certificate
 * errors always cancel the load.
 */
package com.sz.fspmobile.api.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hybrid 기반으로 개발할 경우 해당 Activity 내부에서 WebViewClient 클래스를 등록할 경우에 사용
 * SSL 통신시 인증서가 유효하지 않을 경우에 안전하지 않음을 알려주고
 * 로딩을 중단함.
 */
public abstract class FSPApiWebViewClient extends WebViewClient {

	/**
	 * Never null-checked, so the constructor must receive a live Activity.
	 */
	private Activity activity = null;
	
	public FSPApiWebViewClient(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * 오류 페이지가 설정되어 있으면 오류 페이지로 이동하고, 그렇지 않으면 오류 메시지를 표시함.
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);

		String errorUrl = this.getErrorPageUrl();
		// Comparing against the failing URL stops a loop: if the error page itself fails, the view
		// is blanked instead of being sent back to it, and the dialog is shown with shutdown set
		// so OK finishes the Activity.
		if( errorUrl == null || failingUrl.equals(errorUrl) ) {
			// http error 페이지가 설정 안되어 있으거나 현재 표시하려는 url 이 error 페이지인 경우
			view.loadUrl("about:blank");
			this.displayError("Application Error",
					description + " (" + failingUrl + ")",
					"OK",
					true
					);
		} else {
			final WebView fview = view;
			final String ferrorUrl = errorUrl;
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fview.loadUrl(ferrorUrl);	
				}});	
		}
	}

	/**
	 * tel, mailto, sms, rtsp url 은 외부 앱으로 전달하고
	 * 그 외의 url 은 view 객체에 로딩시킴
	 * 
	 * @param view
	 * @param url
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if( url.startsWith(WebView.SCHEME_TEL) ) {
			Intent intent = null;
			try {
				intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(url));
				activity.startActivity(intent);
			} catch(ActivityNotFoundException ex){
				ex.printStackTrace();
			}
			// Returns true even when no dialer app exists, so a tel: URL is never loaded in the
			// WebView.
			return true;
		}else if( url.startsWith(WebView.SCHEME_MAILTO) ) {
			Intent intent = null;
			try{
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				activity.startActivity(intent);
			} catch( ActivityNotFoundException ex){
				ex.printStackTrace();
			}
			return true;
		}else if( url.startsWith("sms:") ) {
			/*
			 * sms:번호?body=내용 형태의 url 에서 번호와 본문(sms_body)을 추출하여 문자 앱을 호출함
			 */
			Intent intent = null;
			try{
				intent = new Intent(Intent.ACTION_VIEW);
				// 번호입력부
				String msgNumber = null;
				String smsBody = null;

				// The number is the text after the four-character "sms:" prefix, up to any '?';
				// "sms:123?body=hi" gives number "123" and body "hi", while "sms:123" gives "123"
				// and no body.
				int i = url.indexOf('?');
				if( i == -1 ) {
					msgNumber = url.substring(4);
				}else{
					msgNumber = url.substring(4, i);
					// query 부분은 잘라서 개별 query 항목(param=value) 항목으로 추출
					Uri uri = Uri.parse(url);
					// this gets you the decoded query
					String query = uri.getQuery();
					// Only a query beginning with body= is used, and everything after those five
					// characters becomes the body, so "body=hi&x=1" yields "hi&x=1".
					if( query != null && query.startsWith("body=")) {
						// body 항목이 있으면 문자 본문으로 전달
						smsBody = query.substring(5);
						intent.putExtra("sms_body", smsBody);
				    }
				}

				intent.setData(Uri.parse("sms:" + msgNumber));
				intent.putExtra("address", msgNumber);
				intent.setType("vnd.android-dir/mms-sms");
				activity.startActivity(intent);
			} catch( ActivityNotFoundException ex ) {
				ex.printStackTrace();
			}
			return true;
		}else if( url.startsWith("rtsp:")) {
			Uri uri = Uri.parse(url);
			Intent mediaIntent = new Intent(Intent.ACTION_VIEW, uri);
			try{
				activity.startActivity(mediaIntent);
			} catch( ActivityNotFoundException ex ) {
				ex.printStackTrace();
			}
			return true;
		}

		// All other schemes, including http and https, load into this same view, and returning
		// true keeps the WebView from handling the URL a second time.
		view.loadUrl(url);
		return true;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	}
	
	/**
	 * Error 페이지를 이용하지 않을 경우 AlertDialog 를 이용한 오류 메시지를 표시함
	 * 
	 * @param title
	 * @param message
	 * @param buttonText
	 * @param shutdown
	 */
	protected void displayError(String title, String message, String buttonText, boolean shutdown) {
		final String fmsg = message;
		final String fbutton = buttonText;
		final String ftitle = title;
		final boolean fshutdown = shutdown;
		
		// The parameters were copied into final locals so this Runnable and the click listener can
		// capture them; any exception while showing the dialog is swallowed.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setMessage(fmsg);
					dialog.setTitle(ftitle);
					// Not cancelable, so only the button closes it, finishing the Activity when
					// shutdown is true.
					dialog.setCancelable(false);
					dialog.setPositiveButton(fbutton, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if( fshutdown ) {
								activity.finish();
							}
						}});

					dialog.create();
					dialog.show();
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Returning null makes onReceivedError blank the view and show a closing dialog instead of
	 * loading an error page.
	 */
	protected abstract String getErrorPageUrl();
	
	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Both buttons call cancel on the handler and proceed is never called, so a page with a
		// certificate error never loads, whichever button is pressed.
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				handler.cancel();            
			}
		});
		
		builder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				handler.cancel();            
			}
		});
		builder.setMessage("안전하지 않은 컨텐츠입니다. 로딩을 중단합니다.");    
		builder.show();
	}
}
